/*
 * Ranking, rename and update-check tests run against a local host that the base class reaches
 * through the proxy properties. Players are seeded through the host's ranking endpoint, then the
 * ranking activity is opened and the info line, the rows and the row backgrounds are checked. The
 * last tests drive the app's rename dialog directly and compare update feeds with the installed
 * version.
 */
package cn.solrelin.entertainment.finddifferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrelin.entertainment.finddifferences.activity.RankingActivity;
import cn.solrelin.entertainment.finddifferences.common.RankingAdapter;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The ranking screen, the rename dialogs and the update check, against the server stand-in. */
public class RankingTest extends GameTestBase {

    /**
     * Goes through the proxy, so it fills the running host's table. type=0 matches the list being
     * checked.
     */
    private static void seed(String phoneId, String name, int score) throws IOException {
        new URL("http://www.scene-host.example/ranking/set?phoneid=" + phoneId + "&name=" + name
                + "&score=" + score + "&type=0").openStream().close();
    }

    private Activity openRanking() {
        return clickThrough(launch(), R.id.button2);
    }

    private static RankingAdapter rows(Activity ranking) {
        return (RankingAdapter) ((ListView) ranking.findViewById(R.id.lvRanking)).getAdapter();
    }

    private static int rowBackground(Activity ranking, int i) {
        ListView list = (ListView) ranking.findViewById(R.id.lvRanking);
        // A null convertView forces a fresh row, so its background is the adapter's choice.
        return shadowOf(rows(ranking).getView(i, null, list).getBackground()).getCreatedFromResId();
    }

    /** Waits for the info line that a finished load writes. */
    private String waitForInfo(Activity ranking, String info) {
        waitFor(() -> text(ranking, R.id.tvSelfInfo).equals(info));
        return info;
    }

    /**
     * For example info(250, 2, 3) is the score label, 250, two spaces, the ranking label, then
     * 2/3.
     */
    private String info(int score, int rank, int total) {
        return app().getString(R.string.getscore) + score + "  " + app().getString(R.string.ranking)
                + rank + "/" + total;
    }

    @Test
    public void firstVisitRenamesSubmitsAndListsPlayersWithOwnRowMarked() throws Exception {
        startHost("1");
        // Scores 500 and 100 around the player's 250 give rank 2 of 3.
        seed("a", "Ann", 500);
        seed("b", "Bob", 100);
        app().saveHighestScore(250);
        Activity ranking = openRanking();
        // On a first visit the rename dialog opens already filled with the current name.
        Dialog rename = dialog();
        EditText name = (EditText) rename.findViewById(R.id.dlg_et_name);
        assertEquals(app().getCurPlayer(), name.getText().toString());
        name.setText("Zoe");
        rename.findViewById(R.id.btnPositive).performClick();

        waitForInfo(ranking, info(250, 2, 3));
        assertEquals("Zoe", app().getCurPlayer());
        assertEquals(app().getString(R.string.curpage) + "1/1", text(ranking, R.id.tv_pageinfo));
        assertEquals("Zoe", rows(ranking).getItem(1).getName());
        // Backgrounds mark the first row, the player's own row and the other rows.
        assertEquals(R.drawable.bg_first_ranking, rowBackground(ranking, 0));
        assertEquals(R.drawable.bg_item_self, rowBackground(ranking, 1));
        assertEquals(R.drawable.bg_item_other2, rowBackground(ranking, 2));
        assertFalse(app().isNeedSubmit());
    }

    @Test
    public void cancelOrBackOnFirstVisitSubmitsUnderStoredName() throws Exception {
        startHost("1");
        app().savePlayer("Kim");
        Activity ranking = openRanking();
        // Cancel still submits under the stored name. With score 0 and no one else, that is rank 1
        // of 1.
        dialog().findViewById(R.id.btnNegative).performClick();
        waitForInfo(ranking, info(0, 1, 1));
        assertEquals("Kim", rows(ranking).getItem(0).getName());
        assertFalse(app().isFirstSubmit());

        // Resetting these flags makes the next visit show the rename dialog again.
        app().saveIsFirstStart(true);
        app().saveNeedSubmit(true);
        app().savePlayer("Lee");
        Activity again = openRanking();
        Dialog rename = dialog();
        // The back key closes the dialog and also submits under the stored name.
        rename.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(rename.isShowing());
        waitFor(() -> rows(again) != null && rows(again).getItem(0).getName().equals("Lee"));
    }

