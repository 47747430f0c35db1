/*
 * Robolectric tests for the place screens against the stub backend: the nearby list, category
 * icons, search and its recent suggestions, a place's detail, its map link and the check-in
 * choices. Tests that need a location call start, which fakes a GPS fix at 人民广场, marks the guide
 * as seen, takes the list Intent LogoActivity sends and waits until the fix is stored. Without a
 * fix the list shows a locating dialog and holds. Rows are read by rendering the adapter, and
 * suggestions by querying the recent-search provider directly. Detail screens are opened by place
 * id and waited on until the name loads.
 */
package com.taldario.ddsignup.activity.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.taldario.android.preferences.Preferences;
import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.LoginActivity;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.FingerPaint;
import com.taldario.ddsignup.activity.LogoActivity;
import com.taldario.ddsignup.activity.RecordActivity;
import com.taldario.ddsignup.activity.SignUpDetailActivity;
import com.taldario.ddsignup.activity.funs.TAInfoActivity;
import com.taldario.ddsignup.activity.search.CommonRecentSuggestionsProvider;
import com.taldario.ddsignup.activity.signup.SignUpActivity;
import com.taldario.ddsignup.util.DdUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.BackendServer;

/** The nearby places, search and its suggestions, a place's detail and map, and the choice of check-in. */
public class PlaceJobsTest extends AppTestBase {

    /** Starts the app as a returning user; returns the place list's Intent that LogoActivity sends (with a GPS fix at 人民广场, once LocationHandler has stored it). */
    private Intent start(boolean fix) {
        if (fix) {
            gpsFix(app, 121.4737, 31.2304);
        }
        // Marks the guide as already shown, so LogoActivity behaves as for a returning user and
        // its next started Intent is the place list.
        DdUtil.writePreferences(app, "isshowguide", "1");
        Intent list = nextStarted(Robolectric.buildActivity(LogoActivity.class).setup().get());
        if (fix) {
            // The stored city id stays "-1" until the fix is saved, so the wait ends once the fix
            // reaches the preferences.
            waitFor("the fix", () -> !"-1".equals(DdUtil.getLocationCityId(app)));
        }
        return list;
    }

