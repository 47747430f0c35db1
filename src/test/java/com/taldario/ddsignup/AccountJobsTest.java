/*
 * Runs the account screens end to end against the test servers. The flows are login, register,
 * logout from the More screen, the profile and its links, profile editing with a head image, and
 * password change. Each flow fills fields and clicks through AppTestBase.submit, then waits for a
 * toast, a finishing screen or a started Activity. It checks the session user id in DdUtil and the
 * user record in BackendServer.state(). Fields not named in a later submit keep their earlier
 * text, so several steps change one field at a time.
 */
package com.taldario.ddsignup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldario.ddsignup.activity.ChangePasswordActivity;
import com.taldario.ddsignup.activity.FunsActivity;
import com.taldario.ddsignup.activity.NearSignUpActivity;
import com.taldario.ddsignup.activity.badge.MyBadgeActivity;
import com.taldario.ddsignup.activity.more.MoreActivity;
import com.taldario.ddsignup.activity.my.FindFriendsActivity;
import com.taldario.ddsignup.activity.my.FocusListActivity;
import com.taldario.ddsignup.activity.my.MessageTabAcitivity;
import com.taldario.ddsignup.activity.my.MyAreaListActivity;
import com.taldario.ddsignup.activity.my.MyInfoActivity;
import com.taldario.ddsignup.activity.my.MyInfoModifiedActivity;
import com.taldario.ddsignup.activity.poi.PoiListActivity;
import com.taldario.ddsignup.user.UserManager;
import com.taldario.ddsignup.util.DdUtil;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;
import stubserver.Stubs;

/** Log in, register, log out, my profile, edit it with a head image, change the password. */
public class AccountJobsTest extends AppTestBase {

