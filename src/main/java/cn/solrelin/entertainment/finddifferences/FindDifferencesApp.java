/*
 * Holds the game's app-wide state: the player name, device id, level, help count, last-play date
 * and several best scores, all kept in one private SharedPreferences file. It also shows a rename
 * dialog. onCreate computes a screen scale factor and, when no device id is stored yet, creates
 * one along with a default player name. Each save method writes with commit and each getter
 * supplies its own default when its key is absent. alertDialog stores its context, mode, game tag
 * and handler in fields that the shared click listener reads later, so a second call replaces the
 * values an open dialog will act on.
 */
package cn.solrelin.entertainment.finddifferences;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.solrelin.entertainment.finddifferences.activity.RankingActivity;

import java.util.Date;
import java.util.Random;
import java.util.UUID;

public class FindDifferencesApp extends Application {

    /**
     * Name of the single preferences file that every getter and setter below opens.
     */
    public static final String PREFER_FILE = "finddifferences";
    public static final String PHONE_ID = "phoneid";
    public static final String GAME_PLAYER = "name";
    public static final String GAME_LAST_DAY = "lastday";
    public static final String GAME_CURLEVLE = "currentlevle";
    public static final String GAME_NEED_SUBMIT = "submit";
    /**
     * Written by saveIsFirstStart and read by isFirstSubmit, so both methods share this one flag.
     */
    public static final String GAME_IS_FIRST_START = "isfirststart";
    /**
     * The single best score defaults to -1 when missing, unlike the four numbered slots, which
     * default to 0.
     */
    public static final String GAME_HIGHEST_SCORE = "score";
    public static final String GAME_HIGHEST_SCORE1 = "score1";
    public static final String GAME_HIGHEST_SCORE2 = "score2";
    public static final String GAME_HIGHEST_SCORE3 = "score3";
    public static final String GAME_HIGHEST_SCORE4 = "score4";
    public static final String GAME_HELP_TIMES = "helptimes";

    /**
     * Kept only in memory and reset to true in onCreate, so a choice made through setMusicFlag
     * does not survive a new process.
     */
    private boolean musicFlag;

    /**
     * Handler passed to the latest alertDialog call; in tip mode it receives MSG_CHANGE_NAME after
     * a rename.
     */
    private Handler handler;

    public static final String INTENT_CHANGE_NAME = "changename";
    public static final String INTENT_GAME_TAG = "gametag";

    /**
     * Selects what the confirm button does after saving the name: notify the handler (SHOWTIP) or
     * open the ranking screen (NOTIP).
     */
    public static final int CK_FLAG_SHOWTIP = 0x0;
    public static final int CK_FLAG_NOTIP = 0x1;
    private Dialog dialog;
    private EditText etName;

    /**
     * Static scale factor set once in onCreate from the screen height.
     */
    public static float fDensity;
    private DisplayMetrics dm;

    /**
     * Mode copied from alertDialog and read only when the confirm button is clicked.
     */
    private int iCkFlag;

    /**
     * Copied from alertDialog and passed to RankingActivity under INTENT_GAME_TAG in no-tip mode.
     */
    private int iGameTag;


    /**
     * Context that opened the dialog; in no-tip mode it starts RankingActivity.
     */
    private Context context;

