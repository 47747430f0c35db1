/*
 * Exercises the More menu and the screens it reaches: the rows that depend on login state, the
 * in-app web page, the update check, clearing the image cache and both feedback screens. Each test
 * builds an activity with Robolectric and acts through its views. It then checks the started
 * intent, a toast or dialog, preferences, files on disk, or the opinions recorded in BackendServer
 * state. Results that come from the network arrive asynchronously and are awaited with waitFor or
 * waitForToast, and dialogMessage and rowText read the latest dialog and one list row's text.
 */
package com.taldario.ddsignup.activity.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldario.android.preferences.Preferences;
import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.WebViewActivty;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.Tools;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** The More menu, the in-app web page, the update check, the image cache, feedback. */
public class MoreJobsTest extends AppTestBase {

    /** Login row only when logged out, edit row and 注销 when logged in; the links list; rows open their screens. */
    @Test
    public void moreMenuByLoginStateWithTheLinks() throws Exception {
        // Built before any login, so the menu shows the login row and hides the edit row.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals(View.VISIBLE, more.findViewById(R.id.more_login).getVisibility());
        assertEquals(View.GONE, more.findViewById(R.id.more_edit).getVisibility());
        ListView list = (ListView) more.findViewById(R.id.listView);
        // The link list arrives from the server, so the test waits for at least three rows before
        // it reads the third one at index 2.
        waitFor("the links", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
        assertEquals("签到帮助", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.about_text)).getText().toString());
        list.performItemClick(null, 1, 0);
        // Clicking position 1 starts the web page with the about page's address in its url extra.
        assertEquals("http://127.0.0.1:18080/ddsignup/upload/about.html", nextStarted(more).getStringExtra("url"));
        more.findViewById(R.id.more_suggestion).performClick();
        assertEquals(FeedBackListActivity.class.getName(), nextStarted(more).getComponent().getClassName());
        more.findViewById(R.id.more_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted(more).getComponent().getClassName());

