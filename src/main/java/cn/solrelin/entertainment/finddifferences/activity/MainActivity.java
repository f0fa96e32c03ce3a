/*
 * Runs one round of a spot-the-difference game: it loads a pair of images and the difference
 * rectangles for a scene level, counts time down on a bar, and turns leftover time into bonus
 * points once every difference is found. Two timers work on background threads and post message
 * codes to mHandler, which changes the views and opens the result dialogs. keyFlag records what
 * the next replay() must do, such as advance, restart or resume, and onResume calls replay().
 * Played image indexes build up in tempLevle, so a run never repeats an image, and best scores are
 * stored per scene through the application object.
 */
package cn.solrelin.entertainment.finddifferences.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solrelin.adsystem.SolrelinAd;
import cn.solrelin.entertainment.finddifferences.FindDifferencesApp;
import cn.solrelin.entertainment.finddifferences.R;
import cn.solrelin.entertainment.finddifferences.common.Constant;
import cn.solrelin.entertainment.finddifferences.entity.CustomImage;
import cn.solrelin.entertainment.finddifferences.util.SoundManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity {
	private Button btnHelp, btnMusic, btnPause;
	private FindDifferencesApp app;
	private SoundManager mSoundMgr; // 音效管理

	/**
	 * These are the values of keyFlag. replay() acts on NEXTLEVLE, RESART_GAME and PAUSE and then
	 * sets keyFlag back to 0. Any other value, GEME_OVER included, makes replay() only restart the
	 * countdown.
	 */
	private static final int KEYFLAG_NEXTLEVLE = 100;
	private static final int KEYFLAG_PAUSE = 101;
	private static final int KEYFLAG_RESART_GAME = 102;
	private static final int KEYFLAG_GEME_OVER = 103;
	/**
	 * POP_DIALOG and POP_PASS are message codes that the tally task posts. They are handled in the
	 * same handleMessage chain as the Constant.MSG_ codes and the literal 1019.
	 */
	private static final int POP_DIALOG = 104;
	private static final int POP_PASS = 105;
	// 记录上次显示的是那个页面
	private int keyFlag;

	private TextView ivTime, ivTime2; // 倒计时
	private CustomImage ivLeftImage, ivRightImage; // 左图,右图
	private TextView tvScore; // 分数
	private TextView tvHelpTimes; // 提示次数文字
	private TextView tvCurLevle; // 当前关卡

	/**
	 * Holds the 1-based image indexes already played in this run. When its size reaches totalPic
	 * the scene counts as finished and POP_PASS is shown. Only a restart clears it.
	 */
	private List<Integer> tempLevle = new ArrayList<Integer>();

	private boolean dialogIsShow; // 查看游戏对话框是否打开
	/**
	 * One field is shared by all three dialogs, so each button listener cancels whichever dialog
	 * was opened last.
	 */
	private Dialog dialog = null;

	/**
	 * Set once the leftover points are shown at time-out. nextLevel clears it.
	 */
	private boolean pointIsShow; // 查看真点是否打开
	private Timer mTimeTimer; // 游戏倒计时计时器
	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so startTiming and the MSG_WHOLE_FIND
	 * branch each create a new Timer. onPause cancels both.
	 */
	private Timer timerAddScore; // 得分计时器
	/**
	 * The starting width of the time bar in pixels. The remaining time is
	 * stored in ivLeftImage and copied straight into ivTime's layout width.
	 */
	private static final float TIME_BAR_WIDTH = 170.0f * FindDifferencesApp.fDensity; // 游戏时间
	private ImageView ivFound1, ivFound2, ivFound3, ivFound4, ivFound5; // 显示进度
	/**
	 * Runs from 0 to 5 and picks which progress icon to light. replay() resets it for a new level.
	 */
	private int hasFound; // 已找到的不同点数
	/**
	 * Adds up across levels. Only a restart resets it to 0.
	 */
	private int iScore; // 加减分数
	/**
	 * The counter shown as "n/total". nextLevel increments it before showing it.
	 */
	private int iCurLevle; // 记录当前关卡数
	/**
	 * A one-shot flag. nextLevel reads it, keeps the current iLevle instead of drawing a new one,
	 * and clears it.
	 */
	private boolean bLastLevel; // 记录是否上一关
	/**
	 * Set to 30 for "meinv". For other scenes it is half the entry count of the scene folder. A
	 * folder with 10 image pairs plus the scene XML has 21 entries, which gives 10.
	 */
	private int totalPic; // 记录场景的图片总数
	/**
	 * A 1-based image index. It selects scene_a_i and scene_b_i and the XML element named scene +
	 * i.
	 */
	private int iLevle; // 记录当前图片索引
	/**
	 * Read from the launching intent. "meinv" uses bundled drawables and assets, and every other
	 * scene reads files under FindDiffer/ on external storage.
	 */
	private String scene;
	/**
	 * Four parallel arrays with one entry per difference rectangle, already scaled to pixels by
	 * setXYPos. Both image views get the same array references.
	 */
	private int[] iArrStartXPos;
	private int[] iArrStartYPos;
	private int[] iArrStopXPos;
	private int[] iArrStopYPos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Makes the hardware volume keys control the music stream that game sounds and background
		// music use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		app = (FindDifferencesApp) getApplicationContext();
		mSoundMgr = SoundManager.getInstance();

		scene = getIntent().getStringExtra("scene");

		initView(); // 初始化UI
		// initView must run first, because nextLevel writes to tvCurLevle and the image views.
		nextLevel(scene); // 加载下一关

		// Fills the bar after the level loads. The countdown itself starts when onResume calls
		// replay().
		ivLeftImage.setLeftTime(TIME_BAR_WIDTH); // 初始化剩余的时间
		dialogIsShow = false; // 初始状态不显示游戏对话框的
		bLastLevel = false;
	}

	/**
	 * Built as a field while the activity is created, so it handles messages on the UI thread. The
	 * timer tasks send codes here instead of touching most views directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// 找到时的做法
			if (msg.what == Constant.MSG_REFRESH_UI) {
				mSoundMgr.playGameSound(Constant.SND_RIGHT); // 播放找到的音效
				ivLeftImage.refreshChecked(msg.arg1);
				ivRightImage.refreshChecked(msg.arg1);
				iScore = iScore + msg.arg2;
				tvScore.setText(String.valueOf(iScore));

				// Keeps one best score per scene in four slots and recomputes the overall best as
				// their sum. With slots 100, 200, 0 and 0 and a "meinv" score of 150, slot 1
				// becomes 150 and the total becomes 350.
				if (iScore > app.getHighestScore1() && scene.equals("meinv")) {
					app.saveHighestScore1(iScore);
					app.saveHighestScore(app.getHighestScore1()
							+ app.getHighestScore2() + app.getHighestScore3()
							+ app.getHighestScore4());
					app.saveNeedSubmit(true);
				}
				if (iScore > app.getHighestScore2() && scene.equals("tiyu")) {
					app.saveHighestScore2(iScore);
					app.saveHighestScore(app.getHighestScore1()
							+ app.getHighestScore2() + app.getHighestScore3()
							+ app.getHighestScore4());
					app.saveNeedSubmit(true);
				}
				if (iScore > app.getHighestScore3() && scene.equals("jianzhu")) {
					app.saveHighestScore3(iScore);
					app.saveHighestScore(app.getHighestScore1()
							+ app.getHighestScore2() + app.getHighestScore3()
							+ app.getHighestScore4());
					app.saveNeedSubmit(true);
				}
				if (iScore > app.getHighestScore4() && scene.equals("qiche")) {
					app.saveHighestScore4(iScore);
					app.saveHighestScore(app.getHighestScore1()
							+ app.getHighestScore2() + app.getHighestScore3()
							+ app.getHighestScore4());
					app.saveNeedSubmit(true);
				}
				hasFound++;
				// Only counts 1 to 5 light an icon. A higher count changes nothing on screen.
				switch (hasFound) {
				case 1:
					ivFound1.setImageResource(R.drawable.iv_find1);
					break;
				case 2:
					ivFound2.setImageResource(R.drawable.iv_find2);
					break;
				case 3:
					ivFound3.setImageResource(R.drawable.iv_find3);
					break;
				case 4:
					ivFound4.setImageResource(R.drawable.iv_find4);
					break;
				case 5:
					ivFound5.setImageResource(R.drawable.iv_find5);
					break;
				}

			}
			// 找齐不同点后的加分处理
			else if (msg.what == Constant.MSG_WHOLE_FIND) {
				// Stops the countdown and disables pause and help, so that during the tally only
				// the tally task lowers leftTime.
				btnPause.setClickable(false);
				btnHelp.setClickable(false);
				mTimeTimer.cancel();

				timerAddScore = new Timer();
				// The tally runs every 20 ms. Each run takes 2 × fDensity off the bar and adds 51
				// points through MSG_ADD_SCORE. At fDensity 1.0 a full bar of 170 gives 85 runs,
				// which is 4335 points in about 1.7 s.
				timerAddScore.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// Steps of 2 × fDensity go on while more than 2 is left. A remainder of 2
						// or less earns no points.
						if (ivLeftImage.getLeftTime() > 2) {
							float progress = ivLeftImage.getLeftTime();
							progress -= 2 * FindDifferencesApp.fDensity;
							ivLeftImage.setLeftTime(progress);
							mHandler.sendEmptyMessage(Constant.MSG_ADD_SCORE);
						} else {

							// Code 1019 tells the UI thread to empty the bar and hide ivTime2.
							mHandler.sendEmptyMessage(1019);

							// Best scores are checked again here because the tally bonus raised
							// iScore after the last find. This part runs on the timer thread.
							if (iScore > app.getHighestScore1()
									&& scene.equals("meinv")) {
								app.saveHighestScore1(iScore);
								app.saveHighestScore(app.getHighestScore1()
										+ app.getHighestScore2()
										+ app.getHighestScore3()
										+ app.getHighestScore4());
								app.saveNeedSubmit(true);
							}
							if (iScore > app.getHighestScore2()
									&& scene.equals("tiyu")) {
								app.saveHighestScore2(iScore);
								app.saveHighestScore(app.getHighestScore1()
										+ app.getHighestScore2()
										+ app.getHighestScore3()
										+ app.getHighestScore4());
								app.saveNeedSubmit(true);
							}
							if (iScore > app.getHighestScore3()
									&& scene.equals("jianzhu")) {
								app.saveHighestScore3(iScore);
								app.saveHighestScore(app.getHighestScore1()
										+ app.getHighestScore2()
										+ app.getHighestScore3()
										+ app.getHighestScore4());
								app.saveNeedSubmit(true);
							}
							if (iScore > app.getHighestScore4()
									&& scene.equals("qiche")) {
								app.saveHighestScore4(iScore);
								app.saveHighestScore(app.getHighestScore1()
										+ app.getHighestScore2()
										+ app.getHighestScore3()
										+ app.getHighestScore4());
								app.saveNeedSubmit(true);
							}

							ivLeftImage.clearPointAttr();
							ivRightImage.clearPointAttr();
							timerAddScore.cancel();

							// When every image of the scene has been played, the scene-complete
							// dialog opens. Otherwise the next-level dialog opens.
							if (tempLevle.size() == totalPic) {
								mHandler.sendEmptyMessage(POP_PASS);
							} else {
								mHandler.sendEmptyMessage(POP_DIALOG);
							}
						}
					}
				}, 0, 20);

				// With this flag, onResume restarts the tally if the activity was paused during
				// it, and replay() advances to a new level.
				keyFlag = KEYFLAG_NEXTLEVLE;
				// 倒计时的处理
			} else if (msg.what == Constant.MSG_TIMING) {
				ViewGroup.LayoutParams layoutParams = ivTime.getLayoutParams();
				float leftTime = ivLeftImage.getLeftTime();
				// Each 100 ms tick takes 0.22857143 × fDensity off. Both this step and the full
				// bar scale with fDensity, so a full bar lasts 170 / 0.22857143 ≈ 744 ticks, about
				// 74 s, on any screen.
				leftTime -= 0.22857143f * FindDifferencesApp.fDensity;
				ivLeftImage.setLeftTime(leftTime);
				// The float time is truncated to whole pixels for the bar width.
				layoutParams.width = (int) leftTime;
				Log.d("sss", layoutParams.width + "");
				ivTime.setLayoutParams(layoutParams);

				ivTime2.setVisibility(View.VISIBLE);
				// 时间耗尽时的处理
			} else if (msg.what == Constant.MSG_GAME_OVER) {
				keyFlag = KEYFLAG_GEME_OVER;
				ViewGroup.LayoutParams layoutParams = ivTime.getLayoutParams();
				layoutParams.width = 0;
				ivTime.setLayoutParams(layoutParams);
				ivTime2.setVisibility(View.INVISIBLE);
				ivLeftImage.showLeftPoints();
				pointIsShow = true;
				btnHelp.setClickable(false);
				btnPause.setClickable(false);

				// 游戏结束对话框的处理
			} else if (msg.what == Constant.MSG_GAME_OVER_ACTION) {
				// With this flag, the replay button's replay() resets the score, the level counter
				// and tempLevle.
				keyFlag = KEYFLAG_RESART_GAME;
				dialog = new Dialog(MainActivity.this, R.style.dialog);
				dialog.setContentView(R.layout.game_over);
				// Consuming the back key means the dialog can close only through its buttons.
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK)
							return true;
						return false;
					}
				});
				LinearLayout linearLayout = (LinearLayout) dialog
						.findViewById(R.id.linearLayout_over);
				SolrelinAd adView = new SolrelinAd(MainActivity.this);
				LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, 0);
				layoutParams2.gravity = Gravity.CENTER;
				linearLayout.addView(adView, layoutParams2);

				Button btnMenu = (Button) dialog.findViewById(R.id.btnMenu); // 返回菜单
				btnMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this,
								SceneListActivity.class);
						// CLEAR_TOP brings an existing SceneListActivity in the task to the front
						// and finishes the activities above it, this one included.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});

				Button btnReplay = (Button) dialog
						.findViewById(R.id.btnNextScene); // 重新开始
				btnReplay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						dialogIsShow = false;
						replay();
					}
				});

				dialog.show();
				dialogIsShow = true;
				// 加分数的处理
			} else if (msg.what == Constant.MSG_ADD_SCORE) {
				// Each tally step is worth 51 points.
				iScore = iScore + 51;
				tvScore.setText(String.valueOf(iScore));
				ViewGroup.LayoutParams layoutParams = ivTime.getLayoutParams();
				// The bar width follows leftTime, which the tally task has already lowered.
				layoutParams.width = (int) ivLeftImage.getLeftTime();
				ivTime.setLayoutParams(layoutParams);

				// 清空时间条的处理
			} else if (msg.what == 1019) {
				ViewGroup.LayoutParams layoutParams = ivTime.getLayoutParams();
				layoutParams.width = 0;
				ivTime.setLayoutParams(layoutParams);
				ivTime2.setVisibility(View.INVISIBLE);

				// 过关的处理
			} else if (msg.what == POP_DIALOG) {
				dialog = new Dialog(MainActivity.this, R.style.dialog);
				dialog.setContentView(R.layout.pass_levle);
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK)
							return true;
						return false;
					}
				});
				LinearLayout linearLayout = (LinearLayout) dialog
						.findViewById(R.id.linearLayout_levle);
				SolrelinAd adView = new SolrelinAd(MainActivity.this);
				LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, 0);
				layoutParams2.gravity = Gravity.CENTER;
				linearLayout.addView(adView, layoutParams2);

				Button btnNextLevle = (Button) dialog
						.findViewById(R.id.button1); // 下一关
				btnNextLevle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						dialogIsShow = false;
						replay();
					}
				});

				Button btnLastLevel = (Button) dialog
						.findViewById(R.id.btnLastLevel);
				btnLastLevel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						dialogIsShow = false;
						// Lowering the counter here cancels out nextLevel's increment, and
						// bLastLevel keeps iLevle. After "3/30" the same image comes back as
						// "3/30" again.
						iCurLevle = iCurLevle - 1;
						bLastLevel = true;
						replay();
					}
				});

				dialog.show();
				dialogIsShow = true;

			} else if (msg.what == POP_PASS) {
				dialog = new Dialog(MainActivity.this, R.style.dialog);
				dialog.setContentView(R.layout.pass_scene);
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK)
							return true;
						return false;
					}
				});
				LinearLayout linearLayout = (LinearLayout) dialog
						.findViewById(R.id.linearLayout_scene);
				SolrelinAd adView = new SolrelinAd(MainActivity.this);
				LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, 0);
				layoutParams2.gravity = Gravity.CENTER;
				linearLayout.addView(adView, layoutParams2);

				Button btnMenu = (Button) dialog.findViewById(R.id.btnMenu); // 返回菜单
				final TextView score = (TextView) dialog.findViewById(R.id.tv);
				btnMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this,
								SceneListActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});

				Button btnLastLevel = (Button) dialog
						.findViewById(R.id.btnLastLevel);
				btnLastLevel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						dialogIsShow = false;
						iCurLevle = iCurLevle - 1;
						bLastLevel = true;
						replay();
					}
				});

				dialog.show();
				dialogIsShow = true;

				Intent intent = getIntent();
				Log.d("sss", intent.getStringExtra("scene"));
				Log.d("sss", "meinv");
				if (intent.getStringExtra("scene").equals("meinv")) {
					score.setText(getString(R.string.highest) + app.getHighestScore1());
					// The unlock level only goes up. Finishing "tiyu" with a saved level of 2
					// saves 3, while a saved level of 4 stays 4.
					if (app.getCurLevle() <= 1) {
						app.saveCurLevle(2);
					}
				}
				if (intent.getStringExtra("scene").equals("tiyu")) {
					score.setText(getString(R.string.highest) + app.getHighestScore2());
					if (app.getCurLevle() <= 2) {
						app.saveCurLevle(3);
					}
				}
				if (intent.getStringExtra("scene").equals("jianzhu")) {
					score.setText(getString(R.string.highest) + app.getHighestScore3());
					if (app.getCurLevle() <= 3) {
						app.saveCurLevle(4);
					}
				}
				if (intent.getStringExtra("scene").equals("qiche")) {
					score.setText(getString(R.string.highest) + app.getHighestScore4());
					if (app.getCurLevle() <= 4) {
						app.saveCurLevle(5);
					}
				}
			}

		};
	};

	/**
	 * Always resumes background music and starts a new countdown. What is reset before that
	 * depends on keyFlag, which ends at 0 so a second call only restarts the timer.
	 */
	public void replay() {
		mSoundMgr.playBgSound();
		if (keyFlag == KEYFLAG_NEXTLEVLE) {
			System.out.println("KEYFLAG_NEXTLEVLE......");
			btnPause.setClickable(true);
			// Help is enabled again only if the shown count is not "0".
			if (!tvHelpTimes.getText().equals("0"))
				btnHelp.setClickable(true);
			// leftTime is refilled before startTiming. Otherwise the first tick would read 0 and
			// send game over at once.
			ivLeftImage.setLeftTime(TIME_BAR_WIDTH);
			ivLeftImage.clearPointAttr();
			ivRightImage.clearPointAttr();
			ivLeftImage.invalidate();
			ivRightImage.invalidate();
			hasFound = 0; // 重置已找
			ivFound1.setImageResource(R.drawable.iv_find0);
			ivFound2.setImageResource(R.drawable.iv_find0);
			ivFound3.setImageResource(R.drawable.iv_find0);
			ivFound4.setImageResource(R.drawable.iv_find0);
			ivFound5.setImageResource(R.drawable.iv_find0);
			nextLevel(scene);
		}
		if (keyFlag == KEYFLAG_RESART_GAME) {
			System.out.println("KEYFLAG_RESART_GAME......");
			if (!tvHelpTimes.getText().equals("0"))
				btnHelp.setClickable(true);
			btnPause.setClickable(true);
			ivLeftImage.clearPointAttr();
			ivRightImage.clearPointAttr();
			ivLeftImage.invalidate();
			ivRightImage.invalidate();
			iScore = 0;
			// Set to 0 because nextLevel increments before display, so the counter shows
			// "1/total".
			iCurLevle = 0;
			hasFound = 0;
			ivFound1.setImageResource(R.drawable.iv_find0);
			ivFound2.setImageResource(R.drawable.iv_find0);
			ivFound3.setImageResource(R.drawable.iv_find0);
			ivFound4.setImageResource(R.drawable.iv_find0);
			ivFound5.setImageResource(R.drawable.iv_find0);
			tvScore.setText(String.valueOf(iScore));
			tempLevle.clear();
			ivLeftImage.setLeftTime(TIME_BAR_WIDTH);
			nextLevel(scene);
		}
		// Pause keeps the level and the time left, so startTiming carries on from the stored
		// leftTime.
		if (keyFlag == KEYFLAG_PAUSE) {
			System.out.println("KEYFLAG_PAUSE......");
			ivLeftImage.setVisibility(View.VISIBLE);
			ivRightImage.setVisibility(View.VISIBLE);
		}
		startTiming();
		keyFlag = 0;
	}

	/**
	 * 创建游戏初始时的UI
	 */
	private void initView() {
		ivLeftImage = (CustomImage) findViewById(R.id.leftView);
		ivRightImage = (CustomImage) findViewById(R.id.rightView);

		ivTime = (TextView) findViewById(R.id.ivTime);
		ivTime2 = (TextView) findViewById(R.id.ivTime2);
		tvScore = (TextView) findViewById(R.id.textView3); // 分数

		btnHelp = (Button) findViewById(R.id.btnHelp);
		btnMusic = (Button) findViewById(R.id.btnMusic);
		btnPause = (Button) findViewById(R.id.btnPause);

		tvHelpTimes = (TextView) findViewById(R.id.imageView4);

		tvCurLevle = (TextView) findViewById(R.id.textView1);

		ivFound1 = (ImageView) findViewById(R.id.finded1);
		ivFound2 = (ImageView) findViewById(R.id.finded2);
		ivFound3 = (ImageView) findViewById(R.id.finded3);
		ivFound4 = (ImageView) findViewById(R.id.finded4);
		ivFound5 = (ImageView) findViewById(R.id.finded5);

		btnHelp.setOnClickListener(mOnClick);
		btnMusic.setOnClickListener(mOnClick);
		btnPause.setOnClickListener(mOnClick);

		// The music button shows the persisted music setting.
		if (app.getMusicFlag()) {
			btnMusic.setBackgroundResource(R.drawable.btn_music_on);
		} else {
			btnMusic.setBackgroundResource(R.drawable.btn_music_off);
		}

		int times = app.getHelpTimes();
		// With no help uses left, the button is disabled and shows the empty image, and the
		// counter is hidden.
		if (times == 0) {
			btnHelp.setClickable(false);
			btnHelp.setBackgroundResource(R.drawable.btn_help0);
			tvHelpTimes.setVisibility(View.GONE);
		} else {
			tvHelpTimes.setVisibility(View.VISIBLE);
		}
		tvHelpTimes.setText(String.valueOf(app.getHelpTimes()));

	}

	private void nextLevel(String scene) {
		pointIsShow = false;

		if (scene.equals("meinv")) {
			totalPic = 30;
		} else {
			File sceneFile = new File(Constant.sdCardFile.toString() + "/FindDiffer/" + scene);
			// Counts every entry in the scene folder and halves it, using integer division.
			totalPic = sceneFile.list().length / 2;
		}
		System.out.println(totalPic + "totalPic");
		tvCurLevle.setText(++iCurLevle + "/" + totalPic);

		mSoundMgr.playGameSound(Constant.SND_STAGE); // 播放下一关的音效

		Random ran = new Random();
		// Going back keeps the current iLevle. Otherwise a random index from 1 to totalPic is
		// drawn until it is not in tempLevle.
		if (!bLastLevel) {
			iLevle = ran.nextInt(totalPic) + 1;
			// This picks a level not yet played in this run. It only ends while tempLevle holds
			// fewer than totalPic entries. Once all are used, MSG_WHOLE_FIND shows POP_PASS, which
			// offers no next-level button.
			while (tempLevle.contains(iLevle)) {
				iLevle = ran.nextInt(totalPic) + 1;
			}
			tempLevle.add(iLevle);
		} else {
			bLastLevel = false;
		}

		// Must run before setHandler, which gets the array references. If no matching element is
		// found, the arrays keep the last parsed level's values, or null before any parse.
		setXYPos(scene,iLevle);

		ivLeftImage.setHandler(mHandler, iArrStartXPos, iArrStartYPos,
				iArrStopXPos, iArrStopYPos);
		ivRightImage.setHandler(mHandler, iArrStartXPos, iArrStartYPos,
				iArrStopXPos, iArrStopYPos);

		// Bundled images are found by resource name, such as meinv_a_7 and meinv_b_7.
		if (scene.equals("meinv")) {
			int resId = getResources().getIdentifier(scene + "_a_" + iLevle,
					"drawable", getPackageName());
			ivLeftImage.setBackgroundResource(resId);
			// Both views are sized to 240 × 227 scaled by fDensity, whatever the image's own size.
			ivLeftImage.getLayoutParams().width = (int) (240 * FindDifferencesApp.fDensity);
			ivLeftImage.getLayoutParams().height = (int) (227 * FindDifferencesApp.fDensity);
			
			int resId2 = getResources().getIdentifier(scene + "_b_" + iLevle,
					"drawable", getPackageName());
			ivRightImage.setBackgroundResource(resId2);
			ivRightImage.getLayoutParams().width = (int) (240 * FindDifferencesApp.fDensity);
			ivRightImage.getLayoutParams().height = (int) (227 * FindDifferencesApp.fDensity);
		} else {
			String imgFilePath = Environment.getExternalStorageDirectory() + "/FindDiffer/" + scene
					+ "/" + scene + "_a_" + iLevle + ".png";
			// getBitmapFromSd returns null when the file is missing or cannot be decoded.
			BitmapDrawable readImg = new BitmapDrawable(getBitmapFromSd(imgFilePath));
			ivLeftImage.setBackgroundDrawable(readImg);
			ivLeftImage.getLayoutParams().width = (int) (240 * FindDifferencesApp.fDensity);
			ivLeftImage.getLayoutParams().height = (int) (227 * FindDifferencesApp.fDensity);
			
			String imgFilePath2 = Environment.getExternalStorageDirectory() + "/FindDiffer/" + scene
					+ "/" + scene + "_b_" + iLevle + ".png";
			BitmapDrawable readImg2 = new BitmapDrawable(getBitmapFromSd(imgFilePath2));
			ivRightImage.setBackgroundDrawable(readImg2);
			ivRightImage.getLayoutParams().width = (int) (240 * FindDifferencesApp.fDensity);
			ivRightImage.getLayoutParams().height = (int) (227 * FindDifferencesApp.fDensity);
		}
	}

	/**
	 * Looks for the element named scene + iLevle, such as "meinv7". Its next four child elements
	 * hold comma-separated start X, start Y, stop X and stop Y lists in that order. The arrays are
	 * sized from the start X list. It stops at the first match.
	 */
	private void setXYPos(String scene,int iLevle) {
		InputStream is = null;
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			
			if(scene.equals("meinv")){
				is = getAssets().open(scene + ".xml");
			} else {
				File desFile = new File(Constant.sdCardFile.toString() + "/FindDiffer/" + scene);
				is = new FileInputStream(new File(desFile, scene + ".xml"));
			}
			
			parser.setInput(is, "utf-8");

			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				// getName is null for non-tag events, so only a START_TAG with the right name
				// matches.
				String name = parser.getName();
				if (type == XmlPullParser.START_TAG
						&& (scene + iLevle).equals(name)) {
					parser.nextTag();
					String startX = parser.nextText();
					String[] arr = startX.split(",");
					parser.nextTag();
					String startY = parser.nextText();
					String[] arr2 = startY.split(",");
					parser.nextTag();
					String stopX = parser.nextText();
					String[] arr3 = stopX.split(",");
					parser.nextTag();
					String stopY = parser.nextText();
					String[] arr4 = stopY.split(",");
					iArrStartXPos = new int[arr.length];
					iArrStartYPos = new int[arr.length];
					iArrStopXPos = new int[arr.length];
					iArrStopYPos = new int[arr.length];

					for (int i = 0; i < arr.length; i++) {
						// File coordinates are divided by 1.5 and multiplied by fDensity. A value
						// of 300 becomes 200 at density 1.0 and 400 at 2.0.
						iArrStartXPos[i] = (int) ((Integer.parseInt(arr[i]) / 1.5) * FindDifferencesApp.fDensity);
						iArrStartYPos[i] = (int) ((Integer.parseInt(arr2[i]) / 1.5) * FindDifferencesApp.fDensity);
						iArrStopXPos[i] = (int) ((Integer.parseInt(arr3[i]) / 1.5) * FindDifferencesApp.fDensity);
						iArrStopYPos[i] = (int) ((Integer.parseInt(arr4[i]) / 1.5) * FindDifferencesApp.fDensity);
					}
					Log.d("sss", Arrays.toString(iArrStartXPos));
					Log.d("sss", Arrays.toString(iArrStartYPos));
					Log.d("sss", Arrays.toString(iArrStopXPos));
					Log.d("sss", Arrays.toString(iArrStopYPos));
					return;
				}
				type = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 读取SD中的图片
	 */
	public Bitmap getBitmapFromSd(String imgFilePath) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(imgFilePath));
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	private void startTiming() {
		// Ticks every 100 ms. While time is left it asks the UI thread to shorten the bar.
		mTimeTimer = new Timer("TimerUpdate");
		mTimeTimer.scheduleAtFixedRate(new TimerTask() {
			// Kept per task, so each startTiming can play the warning sound again.
			private boolean flagTimeUp;

			@Override
			public void run() {
				if (ivLeftImage.getLeftTime() > 0) {
					mHandler.sendEmptyMessage(Constant.MSG_TIMING);
					// The warning plays once when leftTime is 60 or less. At density 1.0 that is
					// 60 / 0.22857 ≈ 262 ticks, about 26 s. At 2.0 it is about 13 s.
					if (ivLeftImage.getLeftTime() <= 60 && !flagTimeUp) {
						mSoundMgr.playGameSound(Constant.SND_TIMEUP); // 播放时间快到的音效
						flagTimeUp = true;
					}
				} else {
					// The value is clamped to 0 so the bar never gets a negative width.
					// pointIsShow stops MSG_GAME_OVER from being sent again after the leftover points
					// have been shown.
					ivLeftImage.setLeftTime(0f);
					mTimeTimer.cancel();
					if (!pointIsShow) {
						mHandler.sendEmptyMessage(Constant.MSG_GAME_OVER);
					}
				}
			}

		}, 0, 100);
	}

	private View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnPause:
				mSoundMgr.playGameSound(Constant.SND_BTN); // 播放按钮音效
				// Sets KEYFLAG_PAUSE so that after PauseActivity closes, onResume → replay() shows
				// the images and resumes the countdown. onPause has already stopped the timers.
				keyFlag = KEYFLAG_PAUSE;
				Intent intent = new Intent(MainActivity.this,
						PauseActivity.class);
				startActivity(intent);
				break;

			case R.id.btnMusic:
				mSoundMgr.playGameSound(Constant.SND_BTN); // 播放按钮音效
				// Switches the persisted music flag and starts or pauses background music to
				// match.
				if (app.getMusicFlag()) {
					mSoundMgr.pauseBgSound();
					btnMusic.setBackgroundResource(R.drawable.btn_music_off);
					app.setMusicFlag(false);
				} else {
					btnMusic.setBackgroundResource(R.drawable.btn_music_on);
					app.setMusicFlag(true);
					mSoundMgr.playBgSound();
				}
				break;

			case R.id.btnHelp:
				// The hint is shown before the count is checked. The count then goes down, and at
				// the last use the button is disabled.
				ivLeftImage.showHelpPoint();
				int times = app.getHelpTimes();
				if (times > 1) {
					tvHelpTimes.setVisibility(View.VISIBLE);
					app.saveHelpTimes(times - 1);
					tvHelpTimes.setText(String.valueOf(times - 1));
				} else if (times == 1) {
					app.saveHelpTimes(0);
					tvHelpTimes.setText("0");
					btnHelp.setClickable(false);
					btnHelp.setBackgroundResource(R.drawable.btn_help0);
					tvHelpTimes.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * onCreate has already loaded the first level with keyFlag 0, so this first replay only starts
	 * the countdown. While a result dialog is open, the timer stays stopped. A tally that onPause
	 * stopped goes on from the time left.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!dialogIsShow) {
			// Re-sending MSG_WHOLE_FIND starts a new tally Timer that goes on from the remaining
			// leftTime.
			if (keyFlag == KEYFLAG_NEXTLEVLE) {
				mHandler.sendEmptyMessage(Constant.MSG_WHOLE_FIND);
			} else {
				replay();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both timers are stopped so no ticks or tally steps run while the activity is hidden.
		// onResume starts new ones.
		if (timerAddScore != null) {
			timerAddScore.cancel();
		}
		if (mTimeTimer != null) {
			mTimeTimer.cancel();
		}
		mSoundMgr.pauseBgSound();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// These key codes match no KEYFLAG_ branch, so the next replay() only restarts the
		// countdown.
		if (keyCode == KeyEvent.KEYCODE_POWER) {
			keyFlag = KeyEvent.KEYCODE_POWER;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			keyFlag = KeyEvent.KEYCODE_HOME;
		}
		return super.onKeyDown(keyCode, event);
	}
}
