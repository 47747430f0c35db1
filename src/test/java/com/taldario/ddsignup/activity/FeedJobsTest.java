/*
 * Exercises the feed screens against BackendServer. A test first stores a location with located or
 * logs in, and may add rows straight into the server's signups list with checkIn. It then opens
 * NearSignUpActivity, SignDetailActivity or DrawSaveActivity, waits with rows or waitFor until the
 * asynchronous load shows what it expects, taps a row or button and reads the Intent that was
 * started. openNewest and openNewestOf reach a detail screen through the feed, as a user would,
 * and pass the started Intent to detail. detail keeps its ActivityController in shown, so a test
 * can later pause and destroy that screen.
 */
package com.taldario.ddsignup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldario.android.preferences.Preferences;
import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.LoginActivity;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.funs.TAInfoActivity;
import com.taldario.ddsignup.activity.my.MyInfoActivity;
import com.taldario.ddsignup.util.DdUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.BackendServer;
import stubserver.State;

/** The check-in feeds, a check-in's detail, comments and full image. */
public class FeedJobsTest extends AppTestBase {

    @Test
    public void nearbyFeedFromTheBottomBar() {
        // The location must be stored before the screen is built, since the feed reads it when it
        // loads.
        located();
        Activity hot = Robolectric.buildActivity(HotPlaceActivity.class).setup().get();
        hot.findViewById(R.id.near_but).performClick();
        // The bottom bar's near button starts the feed with isindex, the extra this test and
        // openNewest use to open the nearby feed.
        Intent feed = nextStarted(hot);
        assertEquals("isindex", feed.getStringExtra("isindex"));
        ListView list = rows(open(NearSignUpActivity.class, feed), R.id.singup_list, 3);
        assertEquals("莉莉 新天地 好吃", texts(list.getChildAt(0), R.id.sign_user_name, R.id.poi_address, R.id.poi_content));
        assertEquals("汤姆 人民广场 又来了", texts(list.getChildAt(1), R.id.sign_user_name, R.id.poi_address, R.id.poi_content));
    }

    @Test
    public void feedPagesToTheLastPage() {
        located();
        // The nine added check-ins give more than one page. The first load shows 10 rows and one
        // scroll brings 12; the next scroll finds nothing more.
        for (int i = 0; i < 9; i++) {
            checkIn("101", "0", "第" + i + "次", null);
        }
        NearSignUpActivity near = open(NearSignUpActivity.class, new Intent().putExtra("isindex", "isindex"));
        ListView list = rows(near, R.id.singup_list, 10);
        scrollToEnd(list);
        rows(near, R.id.singup_list, 12);
        scrollToEnd(list);
        waitForToast("没有更多数据了");
        // After the last page the list keeps no footer view.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void placeCheckInsByKind() {
        located();
        Activity place = open(SignUpDetailActivity.class, new Intent().putExtra("id", "101"));
        // The counts arrive after setup; num1 belongs to relative1's kind and must show 2 for
        // place 101.
        waitFor("the counts", () -> "2".equals(text(place, R.id.num1)));
        place.findViewById(R.id.relative1).performClick();
        Intent feed = nextStarted(place);
        // The feed opened from a place carries that place's id as pid.
        assertEquals("101", feed.getStringExtra("pid"));
        ListView list = rows(open(NearSignUpActivity.class, feed), R.id.singup_list, 2);
        assertEquals("汤姆 又来了", texts(list.getChildAt(0), R.id.sign_user_name, R.id.poi_content));
    }

    @Test
    public void emptyFeedSaysSo() {
        located();
        Activity place = open(SignUpDetailActivity.class, new Intent().putExtra("id", "101"));
        // num2 showing 0 means relative2's kind has no check-ins at this place, so its feed must
        // show a toast and no rows.
        waitFor("the counts", () -> "0".equals(text(place, R.id.num2)));
        place.findViewById(R.id.relative2).performClick();
        Activity feed = open(NearSignUpActivity.class, nextStarted(place));
        waitForToast("对不起,暂无数据");
        rows(feed, R.id.singup_list, 0);
    }