        // A fresh MoreActivity is built so that its rows are read as set up under the logged-in
        // state.
        login("lily@example.com", "123456");
        more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        assertEquals(View.GONE, more.findViewById(R.id.more_login).getVisibility());
        assertEquals(View.VISIBLE, more.findViewById(R.id.more_edit).getVisibility());
        assertEquals("注销", text(more, R.id.titBtn));
    }

    /** The page is loaded with the device parameters added. */
    @Test
    public void webPageLoadsTheUrlWithTheDeviceParameters() {
        // Fixing the device id gives the appended deviceid parameter a known value.
        Preferences.PRIMARYKEY = "860000000000001"; // the device id, as LogoActivity reads it at launch
        Intent intent = new Intent(app, WebViewActivty.class).putExtra("url", "http://127.0.0.1:18080/ddsignup/upload/help.html");
        WebViewActivty page = Robolectric.buildActivity(WebViewActivty.class, intent).setup().get();
        assertEquals("丁丁网", text(page, R.id.top_title));
        // A URL without a query gets ? and then deviceid, platform=A and App=CP appended, in that
        // order.
        assertEquals("http://127.0.0.1:18080/ddsignup/upload/help.html?deviceid=860000000000001&platform=A&App=CP",
                shadowOf((WebView) page.findViewById(R.id.WebView)).getLastLoadedUrl());

        intent.putExtra("url", "http://127.0.0.1:18080/ddsignup/upload/help.html?page=faq.html"); // a query of its own, with a dot
        page = Robolectric.buildActivity(WebViewActivty.class, intent).setup().get();
        // A URL that already has a query gets the same parameters joined with & instead of ?, and
        // the dot inside the existing query value is left alone.
        assertEquals("http://127.0.0.1:18080/ddsignup/upload/help.html?page=faq.html&deviceid=860000000000001&platform=A&App=CP",
                shadowOf((WebView) page.findViewById(R.id.WebView)).getLastLoadedUrl());
    }

    /** The same version as the server's gives "没有新版本", an older one the update prompt. */
    @Test
    public void checkForUpdate() {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.more_upApp).performClick();
        // With the server's app version equal to the installed one, the check reports that there
        // is no new version.
        waitForToast("没有新版本");
        assertEquals("1.0.1", DdUtil.readPreferences(more, "dataversion"));

        // Raising the server's version to 1.1 makes the same button bring up the update prompt
        // naming V1.1.
        BackendServer.state().seed.put("appVersion", "1.1");
        more.findViewById(R.id.more_upApp).performClick();
        waitFor("the update prompt", () -> "新版本：V1.1，是否更新？".equals(dialogMessage()));
    }

    /** After the confirmation the cached images are deleted. */
    @Test
    public void clearImageCache() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // One file sits in the app's own cache folder and one in a sibling folder, so the clear
        // must reach beyond the ddsignup folder.
        File cached = new File(Tools.getSysDir(more) + "/taldario/cache/ddsignup/more/a.png");
        File other = new File(Tools.getSysDir(more) + "/taldario/cache/focus/b.png");
        // mkdirs makes only the focus folder, so the ddsignup/more folder must already exist for
        // the first createNewFile to return true. All three calls must return true.
        assertTrue(other.getParentFile().mkdirs() && cached.createNewFile() && other.createNewFile());
        more.findViewById(R.id.more_clear).performClick();
        // The delete runs only after the confirmation's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("已删除本地图片缓存");
        assertFalse(cached.exists() || other.exists());
    }

    /** The first post goes from the form to the list; a later one shows the reply to the first. */
    @Test
    public void feedbackThenTheListWithReplies() {
        FeedBackListActivity feedback = Robolectric.buildActivity(FeedBackListActivity.class).setup().get();
        // The ampersand checks that the content reaches the server whole and is not cut or split
        // at the &.
        submit(feedback, R.id.more_feedback_but, R.id.more_feedback_edit, "签到按钮太小了 & 不好点", R.id.more_feedback_email, "lily@example.com");
        waitForToast("发布成功");
        List<Map<String, Object>> opinions = BackendServer.state().opinions;
        assertEquals("lily@example.com", opinions.get(0).get("contact"));
        assertEquals("签到按钮太小了 & 不好点", opinions.get(0).get("content"));
        // The first post sets havefeedback to 1, after which the screen takes later posts through
        // the chat-style input.
        assertEquals("1", DdUtil.readPreferences(feedback, "havefeedback"));

        // Writing a reply into the first opinion's syscont makes the reloaded list show it.
        opinions.get(0).put("syscont", "谢谢,下一版改大");
        submit(feedback, R.id.chatlist_input_but, R.id.sendText, "地图也太小");
        ListView list = (ListView) feedback.findViewById(R.id.talkListView);
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
        // Rows run newest first: the second post, then the reply to the first, then the first
        // post.
        assertEquals("地图也太小|谢谢,下一版改大|签到按钮太小了 & 不好点", rowText(list, 0) + "|" + rowText(list, 1) + "|" + rowText(list, 2));
    }

    /** Empty content is refused on the spot, over 140 characters by the task, neither reaches the server. */
    @Test
    public void feedbackRefusesEmptyAndOverLong() {
        FeedBackListActivity feedback = Robolectric.buildActivity(FeedBackListActivity.class).setup().get();
        // Submitting with nothing typed is refused with a toast straight away, so no wait is
        // needed.
        submit(feedback, R.id.more_feedback_but);
        assertEquals("请输入有效内容", ShadowToast.getTextOfLatestToast());
        // 141 characters, one over the limit, is refused by the posting task with a dialog, so the
        // check waits for that dialog.
        submit(feedback, R.id.more_feedback_but, R.id.more_feedback_edit, "长".repeat(141));
        waitFor("the refusal", () -> "你的意见过长，请输入在140字以内".equals(dialogMessage()));
        // Neither refused attempt recorded an opinion on the server.
        assertTrue(BackendServer.state().opinions.isEmpty());
    }

    /** The legacy screen lists its rows by default; with havefeedback "1" its form posts and closes. */
    @Test
    public void legacyFeedbackScreen() {
        Activity rows = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // Without havefeedback set, the legacy screen fills addL with 12 rows.
        assertEquals(12, ((LinearLayout) rows.findViewById(R.id.addL)).getChildCount());

        // With havefeedback at 1 the legacy screen shows its form instead of the rows.
        DdUtil.writePreferences(app, "havefeedback", "1");
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        submit(feedback, R.id.more_feedback_but, R.id.more_feedback_edit, "能加夜间模式吗 & 大字", R.id.more_feedback_email, "tom");
        waitForToast("发布成功");
        assertEquals("tom", BackendServer.state().opinions.get(0).get("contact"));
        assertEquals("能加夜间模式吗 & 大字", BackendServer.state().opinions.get(0).get("content"));
        // A successful post on the legacy screen also closes it.
        assertTrue(feedback.isFinishing());
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown. String.valueOf turns a null message into the
        // text null instead of throwing, and that text matches no expected message.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String rowText(ListView list, int position) {
        // Builds a fresh row view for the position and reads its txt1 text.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt1)).getText().toString();
    }
}
