/*
 * Checks Main's tab host. It starts on the "near" tab, and checking each radio button must move it
 * to the matching tag and content Activity. HotFirst overrides TabBasedMain's getCurrentIntent and
 * getCurrentName to check that a start tab given a null Intent still gets its usual screen.
 */
package com.taldario.ddsignup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.taldario.ddsignup.activity.HotPlaceActivity;
import com.taldario.ddsignup.activity.NearSignUpActivity;
import com.taldario.ddsignup.activity.my.MyInfoActivity;
import com.taldario.ddsignup.activity.poi.PoiListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Main's radio buttons switch its tab host between its four screens. */
public class MainTest extends AppTestBase {

    @Test
    public void radioButtonsSwitchTheTabs() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TabHost host = main.getTabHost();
        assertEquals("near", host.getCurrentTabTag());
        // These three arrays are parallel: index i pairs a radio button with the tag and screen
        // class it must select. For example, radio_hot goes with "hot" and HotPlaceActivity.
        int[] radios = { R.id.radio_signup, R.id.radio_hot, R.id.radio_me, R.id.radio_nearby };
        String[] tags = { "signup", "hot", "me", "near" };
        Class<?>[] screens = { PoiListActivity.class, HotPlaceActivity.class, MyInfoActivity.class, NearSignUpActivity.class };
        for (int i = 0; i < radios.length; i++) {
            ((RadioButton) main.findViewById(radios[i])).setChecked(true);
            assertEquals(tags[i], host.getCurrentTabTag());
            // The content is read from the current TabSpec's Intent through the shadows, not from
            // a started Activity.
            assertEquals(screens[i].getName(),
                    shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
        }
    }

    /** A tab host whose start tab brings no Intent of its own: that tab opens its usual screen. */
    public static class HotFirst extends TabBasedMain {
        public Intent getCurrentIntent() {
            return null;
        }

        /**
         * The test expects HOT to select the tab tagged "hot".
         */
        public String getCurrentName() {
            return HOT;
        }
    }

    @Test
    public void startTabWithoutItsOwnIntentOpensItsScreen() {
        TabHost host = Robolectric.buildActivity(HotFirst.class).setup().get().getTabHost();
        assertEquals("hot", host.getCurrentTabTag());
        assertEquals(HotPlaceActivity.class.getName(),
                shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
    }
}
