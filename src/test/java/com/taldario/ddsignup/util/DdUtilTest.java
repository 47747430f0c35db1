/*
 * Robolectric tests of DdUtil: a logged-out tap passes through LoginActivity and then resumes;
 * preferences read back empty or defaulted; location reads give "-1" before a fix; and two
 * distance helpers are checked on worked values.
 */
package com.taldario.ddsignup.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.taldario.android.locationa.LocationHandler;
import com.taldario.android.locationa.MyLocation;
import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.LoginActivity;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.more.MoreActivity;
import com.taldario.ddsignup.activity.my.MyInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DdUtilTest extends AppTestBase {

    /** The login gate: a logged-out user is sent to LoginActivity, and the kept callback runs after the login. */
    @Test
    public void loggedOutUserLogsInThenTheKeptCallbackRuns() {
        // A freshly built activity starts logged out, so the user id reads "-1".
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals("-1", DdUtil.getUserId(more));
        more.findViewById(R.id.more_login).performClick();
        Intent toLogin = shadowOf(more).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        // The login screen is built from the very Intent that the more screen started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.uname)).setText("lily@example.com");
        ((EditText) login.findViewById(R.id.passwd)).setText("123456");
        login.findViewById(R.id.loginBtn).performClick();

        // After a successful login, the more screen goes on to MyInfoActivity, the action first
        // tapped.
        assertEquals(MyInfoActivity.class.getName(), nextStarted(more).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertNotEquals("-1", DdUtil.getUserId(more));
        assertEquals("lily@example.com", DdUtil.getUserName(more));
    }

    /** Reads give "" when unset (the guide's first-run test), location values "-1" before the first fix. */
    @Test
    public void preferencesReadBackWithEmptyAndMissingDefaults() {
        // An unset key read without a default gives "".
        assertEquals("", DdUtil.readPreferences(app, "isshowguide"));
        assertEquals("0.0.0", DdUtil.readPreferences(app, "dataversion", "0.0.0"));
        DdUtil.writePreferences(app, "dataversion", "1.2.0");
        assertEquals("1.2.0", DdUtil.readPreferences(app, "dataversion", "0.0.0"));
        // The value is stored under the same key in the "taldario_signup" preferences file, opened
        // in mode 0 (private).
        assertEquals("1.2.0", app.getSharedPreferences("taldario_signup", 0).getString("dataversion", null));
        // Before any fix, both coordinates and the city id read "-1".
        assertArrayEquals(new String[] {"-1", "-1"}, DdUtil.getXy(app));
        assertEquals("-1", DdUtil.getLocationCityId(app));
        // The city id is stored as an int and read back as the string "21".
        DdUtil.getPreferences(app).edit().putString("chinax", "121.47").putString("chinay", "31.23").putInt("localcityid", 21).commit();
        assertArrayEquals(new String[] {"121.47", "31.23"}, DdUtil.getXy(app));
        assertEquals("21", DdUtil.getLocationCityId(app));
    }

    /** PoiListActivity's row distance, and how far the user moved since the last resolved address. */
    @Test
    public void distances() {
        // Distances are in metres: 350.4 shows as whole metres, "350米", and 1234 shows as
        // kilometres to one decimal, "1.2公里".
        assertEquals("350米", DdUtil.calcDistance("350.4"));
        assertEquals("1.2公里", DdUtil.calcDistance("1234"));
        LocationHandler handler = LocationHandler.instance(app);
        handler.setLastLocation(at(31.23, 121.47));
        handler.setLastOriginalLocation(at(31.24, 121.47));
        // The two fixes are 0.01 degree of latitude apart on the same longitude, and the result in
        // metres is within 1 of 1117.
        assertEquals(1117, DdUtil.calcDistanceBeforeLast(handler), 1);
    }

    private static MyLocation at(double latitude, double longitude) {
        // Only latitude and longitude are set, the fields the distance reads.
        MyLocation l = new MyLocation();
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }
}