    private View.OnClickListener mClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tags come from alertDialog: 0 for the positive button and 1 for the negative. The
            // cast assumes an Integer tag is set.
            int iTag = (Integer) v.getTag();
            if (0 == iTag) {
                boolean bChangeName = false;
                String sNewName = etName.getText().toString();
                // Only a name that differs from the stored one is saved, so confirming without
                // edits writes nothing and bChangeName stays false.
                if (false == sNewName.equals(getCurPlayer())) {
                    bChangeName = true;
                    savePlayer(sNewName);
                }
                // In tip mode the caller's handler gets MSG_CHANGE_NAME, but only after an actual
                // rename. In no-tip mode the ranking screen always opens and is told whether the
                // name changed.
                if (CK_FLAG_SHOWTIP == iCkFlag) {
                    if (bChangeName) {
                        // 通知玩家已改名
                        handler.sendEmptyMessage(RankingActivity.MSG_CHANGE_NAME);
                    }
                } else if (CK_FLAG_NOTIP == iCkFlag) {
                    // The intent carries the game tag and the rename result, so the ranking screen
                    // can tell whether the name changed.
                    Intent intent = new Intent(context, RankingActivity.class);
                    intent.putExtra(INTENT_GAME_TAG, iGameTag);
                    intent.putExtra(INTENT_CHANGE_NAME, bChangeName);

                    context.startActivity(intent);
                }

                // The dialog closes after either mode has acted; the null and isShowing checks
                // avoid dismissing a dialog that is missing or already closed.
                if(null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }

            } else {
                // The negative button only closes the dialog; the edited text is thrown away.
                if (1 == iTag) {
                    if(null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        dm = getApplicationContext().getResources().getDisplayMetrics();
        // Height divided by a 320-pixel base; for example, a 1280-pixel-tall screen gives 4.0.
        fDensity = dm.heightPixels / 320.0f;

        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);

        // The localized game name is the fallback only while no name is stored; the first-run
        // branch below replaces it.
        String gGamePlayer = pref.getString(GAME_PLAYER,
                getString(R.string.gamename));

        // Using the key itself as the default acts as a marker for "no id stored yet", which the
        // next check tests.
        String gPhoneID = pref.getString(PHONE_ID,
                PHONE_ID);

        if (gPhoneID.equals(PHONE_ID)) {
            // 生成设备标识和默认玩家名
            final TelephonyManager tm = (TelephonyManager) getBaseContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            final String tmDevice, tmSerial, androidId;
            // Concatenating with "" turns a null result into the text "null", so the hashCode
            // calls below never see null.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = ""
                    + Settings.Secure.getString(
                            getContentResolver(),
                            Settings.Secure.ANDROID_ID);

            // The high 64 bits come from the Android ID hash. The low 64 bits combine the
            // device-id hash, shifted into the upper half, with the SIM serial hash in the lower.
            UUID deviceUuid = new UUID(androidId.hashCode(),
                    ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
            // Stored in the standard hyphenated UUID text form.
            gPhoneID = deviceUuid.toString();

            // The default player name is the localized game name followed by a random number, so
            // the ranking shows no device id.
            gGamePlayer = getString(R.string.gamename) + new Random().nextInt(100000);

            SharedPreferences.Editor edit = pref.edit();
            edit.putString(PHONE_ID, gPhoneID);
            edit.putString(GAME_PLAYER, gGamePlayer);
            // commit writes synchronously, so the id and name are on disk before onCreate returns.
            edit.commit();

        }

        musicFlag = true;
    }

    /**
     * A missing best score reads as -1, so any score of 0 or more counts as new. The test is
     * strict: with 50 stored, a score of 50 returns false.
     */
    public boolean isNeedRefreshScore(int curScore) {
        SharedPreferences pref = getSharedPreferences(
                PREFER_FILE, Context.MODE_PRIVATE);
        int gScore = pref.getInt(GAME_HIGHEST_SCORE,
                -1);
        return curScore > gScore;
    }

    public void savePlayer(String gamePlayer) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(GAME_PLAYER, gamePlayer);
        edit.commit();
    }

    public void saveIsFirstStart(boolean isFirst) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(GAME_IS_FIRST_START, isFirst);
        edit.commit();
    }

