/*
 * Tests the hot screens for the city that inShanghai stores, each reached by a tap on the screen
 * before it and read through the list with id list1. rows waits until that list holds exactly n
 * rows. nextTab opens HotPlaceActivity and returns the Intent its tab button starts, and the retry
 * test stops and restarts the servers through Stubs so the first load fails.
 */
package com.taldario.ddsignup.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.taldario.android.preferences.Preferences;
import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.funs.TAInfoActivity;
import com.taldario.ddsignup.util.DdUtil;

import org.junit.Before;
import org.junit.Test;

import stubserver.Stubs;

/** The city's hot places, people and activities, each opened from the screen before it. */
public class HotJobsTest extends AppTestBase {

    @Before
    public void inShanghai() {
        // commit writes synchronously, so every screen built in a test reads city 21.
        DdUtil.getPreferences(app).edit().putInt(Preferences.LOCALCITYID, 21).commit();
    }

    @Test
    public void hotPlacesFromTheBottomBar() {
        Activity near = open(NearSignUpActivity.class, new Intent().putExtra("isindex", "isindex"));
        near.findViewById(R.id.menu_logo).performClick();
        HotPlaceActivity hot = open(HotPlaceActivity.class, nextStarted(near));
        ListView list = rows(hot, 2);
        View first = list.getChildAt(0);
        // Reads the rank, place name, weekly count and landlord name of the first row, joined by
        // spaces.
        assertEquals("1 人民广场 本周签到2次 汤姆", texts(first, R.id.imgrank, R.id.poiname, R.id.signnum, R.id.name));
        assertEquals(View.VISIBLE, first.findViewById(R.id.dizhu).getVisibility());
        // Only a place with a landlord shows the dizhu mark, and here that is only the first row.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.dizhu).getVisibility());
        list.performItemClick(first, 0, 0);
        Intent place = nextStarted(hot);
        assertEquals(SignUpDetailActivity.class.getName(), place.getComponent().getClassName());
        assertEquals("101", place.getStringExtra("id"));
    }

    @Test
    public void hotPeopleOpenAUser() {
        HotPeopleActivity people = open(HotPeopleActivity.class, nextTab(R.id.hotpeople));
        View row = rows(people, 1).getChildAt(0);
        // The row has three user slots and only two are filled, so the third name is empty (hence
        // the trailing space) and its image is invisible.
        assertEquals("汤姆 莉莉 ", texts(row, R.id.name1, R.id.name2, R.id.name3));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.img3).getVisibility());
        // The second slot holds user 1001, whose profile opens with that fuid.
        row.findViewById(R.id.img2).performClick();
        Intent user = nextStarted(people);
        assertEquals(TAInfoActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("1001", user.getStringExtra("fuid"));
    }

    @Test
    public void hotActivitiesOpenWhatTheyPointAt() {
        HotActActivity acts = open(HotActActivity.class, nextTab(R.id.hotact));
        ListView list = rows(acts, 2);
        assertEquals("新天地美食节 本月每个周末", texts(list.getChildAt(0), R.id.title, R.id.datedesc));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent place = nextStarted(acts);
        assertEquals(SignUpDetailActivity.class.getName(), place.getComponent().getClassName());
        // The first activity points at place 105 and opens its detail screen.
        assertEquals("105", place.getStringExtra("id"));
    }

    /** A first page that fails shows the retry view in the list's place; a tap loads the list. */
    @Test
    public void hotPlacesRetryAfterANetworkError() throws Exception {
        // Stopping the servers before the screen is built makes its first page load fail.
        Stubs.stop();
        HotPlaceActivity hot = open(HotPlaceActivity.class, null);
        View retry = hot.findViewById(R.id.error_net);
        waitFor("the retry view", () -> retry.getVisibility() == View.VISIBLE);
        // The servers are back up before the tap, so the retry's load succeeds.
        Stubs.start();
        retry.performClick();
        rows(hot, 2);
    }

    /** The screen that the hot places' tab opens. */
    private Intent nextTab(int tab) {
        Activity places = open(HotPlaceActivity.class, null);
        places.findViewById(tab).performClick();
        return nextStarted(places);
    }

    private static ListView rows(Activity activity, int n) {
        ListView list = (ListView) activity.findViewById(R.id.list1);
        // Both checks must hold, so the wait goes on until the list has at least n children on
        // screen and rows(list) counts exactly n.
        waitFor(n + " rows", () -> list.getChildCount() >= n && rows(list) == n);
        return list;
    }

}
