/*
 * Tests the check-in result screens by building them from the Intent that CheckInJobsTest.checkIn
 * returns, after each test logs a user in and sets the location to place 101. result builds a
 * CheckInSuccesActivity from such an Intent, and started reports which screen a tap opened, with
 * its user or badge id. headsNull rewrites the answer's JSON so the same screen can be checked
 * with null head images. Check-ins at one place within a test build on each other through the
 * server's state, so their order matters.
 */
package com.taldario.ddsignup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.badge.MyBadgeUseActivty;
import com.taldario.ddsignup.activity.funs.TAInfoActivity;
import com.taldario.ddsignup.activity.signup.CheckInJobsTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.BackendServer;

/** The screens that show what a check-in earned, from the server's answer to it. */
public class CheckInResultJobsTest extends AppTestBase {

    @Before
    public void loggedInAtThePlace() throws Exception {
        login("lily@example.com", "123456");
        CheckInJobsTest.locatedAt101(app);
    }

    private static CheckInSuccesActivity result(Intent success) {
        // setup() runs the full create-to-resume lifecycle, so the screen has read the answer and
        // filled its views before the test looks at them.
        return Robolectric.buildActivity(CheckInSuccesActivity.class, success).setup().get();
    }

    private static String started(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Returns the started Activity's short class name and then the "fuid" extra if there is
        // one, otherwise "badgeid", for example ".activity.funs.TAInfoActivity 1002". If no
        // Activity was started, or the Intent has no extras, this throws NullPointerException.
        return next.getComponent().getShortClassName() + " " + next.getExtras().get(next.hasExtra("fuid") ? "fuid" : "badgeid");
    }

    /** The same answer with the heads given as null, as for a user who never set one. */
    private static Intent headsNull(Intent success) {
        // Only the exact quoted JSON string "1.gif" becomes null; any other head value stays, and
        // the copy keeps every other extra of the original Intent.
        return new Intent(success).putExtra("json", success.getStringExtra("json").replace("\"1.gif\"", "null"));
    }

    /** At 人民广场 汤姆 is landlord with 2 check-ins: 莉莉's third beats him, her fourth finds her landlord. */
    @Test
    public void countFortuneBadgesAndLandlord() {
        // The first answer is kept so the same screen can be rebuilt from it with null heads.
        Intent firstAnswer = CheckInJobsTest.checkIn("101", "人民广场", "第一次");
        CheckInSuccesActivity first = result(firstAnswer);
        assertEquals("人民广场", text(first, R.id.poi_name));
        assertEquals("这是你第1次在此签到", text(first, R.id.com_times));
        assertEquals("本次签到奖励财富值7", text(first, R.id.com_timesa));
        assertEquals("这里的地主是汤姆,再签到2次就能挑战Ta哦!", text(first, R.id.landlord_dec));
        assertEquals(View.GONE, first.findViewById(R.id.rel_badge_out).getVisibility());
        first.findViewById(R.id.rel_landlord).performClick();
        assertEquals(".activity.funs.TAInfoActivity 1002", started(first));
        // Null heads must leave the landlord line unchanged.
        assertEquals("这里的地主是汤姆,再签到2次就能挑战Ta哦!", text(result(headsNull(firstAnswer)), R.id.landlord_dec));

        // The second check-in's screen is never opened; only its effect on the server's count
        // matters.
        CheckInJobsTest.checkIn("101", "人民广场", "第二次");
        Intent thirdAnswer = CheckInJobsTest.checkIn("101", "人民广场", "第三次");
        CheckInSuccesActivity third = result(thirdAnswer);
        assertEquals("这是你第3次在此签到", text(third, R.id.com_times));
        assertEquals("本次签到奖励财富值12", text(third, R.id.com_timesa));
        assertEquals("恭喜你，打败汤姆成为地主啦！", text(third, R.id.gxtxt));
        assertEquals(View.VISIBLE, third.findViewById(R.id.mydomain_ko).getVisibility());
        // The server's state now names user 1001 as landlord of place 101.
        assertEquals("1001", BackendServer.state().landlords.get("101"));
        assertEquals("小地主", text(third, R.id.badge_name));
        third.findViewById(R.id.badge_rel).performClick();
        assertEquals(".activity.badge.MyBadgeUseActivty 6", started(third));
        LinearLayout heads = (LinearLayout) third.findViewById(R.id.heads);
        // The heads row holds one child, and tapping it opens user 1002's profile.
        assertEquals(1, heads.getChildCount());
        heads.getChildAt(0).performClick();
        assertEquals(".activity.funs.TAInfoActivity 1002", started(third));
        // With null heads the row still holds exactly one child.
        assertEquals(1, ((LinearLayout) result(headsNull(thirdAnswer)).findViewById(R.id.heads)).getChildCount());

        CheckInSuccesActivity fourth = result(CheckInJobsTest.checkIn("101", "人民广场", "第四次"));
        assertEquals("HI，莉莉，欢迎你来巡视地盘！", text(fourth, R.id.gxtxt));
        assertEquals(View.GONE, fourth.findViewById(R.id.share).getVisibility());
        fourth.findViewById(R.id.button).performClick();
        // The bottom button closes with result code 100 and the action "finish" for the screen
        // that started it.
        assertEquals(100, shadowOf(fourth).getResultCode());
        assertEquals("finish", shadowOf(fourth).getResultIntent().getStringExtra("action"));
    }

