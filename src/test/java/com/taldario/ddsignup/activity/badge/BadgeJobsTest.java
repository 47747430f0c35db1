package com.taldario.ddsignup.activity.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.MissonBadgeActivty;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.BackendServer;

/**
 * The badge jobs against the backend stand-in's badges: 莉莉 (1001) has checked in at 新天地
 * (105) once, which gave her 初来乍到 and the activity badge 新天地美食节 (three uses).
 */
public class BadgeJobsTest extends AppTestBase {

    private static Intent intent(Class<? extends Activity> screen, String... extras) {
        Intent it = new Intent().setClassName("com.taldario.ddsignup", screen.getName());
        for (int i = 0; i < extras.length; i += 2) {
            it.putExtra(extras[i], extras[i + 1]);
        }
        return it;
    }

    /** The overview counts what she got, lists the kinds she has badges of, and a row opens its kind. */
    @Test
    public void overviewCountsAndOpensAKind() throws Exception {
        login("lily@example.com", "123456");
        MyBadgeActivity overview = Robolectric.buildActivity(MyBadgeActivity.class, intent(MyBadgeActivity.class, "userid", "1001")).setup().get();
        waitFor("the badge rows", () -> overview.adapter.getCount() > 0);

        assertEquals(1, overview.adapter.getCount());
        assertEquals("1/7", text(overview.headerLayout, R.id.gotall));
        assertEquals("1/1", text(overview.footerLayout, R.id.gotall));
        assertEquals(View.VISIBLE, overview.actbadge.getVisibility());
        ListView list = overview.listView;
        View row = overview.adapter.getView(0, null, list);
        assertEquals("签到徽章", text(row, R.id.badgeTypeName));
        assertEquals("1/5", text(row, R.id.badgeNum));

        list.performItemClick(row, 1, 1);
        Intent kind = nextStarted(overview);
        assertEquals(MyBadgeListActivity.class.getName(), kind.getComponent().getClassName());
        assertEquals("1", kind.getStringExtra("badgetype"));
        assertEquals("签到徽章", kind.getStringExtra("tit"));
        assertEquals("1001", kind.getStringExtra("userid"));

        overview.actbadge.performClick();
        assertEquals("3", nextStarted(overview).getStringExtra("badgetype"));
    }

    /** A user without badges sees "nobadge" instead of the counts' title. */
    @Test
    public void overviewWithoutBadgesSaysSo() {
        BackendServer.state().userBadges.clear();
        MyBadgeActivity overview = Robolectric.buildActivity(MyBadgeActivity.class, intent(MyBadgeActivity.class, "userid", "1001")).setup().get();
        waitFor("the counts", () -> text(overview.headerLayout, R.id.gotall).length() > 0);

        assertEquals("0/7", text(overview.headerLayout, R.id.gotall));
        assertEquals(View.VISIBLE, overview.headerLayout.findViewById(R.id.nobadge).getVisibility());
        assertEquals(0, overview.adapter.getCount());
    }

