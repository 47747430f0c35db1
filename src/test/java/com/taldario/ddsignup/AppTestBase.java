package com.taldario.ddsignup;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldario.android.locationa.AddressAnalysticsManager;
import com.taldario.android.locationa.DeviceManager;
import com.taldario.android.locationa.LocationDevice;
import com.taldario.android.locationa.LocationHandler;
import com.taldario.android.locationa.MobileStationWifiMixLocationDevice;
import com.taldario.android.preferences.Preferences;
import com.taldario.ddsignup.user.UserManager;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.NetUtil;
import com.taldario.ddsignup.util.SettingManager;

import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Stubs;

/**
 * Base of the app's tests: each test runs as a fresh app process (the app's singletons and static
 * session state cleared) against freshly started stand-in servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
        clear(UserManager.class, "instance");
        stopLocationHandler();
        clear(AddressAnalysticsManager.class, "instance");
        clear(com.taldario.ddsignup.util.CityManager.class, "instance");
        SettingManager.settingAll = null;
        Preferences.LOGIN_USER_ID = null;
        Preferences.MESSAGE_INFO = "";
        Preferences.drawBitmap = null;
        DdUtil.finished = false;
        DdUtil.isLoadIndex = false;
        DdUtil.iLoginCallBack = null;
        DdUtil.poiActivity = null;
        ((List<?>) field(DdUtil.class, null, "activities")).clear();
    }

    @After
    public void stopStandIns() throws Exception {
        finishBackgroundWork();
        stopLocationHandler();
        Stubs.stop();
    }

    /**
     * Lets the test's AsyncTasks end while the stand-ins still answer, their results handed on, so
     * that none ends later and posts a failed result into the next test's main looper.
     */
    private static void finishBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        BooleanSupplier idle = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        // a result handed on can start another task (a place's detail starts its head list)
        do {
            waitFor("the test's AsyncTasks", idle);
        } while (!idle.getAsBoolean());
    }

    /**
     * LocationHandler is a process singleton: each test starts from none, as a new app does, and
     * the refreshes that the old one's base-station device has scheduled are dropped.
     */
    private static void stopLocationHandler() throws ReflectiveOperationException {
        Object handler = field(LocationHandler.class, null, "handler");
        if (handler != null) {
            for (LocationDevice device : ((DeviceManager) field(LocationHandler.class, handler, "deviceManager")).getDeviceList()) {
                if (device instanceof MobileStationWifiMixLocationDevice) {
                    ((Timer) field(MobileStationWifiMixLocationDevice.class, device, "timer")).cancel();
                }
            }
        }
        clear(LocationHandler.class, "handler");
        LocationHandler.staticLastKnowLocation = null;
    }

    /** Lets the main looper run, its clock following real time, until the condition holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next Activity that the given one starts, once it has started it. */
    protected static Intent nextStarted(Activity activity) {
        waitFor("an Activity to be started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Logs a user in through the login service, as LoginActivity does. */
    protected void login(String email, String password) throws Exception {
        String json = NetUtil.getSourceByGET(app.getString(R.string.ddsign_base_server) + app.getString(R.string.login_service)
                + "?loginame=" + email + "&password=" + password);
        UserManager.getInstance(app).initialUserByJson(json);
    }

    /** Fills the given fields (id, text pairs) and clicks the button. */
    protected static void submit(Activity screen, int button, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            ((TextView) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        ShadowToast.reset();
        screen.findViewById(button).performClick();
    }

    /** Waits until the latest Toast shows the text. */
    protected static void waitForToast(String text) {
        waitFor("the tip " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The text of a TextView on the screen. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of a TextView in a row or other view. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of several TextViews in a row, joined by spaces. */
    protected static String texts(View row, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            b.append(b.length() > 0 ? " " : "").append(text(row, id));
        }
        return b.toString();
    }

    /** The screen built and started with the Intent, as the system does. */
    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The data rows that a list shows, its header and footer views (such as "加载中...") left out. */
    protected static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The device's GPS fix, through Robolectric's location shadow. */
    public static void gpsFix(Context context, double x, double y) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(x);
        fix.setLatitude(y);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
    }

    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
