/*
 * Robolectric tests that drive the social screens against the stub backend. Each test starts a
 * screen directly with Robolectric.buildActivity and the extras it reads, waits for its
 * asynchronous load, then checks views, started Intents and the stub server's state. The seeded
 * users are lily (id 1001) and tom (id 1002). Most tests log in first through the base class; one
 * starts logged out to reach the login gate. The private helpers open a profile by "fuid", answer
 * the latest confirmation dialog and render list rows.
 */
package com.taldario.ddsignup.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.LoginActivity;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.FunsActivity;
import com.taldario.ddsignup.activity.SignUpDetailActivity;
import com.taldario.ddsignup.activity.funs.TAInfoActivity;
import com.taldario.ddsignup.util.NetUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** Another user's profile, follow and unfollow, the people I follow, fans, finding friends, territory. */
public class SocialJobsTest extends AppTestBase {

    /**
     * Logged in as lily, this opens tom's profile (1002). The button already offers to unfollow,
     * because lily follows tom in the seeded state. The header line is "city | age | job" with a
     * computed age, hence the \d+ pattern. Each link on the profile is checked by the Intent it
     * starts: fans, territory with the other-user title, and the talk list carrying tom's name.
     */
    @Test
    public void anotherUsersProfileAndItsLinks() throws Exception {
        login("lily@example.com", "123456");
        TAInfoActivity tom = profile("1002");
        waitFor("the profile", () -> text(tom, R.id.myinfo_head_name).equals("汤姆"));
        assertEquals("取消关注", text(tom, R.id.titBtn));
        assertTrue(text(tom, R.id.myinfo_head_other).matches("上海 \\| \\d+岁 \\| 工程师"));
        assertEquals("1", text(tom, R.id.myinfo_landlordnums_tv));
        ((LinearLayout) tom.findViewById(R.id.mylist)).getChildAt(0).performClick();
        // The first child of the profile's link row opens the fans screen for the profile's user
        // id.
        Intent fans = nextStarted(tom);
        assertEquals(FunsActivity.class.getName(), fans.getComponent().getClassName());
        assertEquals("1002", fans.getStringExtra("userid"));
        tom.findViewById(R.id.myinfo_rl_dp).performClick();
        assertEquals("TA的地盘", nextStarted(tom).getStringExtra("tit"));
        tom.findViewById(R.id.myinfo_but_2).performClick();
        Intent talk = nextStarted(tom);
        assertEquals(TalkListActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals("汤姆", talk.getStringExtra("funame"));

        // Opening one's own id (lily is 1001) does not stay on the other-user profile: the
        // activity hands off to MyInfoActivity with "fromhe" set and finishes itself.
        TAInfoActivity me = profile("1001");
        Intent mine = nextStarted(me);
        assertEquals(MyInfoActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals("he", mine.getStringExtra("fromhe"));
        assertTrue(me.isFinishing());
    }

    /** The login gate first: a logged-out user logs in, then is asked to confirm. */
    @Test
    public void followAfterLoggingInThenUnfollow() {
        // No one is logged in, so the follow button shows the follow label, and a click leads to
        // LoginActivity instead of the dialog.
        TAInfoActivity lily = profile("1001");
        waitFor("the profile", () -> text(lily, R.id.titBtn).equals("+关注"));
        lily.findViewById(R.id.titBtn).performClick();
        Intent toLogin = nextStarted(lily);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The login screen is built from the very Intent the profile started. Once tom's
        // credentials are accepted it finishes, and the profile goes on to ask for confirmation.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        submit(login, R.id.loginBtn, R.id.uname, "tom@example.com", R.id.passwd, "123456");
        waitFor("the login", login::isFinishing);

        confirm("确定添加关注吗？");
        waitForToast("关注成功");
        assertEquals("取消关注", text(lily, R.id.titBtn));
        // The stub server keeps each follow as a map with "from" and "to" ids; tom (1002) now
        // follows lily (1001).
        assertTrue(BackendServer.state().follows.stream().anyMatch(f -> f.get("from").equals("1002") && f.get("to").equals("1001")));

        lily.findViewById(R.id.titBtn).performClick();
        confirm("确定要取消关注吗？");
        waitForToast("取消关注成功");
        assertEquals("+关注", text(lily, R.id.titBtn));
        // After unfollowing, no follow from tom remains at all, not just none to lily.
        assertFalse(BackendServer.state().follows.stream().anyMatch(f -> f.get("from").equals("1002")));
    }

    @Test
    public void peopleIFollowAndUnfollowingOne() throws Exception {
        login("lily@example.com", "123456");
        FocusListActivity focus = Robolectric.buildActivity(FocusListActivity.class).setup().get();
        ListView list = (ListView) focus.findViewById(R.id.focusList);
        // lily follows exactly one person in the seeded data, tom, so the list settles at one row;
        // the row's second line ends with "@" and the place name.
        waitFor("the list", () -> rows(list) == 1);
        View row = row(list, 0);
        assertEquals("汤姆", text(row, R.id.uname));
        assertTrue(text(row, R.id.timeAndAddress).endsWith("@人民广场"));
        shadowOf(list).performItemClick(0);
        assertEquals("1002", nextStarted(focus).getStringExtra("fuid"));
        focus.findViewById(R.id.focus_title_but).performClick();
        assertEquals(FindFriendsActivity.class.getName(), nextStarted(focus).getComponent().getClassName());

        // The row's own button unfollows after confirmation, and the list reloads to empty. The
        // emptied follows list shows that lily's follow was the only one stored.
        row.findViewById(R.id.focus_list_but).performClick();
        confirm("确定要取消关注吗？");
        waitFor("the row to go", () -> rows(list) == 0);
        assertTrue(BackendServer.state().follows.isEmpty());
    }

    @Test
    public void myFansInTheGrid() throws Exception {
        login("tom@example.com", "123456");
        FunsActivity fans = Robolectric.buildActivity(FunsActivity.class).setup().get();
        ListView list = (ListView) fans.findViewById(R.id.list1);
        waitFor("the grid", () -> rows(list) == 1);
        View row = row(list, 0);
        assertEquals("莉莉", text(row, R.id.name1));
        // With a single fan only the first cell of the grid row is filled; the second is
        // INVISIBLE, so it still keeps its space in the layout.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.img2).getVisibility());
        // Tapping the fan's picture opens her profile with fuid 1001.
        row.findViewById(R.id.img1).performClick();
        Intent next = nextStarted(fans);
        assertEquals(TAInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("fuid"));
    }

    @Test
    public void findFriendsRefusesAnEmptyQuery() throws Exception {
        login("lily@example.com", "123456");
        FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
        // A whitespace-only query counts as empty. The toast is read at once, with no wait, so the
        // refusal happens on the click itself.
        submit(find, R.id.find_friends_butSearch, R.id.find_friends_search, "  ");
        assertEquals("查询内容不能为空", ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) find.findViewById(R.id.focusList);
        submit(find, R.id.find_friends_butSearch, R.id.find_friends_search, "汤");
        waitFor("the result", () -> rows(list) == 1);
        View row = row(list, 0);
        assertEquals("汤姆", text(row, R.id.uname));
        // The result shows the follow state from lily's side: unfollow, since she already follows
        // tom. Its detail line ends with an empty field after the last " | ".
        assertEquals("取消关注", text(row, R.id.focus_list_but));
        assertTrue(text(row, R.id.timeAndAddress).matches("上海 \\| \\d+岁 \\| 工程师 \\| "));
        shadowOf(list).performItemClick(0);
        assertEquals("1002", nextStarted(find).getStringExtra("fuid"));
    }

    /** A name with an "&" is searched as typed, not cut at the "&"; an age is in full years (29 years 7 months is 29). */
    @Test
    public void findFriendsByANameWithAnAmpersand() throws Exception {
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -29);
        born.add(Calendar.MONTH, -7);
        // Registers a new user straight through the register service. The nickname is URL-encoded
        // so its "&" stays inside the value instead of starting a new query parameter. The
        // birthday is formatted year-month-day without leading zeros.
        NetUtil.getSourceByGET(app.getString(R.string.ddsign_base_server) + app.getString(R.string.register_service)
                + "?email=jerry@example.com&password=123456&sex=0&nickname=" + URLEncoder.encode("汤姆&杰瑞", "UTF-8")
                + "&birthday=" + new SimpleDateFormat("yyyy-M-d").format(born.getTime()));
        login("lily@example.com", "123456");
        FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
        ListView list = (ListView) find.findViewById(R.id.focusList);
        submit(find, R.id.find_friends_butSearch, R.id.find_friends_search, "汤姆&杰瑞");
        waitFor("the result", () -> rows(list) > 0);
        // tom's nickname is the first part of this one, so exactly one row also shows that tom was
        // not matched.
        assertEquals(1, rows(list));
        assertEquals("汤姆&杰瑞", text(row(list, 0), R.id.uname));
        assertTrue(text(row(list, 0), R.id.timeAndAddress).contains("| 29岁 |"));
    }

    @Test
    public void territoryListOrItsEmptyHint() throws Exception {
        login("tom@example.com", "123456");
        MyAreaListActivity mine = Robolectric.buildActivity(MyAreaListActivity.class).setup().get();
        ListView list = (ListView) mine.findViewById(R.id.myareaList);
        // tom's territory holds one place, 人民广场, where he has checked in twice; tapping the row
        // opens the place detail with id 101.
        waitFor("the list", () -> rows(list) == 1);
        assertEquals("我的地盘", text(mine, R.id.top_title));
        View row = row(list, 0);
        assertEquals("人民广场", text(row, R.id.poiname));
        assertEquals("签到2次", text(row, R.id.focusornot));
        shadowOf(list).performItemClick(0);
        Intent next = nextStarted(mine);
        assertEquals(SignUpDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", next.getStringExtra("id"));

        // Another user's territory is opened with "userid" and the title in "tit", like the Intent
        // the profile's territory link starts. lily has no places, so the list is GONE and the
        // empty hint is shown.
        Intent hers = new Intent(app, MyAreaListActivity.class).putExtra("userid", "1001").putExtra("tit", "TA的地盘");
        MyAreaListActivity lily = Robolectric.buildActivity(MyAreaListActivity.class, hers).setup().get();
        waitFor("the empty hint", () -> lily.findViewById(R.id.myarea_list_tv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, lily.findViewById(R.id.myareaList).getVisibility());
    }

    /**
     * Opens a profile for the given user id, passed as "fuid", through the full
     * create-start-resume setup.
     */
    private TAInfoActivity profile(String fuid) {
        Intent intent = new Intent(app, TAInfoActivity.class).putExtra("fuid", fuid);
        return Robolectric.buildActivity(TAInfoActivity.class, intent).setup().get();
    }

    /**
     * Checks the message of the most recent alert dialog and presses its positive button. It reads
     * whichever dialog was shown last, so it must come after the click that raised the expected
     * one.
     */
    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Renders the row with no view to recycle, so each call inflates and binds a fresh view from
     * the adapter's current data. A view taken earlier keeps its old content when the data
     * changes.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