    /** The badges of a kind, three a row; an owned one opens its use screen, a locked one its lock screen. */
    @Test
    public void kindListOpensOwnedAndLockedBadges() throws Exception {
        login("lily@example.com", "123456");
        MyBadgeListActivity kind = Robolectric.buildActivity(MyBadgeListActivity.class,
                intent(MyBadgeListActivity.class, "userid", "1001", "badgetype", "1", "tit", "签到徽章")).setup().get();
        ListView list = kind.findViewById(R.id.mybadge_list_lv);
        waitFor("the badges", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        assertEquals("签到徽章", text(kind, R.id.top_title));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("初来乍到", text(row, R.id.name1));
        assertEquals("四处走走", text(row, R.id.name3));
        row.findViewById(R.id.rl1).performClick();
        Intent owned = nextStarted(kind);
        assertEquals(MyBadgeUseActivty.class.getName(), owned.getComponent().getClassName());
        assertEquals("1", owned.getStringExtra("badgeid"));
        assertEquals("1001", owned.getStringExtra("userid"));
        row.findViewById(R.id.rl2).performClick();
        Intent locked = nextStarted(kind);
        assertEquals(MyBadgeLockActivty.class.getName(), locked.getComponent().getClassName());
        assertEquals("2", locked.getStringExtra("badgeid"));
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.rl3).getVisibility());
    }

    /** A locked badge shows what the server says it is for. */
    @Test
    public void lockedBadgeShowsItsRule() {
        MyBadgeLockActivty lock = Robolectric.buildActivity(MyBadgeLockActivty.class, intent(MyBadgeLockActivty.class,
                "name", "签到达人", "content", "签到满5次", "userid", "1001", "badgeid", "2")).setup().get();
        waitFor("the badge", () -> text(lock, R.id.mybadge_lock_tv2).length() > 0);

        assertEquals("签到达人", text(lock, R.id.mybadge_lock_tv1));
        assertEquals("签到满5次", text(lock, R.id.mybadge_lock_tv2));
    }

    private static MyBadgeUseActivty openBadge8(String userid) {
        MyBadgeUseActivty use = Robolectric.buildActivity(MyBadgeUseActivty.class, intent(MyBadgeUseActivty.class, "name", "新天地美食节",
                "content", "在新天地签到，凭徽章可领3次小礼品", "imgurl", "", "badgeid", "8", "usecount", "", "userid", userid)).setup().get();
        waitFor("the badge", () -> text(use, R.id.mybadge_use_tv3).length() > 0);
        return use;
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, Object> lilysBadge8() {
        return BackendServer.state().userBadges.stream().filter(b -> b.get("badgeid").equals("8")).findFirst().get();
    }

    /** Using a badge spends one use on the server, shows its serial, and then marks it used. */
    @Test
    public void usingABadgeShowsTheSerialThenMarksItUsed() throws Exception {
        login("lily@example.com", "123456");
        MyBadgeUseActivty use = openBadge8("1001");
        assertEquals("点击徽章使用  还有3次", text(use, R.id.mybadge_use_tv2));

        use.findViewById(R.id.mybadge_use_ico).performClick();
        confirm();
        Intent detail = nextStarted(use);
        assertEquals(MyBadgeUseDetailActivty.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, lilysBadge8().get("rest"));

        MyBadgeUseDetailActivty shown = Robolectric.buildActivity(MyBadgeUseDetailActivty.class, detail).setup().get();
        assertEquals(detail.getStringExtra("sid"), text(shown, R.id.mybadge_use_detail_tv4));
        shown.findViewById(R.id.mybadge_use_detail_but).performClick();
        confirm();
        assertTrue(shown.isFinishing());
        shadowOf(use).receiveResult(detail, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        assertEquals("此徽章已被使用", text(use, R.id.mybadge_use_tv2));
    }

    /** A badge without an image is used all the same, and its detail shows the serial. */
    @Test
    public void badgeWithoutImageShowsItsSerial() throws Exception {
        ((List<Map<String, Object>>) BackendServer.state().seed.get("badges")).stream()
                .filter(b -> b.get("badgeid").equals("8")).findFirst().get().remove("badgeimage");
        login("lily@example.com", "123456");
        MyBadgeUseActivty use = openBadge8("1001");
        use.findViewById(R.id.mybadge_use_ico).performClick();
        confirm();
        Intent detail = nextStarted(use);
        MyBadgeUseDetailActivty shown = Robolectric.buildActivity(MyBadgeUseDetailActivty.class, detail).setup().get();
        assertEquals(detail.getStringExtra("sid"), text(shown, R.id.mybadge_use_detail_tv4));
    }

    /** Uses spent elsewhere: the tap is refused with the server's reason, and the badge then shows as used. */
    @Test
    public void usedUpBadgeCannotBeUsed() throws Exception {
        login("lily@example.com", "123456");
        MyBadgeUseActivty use = openBadge8("1001");
        lilysBadge8().put("rest", 0);
        use.findViewById(R.id.mybadge_use_ico).performClick();
        confirm();
        waitFor("the refusal", () -> text(use, R.id.mybadge_use_tv2).equals("此徽章已被使用"));
        assertNull(shadowOf(use).getNextStartedActivity());

        MyBadgeUseActivty again = openBadge8("1001");
        assertEquals("此徽章已被使用", text(again, R.id.mybadge_use_tv2));
        assertFalse(again.findViewById(R.id.mybadge_use_ico).hasOnClickListeners());
    }

    /** Opened from another user's badge list (汤姆's), a badge is not offered for use, even one she owns with uses left. */
    @Test
    public void anotherUsersBadgeCannotBeUsed() throws Exception {
        login("lily@example.com", "123456");
        MyBadgeUseActivty use = openBadge8("1002");

        assertEquals("", text(use, R.id.mybadge_use_tv2));
        assertFalse(use.findViewById(R.id.mybadge_use_ico).hasOnClickListeners());
        assertEquals(3, lilysBadge8().get("rest"));
    }

    /** The mission badge grid shows the icons and names of the given user's badges. */
    @Test
    public void missionGridShowsBadges() {
        MissonBadgeActivty mission = Robolectric.buildActivity(MissonBadgeActivty.class,
                new Intent().putExtra("userid", 1002)).setup().get();
        GridView grid = mission.findViewById(R.id.misbadgeGride);
        waitFor("the badges", () -> grid.getAdapter().getCount() == 2);
        shadowOf(grid).populateItems();
        assertEquals("小地主", text(grid.getChildAt(0), R.id.text1));
        assertEquals("初来乍到", text(grid.getChildAt(1), R.id.text1));
        waitFor("the icons", () -> ((ImageView) grid.getChildAt(1).findViewById(R.id.mssionbadge_item_pic)).getDrawable() != null);
        // a cell asked for afresh, as a grid does for a cell with no recycled view, is its badge's own
        assertEquals("初来乍到", text(grid.getAdapter().getView(1, null, grid), R.id.text1));
    }
}
