package com.taldario.ddsignup.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.taldario.android.locationa.LocationHandler;
import com.taldario.android.locationa.LocationHandlerTest;
import com.taldario.android.locationa.MyLocation;
import com.taldario.ddsignup.LoginActivity;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.more.MoreActivity;
import com.taldario.ddsignup.activity.my.MyInfoActivity;
import com.taldario.ddsignup.user.UserManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Stubs;

@RunWith(RobolectricTestRunner.class)
public class DdUtilTest {

    @Before
    public void start() throws Exception {
        forgetUser();
        Stubs.start();
    }

    @After
    public void stop() throws Exception {
        forgetUser();
        Stubs.stop();
    }

    /** UserManager keeps the context of the first test that used it; each test starts with its own. */
    private static void forgetUser() throws Exception {
        Field instance = UserManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The login gate: a logged-out user is sent to LoginActivity, and the kept callback runs after the login. */
    @Test
    public void loggedOutUserLogsInThenTheKeptCallbackRuns() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals("-1", DdUtil.getUserId(more));
        more.findViewById(R.id.more_login).performClick();
        Intent toLogin = shadowOf(more).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.uname)).setText("lily@example.com");
        ((EditText) login.findViewById(R.id.passwd)).setText("123456");
        login.findViewById(R.id.loginBtn).performClick();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(more).getNextStartedActivity();
        }
        assertEquals(MyInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertNotEquals("-1", DdUtil.getUserId(more));
        assertEquals("lily@example.com", DdUtil.getUserName(more));
    }

    /** Reads give "" when unset (the guide's first-run test), location values "-1" before the first fix. */
    @Test
    public void preferencesReadBackWithEmptyAndMissingDefaults() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        assertEquals("", DdUtil.readPreferences(c, "isshowguide"));
        assertEquals("0.0.0", DdUtil.readPreferences(c, "dataversion", "0.0.0"));
        DdUtil.writePreferences(c, "dataversion", "1.2.0");
        assertEquals("1.2.0", DdUtil.readPreferences(c, "dataversion", "0.0.0"));
        assertEquals("1.2.0", c.getSharedPreferences("taldario_signup", 0).getString("dataversion", null));
        assertArrayEquals(new String[] {"-1", "-1"}, DdUtil.getXy(c));
        assertEquals("-1", DdUtil.getLocationCityId(c));
        DdUtil.getPreferences(c).edit().putString("chinax", "121.47").putString("chinay", "31.23").putInt("localcityid", 21).commit();
        assertArrayEquals(new String[] {"121.47", "31.23"}, DdUtil.getXy(c));
        assertEquals("21", DdUtil.getLocationCityId(c));
    }

    /** PoiListActivity's row distance, and how far the user moved since the last resolved address. */
    @Test
    public void distances() throws Exception {
        assertEquals("350米", DdUtil.calcDistance("350.4"));
        assertEquals("1.2公里", DdUtil.calcDistance("1234"));
        LocationHandlerTest.resetHandler();
        LocationHandler handler = LocationHandler.instance(RuntimeEnvironment.getApplication());
        handler.setLastLocation(at(31.23, 121.47));
        handler.setLastOriginalLocation(at(31.24, 121.47));
        assertEquals(1117, DdUtil.calcDistanceBeforeLast(handler), 1);
        LocationHandlerTest.resetHandler();
    }

    private static MyLocation at(double latitude, double longitude) {
        MyLocation l = new MyLocation();
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }
}
