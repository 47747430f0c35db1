/*
 * Runs LogoActivity twice through launch, which idles the main looper and polls up to 200 times,
 * 50 ms apart, for the Activity it starts after its version check. The first run must lead to
 * GuideActivity. The test then clicks the guide's button through its pages to PoiListActivity, and
 * a second run in the same app must go straight to the place list.
 */
package com.taldario.ddsignup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.poi.PoiListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The first launch goes from LogoActivity through the guide to the place list; the next one skips the guide. */
public class GuideActivityTest extends AppTestBase {

    @Test
    public void guideOnFirstLaunchOnly() throws Exception {
        Intent next = launch();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        Button button = (Button) guide.findViewById(R.id.button_yd);
        // The clicks for pages 1 to 3 only turn pages, and none of them starts an Activity.
        for (int page = 1; page < 4; page++) {
            button.performClick();
            assertEquals(null, shadowOf(guide).getNextStartedActivity());
        }
        assertEquals("开始签到", button.getText().toString());
        button.performClick();
        assertEquals(PoiListActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // The guide finishes itself, so it doesn't stay behind the place list.
        assertTrue(guide.isFinishing());

        assertEquals(PoiListActivity.class.getName(), launch().getComponent().getClassName());
    }

    /** Starts LogoActivity and waits for the screen it goes on to after the version check. */
    private Intent launch() throws InterruptedException {
        Activity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // 200 rounds of 50 ms give about ten seconds of sleeping before the test gives up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(logo).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // The sleep gives the version check's work on other threads time to post its result to
            // the main looper.
            Thread.sleep(50);
        }
        throw new AssertionError("LogoActivity started nothing");
    }
}
