/*
 * Launch-path tests. They cover the menu buttons, first-run identity storage in shared
 * preferences, and the daily help bonus dialog, whose layout depends on screen size.
 */
package cn.solrelin.entertainment.finddifferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import cn.solrelin.entertainment.finddifferences.activity.RankingActivity;
import cn.solrelin.entertainment.finddifferences.activity.SceneListActivity;
import cn.solrelin.entertainment.finddifferences.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class LaunchTest extends GameTestBase {

    @Test
    public void launcherShowsMenuWhoseButtonsLeadOn() {
        Activity welcome = launch();
        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals("Start", ((Button) welcome.findViewById(R.id.button1)).getText().toString());
        // clickThrough starts each target on top of the stack, so the welcome activity's buttons
        // keep working after the first target starts.
        assertTrue(clickThrough(welcome, R.id.button1) instanceof SceneListActivity);
        assertTrue(clickThrough(welcome, R.id.button2) instanceof RankingActivity);
        welcome.findViewById(R.id.button3).performClick();
        Intent market = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The third button opens the market address from resources with ACTION_VIEW.
        assertEquals(welcome.getString(R.string.url_market), market.getDataString());
    }

    @Test
    public void firstRunStoresPhoneIdAndDefaultNameOnce() {
        // The fake device id must be set before onCreate() reads it.
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // Clearing the preferences makes onCreate() act as on a first run.
        app().getSharedPreferences(FindDifferencesApp.PREFER_FILE, Context.MODE_PRIVATE).edit().clear().commit();
        app().onCreate();
        String phoneId = app().getPhoneId();
        assertNotEquals("", phoneId);
        assertNotEquals(FindDifferencesApp.PHONE_ID, phoneId);
        assertTrue(app().getCurPlayer().startsWith(app().getString(R.string.gamename)));
        // The default name starts with the game name but does not contain the raw device id.
        assertFalse(app().getCurPlayer().contains("356938035643809"));
        app().savePlayer("Ann");
        // A second onCreate() must keep the stored id and the saved name, not replace them.
        app().onCreate();
        assertEquals(phoneId, app().getPhoneId());
        assertEquals("Ann", app().getCurPlayer());
    }

    @Test
    public void dailyBonusAddsThreeHelpsOnceADay() {
        launch();
        assertTrue(dialog().isShowing());
        assertEquals(app().getString(R.string.bonus),
                ((TextView) dialog().findViewById(R.id.textView1)).getText().toString());
        // 6 here against 3 on the small screen below means the bonus added 3.
        assertEquals(6, app().getHelpTimes());
        dialog().findViewById(1000).performClick();
        assertFalse(dialog().isShowing());

        // Launching again on the same day shows no bonus and leaves the count at 6.
        launch();
        assertFalse(dialog().isShowing());
        assertEquals(6, app().getHelpTimes());
    }

    @Test
    @Config(qualifiers = "w533dp-h320dp-land")
    public void smallScreenGetsTipsDialogAndNoBonus() {
        launch();
        assertEquals(app().getString(R.string.tips),
                ((TextView) dialog().findViewById(R.id.tv_tips)).getText().toString());
        assertEquals(3, app().getHelpTimes());
        assertNull(dialog().findViewById(R.id.textView1));
    }
}
