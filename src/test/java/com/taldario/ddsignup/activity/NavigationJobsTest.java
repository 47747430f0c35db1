/*
 * Drives the launch, bottom-bar and exit flows through Robolectric. Each test builds an activity
 * with setup() and reads where it goes next through nextStarted, which comes from AppTestBase
 * along with app, login and waitFor. The launch tests start LogoActivity and check the screen it
 * forwards to and what it stored, and the update test first seeds a newer appVersion into
 * BackendServer state. The click helper opens a screen, presses one bottom-bar button and requires
 * that screen to finish. The exit test sets DdUtil.finished back to false itself after each pass.
 */
package com.taldario.ddsignup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.activity.more.MoreActivity;
import com.taldario.ddsignup.activity.my.MyInfoActivity;
import com.taldario.ddsignup.activity.poi.PoiListActivity;
import com.taldario.ddsignup.appliction.DDApplication;
import com.taldario.ddsignup.util.DdUtil;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;
import stubserver.Stubs;

/** The application, the launch's version check, the bottom bar and the exit. */
public class NavigationJobsTest extends AppTestBase {

    @Test
    public void launchStoresTheServersSettingsAndOpensTheGuide() {
        assertTrue(app instanceof DDApplication);
        assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());
        // The launch writes the server's data version into preferences, and the stored settings
        // text must include the city data.
        assertEquals("1.0.1", DdUtil.readPreferences(app, "dataversion"));
        assertTrue(DdUtil.readPreferences(app, "settingAll").contains("citydata"));
        // A non-empty landlord.jpg under SIGNUPFILEPATH shows that the launch also saved an image
        // file, not only preferences.
        assertTrue(new File(DdUtil.SIGNUPFILEPATH + "landlord.jpg").length() > 0);
    }

    @Test
    public void newAppVersionIsOfferedOnceThenTheLaunchGoesOn() {
        // A version newer than the installed one makes LogoActivity stop and ask instead of moving
        // straight on.
        BackendServer.state().seed.put("appVersion", "2.0");
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // The version check answers asynchronously, so the dialog is polled for rather than read
        // right after setup.
        waitFor("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本：V2.0，是否更新？", shadowOf(prompt).getMessage().toString());
        // While the prompt is open nothing has been started, so the launch is waiting on the
        // user's answer.
        assertEquals(null, shadowOf(logo).getNextStartedActivity());
        // Declining with the negative button lets the launch continue to GuideActivity.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(GuideActivity.class.getName(), nextStarted(logo).getComponent().getClassName());

        // Clearing the recorded dialogs means the null check below proves the second launch showed
        // no prompt, so the same version is offered only once.
        ShadowAlertDialog.reset();
        assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void networkErrorShowsTheTipAndTheLaunchGoesOn() {
        // With the servers stopped, the launch's requests fail.
        Stubs.stop();
        assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());
        // The timeout toast is shown, yet the launch still reached GuideActivity above.
        assertTrue(ShadowToast.showedToast("对不起,网络连接超时,请稍候再试"));
    }

    @Test
    public void bottomBarOpensEachTabByLoginState() throws Exception {
        // Through the click helper, every tab switch also asserts that the old screen finished, so
        // tabs replace each other rather than stack.
        assertEquals(HotPlaceActivity.class.getName(), click(PoiListActivity.class, R.id.menu_logo).getComponent().getClassName());
        Intent near = click(PoiListActivity.class, R.id.near_but);
        assertEquals(NearSignUpActivity.class.getName(), near.getComponent().getClassName());
        // The near tab tags its intent with an isindex extra whose value is the key itself.
        assertEquals("isindex", near.getStringExtra("isindex"));
        assertEquals(PoiListActivity.class.getName(), click(HotPlaceActivity.class, R.id.catorge_but).getComponent().getClassName());
        // Logged out, the more button opens MoreActivity, and after the login below the same
        // button opens MyInfoActivity instead.
        assertEquals(MoreActivity.class.getName(), click(PoiListActivity.class, R.id.more_but).getComponent().getClassName());
        login("lily@example.com", "123456");
        assertEquals(MyInfoActivity.class.getName(), click(HotPlaceActivity.class, R.id.more_but).getComponent().getClassName());
    }

    @Test
    public void backOnTheHomeScreensAsksThenExits() {
        // Both home screens take the same ask-then-exit path, and resetting the dialog record at
        // the top of each pass makes the assertions read this pass's dialog.
        for (Class<? extends Activity> home : new Class[] { PoiListActivity.class, HotPlaceActivity.class }) {
            ShadowAlertDialog.reset();
            Activity screen = Robolectric.buildActivity(home).setup().get();
            // Calling onKeyDown directly feeds the back key to the activity's own handler.
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("确定要退出吗？", shadowOf(ask).getMessage().toString());
            // The back press alone only asks and does not finish the screen.
            assertFalse(screen.isFinishing());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The finish that follows the confirmation is awaited, not asserted at once.
            waitFor("the exit", screen::isFinishing);
            assertTrue(DdUtil.finished);
            // Resetting the flag here makes the next home screen start from false.
            DdUtil.finished = false;
        }
    }

    /** Opens the screen, clicks one of its bottom-bar buttons, and gives the screen it switched to. */
    private static Intent click(Class<? extends Activity> screen, int button) {
        Activity from = Robolectric.buildActivity(screen).setup().get();
        from.findViewById(button).performClick();
        // A bottom-bar button must finish its own screen, so this fails if the new screen was
        // stacked on top.
        assertTrue(from.isFinishing());
        return nextStarted(from);
    }

    /** Starts LogoActivity, as the launcher does, and gives the screen it goes on to. */
    private static Intent launch() {
        return nextStarted(Robolectric.buildActivity(LogoActivity.class).setup().get());
    }
}