    /** The list's rows as shown: "name distance". */
    private static List<String> rows(Activity poi) {
        ListView list = poi.findViewById(R.id.list1);
        // When a footer is added, ListView.getAdapter returns a wrapping adapter whose count
        // includes it. Views without a place name are therefore skipped, and a list with no
        // adapter yet yields an empty result.
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row.findViewById(R.id.poiname) != null) {
                rows.add(text(row, R.id.poiname) + " " + text(row, R.id.distance));
            }
        }
        return rows;
    }

    /** What the search UI offers for the typed text, from the recent-search provider. */
    private List<String> suggestions(String typed) {
        // The provider is queried the way the search UI asks for suggestions: the authority plus
        // the standard suggest path, with the typed text as the only selection argument.
        Uri uri = Uri.parse("content://" + CommonRecentSuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> words = new ArrayList<>();
        // try-with-resources closes the cursor. An empty history still returns one row, the
        // no-history text, as the tests expect.
        try (Cursor c = app.getContentResolver().query(uri, null, " ?", new String[] { typed }, null)) {
            while (c.moveToNext()) {
                words.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return words;
    }

    private SignUpDetailActivity detail(String pid) {
        SignUpDetailActivity detail = Robolectric.buildActivity(SignUpDetailActivity.class,
                new Intent(app, SignUpDetailActivity.class).putExtra("id", pid)).setup().get();
        // The name field stays empty until the detail load finishes, so a non-empty name means the
        // place has arrived.
        waitFor("the place", () -> text(detail, R.id.poi_name).length() > 0);
        return detail;
    }

    @Test
    public void nearbyPlacesWithCategoryIcons() {
        PoiListActivity poi = Robolectric.buildActivity(PoiListActivity.class, start(true)).setup().get();
        waitFor("the nearby places", () -> !rows(poi).isEmpty());
        assertEquals(10, rows(poi).size());
        assertEquals("上海博物馆 260米", rows(poi).get(0));
        assertEquals("我在：黄浦区南京东路", text(poi, R.id.addr));

        LinearLayout icons = poi.findViewById(R.id.typeicons);
        assertEquals(5, icons.getChildCount());
        ((LinearLayout) icons.getChildAt(1)).getChildAt(0).performClick();
        // The image in the second category icon filters to food places: three rows.
        waitFor("the food places", () -> rows(poi).size() == 3);
        assertEquals(List.of("来福士广场 636米", "新天地 1.0公里", "城隍庙小吃广场 1.1公里"), rows(poi));

        ((ListView) poi.findViewById(R.id.list1)).performItemClick(null, 1, 0);
        // Position 1 is the second food place, 新天地, whose id 105 goes to the detail screen.
        Intent next = nextStarted(poi);
        assertEquals(SignUpDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("105", next.getStringExtra("id"));
    }

    @Test
    public void listWaitsForTheFix() {
        Intent list = start(false);
        // Two list screens share one Intent with no fix: the first is destroyed at once, and the
        // second stays up with the locating dialog, found as the latest dialog.
        PoiListActivity left = Robolectric.buildActivity(PoiListActivity.class, list).setup().pause().stop().destroy().get();
        PoiListActivity poi = Robolectric.buildActivity(PoiListActivity.class, list).setup().get();
        ProgressDialog locating = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The 1.5-second wait shows that the dialog and the empty list hold while no fix exists,
        // not just for the first moment.
        long later = System.currentTimeMillis() + 1500;
        waitFor("a while", () -> System.currentTimeMillis() > later);
        assertEquals("正在定位中...", shadowOf(locating).getMessage().toString());
        assertTrue(locating.isShowing());
        assertTrue(rows(poi).isEmpty());

        // When the fix arrives, the live list loads its page and dismisses the dialog. After a
        // further wait the destroyed screen still has no rows, so it does not load on the fix.
        gpsFix(app, 121.4737, 31.2304);
        waitFor("the nearby places", () -> rows(poi).size() == 10);
        assertFalse(locating.isShowing());
        long more = System.currentTimeMillis() + 1500;
        waitFor("a while", () -> System.currentTimeMillis() > more);
        assertTrue(rows(left).isEmpty());
    }

    /** The city known but not yet the place, the locating dialog put away: a category and a search before the fix. */
    @Test
    public void chosenBeforeTheFix() {
        Intent list = start(false);
        // Storing a city id marks the city as known while there is no fix yet; each screen's
        // locating dialog is then cancelled by hand.
        DdUtil.getPreferences(app).edit().putInt(Preferences.LOCALCITYID, 21).commit();
        PoiListActivity byIcon = Robolectric.buildActivity(PoiListActivity.class, list).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        ((LinearLayout) ((LinearLayout) byIcon.findViewById(R.id.typeicons)).getChildAt(1)).getChildAt(0).performClick();
        ActivityController<PoiListActivity> bySearch = Robolectric.buildActivity(PoiListActivity.class, list).setup();
        ShadowDialog.getLatestDialog().cancel();
        // A search delivered through onNewIntent finds its results before any fix. The category
        // chosen on the other screen is checked only after the fix.
        bySearch.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "娱乐"));
        waitFor("the places found", () -> rows(bySearch.get()).size() == 3);

        gpsFix(app, 121.4737, 31.2304);
        waitFor("the food places", () -> rows(byIcon).size() == 3);
        assertEquals(List.of("来福士广场 636米", "新天地 1.0公里", "城隍庙小吃广场 1.1公里"), rows(byIcon));
        // After a further wait the search screen still shows its three results, so the fix does
        // not replace them with the nearby page.
        long later = System.currentTimeMillis() + 1500;
        waitFor("a while", () -> System.currentTimeMillis() > later);
        assertEquals(3, rows(bySearch.get()).size());
    }

    @Test
    public void searchStartsTheList() {
        start(true);
        Intent search = new Intent(app, PoiListActivity.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "购物");
        // An ACTION_SEARCH Intent at launch shows search results instead of the nearby page.
        PoiListActivity poi = Robolectric.buildActivity(PoiListActivity.class, search).setup().get();
        waitFor("the places found", () -> !rows(poi).isEmpty());
        assertEquals(List.of("来福士广场 636米", "南京路步行街 728米", "徐家汇美罗城 5.9公里"), rows(poi));

        // more than a page found: a tap on the loading footer below the rows opens nothing
        PoiListActivity all = Robolectric.buildActivity(PoiListActivity.class, new Intent(search).putExtra(SearchManager.QUERY, "区")).setup().get();
        // "区" matches more than a page: ten rows are shown, and the footer sits at position 10,
        // just past them.
        waitFor("a page of places", () -> rows(all).size() == 10);
        ListView list = all.findViewById(R.id.list1);
        assertEquals(1, list.getFooterViewsCount());
        list.performItemClick(null, 10, 0);
        assertNull(shadowOf(all).getNextStartedActivity());
    }

    @Test
    public void searchFromTheListIsKeptForSuggestions() {
        // Before any search, the provider answers with only its no-history text.
        assertEquals(List.of("没有搜索记录"), suggestions(""));
        ActivityController<PoiListActivity> poi = Robolectric.buildActivity(PoiListActivity.class, start(true)).setup();
        waitFor("the nearby places", () -> rows(poi.get()).size() == 10);
        // A search sent to the running list through onNewIntent is saved to the recent-search
        // provider; the saving is waited on separately from the results.
        poi.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "娱乐"));
        waitFor("the places found", () -> rows(poi.get()).size() == 3);
        assertEquals(List.of("新天地 1.0公里", "大光明电影院 1.1公里", "徐家汇美罗城 5.9公里"), rows(poi.get()));

        waitFor("the search to be kept", () -> suggestions("").equals(List.of("娱乐")));
        // "娱" finds the saved "娱乐"; "购" finds nothing and gets the no-history text.
        assertEquals(List.of("娱乐"), suggestions("娱"));
        assertEquals(List.of("没有搜索记录"), suggestions("购"));
    }

    @Test
    public void placeDetailFromItsCheckIns() {
        // Place 101: tom is its landlord with two check-ins, one person has been there, and the
        // three counters read 2, 0, 0. The visitors' heads are waited on separately from the text.
        SignUpDetailActivity detail = detail("101");
        assertEquals("黄浦区人民大道120号", text(detail, R.id.poi_address));
        assertEquals("汤姆", text(detail, R.id.sign_up_show_username));
        assertEquals("是这里的地主(共签到2次)", text(detail, R.id.thislead));
        assertEquals("1人来过这里", text(detail, R.id.pnum));
        assertEquals("2 0 0", text(detail, R.id.num1) + " " + text(detail, R.id.num2) + " " + text(detail, R.id.num3));
        waitFor("the visitors' heads", () -> ((LinearLayout) detail.findViewById(R.id.heads)).getChildCount() == 1);
        // The landlord strip opens the profile of whichever user the stub server holds as landlord
        // of 101.
        detail.findViewById(R.id.lead_rel).performClick();
        Intent landlord = nextStarted(detail);
        assertEquals(TAInfoActivity.class.getName(), landlord.getComponent().getClassName());
        assertEquals(BackendServer.state().landlords.get("101"), landlord.getStringExtra("fuid"));

        // Place 102 has no check-ins, so the first-check-in prompt is shown and the gallery is
        // hidden.
        SignUpDetailActivity unvisited = detail("102");
        assertEquals(View.VISIBLE, unvisited.findViewById(R.id.firstSginup).getVisibility());
        assertEquals(View.GONE, unvisited.findViewById(R.id.gallerytype).getVisibility());
    }

    @Test
    public void placeOnTheMap() {
        SignUpDetailActivity detail = detail("101");
        // The title button starts a VIEW Intent whose "q" parameter is "lat,lng(name)"; the part
        // before "(" is split on the comma.
        assertEquals("地图", text(detail, R.id.titBtn));
        detail.findViewById(R.id.titBtn).performClick();
        Intent view = nextStarted(detail);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String q = view.getData().getQueryParameter("q");
        String[] latLng = q.substring(0, q.indexOf('(')).split(",");
        assertEquals(31.2304, Double.parseDouble(latLng[0]), 1e-9);
        assertEquals(121.4737, Double.parseDouble(latLng[1]), 1e-9);
        assertTrue(q.endsWith("(人民广场)"));

        // a name with "&", on a device without those map and browser screens: what views web pages shows it
        BackendServer.state().places.get(1).put("pname", "M&M豆专卖店");
        // The second stored place, opened below as 102, gets a name with "&". With checkActivities
        // on, Robolectric resolves only Intents that an installed activity can handle, so a
        // browser activity for http VIEW is added.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        SignUpDetailActivity shop = detail("102");
        shop.findViewById(R.id.titBtn).performClick();
        Intent page = nextStarted(shop);
        // The Intent carries no component, so it goes to whatever activity handles it; in "q" the
        // "&" appears as "$".
        assertNull(page.getComponent());
        assertTrue(page.getData().getQueryParameter("q").endsWith("(M$M豆专卖店)"));
    }

    @Test
    public void chooseHowToCheckIn() throws Exception {
        // Logged in with a fix near 101, each of the three items in the "签到方式" chooser starts its
        // own screen for result. Each Intent has request code 10 and carries pid and poiname; only
        // the first item also sets type to "this".
        start(true);
        login("lily@example.com", "123456");
        SignUpDetailActivity detail = detail("101");
        Class<?>[] screens = { SignUpActivity.class, RecordActivity.class, FingerPaint.class };
        for (int which = 0; which < 3; which++) {
            detail.findViewById(R.id.signbtn).performClick();
            // Each pass clicks the button again and reads the newest chooser.
            ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("签到方式", choice.getTitle().toString());
            assertEquals(3, choice.getItems().length);
            choice.clickOnItem(which);
            ShadowActivity.IntentForResult next = shadowOf(detail).getNextStartedActivityForResult();
            assertEquals(screens[which].getName(), next.intent.getComponent().getClassName());
            assertEquals(10, next.requestCode);
            assertEquals("101", next.intent.getStringExtra("pid"));
            assertEquals("人民广场", next.intent.getStringExtra("poiname"));
            assertEquals(which == 0 ? "this" : null, next.intent.getStringExtra("type"));
        }
    }

    @Test
    public void checkInRefusedFarAwayOrLoggedOut() {
        // The fix is at 人民广场 and no one is logged in. Place 112 is more than 3000 m away, so the
        // distance refusal appears with no login prompt, while the near place 101 sends the
        // logged-out user to LoginActivity.
        start(true);
        SignUpDetailActivity far = detail("112");
        far.findViewById(R.id.signbtn).performClick();
        assertEquals("超过当前位置3000米,不能签到", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(far).getNextStartedActivity());

        SignUpDetailActivity near = detail("101");
        near.findViewById(R.id.signbtn).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(near).getComponent().getClassName());
    }
}
