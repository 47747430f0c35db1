/*
 * Drives the MainLocation console with Robolectric. One test clicks its button with a GPS fix
 * waiting, waits for the current-address text, and reads the list rows for the GPS events. The
 * other opens the console after LocationHandler exists, checks that the console turns on kept
 * updating, and checks that closing it turns that off and stops new messages from reaching its
 * list.
 */
package com.taldario.android.locationa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.taldario.ddsignup.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.taldario.ddsignup.AppTestBase;


/** The location console lists the location events and shows where the device is. */
public class MainLocationTest extends AppTestBase {
	@Test
	public void buttonLocatesAndShowsTheAddress() throws Exception {
		MainLocation activity = Robolectric.buildActivity(MainLocation.class).setup().get();
		shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(
				LocationManager.GPS_PROVIDER, LocationHandlerTest.fix(31.1960, 121.4380));
		// The fix is placed after setup, so only this click starts the location run that the test
		// waits for.
		activity.findViewById(R.id.taskreceive).performClick();

		TextView current = activity.findViewById(R.id.currentLocation);
		LocationHandlerTest.await(() -> current.getText().length() > 0);
		assertEquals("我在：徐汇区漕溪北路", current.getText().toString());
		ListView list = activity.findViewById(R.id.areaList);
		String rows = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a Map whose "text" entry holds the logged line.
			rows += ((Map<?, ?>) list.getAdapter().getItem(i)).get("text") + "\n";
		}
		// 31.1960 and 121.4380 are logged as "31.196:121.438" because Double.toString drops
		// trailing zeros.
		assertTrue(rows, rows.contains("GPS定位获取坐标:31.196:121.438"));
		assertTrue(rows, rows.contains("GPS定位获取地址"));
	}

	/** Opened after the start has made the handler (as LogoActivity does), then closed. */
	@Test
	public void consoleAfterTheStartLogsAndLetsTheHandlerGoWhenClosed() throws Exception {
		// The handler is made before the console, as at the app's start, so the console attaches
		// to this instance.
		LocationHandler handler = LocationHandler.instance(app, "taldario_signup");
		ActivityController<MainLocation> console = Robolectric.buildActivity(MainLocation.class).setup();
		ListView list = console.get().findViewById(R.id.areaList);
		assertTrue(handler.isKeepUpdateLocation());

		console.pause().stop().destroy();
		assertFalse(handler.isKeepUpdateLocation());
		int shown = list.getAdapter().getCount();
		// A message sent after destroy must not add a row, which shows the console no longer
		// listens.
		handler.updateMessage("基站操作异常");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, list.getAdapter().getCount());
	}
}
