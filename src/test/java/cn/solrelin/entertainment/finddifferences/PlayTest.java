/*
 * Plays the bundled scene end to end through real clicks and touches. The tests follow a level
 * from its start, through hits and misses, passing a picture and finishing all 30, to running out
 * of time, then check helps, music and pause. Each test reads CustomImage's private state through
 * the base class to find difference rectangles and circled indices.
 */
package cn.solrelin.entertainment.finddifferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrelin.entertainment.finddifferences.activity.PauseActivity;
import cn.solrelin.entertainment.finddifferences.activity.SceneListActivity;
import cn.solrelin.entertainment.finddifferences.entity.CustomImage;
import cn.solrelin.entertainment.finddifferences.entity.RankingItem;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** The bundled scene, started as a player would: menu, start, the meinv scene. */
public class PlayTest extends GameTestBase {

    /**
     * Kept so a test can enter the scene again from the same list.
     */
    private Activity scenes;

    private Activity startMeinv() {
        scenes = clickThrough(launch(), R.id.button1);
        return clickThrough(scenes, R.id.btnMeinv);
    }

    /**
     * Robolectric remembers which resource id each drawable was made from.
     */
    private static int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    private static int icon(Activity a, int id) {
        return resId(((ImageView) a.findViewById(id)).getDrawable());
    }

    private static String pictureName(Activity a, int id) {
        return a.getResources().getResourceEntryName(resId(a.findViewById(id).getBackground()));
    }

    @Test
    public void levelShowsBothPicturesCounterScoreIconsAndTimeRuns() {
        Activity main = startMeinv();
        // Counter is current picture over the scene's 30 pictures.
        assertEquals("1/30", text(main, R.id.textView1));
        assertEquals("0", text(main, R.id.textView3));
        String left = pictureName(main, R.id.leftView);
        assertTrue(left.matches("meinv_a_\\d+"));
        // The right picture uses the left one's name with _a_ replaced by _b_.
        assertEquals(left.replace("_a_", "_b_"), pictureName(main, R.id.rightView));
        for (int id : new int[] {R.id.finded1, R.id.finded2, R.id.finded3, R.id.finded4, R.id.finded5}) {
            assertEquals(R.drawable.iv_find0, icon(main, id));
        }
        CustomImage picture = picture(main);
        assertEquals(5, differenceCount(picture));
        int[] last = difference(picture, 4);
        // The last difference must fit within 360 by 340.
        assertTrue(last[2] <= 360 && last[3] <= 340);
        float start = picture.getLeftTime();
        // A drop of more than one second proves the timer runs.
        waitFor(() -> picture.getLeftTime() < start - 1);
    }

    @Test
    public void hitCirclesBothAndScoresWhileMissAndRepeatCostTime() {
        Activity main = startMeinv();
        CustomImage left = picture(main);
        // A touch on the right picture circles the same index on both pictures and scores 100.
        touchDifference(main.findViewById(R.id.rightView), 2);
        assertEquals(Arrays.asList(2), circled(left));
        assertEquals(Arrays.asList(2), circled((CustomImage) main.findViewById(R.id.rightView)));
        assertEquals("100", text(main, R.id.textView3));
        assertEquals(R.drawable.iv_find1, icon(main, R.id.finded1));

        float before = left.getLeftTime();
        // A miss costs at least 3 seconds.
        touch(left, 1, 1);
        assertTrue(left.getLeftTime() <= before - 3);
        before = left.getLeftTime();
        // Touching a found difference again costs the same and scores nothing.
        touchDifference(left, 2);
        assertTrue(left.getLeftTime() <= before - 3);
        assertEquals("100", text(main, R.id.textView3));
        assertEquals(1, circled(left).size());
    }

    @Test
    public void allFoundTalliesTimeThenSameLevelAgainOrNextLevel() {
        Activity main = startMeinv();
        String picture = pictureName(main, R.id.leftView);
        findAll(main, false);
        // The PauseActivity round trip pauses and resumes the level before the passed dialog is
        // awaited.
        start(new Intent(main, PauseActivity.class));
        back();
        Dialog passed = waitForDialog(R.id.linearLayout_levle);
        int score = Integer.parseInt(text(main, R.id.textView3));
        // Five hits give 500, and the time tally adds steps of 51 on top, for example 602 passes
        // and 600 fails.
        assertTrue(score > 500 && (score - 500) % 51 == 0);

        // Replaying the same picture keeps the score and the counter and clears the circles.
        passed.findViewById(R.id.btnLastLevel).performClick();
        idle();
        assertFalse(passed.isShowing());
        assertEquals(picture, pictureName(main, R.id.leftView));
        assertEquals("1/30", text(main, R.id.textView1));
        assertEquals(String.valueOf(score), text(main, R.id.textView3));
        assertTrue(circled(picture(main)).isEmpty());

        findAll(main, true);
        // button1 goes on to picture 2, which gets a new image and resets its found icons.
        waitForDialog(R.id.linearLayout_levle).findViewById(R.id.button1).performClick();
        idle();
        assertEquals("2/30", text(main, R.id.textView1));
        assertNotEquals(picture, pictureName(main, R.id.leftView));
        assertEquals(R.drawable.iv_find0, icon(main, R.id.finded5));
    }