    @Test
    public void userCheckInHistories() throws Exception {
        login("lily@example.com", "123456");
        Activity me = open(MyInfoActivity.class, null);
        Intent mine = clickRow(me, "签到");
        // The "签到" row opens the user's own feed with changebut set to 3.
        assertEquals(3, mine.getIntExtra("changebut", 0));
        NearSignUpActivity myFeed = open(NearSignUpActivity.class, mine);
        assertEquals("我的签到", text(myFeed, R.id.top_title));
        rows(myFeed, R.id.singup_list, 1);

        // Another user's profile is opened by the fuid extra; the test waits for the name before
        // tapping a row.
        Activity tom = open(TAInfoActivity.class, new Intent().putExtra("fuid", "1002"));
        waitFor("his name", () -> "汤姆".equals(text(tom, R.id.myinfo_head_name)));
        NearSignUpActivity hisFeed = open(NearSignUpActivity.class, clickRow(tom, "TA的动态"));
        assertEquals("汤姆的动态", text(hisFeed, R.id.top_title));
        rows(hisFeed, R.id.singup_list, 2);
    }

    @Test
    public void photoCheckInDetail() {
        located();
        // Type "0" with an image file; the audio test uses type "1" with an .amr file.
        checkIn("103", "0", "夜景", "s1.png");
        SignDetailActivity detail = openNewest();
        assertEquals("汤姆@", text(detail, R.id.detail_user_name));
        // signupdate lies 3,700,000 ms, about 62 minutes, in the past, and the screen shows it as
        // one hour ago.
        assertEquals("1 小时前", text(detail, R.id.deatil_time));
        assertEquals("夜景", text(detail, R.id.deatil_content));
        // Without a login the button reads 关注; in commentOnACheckIn, logged in, the same button
        // reads 取消关注.
        assertEquals("关注", text(detail, R.id.image));
        ListView comments = rows(detail, R.id.near_sign_up_view, 1);
        // With no comments the list shows a single placeholder row.
        assertEquals("暂无数据", text(comments.getChildAt(0), R.id.list_content));

        detail.findViewById(R.id.detail_poi_name).performClick();
        assertEquals("103", nextStarted(detail).getStringExtra("id"));
        detail.findViewById(R.id.sign_detail_user_head).performClick();
        assertEquals("1002", nextStarted(detail).getStringExtra("fuid"));
        ImageView image = (ImageView) detail.findViewById(R.id.tuyaimg);
        // The photo loads asynchronously, so the tap waits until the view holds a BitmapDrawable.
        waitFor("the photo", () -> image.getDrawable() instanceof BitmapDrawable);
        image.performClick();
        Intent big = nextStarted(detail);
        assertEquals(DrawSaveActivity.class.getName(), big.getComponent().getClassName());
        assertEquals("s1.png", big.getStringExtra("signupimag"));
    }

