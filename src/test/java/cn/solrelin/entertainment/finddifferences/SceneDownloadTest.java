/*
 * Tests the downloadable scenes end to end: each test launches the game, opens the scene list
 * through button1 and clicks a lock button, which for a reached scene downloads its zip into
 * FindDiffer under external storage, unpacks it and makes the matching scene button clickable. The
 * helpers build on each other: sceneList opens the list, downloadAndOpen waits for the scene
 * button to turn clickable before opening it, and playThrough plays the opened scene. Each test
 * that expects a download saves a level with saveCurLevle before opening the list; the locked test
 * saves none and gets the unlock tip instead.
 */
package cn.solrelin.entertainment.finddifferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.TextView;

import cn.solrelin.entertainment.finddifferences.common.Constant;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The downloadable scenes, fetched from the server stand-in through the scene list. */
public class SceneDownloadTest extends GameTestBase {

    private File folder;

    @Before
    public void externalStorage() {
        // Each test is a new process on a new external storage; the app reads it once per process.
        Constant.sdCardFile = Environment.getExternalStorageDirectory();
        // FindDiffer under the storage root holds each downloaded zip, such as tiyu.zip, and its
        // unpacked folder, such as tiyu.
        folder = new File(Constant.sdCardFile, "FindDiffer");
    }

    private Activity sceneList() {
        return clickThrough(launch(), R.id.button1);
    }

    /** Downloads the scene behind the lock button and opens it with its scene button. */
    private Activity downloadAndOpen(int lock, int scene) {
        Activity list = sceneList();
        list.findViewById(lock).performClick();
        // The scene button turns clickable once the scene is ready, so the click waits on that
        // condition rather than on a fixed delay.
        waitFor(() -> list.findViewById(scene).isClickable());
        return clickThrough(list, scene);
    }

    /** Plays every picture of the scene, the last with a full tally, and returns the pass-scene dialog. */
    private Dialog playThrough(Activity main, int pictures) {
        // With pictures 3, the loop plays levels 1 and 2 and closes each through button1 of the
        // level dialog; the third picture is played after the loop with false, and the scene
        // dialog comes up instead.
        for (int level = 1; level < pictures; level++) {
            findAll(main, true);
            waitForDialog(R.id.linearLayout_levle).findViewById(R.id.button1).performClick();
            idle();
        }
        findAll(main, false);
        return waitForDialog(R.id.linearLayout_scene);
    }

    @Test
    public void lockedSceneShowsUnlockTipAndStaysClosed() {
        Activity list = sceneList();
        list.findViewById(R.id.button2).performClick();
        Dialog tip = dialog();
        assertEquals(app().getString(R.string.openlock),
                ((TextView) tip.findViewById(R.id.tv_tips)).getText().toString());
        // The tip's button carries the numeric id 1001 rather than a resource id; clicking it must
        // close the tip.
        tip.findViewById(1001).performClick();
        assertFalse(tip.isShowing());
        // With no level saved, the click neither downloads nor opens tiyu.
        assertFalse(list.findViewById(R.id.btnTiyu).isClickable());
        assertFalse(new File(folder, "tiyu.zip").exists());
    }

    @Test
    public void reachedSceneDownloadsUnzipsPlaysAndUnlocksTheNext() throws Exception {
        startHost("1");
        // Level 2 is what makes button2 download tiyu; the later test saves 4 for button4 and
        // qiche.
        app().saveCurLevle(2);
        Activity main = downloadAndOpen(R.id.button2, R.id.btnTiyu);
        // Seven files are expected in the unpacked tiyu folder. The counter reads 1/3 because the
        // scene has three pictures, which is why playThrough gets 3.
        assertEquals(7, new File(folder, "tiyu").list().length);
        assertEquals("1/3", text(main, R.id.textView1));
        assertTrue(((BitmapDrawable) main.findViewById(R.id.leftView).getBackground()).getBitmap() != null);

        playThrough(main, 3);
        // Finishing the scene raises the level from 2 to 3, and the next lock button, button3,
        // shows btn_lock2.
        assertEquals(3, app().getCurLevle());
        Activity list = sceneList();
        assertEquals(R.drawable.btn_lock2,
                shadowOf(list.findViewById(R.id.button3).getBackground()).getCreatedFromResId());
    }

    @Test
    public void lastSceneTallySavesItsBestScore() throws Exception {
        startHost("1");
        app().saveCurLevle(4);
        Activity main = downloadAndOpen(R.id.button4, R.id.btnQiche);
        Dialog passed = playThrough(main, 3);
        // The pass dialog must show the highest-score label followed by the same score that
        // textView3 shows after the tally.
        String score = text(main, R.id.textView3);
        assertEquals(app().getString(R.string.highest) + score,
                ((TextView) passed.findViewById(R.id.tv)).getText().toString());
        assertEquals(5, app().getCurLevle());
    }

    @Test
    public void zipWithEntryLeavingTheFolderIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("tiyu/tiyu.xml"));
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write(1);
        }
        // Port 0 lets the system pick a free port; proxyTo then sends the app's requests there.
        HttpServer evil = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        evil.createContext("/", ex -> {
            ex.sendResponseHeaders(200, bytes.size());
            try (OutputStream out = ex.getResponseBody()) {
                bytes.writeTo(out);
            }
        });
        evil.start();
        try {
            proxyTo(evil.getAddress().getPort());
            app().saveCurLevle(2);
            Activity list = sceneList();
            list.findViewById(R.id.button2).performClick();
            File zip = new File(folder, "tiyu.zip");
            // A zip as long as the served bytes means the download is complete. The one-second
            // idle loop after it gives any unpacking time to run, so the absence checks below mean
            // something.
            waitFor(() -> zip.length() == bytes.size());
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                idle();
            }
            // The entry ../escaped.txt would land beside FindDiffer, at the storage root. The test
            // expects neither that file nor the tiyu folder to exist, and tiyu to stay closed.
            assertFalse(new File(Constant.sdCardFile, "escaped.txt").exists());
            assertFalse(new File(folder, "tiyu").exists());
            assertFalse(list.findViewById(R.id.btnTiyu).isClickable());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            evil.stop(0);
        }
    }

    @Test
    public void unreachableServerShowsNetworkError() throws Exception {
        // The socket binds a free port and closes at once, so the app's connection finds nothing
        // listening there and the network-error toast is expected.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxyTo(closed.getLocalPort());
        }
        app().saveCurLevle(2);
        Activity list = sceneList();
        list.findViewById(R.id.button2).performClick();
        waitFor(() -> app().getString(R.string.interneterror).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(list.findViewById(R.id.btnTiyu).isClickable());
    }
}
