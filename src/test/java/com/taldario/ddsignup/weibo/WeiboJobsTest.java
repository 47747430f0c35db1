package com.taldario.ddsignup.weibo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.CheckInSuccesActivity;
import com.taldario.ddsignup.activity.more.MoreActivity;
import com.taldario.ddsignup.activity.signup.SignUpActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.NetUtil;
import com.taldario.ddsignup.util.WebViewActivty;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Stubs;
import stubserver.WeiboServices;

public class WeiboJobsTest extends AppTestBase {
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private SharedPreferences prefs;

    @Before
    public void lily() throws Exception {
        login("lily@example.com", "123456");
        prefs = app.getSharedPreferences("taldario_signup", 0);
        new File(DdUtil.SIGNUPFILEPATH).mkdirs();
        // the launch writes the picture that a shared landlord win carries
        Files.write(new File(DdUtil.SIGNUPFILEPATH + "landlord.jpg").toPath(), PHOTO);
    }

    /** More's 同步设置 binds each account through its authorize page; unchecking Sina unbinds it. */
    @Test
    public void syncSettingsBindBothAccountsAndUncheckingUnbinds() throws Exception {
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.more_sync).performClick();
        LoginWeiboActivity sync = bind(nextStarted(more), R.id.cb_sina_sync, R.id.cb_tenect_sync);
        for (String key : new String[]{"sina_accessToken", "sina_accessTokenSecret", "tencent_accessToken", "tencent_accessTokenSecret"}) {
            assertFalse(key, prefs.getString(key, "").isEmpty());
        }