    @Test
    public void audioCheckInPlaysAndStops() {
        located();
        checkIn("103", "1", "", "a1.amr");
        SignDetailActivity detail = openNewest();
        ImageButton play = (ImageButton) detail.findViewById(R.id.playbtn);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tuyaimg).getVisibility());
        // a file the player cannot play: the loading dialog closes
        play.performClick();
        // mProgressDialog is the screen's loading dialog; it must close even though playback
        // failed.
        waitFor("the dialog to close", () -> !detail.mProgressDialog.isShowing());
        // the device's player (Robolectric's shadow) knows the served file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(detail, Uri.parse("http://127.0.0.1:18080/ddsignup/upload/a1.amr")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        play.performClick();
        // While playing, the button's drawable is the one created from R.drawable.stop; after a
        // stop it is R.drawable.play_1.
        waitFor("playing", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.stop);
        play.performClick();
        waitFor("stopped", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.play_1);
        // leaving the screen while it plays stops the player
        play.performClick();
        waitFor("playing", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.stop);
        // shown holds the controller from detail(), so pausing, stopping and destroying runs this
        // screen's lifecycle. The player must then be in the END state, which a MediaPlayer
        // reaches once released.
        shown.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(detail.player).getState());
    }

    @Test
    public void commentOnACheckIn() throws Exception {
        login("lily@example.com", "123456");
        located();
        SignDetailActivity detail = openNewestOf("101");
        assertEquals("取消关注", text(detail, R.id.image));
        // The text holds "&" and spaces, and the comment stored in the server's state must match
        // it exactly.
        submit(detail, R.id.send, R.id.point_edit, "真热闹 & 人多");
        waitForToast("评论成功");
        // A successful send clears the edit box.
        assertEquals("", text(detail, R.id.point_edit));
        ListView comments = rows(detail, R.id.near_sign_up_view, 1);
        // The list may still hold the placeholder row until it reloads, so the wait checks both
        // the row count and the row's text.
        waitFor("the comment", () -> comments.getChildCount() == 1 && "真热闹 & 人多".equals(text(comments.getChildAt(0), R.id.list_content)));
        assertEquals("莉莉", text(comments.getChildAt(0), R.id.list_user_name));
        assertEquals("真热闹 & 人多", BackendServer.state().comments.get(0).get("content"));
    }

    @Test
    public void commentNeedsLoginAndText() throws Exception {
        located();
        SignDetailActivity detail = openNewestOf("101");
        submit(detail, R.id.send, R.id.point_edit, "真热闹");
        // Without a login, the send tap starts LoginActivity instead of posting.
        assertEquals(LoginActivity.class.getName(), nextStarted(detail).getComponent().getClassName());

        login("lily@example.com", "123456");
        submit(detail, R.id.send, R.id.point_edit, "");
        // Empty text only shows a toast; nothing reaches the server.
        assertEquals("请输入点评内容", ShadowToast.getTextOfLatestToast());
        assertTrue(BackendServer.state().comments.isEmpty());
    }

    @Test
    public void fullImageIsSaved() {
        checkIn("103", "0", "夜景", "s1.png");
        DrawSaveActivity big = open(DrawSaveActivity.class, new Intent().putExtra("signupimag", "s1.png"));
        ImageView image = (ImageView) big.findViewById(R.id.largerImage);
        waitFor("the image", () -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals("保存", text(big, R.id.titBtn));
        big.findViewById(R.id.titBtn).performClick();
        assertEquals("图片已保存到SD卡根目录下的ddmapPic目录内", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // listFiles returns null when the folder doesn't exist, and the next line would then throw
        // NullPointerException instead of failing the assertion.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "taldarioPic").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        // an image that never arrived is not reported as saved
        DrawSaveActivity missing = open(DrawSaveActivity.class, new Intent().putExtra("signupimag", "s9.png"));
        // s9.png is not among the server's files, so its image never loads before the save tap.
        missing.findViewById(R.id.titBtn).performClick();
        assertEquals("抱歉,图片保存失败", ShadowToast.getTextOfLatestToast());
        // The failed save must leave the folder with only the first file.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "taldarioPic").listFiles().length);

        // the view asks again for an image still on its way: that download goes on, no second starts
        List<Runnable> waiting = new ArrayList<>();
        // The executor now only collects tasks, so a download stays pending, and the size of
        // waiting counts the downloads that were started.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ImageView other = new ImageView(big);
        // imageSDDownloader is the screen's downloader. Both calls pass the same URL and view, so
        // the second must leave the first call's drawable in place.
        big.imageSDDownloader.downloadAsync("http://img.example/mobile/signup/s2.png", other);
        Drawable pending = other.getDrawable();
        big.imageSDDownloader.downloadAsync("http://img.example/mobile/signup/s2.png", other);
        assertSame(pending, other.getDrawable());
        assertEquals(1, waiting.size());
    }

    /** The user's place: by 人民广场 in 上海, as the location handler stores it. */
    private void located() {
        // commit writes synchronously, so a screen built right after reads these values.
        DdUtil.getPreferences(app).edit().putInt(Preferences.LOCALCITYID, 21)
                .putString(Preferences.CHINAXNAME, "121.4737").putString(Preferences.CHINAYNAME, "31.2304").commit();
    }

    /** A check-in by 汤姆 an hour ago, with its file (a served image) when one is named. */
    private static void checkIn(String pid, String type, String content, String file) {
        // The rows are added to the server's state directly, not over HTTP, and show up in its
        // next answer.
        State s = BackendServer.state();
        // The signupid is the current row count followed by "01", for example "301" when three
        // rows exist, so ids differ as long as rows are only appended. Map.of rejects null values,
        // so type and content must not be null; the HashMap copy is what lets file be added.
        Map<String, Object> row = new HashMap<>(Map.of("signupid", s.signups.size() + "01", "pid", pid, "userid", "1002",
                "signuptype", type, "signupcontent", content, "signupdate", System.currentTimeMillis() - 3700000L));
        if (file != null) {
            row.put("file", file);
            // The named file is served with the same bytes as p101.png.
            s.files.put(file, s.files.get("p101.png"));
        }
        s.signups.add(row);
    }

    /** The newest nearby check-in's detail, opened from the feed as the user taps it. */
    private SignDetailActivity openNewest() {
        NearSignUpActivity near = open(NearSignUpActivity.class, new Intent().putExtra("isindex", "isindex"));
        // Waits until the feed shows as many rows as the server's state holds check-ins.
        ListView list = rows(near, R.id.singup_list, BackendServer.state().signups.size());
        // Row 0 is the top row, and the test taps it; the test that calls this expects it to be
        // the check-in it just added.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return detail(nextStarted(near));
    }

    private SignDetailActivity openNewestOf(String pid) {
        NearSignUpActivity near = open(NearSignUpActivity.class, new Intent()
                .putExtra("url", app.getString(R.string.ddsign_base_server) + "get_commom_poi_signup_list?pid=" + pid)
                .putExtra("type", "this").putExtra("pid", pid));
        // Place 101 has two check-ins in the server's data, and the top one is tapped.
        ListView list = rows(near, R.id.singup_list, 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return detail(nextStarted(near));
    }

    /** The detail screen last opened, to take it through its lifecycle. */
    private ActivityController<SignDetailActivity> shown;

    private SignDetailActivity detail(Intent intent) {
        shown = Robolectric.buildActivity(SignDetailActivity.class, intent).setup();
        SignDetailActivity detail = shown.get();
        // detail_poi_name is filled once the detail has loaded, so non-empty text marks the screen
        // as ready.
        waitFor("the detail", () -> text(detail, R.id.detail_poi_name).length() > 0);
        return detail;
    }

    /** Clicks the row of a createListItem list whose title starts with title; the Activity it starts. */
    private static Intent clickRow(Activity activity, String title) {
        // Each row's tag is the TextView holding its title; startsWith lets text after the title
        // still match.
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.mylist);
        // More than one child must be present before the scan, so a list still showing only its
        // first child isn't searched too early.
        waitFor("the rows", () -> rows.getChildCount() > 1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.getTag()).getText().toString().startsWith(title)) {
                row.performClick();
                return nextStarted(activity);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void scrollToEnd(ListView list) {
        // Selecting the last position scrolls the list to its end, and the tests expect that to
        // load the next page.
        list.setSelection(list.getCount() - 1);
    }

    /** The screen's list once it holds n rows. */
    private static ListView rows(Activity activity, int id, int n) {
        ListView list = (ListView) activity.findViewById(id);
        // The count must equal n, not merely reach it, so a list with too many rows keeps the wait
        // going.
        waitFor(n + " rows", () -> rows(list) == n);
        return list;
    }

}