    @Test
    public void logInAfterRefusingEmptyFieldsNoNetworkAndAWrongPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.registerBtn).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted(login).getComponent().getClassName());

        // A fresh login screen is built because the first one has already handed its next Activity
        // to the assertion above.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The empty password is refused before any request, so the toast is there at once, without
        // waiting.
        submit(login, R.id.loginBtn, R.id.uname, "lily@example.com", R.id.passwd, "");
        assertEquals("请输入登录名和密码", ShadowToast.getTextOfLatestToast());
        Stubs.stop();
        // The user name typed before is kept; only the password changes. With the servers stopped,
        // the request fails and a timeout toast is shown.
        submit(login, R.id.loginBtn, R.id.passwd, "123456");
        waitForToast("对不起,网络连接超时,请重试");
        Stubs.start();
        submit(login, R.id.loginBtn, R.id.passwd, "654321");
        waitForToast("登录失败，请检查您的用户名与密码");
        // After the failures the session user id stays "-1".
        assertEquals("-1", DdUtil.getUserId(login));

        submit(login, R.id.loginBtn, R.id.passwd, "123456");
        // A successful login finishes the screen; the id and the stored login JSON with the
        // nickname follow from it.
        waitFor("the login", login::isFinishing);
        assertEquals("1001", DdUtil.getUserId(login));
        assertTrue(app.getSharedPreferences("DDSIGNUP_USER_LOGIN_JSON", 0).getString("LOGIN_JSON", "").contains("莉莉"));
    }

    @Test
    public void registerChecksEachFieldThenLogsInAndOpensTheHomeScreen() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each row holds user name, password, nickname and the expected toast. The order of the
        // rows follows the order of the checks: 5 and 13 characters both fall outside the 6 to 12
        // password range.
        String[][] steps = {{"", "", "", "请输入您的用户名"}, {"newbie", "", "", "请输入正确的邮箱"},
                {"new@example.com", "", "", "请输入您的密码"}, {"new@example.com", "12345", "", "密码须为6-12位"},
                {"new@example.com", "1234567890123", "", "密码须为6-12位"}, {"new@example.com", "123456", "", "请填写昵称"}};
        for (String[] s : steps) {
            submit(register, R.id.registerBtn, R.id.unameEdit, s[0], R.id.passwdEdit, s[1], R.id.nickNameEdit, s[2]);
            assertEquals(s[3], ShadowToast.getTextOfLatestToast());
        }
        submit(register, R.id.registerBtn, R.id.unameEdit, "lily@example.com", R.id.nickNameEdit, "新人");
        waitForToast("该邮箱已被注册");

        // Choosing the women button is what makes the stored sex "1" below.
        register.findViewById(R.id.womenBtn).performClick();
        // The nickname "新人" and the password stay from the earlier steps; only the e-mail changes.
        submit(register, R.id.registerBtn, R.id.unameEdit, "new@example.com");
        Intent home = nextStarted(register);
        assertEquals(PoiListActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(register.isFinishing());
        Map<String, Object> user = user("new@example.com");
        // The session id must be the one the server gave the new user.
        assertEquals(user.get("userid"), DdUtil.getUserId(register));
        assertEquals("新人", user.get("nickname"));
        assertEquals("1", user.get("sex"));
    }

    /** What a user types, a space, an "&" and Chinese, reaches the server as typed: register, its own login, the login screen. */
    @Test
    public void registerAndLogInWithASpaceAndAnAmpersand() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // In a query string an unencoded "&" would split the parameter and a space would break the
        // URL. The stored password and nickname prove both were sent as typed.
        submit(register, R.id.registerBtn, R.id.unameEdit, "new@example.com", R.id.passwdEdit, "my pass&1", R.id.nickNameEdit, "小明 & 小红");
        assertEquals(PoiListActivity.class.getName(), nextStarted(register).getComponent().getClassName());
        Map<String, Object> user = user("new@example.com");
        assertEquals("my pass&1", user.get("password"));
        assertEquals("小明 & 小红", user.get("nickname"));
        assertEquals(user.get("userid"), DdUtil.getUserId(register));
        assertTrue(app.getSharedPreferences("DDSIGNUP_USER_LOGIN_JSON", 0).getString("LOGIN_JSON", "").contains("小明 & 小红"));

        // Logging out first makes the login screen log in from no session.
        UserManager.getInstance(app).userQuit(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, R.id.loginBtn, R.id.uname, "new@example.com", R.id.passwd, "my pass&1");
        waitFor("the login", login::isFinishing);
        assertEquals(user.get("userid"), DdUtil.getUserId(login));
    }

    @Test
    public void logOutFromTheMoreScreen() throws Exception {
        login("lily@example.com", "123456");
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        more.findViewById(R.id.titBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要注销吗？", shadowOf(confirm).getMessage().toString());
        // Confirming the dialog logs out. The More screen then starts itself again and finishes.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent next = nextStarted(more);
        assertEquals(MoreActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(more.isFinishing());
        assertEquals("-1", DdUtil.getUserId(more));
        // The restarted More screen is built from the Intent it sent, and it shows its login
        // entry.
        MoreActivity loggedOut = Robolectric.buildActivity(MoreActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, loggedOut.findViewById(R.id.more_login).getVisibility());
    }

    @Test
    public void myProfileShowsCountersAndOpensEachScreen() throws Exception {
        login("tom@example.com", "123456");
        MyInfoActivity me = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        LinearLayout rows = (LinearLayout) me.findViewById(R.id.mylist);
        // The five rows appear only after the profile has loaded, so the test waits for them.
        waitFor("the profile", () -> rows.getChildCount() == 5);
        assertEquals("汤姆", text(me, R.id.myinfo_head_name));
        // Only the city at the start and the job at the end are checked; the middle part of the
        // line is left open.
        assertTrue(text(me, R.id.myinfo_head_other).startsWith("上海 | "));
        assertTrue(text(me, R.id.myinfo_head_other).endsWith(" | 工程师"));
        assertEquals("1", text(me, R.id.myinfo_landlordnums_tv));
        Class<?>[] targets = {MessageTabAcitivity.class, NearSignUpActivity.class, FunsActivity.class,
                FocusListActivity.class, FindFriendsActivity.class};
        String[] labels = {"消息(3条新消息)", "签到(2条)", "粉丝(1个新粉丝)", "关注(0人)", "找朋友"};
        for (int i = 0; i < 5; i++) {
            // Each row carries its label TextView as its tag.
            TextView label = (TextView) rows.getChildAt(i).getTag();
            assertEquals(labels[i], label.getText().toString());
            rows.getChildAt(i).performClick();
            // nextStarted consumes the Intent, so each click is checked against its own target.
            assertEquals(targets[i].getName(), nextStarted(me).getComponent().getClassName());
        }
        int[] blocks = {R.id.myinfo_rl_dp, R.id.myinfo_rl_hz, R.id.myinfo_head_ico, R.id.titBtn};
        Class<?>[] opened = {MyAreaListActivity.class, MyBadgeActivity.class, MyInfoModifiedActivity.class, MoreActivity.class};
        for (int i = 0; i < blocks.length; i++) {
            me.findViewById(blocks[i]).performClick();
            assertEquals(opened[i].getName(), nextStarted(me).getComponent().getClassName());
        }
    }

    @Test
    public void editMyProfileWithAHeadImage() throws Exception {
        login("lily@example.com", "123456");
        // The head image is written under this directory, which is normally created at app start.
        new File(DdUtil.SIGNUPFILEPATH).mkdirs(); // as LogoActivity does at the start
        MyInfoModifiedActivity edit = Robolectric.buildActivity(MyInfoModifiedActivity.class).setup().get();
        assertEquals("莉莉", text(edit, R.id.name));
        edit.findViewById(R.id.changepwd).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
        // 21 characters are refused; the toast gives 10 as the limit.
        submit(edit, R.id.button_commont, R.id.job_edit, "一二三四五六七八九十一二三四五六七八九十一");
        assertEquals("职业字数过多,请控制在10字以内", ShadowToast.getTextOfLatestToast());
        // With the job now valid, the over-long city is refused next, so the job is checked first.
        submit(edit, R.id.button_commont, R.id.job_edit, "画家", R.id.txtcity, "一二三四五六七八九十一二三四五六七八九十一");
        assertEquals("城市字数过多,请控制在10字以内", ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.imgphoto).performClick();
        // The first item of the picture dialog starts an Activity for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The result carries a 40×40 bitmap in the "data" extra, which the screen then uploads.
        Intent picked = new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, picked);
        edit.findViewById(R.id.female).performClick();
        submit(edit, R.id.button_commont, R.id.name, "莉莉安", R.id.txtcity, "杭州");
        waitFor("the upload", edit::isFinishing);

        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The screen finishes with result code 10 after a successful save.
        assertEquals(10, shadowOf(edit).getResultCode());
        Map<String, Object> user = user("lily@example.com");
        assertEquals("莉莉安", user.get("nickname"));
        assertEquals("画家", user.get("job"));
        assertEquals("杭州", user.get("citydesc"));
        // The user's bbshead must name a file that the server received.
        assertTrue(BackendServer.state().files.containsKey(user.get("bbshead")));
        assertEquals("莉莉安", DdUtil.getNickname(edit));
    }

    @Test
    public void changePasswordRefusesEmptyAndMismatchThenOnlyTheNewOneLogsIn() throws Exception {
        login("lily@example.com", "123456");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Each row holds old password, new password, repeat and the expected toast. Mismatched new
        // and repeat passwords are refused before any request.
        String[][] steps = {{"", "", "", "请输入原密码"}, {"123456", "", "", "请输入新密码"}, {"123456", "654321", "654320", "两次密码不一致"}};
        for (String[] s : steps) {
            submit(change, R.id.confirmModifyBtn, R.id.oldid, s[0], R.id.newid, s[1], R.id.repeatid, s[2]);
            assertEquals(s[3], ShadowToast.getTextOfLatestToast());
        }
        // The new password "654321" stays from the last step and the repeat is set to match it.
        // Only the old password is wrong, and the server rejects it.
        submit(change, R.id.confirmModifyBtn, R.id.oldid, "111111", R.id.repeatid, "654321");
        waitForToast("原密码错误");
        submit(change, R.id.confirmModifyBtn, R.id.oldid, "123456");
        waitForToast("修改成功");
        assertEquals("654321", user("lily@example.com").get("password"));

        UserManager.getInstance(app).userQuit(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // After the change the old password must fail and only the new one log in.
        submit(login, R.id.loginBtn, R.id.uname, "lily@example.com", R.id.passwd, "123456");
        waitForToast("登录失败，请检查您的用户名与密码");
        submit(login, R.id.loginBtn, R.id.passwd, "654321");
        waitFor("the login", login::isFinishing);
        assertEquals("1001", DdUtil.getUserId(login));
    }

    static Map<String, Object> user(String email) {
        // get() throws NoSuchElementException when no stored user has that user name.
        return BackendServer.state().users.stream().filter(u -> email.equals(u.get("username"))).findFirst().get();
    }
}
