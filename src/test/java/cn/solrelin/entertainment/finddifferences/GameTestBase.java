package cn.solrelin.entertainment.finddifferences;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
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
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final String[] proxy = {System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort")};
    protected SceneHost host;

    protected FindDifferencesApp app() {
        return (FindDifferencesApp) RuntimeEnvironment.getApplication();
    }

    /** Starts the server stand-in on a free port and routes the app's HTTP through it. */
    protected void startHost(String version) throws Exception {
        host = new SceneHost(0, version, new File("stubs/scenes"));
        host.start();
        proxyTo(host.getPort());
    }

    protected void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void stopAll() {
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
            if (proxy[i] == null) {
                System.clearProperty(keys[i]);
            } else {
                System.setProperty(keys[i], proxy[i]);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T launch() {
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
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            controllers.add(c);
            return (T) c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Resumes the activity under the one that finished. */
    protected void back() {
        controllers.remove(controllers.size() - 1);
        controllers.get(controllers.size() - 1).resume();
    }

    /** Clicks the view and starts the activity it asks for. */
    protected <T extends Activity> T clickThrough(Activity from, int id) {
        from.findViewById(id).performClick();
        idle();
        return start(shadowOf(from).getNextStartedActivity());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier done) {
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
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