    /** A place nobody holds: the first check-in is told how many more it takes (no share row), the second takes it and may share. */
    @Test
    public void placeWithoutLandlord() {
        // Place 102 starts with no landlord, so the first check-in's text counts the one more
        // check-in needed.
        CheckInSuccesActivity first = result(CheckInJobsTest.checkIn("102", "南京路步行街", "一"));
        assertEquals("这里还没有地主,再签到1次就能成为地主咯!", text(first, R.id.landlord_dec));
        assertFalse(first.findViewById(R.id.share).isShown());
        CheckInSuccesActivity second = result(CheckInJobsTest.checkIn("102", "南京路步行街", "二"));
        assertEquals("恭喜你，成为这里的地主啦！", text(second, R.id.gxtxt));
        second.findViewById(R.id.share).performClick();
        // Sharing asks for confirmation in an alert dialog before it goes on.
        assertEquals("确定要分享到微博吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.VISIBLE, second.findViewById(R.id.mydomain).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.mydomain_ko).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.tmcdg).getVisibility());
        // The title button opens the nearby feed, marked with the isindex extra.
        second.findViewById(R.id.titBtn).performClick();
        Intent near = shadowOf(second).getNextStartedActivity();
        assertEquals(NearSignUpActivity.class.getName(), near.getComponent().getClassName());
        assertEquals("isindex", near.getStringExtra("isindex"));
    }

    /** The alternate success screen with the same answer: the fortune reasons, the count, and the badges won (四处走走 at a third place). */
    @Test
    public void alternateSuccessScreen() {
        // The check-in at 102 comes first, so the answer for 101 is the one that carries the badge
        // checked below; only that answer is shown.
        CheckInJobsTest.checkIn("102", "南京路步行街", "一");
        Intent answer = CheckInJobsTest.checkIn("101", "人民广场", "二");
        Activity done = Robolectric.buildActivity(SignsuccesActivity.class, answer).setup().get();
        // Each fortune reason sits on its own line, and each line, the last included, ends with a
        // newline.
        assertEquals("签到  财富+2\n第一次来这里  财富+5\n", text(done, R.id.com_timesa));
        assertEquals("你在人民广场总共签到1次", text(done, R.id.com_times));
        assertEquals("四处走走", text(done, R.id.sign_succes_bage_tv1));
        assertEquals(View.VISIBLE, done.findViewById(R.id.bage).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.bage2).getVisibility());
        done.findViewById(R.id.button).performClick();
        assertEquals(100, shadowOf(done).getResultCode());
    }
}