        sync.findViewById(R.id.cb_sina_sync).performClick();
        assertFalse(prefs.contains("sina_accessToken") || prefs.contains("sina_accessTokenSecret"));
        assertTrue(prefs.contains("tencent_accessToken"));
    }

    /** A check-in with both boxes checked posts its text and photo to both accounts, then shows the success screen. */
    @Test
    public void checkInSyncsTextAndPhotoToBothAccounts() throws Exception {
        bind(new Intent(), R.id.cb_sina_sync, R.id.cb_tenect_sync);
        SignUpActivity signUp = signUp();
        assertTrue(((CheckBox) signUp.findViewById(R.id.cb_sina_sync)).isChecked());
        Files.write(new File(DdUtil.SIGNUPFILEPATH + "upload.jpg").toPath(), PHOTO); // the picked photo
        ((EditText) signUp.findViewById(R.id.comment_text)).setText("好地方");
        signUp.findViewById(R.id.titBtn).performClick();

        assertEquals(CheckInSuccesActivity.class.getName(), nextStarted(signUp).getComponent().getClassName());
        List<WeiboServices.Post> posts = WeiboServices.posts();
        assertEquals(2, posts.size());
        assertEquals("sina", posts.get(0).provider());
        assertEquals("我在：人民广场 \n好地方 \nhttp://www.mapsite.example/map/-1/point-101--.htm", posts.get(0).text());
        assertEquals("tencent", posts.get(1).provider());
        assertTrue(posts.get(1).text().startsWith("我在：人民广场　好地方　http:"));
        assertArrayEquals(PHOTO, posts.get(0).image());
        assertArrayEquals(PHOTO, posts.get(1).image());
    }

    /** Sharing a landlord win posts the message with the landlord picture; the same share again is refused. */
    @Test
    public void shareOfALandlordWinPostsAndARepeatIsRefused() throws Exception {
        bind(new Intent(), R.id.cb_sina_sync);
        CheckInSuccesActivity success = landlordWin();
        share(success);
        dialogSaying("已成功分享到新浪微博");
        WeiboServices.Post post = WeiboServices.posts().get(0);
        assertEquals("我刚刚在小鹿签到中成为了南京路步行街的地主啦！（http://mobile.checkin.example/checkin）", post.text());
        assertArrayEquals(PHOTO, post.image());

        share(success);
        dialogSaying("分享失败，不能重复发布相同的微博");
        assertEquals(1, WeiboServices.posts().size());
    }

    /** A share that fails on its way (the service unreachable) says so once its progress closes. */
    @Test
    public void shareThatCannotReachTencentSaysSo() throws Exception {
        bind(new Intent(), R.id.cb_tenect_sync);
        CheckInSuccesActivity success = landlordWin();
        Stubs.stop();
        share(success);
        dialogSaying("分享失败，可能网络超时，请稍后再试");
    }

    /** Without tokens a checked sync box unchecks itself and the share opens the sync settings instead of posting. */
    @Test
    public void withoutTokensSyncBoxAndShareOpenTheSyncSettings() throws Exception {
        SignUpActivity signUp = signUp();
        CheckBox sina = signUp.findViewById(R.id.cb_sina_sync);
        sina.performClick();
        assertFalse(sina.isChecked());
        assertEquals(LoginWeiboActivity.class.getName(), nextStarted(signUp).getComponent().getClassName());

        CheckInSuccesActivity success = landlordWin();
        share(success);
        assertEquals(LoginWeiboActivity.class.getName(), nextStarted(success).getComponent().getClassName());
        assertTrue(WeiboServices.posts().isEmpty());
    }

    /** Tencent's callback reaches three of the WebView's callbacks; its one-use verifier is exchanged once, and the binding holds. */
    @Test
    public void tencentCallbackSeenThriceIsExchangedOnce() throws Exception {
        LoginWeiboActivity sync = Robolectric.buildActivity(LoginWeiboActivity.class).setup().get();
        sync.findViewById(R.id.cb_tenect_sync).performClick();
        WebViewActivty page = Robolectric.buildActivity(WebViewActivty.class, nextStarted(sync)).setup().get();
        WebView web = page.findViewById(R.id.WebView);
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        String callback = authorize.getHeaderField("Location");
        WebViewClient client = shadowOf(web).getWebViewClient();
        int shown = ShadowDialog.getShownDialogs().size();
        client.shouldOverrideUrlLoading(web, callback);
        client.onLoadResource(web, callback);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", callback);
        assertEquals("one exchange's progress", shown + 1, ShadowDialog.getShownDialogs().size());
        dialogSaying("授权成功");
        assertFalse(prefs.getString("tencent_accessToken", "").isEmpty());
    }

    /**
     * Checks the given boxes of the sync settings; the authorize page that the WebView opens (the
     * stand-in's, which grants at once) redirects to the app's callback, which the WebViewClient catches.
     */
    private LoginWeiboActivity bind(Intent intent, int... boxes) throws Exception {
        LoginWeiboActivity sync = Robolectric.buildActivity(LoginWeiboActivity.class, intent).setup().get();
        for (int box : boxes) {
            sync.findViewById(box).performClick();
            WebViewActivty page = Robolectric.buildActivity(WebViewActivty.class, nextStarted(sync)).setup().get();
            WebView web = page.findViewById(R.id.WebView);
            HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            authorize.setInstanceFollowRedirects(false);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize.getHeaderField("Location"));
            dialogSaying("授权成功").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("the authorize page to close", page::isFinishing);
        }
        return sync;
    }

    /** The check-in screen as a place's detail opens it for a photo check-in at 人民广场, located there. */
    private SignUpActivity signUp() {
        DdUtil.writePreferences(app, "chinax", "121.4737");
        DdUtil.writePreferences(app, "chinay", "31.2304");
        return Robolectric.buildActivity(SignUpActivity.class, new Intent(app, SignUpActivity.class)
                .putExtra("type", "this").putExtra("pid", "101").putExtra("poiname", "人民广场")).setup().get();
    }

    /** The success screen of a second check-in at a place without landlord, which makes the user its landlord. */
    private CheckInSuccesActivity landlordWin() throws Exception {
        String json = null;
        for (int i = 0; i < 2; i++) {
            json = NetUtil.postMultiParams(app.getString(R.string.ddsign_base_server) + app.getString(R.string.commom_signup),
                    Map.of("userid", DdUtil.getUserId(app), "pid", "102", "x", "121.4780", "y", "31.2350"), null, "uploadfile");
        }
        return Robolectric.buildActivity(CheckInSuccesActivity.class,
                new Intent(app, CheckInSuccesActivity.class).putExtra("json", json)).setup().get();
    }

    private static void share(CheckInSuccesActivity success) {
        success.findViewById(R.id.share).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The newest dialog, once it shows the message. */
    private static AlertDialog dialogSaying(String message) {
        waitFor(message, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
