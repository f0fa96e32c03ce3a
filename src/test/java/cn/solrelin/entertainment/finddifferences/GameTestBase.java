/*
 * Robolectric base for the game's end-to-end tests. Activities are started through their
 * ActivityControllers and kept on a stack, so start() pauses the front one, back() resumes the one
 * below it, and stopAll() pauses what is left. startHost() runs a local server and points the
 * JVM's HTTP proxy properties at it, so the app's plain URL requests reach it. stopAll() then
 * restores the proxy properties. The reflection helpers read CustomImage's private difference
 * arrays and its circled list, so tests can touch exact spots.
 */
package cn.solrelin.entertainment.finddifferences;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.solrelin.entertainment.finddifferences.entity.CustomImage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import scenehost.SceneHost;

/** Starts the game as a player would, from its launcher intent, and follows what it starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Controllers are kept in start order, and the last one is the activity in front.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * Captured when each test instance is built, so stopAll() can put back the properties as they
     * were before the test.
     */
    private final String[] proxy = {System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort")};
    protected SceneHost host;

    protected FindDifferencesApp app() {
        return (FindDifferencesApp) RuntimeEnvironment.getApplication();
    }

    /** Starts the server stand-in on a free port and routes the app's HTTP through it. */
    protected void startHost(String version) throws Exception {
        // Port 0 lets the system choose a free port, which is then read back with getPort().
        host = new SceneHost(0, version, new File("stubs/scenes"));
        host.start();
        proxyTo(host.getPort());
    }

    /**
     * HttpURLConnection reads these system properties on each new connection, so they affect every
     * later request in this JVM until stopAll() restores them.
     */
    protected void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void stopAll() {
        // Finished activities are skipped, and the others are paused.
        for (ActivityController<? extends Activity> c : controllers) {
            if (!c.get().isFinishing()) {
                c.pause();
            }
        }
        if (host != null) {
            host.stop();
        }
        String[] keys = {"http.proxyHost", "http.proxyPort"};
        for (int i = 0; i < 2; i++) {
            // A property that was unset before the test is cleared, not set to null.
            if (proxy[i] == null) {
                System.clearProperty(keys[i]);
            } else {
                System.setProperty(keys[i], proxy[i]);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch() {
        // Uses the launcher intent from the package manager, the same entry point a player uses.
        return (T) start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Starts the activity the intent names; the one in front is paused first. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        if (!controllers.isEmpty()) {
            ActivityController<? extends Activity> top = controllers.get(controllers.size() - 1);
            if (!top.get().isFinishing()) {
                top.pause();
            }
        }
        try {
            // Robolectric needs the activity class, so it is loaded from the intent's component
            // name. A missing class fails the test.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() takes the activity through create, start, post-create and resume.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            controllers.add(c);
            return (T) c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Resumes the activity under the one that finished. */
    protected void back() {
        // Needs at least two controllers. The top one is dropped without being destroyed.
        controllers.remove(controllers.size() - 1);
        controllers.get(controllers.size() - 1).resume();
    }

    /** Clicks the view and starts the activity it asks for. */
    protected <T extends Activity> T clickThrough(Activity from, int id) {
        from.findViewById(id).performClick();
        idle();
        // If the click started nothing, getNextStartedActivity() returns null and start() fails on
        // it.
        return start(shadowOf(from).getNextStartedActivity());
    }

    protected static void idle() {
        // Runs every task already queued on the main Looper, including posts from background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier done) {
        // Gives background work 15 seconds, then fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep lets background threads progress between idles.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the shown dialog whose layout holds the view with this id. */
    protected static Dialog waitForDialog(int id) {
        // Checking for the id picks the right dialog, because a stale dialog stays the latest
        // until another one is shown.
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(id) != null);
        return dialog();
    }

    protected static CustomImage picture(Activity main) {
        return (CustomImage) main.findViewById(R.id.leftView);
    }

    /** The picture's i-th difference as read from the scene's xml: start X, start Y, stop X, stop Y. */
    protected static int[] difference(CustomImage picture, int i) {
        String[] names = {"iArrStartX", "iArrStartY", "iArrStopX", "iArrStopY"};
        int[] rect = new int[4];
        for (int k = 0; k < 4; k++) {
            // Each array holds one coordinate for every difference, so index i in all four gives
            // one rectangle.
            rect[k] = ((int[]) field(picture, names[k]))[i];
        }
        return rect;
    }

    protected static int differenceCount(CustomImage picture) {
        return ((int[]) field(picture, "iArrStartX")).length;
    }

    @SuppressWarnings("unchecked")
    protected static List<Integer> circled(CustomImage picture) {
        return (List<Integer>) field(picture, "point_arr");
    }

    private static Object field(Object owner, String name) {
        try {
            // Looks the field up on CustomImage itself, so it works only for fields that class
            // declares.
            Field f = CustomImage.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with meta state 0. No up event follows.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
    }

    protected static void touchDifference(View picture, int i) {
        int[] r = difference((CustomImage) picture, i);
        // Touches the rectangle's centre, for example (10, 20, 30, 40) gives (20, 30).
        touch(picture, (r[0] + r[2]) / 2f, (r[1] + r[3]) / 2f);
    }

    /** Touches every difference; quick leaves the tally no time to count. */
    protected static void findAll(Activity main, boolean quick) {
        CustomImage picture = picture(main);
        for (int i = 0; i < differenceCount(picture); i++) {
            // With five differences this sets 2 seconds just before touching index 4.
            if (quick && i == differenceCount(picture) - 1) {
                picture.setLeftTime(2);
            }
            touchDifference(picture, i);
        }
    }
}