    @Test
    public void lastPicturePassesSceneWithBestScoreAndUnlocksNextScene() throws Exception {
        Activity main = startMeinv();
        // Passes pictures 1 to 29, and the 30th is passed after the loop.
        for (int level = 1; level < 30; level++) {
            findAll(main, true);
            waitForDialog(R.id.linearLayout_levle).findViewById(R.id.button1).performClick();
            idle();
        }
        findAll(main, true);
        Dialog passed = waitForDialog(R.id.linearLayout_scene);
        String score = text(main, R.id.textView3);
        assertEquals(app().getString(R.string.highest) + score,
                ((TextView) passed.findViewById(R.id.tv)).getText().toString());
        assertEquals(Integer.parseInt(score), app().getHighestScore1());
        assertEquals(Integer.parseInt(score), app().getHighestScore());
        // 2 means the next scene is now the current one.
        assertEquals(2, app().getCurLevle());

        passed.findViewById(R.id.btnMenu).performClick();
        Intent menu = shadowOf(main).getNextStartedActivity();
        assertEquals(SceneListActivity.class.getName(), menu.getComponent().getClassName());
        // CLEAR_TOP is checked so that returning to the list drops the activities stacked above
        // it.
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Activity list = start(menu);
        assertEquals(R.drawable.btn_lock2, resId(list.findViewById(R.id.button2).getBackground()));

        startHost("1");
        // Clearing first-start skips the rename dialog, so the ranking loads straight away.
        app().saveIsFirstStart(false);
        ListView ranking = (ListView) clickThrough(launch(), R.id.button2).findViewById(R.id.lvRanking);
        waitFor(() -> ranking.getAdapter() != null);
        // The top row carries the score just earned.
        assertEquals(score, ((RankingItem) ranking.getAdapter().getItem(0)).getScore());
    }

    @Test
    public void timeOutRevealsTheRestThenGameOverOffersReplayAndMenu() {
        Activity main = startMeinv();
        CustomImage picture = picture(main);
        for (int i = 0; i < 4; i++) {
            touchDifference(picture, i);
        }
        // Four of five are found, then the time is set to run out.
        picture.setLeftTime(1);
        Dialog over = waitForDialog(R.id.linearLayout_over);
        // Running out reveals the fifth difference and fills the last icon, but the score stays 4
        // × 100 = 400.
        assertEquals(5, circled(picture).size());
        assertEquals(R.drawable.iv_find5, icon(main, R.id.finded5));
        assertEquals("400", text(main, R.id.textView3));

        // This button restarts the scene at picture 1 with score 0.
        over.findViewById(R.id.btnNextScene).performClick();
        idle();
        assertFalse(over.isShowing());
        assertEquals("1/30", text(main, R.id.textView1));
        assertEquals("0", text(main, R.id.textView3));
        assertTrue(circled(picture).isEmpty());

        for (int i = 0; i < 4; i++) {
            touchDifference(picture, i);
        }
        picture.setLeftTime(1);
        waitForDialog(R.id.linearLayout_over).findViewById(R.id.btnMenu).performClick();
        Intent menu = shadowOf(main).getNextStartedActivity();
        assertEquals(SceneListActivity.class.getName(), menu.getComponent().getClassName());
    }

    @Test
    public void helpRevealsOneUntilNoneLeftThenButtonIsDisabled() {
        app().saveHelpTimes(2);
        // Marking today as the last day stops the daily bonus from adding helps on top of 2.
        app().saveLastDay(new Date());
        Activity main = startMeinv();
        View help = main.findViewById(R.id.btnHelp);
        help.performClick();
        idle();
        // Help circles the lowest unfound index, 0 first and then 1.
        assertEquals(Arrays.asList(0), circled(picture(main)));
        assertEquals("1", text(main, R.id.imageView4));
        assertEquals(1, app().getHelpTimes());

        help.performClick();
        idle();
        assertEquals(Arrays.asList(0, 1), circled(picture(main)));
        assertEquals(0, app().getHelpTimes());
        // With no helps left the button stops taking clicks, changes its image and hides its
        // count.
        assertFalse(help.isClickable());
        assertEquals(R.drawable.btn_help0, resId(help.getBackground()));
        assertEquals(View.GONE, main.findViewById(R.id.imageView4).getVisibility());

        Activity again = clickThrough(scenes, R.id.btnMeinv);
        // The disabled state carries over when the scene is entered again.
        assertFalse(again.findViewById(R.id.btnHelp).isClickable());
    }

    @Test
    public void musicTogglesAndPauseStopsTimeUntilContinue() throws InterruptedException {
        Activity main = startMeinv();
        View music = main.findViewById(R.id.btnMusic);
        music.performClick();
        assertFalse(app().getMusicFlag());
        assertEquals(R.drawable.btn_music_off, resId(music.getBackground()));
        music.performClick();
        assertTrue(app().getMusicFlag());
        assertEquals(R.drawable.btn_music_on, resId(music.getBackground()));

        Activity pause = clickThrough(main, R.id.btnPause);
        assertTrue(pause instanceof PauseActivity);
        CustomImage picture = picture(main);
        // Lets any tick already in flight land before the paused time is read.
        Thread.sleep(100);
        idle();
        float paused = picture.getLeftTime();
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            idle();
        }
        // Delta 0: after 400 ms of idling while paused, the time must not move at all.
        assertEquals(paused, picture.getLeftTime(), 0f);

        pause.findViewById(R.id.button1).performClick();
        // Continue finishes the pause activity, and back() then resumes the level.
        assertTrue(pause.isFinishing());
        back();
        waitFor(() -> picture.getLeftTime() < paused - 1);
    }
}
