package cn.solrelin.entertainment.finddifferences;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's start command. Launches the game from its launcher intent in
 * Robolectric and prints what the screen shows. Run with -Dtest=StartGame.
 */
public class StartGame extends GameTestBase {

    @Test
    public void start() throws InterruptedException {
        Activity activity = launch();
        Thread.sleep(1000); // the update check at launch
        idle();
        System.out.println("== " + activity.getTitle() + ": " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only the game's own ids have names; the code gives some buttons numbers of its own.
        String id = view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + (id == null ? "" : " " + id)
                    + ": " + ((TextView) view).getText());
        } else if (id != null) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), id == null ? indent : indent + "  ");
            }
        }
    }
}