    @Test
    public void pagesTurnWithToastsAtEitherEndLongPressRenameAndRefresh() throws Exception {
        startHost("1");
        for (int i = 0; i < 150; i++) {
            // Scores run 2000, 1998 and on down to 1702. The 99 players with i from 0 to 98 score
            // above 1803, so the player ranks 100 of 151.
            seed("p" + i, "P" + i, 2000 - 2 * i);
        }
        app().saveHighestScore(1803);
        app().saveIsFirstStart(false);
        Activity ranking = openRanking();
        waitForInfo(ranking, info(1803, 100, 151));
        assertEquals(100, rows(ranking).getCount());
        // With 100 rows a page, rank 100 is the last row of page 1, and page 2 holds ranks 101 to
        // 151, which is 51 rows.
        assertTrue(rows(ranking).getItem(99).isFlag());

        ranking.findViewById(R.id.btnPrePage).performClick();
        // Turning before the first page or after the last page only shows a toast.
        assertEquals(app().getString(R.string.isFirstPage), ShadowToast.getTextOfLatestToast());
        ranking.findViewById(R.id.btnNextPage).performClick();
        waitFor(() -> rows(ranking).getCount() == 51);
        assertEquals("101", rows(ranking).getItem(0).getRanking());
        assertEquals(app().getString(R.string.curpage) + "2/2", text(ranking, R.id.tv_pageinfo));
        ranking.findViewById(R.id.btnNextPage).performClick();
        assertEquals(app().getString(R.string.isLastPage), ShadowToast.getTextOfLatestToast());

        // A long press reports it was handled and loads the other page.
        assertTrue(ranking.findViewById(R.id.btnPrePage).performLongClick());
        waitFor(() -> rows(ranking).getCount() == 100);
        assertTrue(ranking.findViewById(R.id.btnNextPage).performLongClick());
        waitFor(() -> rows(ranking).getCount() == 51);

        ranking.findViewById(R.id.btnRename).performClick();
        ((EditText) dialog().findViewById(R.id.dlg_et_name)).setText("Max");
        dialog().findViewById(R.id.btnPositive).performClick();
        waitFor(() -> !dialog().isShowing());
        // Reloading page 1 shows the new name on the player's own row.
        ranking.findViewById(R.id.btnPrePage).performLongClick();
        waitFor(() -> rows(ranking).getCount() == 100 && rows(ranking).getItem(99).getName().equals("Max"));

        // One higher score pushes the player to 101 of 152 once the list reloads.
        seed("top", "Top", 5000);
        ranking.findViewById(R.id.btnGlobal).performClick();
        waitForInfo(ranking, info(1803, 101, 152));
    }

    @Test
    public void unreachableServerShowsCommitError() throws Exception {
        // Binding and then closing a free port leaves nothing listening there, so the app's
        // request fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxyTo(closed.getLocalPort());
        }
        app().saveIsFirstStart(false);
        Activity ranking = openRanking();
        waitForInfo(ranking, app().getString(R.string.commiterror));
    }

    @Test
    public void appRenameDialogOpensRankingOrTellsHandlerOfRealRename() {
        Activity welcome = launch();
        // With no tip, confirming opens the ranking without the change-name extra.
        app().alertDialog(welcome, FindDifferencesApp.CK_FLAG_NOTIP, 0, null);
        dialog().findViewById(R.id.btnPositive).performClick();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(RankingActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra(FindDifferencesApp.INTENT_CHANGE_NAME, true));

        Handler handler = new Handler(Looper.getMainLooper());
        app().alertDialog(welcome, FindDifferencesApp.CK_FLAG_SHOWTIP, 0, handler);
        dialog().findViewById(R.id.btnPositive).performClick();
        // Confirming an unchanged name sends no message.
        assertFalse(handler.hasMessages(RankingActivity.MSG_CHANGE_NAME));
        app().alertDialog(welcome, FindDifferencesApp.CK_FLAG_SHOWTIP, 0, handler);
        ((EditText) dialog().findViewById(R.id.dlg_et_name)).setText("Neo");
        dialog().findViewById(R.id.btnPositive).performClick();
        // The message is queued but not yet run, since the main looper is not idled here.
        assertTrue(handler.hasMessages(RankingActivity.MSG_CHANGE_NAME));
        assertEquals("Neo", app().getCurPlayer());
        // The tip variant only renames and starts no activity.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void updateCheckOffersNewerVersionOnlyAndConfirmOpensMarket() throws Exception {
        startHost("1");
        launch();
        // The test waits a fixed time, since an absent dialog cannot be waited for. It expects
        // feed version 1 to bring no dialog.
        Thread.sleep(1500);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Stops the first host so the new one, on a new port, gets the proxy properties.
        host.stop();

        startHost("2");
        Activity welcome = launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the feed's description as its message.
        assertEquals("Version 2 is out with new pictures.", shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(welcome.getString(R.string.url_market), market.getDataString());
    }
}