    public void saveNeedSubmit(boolean isNeed) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(GAME_NEED_SUBMIT, isNeed);
        edit.commit();
    }

    public void saveHighestScore(int score) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(GAME_HIGHEST_SCORE, score);
        edit.commit();
    }

    public void saveHelpTimes(int times) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(GAME_HELP_TIMES, times);
        edit.commit();
    }

    public int getHelpTimes(){

        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        // When the count has never been saved, the player starts with 3 helps.
        return pref.getInt(GAME_HELP_TIMES,3);
    }

    public void saveLastDay(Date date) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(GAME_LAST_DAY, date.getTime());
        edit.commit();
    }

    public Date getLastDay() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        // A date that was never saved reads as 0 ms, so the result is the epoch date rather than
        // null.
        long time = pref.getLong(GAME_LAST_DAY,0);

        return new Date(time);
    }


    public void saveCurLevle(int curLevle) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(GAME_CURLEVLE, curLevle);
        edit.commit();
    }

    public int getCurLevle() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        // The level starts at 1 when none has been saved.
        return pref.getInt(GAME_CURLEVLE,
                1);
    }

    public String getCurPlayer() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);

        // onCreate stores a name whenever it creates the device id, so this "Player" fallback
        // applies only if the name key is absent while an id exists.
        String gamePlayer = pref.getString(GAME_PLAYER,
                "Player");
        return gamePlayer;
    }

    public boolean isNeedSubmit() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        // Defaults to true, so a score counts as needing submission until saveNeedSubmit(false) is
        // called.
        boolean bNeed = pref.getBoolean(GAME_NEED_SUBMIT,
                true);
        return bNeed;
    }

    public String getPhoneId() {

        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);

        // Returns an empty string if no id has been stored.
        String phoneId = pref.getString(PHONE_ID,
                "");
        return phoneId;
    }

    public int getHighestScore() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        int score = pref.getInt(GAME_HIGHEST_SCORE,
                -1);
        return score;
    }

    /**
     * Each of the four score slots uses its own key, and a missing slot reads as 0, so a scene not
     * yet played adds nothing to the overall best.
     */
    public int getHighestScore1() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        int score = pref.getInt(GAME_HIGHEST_SCORE1,
                0);
        return score;
    }

    public int getHighestScore2() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        int score = pref.getInt(GAME_HIGHEST_SCORE2,
                0);
        return score;
    }

    public int getHighestScore3() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        int score = pref.getInt(GAME_HIGHEST_SCORE3,
                0);
        return score;
    }

    public int getHighestScore4() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        int score = pref.getInt(GAME_HIGHEST_SCORE4,
                0);
        return score;
    }

    public void saveHighestScore1(int score) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(GAME_HIGHEST_SCORE1, score);
        edit.commit();
    }

    public void saveHighestScore2(int score) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(GAME_HIGHEST_SCORE2, score);
        edit.commit();
    }

    public void saveHighestScore3(int score) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(GAME_HIGHEST_SCORE3, score);
        edit.commit();
    }

    public void saveHighestScore4(int score) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(GAME_HIGHEST_SCORE4, score);
        edit.commit();
    }


    /**
     * Defaults to true until alertDialog first clears it through saveIsFirstStart.
     */
    public boolean isFirstSubmit() {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        boolean bFlag = pref.getBoolean(GAME_IS_FIRST_START,
                true);
        return bFlag;
    }

    /*
     * 弹出改名对话框; iCkFlag 为 CK_FLAG_NOTIP 时确认后打开排行榜
     */
    public void alertDialog(Context context, int iCkFlag, int iGameTag,Handler handler) {

        // These fields are overwritten on each call, and mClick reads them at click time rather
        // than when the dialog opens.
        this.context = context;
        this.iCkFlag = iCkFlag;
        this.iGameTag = iGameTag;
        this.handler = handler;

        // Each call builds a new Dialog and replaces the field without dismissing any earlier one.
        dialog = new Dialog(context,R.style.dialog);
        dialog.setContentView(R.layout.dialog);

        etName = (EditText)dialog.findViewById(R.id.dlg_et_name);
        // The box is prefilled with the stored name, so confirming without edits counts as no
        // rename.
        etName.setText(getCurPlayer());

        // The flag is cleared as soon as the dialog first opens, whether the player later confirms
        // or cancels.
        if (true == isFirstSubmit()) {
            saveIsFirstStart(false);
        }

        Button btn = (Button) dialog.findViewById(R.id.btnPositive);
        // These tag values must match the 0 and 1 branches in mClick.
        btn.setTag(0);
        btn.setOnClickListener(mClick);
        btn = (Button) dialog
                .findViewById(R.id.btnNegative);
        btn.setTag(1);
        btn.setOnClickListener(mClick);

        dialog.show();
    }

    public void setMusicFlag(boolean musicFlag) {
        this.musicFlag = musicFlag;
    }

    public boolean getMusicFlag(){
        return this.musicFlag;
    }
}
