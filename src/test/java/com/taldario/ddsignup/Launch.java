/*
 * Drives the app from its launcher screen under Robolectric. Stubs.start brings the servers up,
 * and the launch Intent from the package manager is built into an Activity. A loop then idles the
 * main looper, gives a GPS fix about once a second and follows each Activity the current screen
 * starts. It ends once no new screen has appeared for QUIET_MS, or after MAX_MS in all. The
 * reached screen's name, title and view tree are then printed and its decor view is drawn into a
 * PNG, while Stubs.stop in the finally block takes the servers down even when a step throws.
 */
package com.taldario.ddsignup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.Stubs;

/**
 * The start of the app, with Robolectric as its host: starts the stand-in servers, launches the
 * manifest's launcher Activity, lets it run its own flow (following the Activities it starts),
 * then prints the screen it reached with its view tree and saves a screenshot under
 * target/screenshots/. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /**
     * The time the flow must go without starting a new Activity before its screen counts as
     * settled; each started screen resets this quiet clock.
     */
    private static final long QUIET_MS = 3000;
    /**
     * An upper bound on the whole run, so a flow that keeps starting screens still ends.
     */
    private static final long MAX_MS = 30000;

    @Test
    public void launch() throws Exception {
        Stubs.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // A fix is given before the launcher screen is built, so a screen that asks for the
            // location while it is created already finds one.
            giveGpsFix(app);
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = start(intent);
            // All three clocks start together: quietSince moves on each started screen and fixAt
            // on each fix.
            long start = System.currentTimeMillis(), quietSince = start, fixAt = start;
            // Both limits use wall-clock time. For example, a screen started at 10 s keeps the
            // loop going until at least 13 s, unless 30 s have passed first.
            while (System.currentTimeMillis() - quietSince < QUIET_MS && System.currentTimeMillis() - start < MAX_MS) {
                if (System.currentTimeMillis() - fixAt > 1000) {
                    giveGpsFix(app); // a GPS sends a fix each second
                    fixAt = System.currentTimeMillis();
                }
                // Each round runs the looper's posted and delayed messages that fall due within
                // the next 50 ms of its clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the main looper's clock follows real time
                // getNextStartedActivity removes the Intent it returns, so each start is followed
                // only once.
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null) {
                    screen = start(next);
                    quietSince = System.currentTimeMillis();
                }
                // The real sleep between rounds gives work on other threads, such as server calls,
                // time to finish and post back to the main looper.
                Thread.sleep(50);
            }
            System.out.println("SCREEN " + screen.getComponentName().flattenToShortString() + " title=" + screen.getTitle());
            View root = screen.getWindow().getDecorView();
            print(root, "  ");
            screenshot(screen, root);
        } finally {
            Stubs.stop();
        }
    }

    /**
     * Resolves the class named in the Intent by reflection and runs it through setup(), so the
     * returned screen is created, resumed and visible. The Intent must name an explicit component,
     * and a class that isn't an Activity makes asSubclass throw ClassCastException.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        System.out.println("START " + intent);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The device's part: a GPS fix from Robolectric's location shadow, at the start's default place. */
    private static void giveGpsFix(Context context) {
        // The system properties launch.x and launch.y replace the default coordinates; a value
        // that isn't a number makes parseDouble throw and ends the run.
        AppTestBase.gpsFix(context, Double.parseDouble(System.getProperty("launch.x", "121.4737")),
                Double.parseDouble(System.getProperty("launch.y", "31.2304")));
    }

    /**
     * Prints one line per view, depth-first, and the indent grows by two spaces per level. A line
     * holds the class name, resource entry name, text, visibility mark and laid-out size, for
     * example: TextView #title "Hi" [200x40].
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for
                // an id that has no resource entry.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made in code has no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        // Only views that aren't VISIBLE get a mark, so an unmarked line is a visible view.
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        System.out.println(line.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append(']'));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(Activity screen, View root) throws Exception {
        // A view that was never laid out has a width or height of 0, which createBitmap rejects;
        // Math.max turns that case into a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named after the Activity's class, so a later run that ends on the same
        // screen overwrites it.
        File file = new File("target/screenshots/" + screen.getClass().getSimpleName() + ".png");
        // mkdirs creates target/screenshots when it is missing; its boolean result is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT " + file.getAbsolutePath());
    }
}
