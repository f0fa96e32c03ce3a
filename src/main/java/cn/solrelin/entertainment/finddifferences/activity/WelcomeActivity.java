/*
 * Shows the start screen with animated title and star images, and routes its three buttons to the
 * scene list, the ranking screen, or a market URL. On creation it loads sounds, runs a version
 * check and tests the screen size. On a too-small screen it shows a dialog whose button ends the
 * process. Otherwise, once per calendar day, it shows a bonus dialog and adds three help uses.
 * Background music plays in onResume and pauses in onPause.
 */
package cn.solrelin.entertainment.finddifferences.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import cn.solrelin.checkversion.CheckVersion;
import cn.solrelin.entertainment.finddifferences.FindDifferencesApp;
import cn.solrelin.entertainment.finddifferences.R;
import cn.solrelin.entertainment.finddifferences.common.Constant;
import cn.solrelin.entertainment.finddifferences.util.SoundManager;

import java.util.Date;

public class WelcomeActivity extends Activity {
	private FindDifferencesApp app;
	private Dialog dialog;
	private SoundManager mSoundMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		app = (FindDifferencesApp) getApplicationContext();
		mSoundMgr = SoundManager.getInstance();
		mSoundMgr.loadResouse(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initView();
		CheckVersion ck = new CheckVersion(this);
		ck.Check();
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// screens smaller than 480x800 (either orientation) are not supported
		boolean displayIsError = false;
		// Portrait needs at least 480x800 and landscape at least 800x480. A 320x480 portrait
		// screen fails, while a square screen matches neither branch and passes.
		if (dm.heightPixels > dm.widthPixels) {
			if (dm.widthPixels < 480 || dm.heightPixels < 800) {
				displayIsError = true;
			}
		} else if (dm.heightPixels < dm.widthPixels) {
			if (dm.widthPixels < 800 || dm.heightPixels < 480) {
				displayIsError = true;
			}
		}
		if (displayIsError) {
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(R.layout.tips_dialog);
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Consumes the back key so the only way out is the button with id 1001, which
					// exits.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					} else {
						return false;
					}
				}
			});
			Button button = (Button) dialog.findViewById(R.id.btnPositive);
			button.setId(1001);
			button.setOnClickListener(mOnClick);
			dialog.show();
		} else {
			Date lastDay = app.getLastDay();
			Date currDate = new Date();
			// Compares local year, month and day; on the same day nothing happens.
			if ((lastDay.getYear() == currDate.getYear() && lastDay.getMonth() == currDate
					.getMonth()
					&& lastDay.getDate() == currDate.getDate())) {
			} else {
				dialog = new Dialog(this, R.style.dialog);
				dialog.setContentView(R.layout.bonus_dialog);
				dialog.setCancelable(false);
				Button button = (Button) dialog.findViewById(R.id.btnPositive);
				button.setId(1000);
				button.setOnClickListener(mOnClick);
				dialog.show();
				// The reward and the new date are saved when the dialog is shown, not when its
				// button is pressed.
				int helpTimes = app.getHelpTimes();
				app.saveHelpTimes(helpTimes + 3);
				app.saveLastDay(currDate);
			}
		}
	}

	private void initView() {
		Button btnStart = (Button) findViewById(R.id.button1);
		Button btnRank = (Button) findViewById(R.id.button2);
		Button btnMore = (Button) findViewById(R.id.button3);
		ImageView ivTitle = (ImageView) findViewById(R.id.imageView1);
		ImageView ivStar = (ImageView) findViewById(R.id.imageView2);
		Animation titleAnim = AnimationUtils.loadAnimation(this, R.anim.anim_title);
		Animation starAnim = AnimationUtils.loadAnimation(this, R.anim.anim_star);
		ivTitle.startAnimation(titleAnim);
		ivStar.startAnimation(starAnim);
		btnStart.setOnClickListener(mOnClick);
		btnRank.setOnClickListener(mOnClick);
		btnMore.setOnClickListener(mOnClick);
	}

	private View.OnClickListener mOnClick = new View.OnClickListener() {
		// Reused by every click; each branch that launches an activity assigns a fresh Intent
		// first.
		Intent intent = null;

		@Override
		public void onClick(View v) {
			// Plays for every click, including the dialog buttons.
			mSoundMgr.playGameSound(Constant.SND_BTN);
			switch (v.getId()) {
			case 1000:
				dialog.cancel();
				break;
			case 1001:
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				// Ends the whole process with a nonzero status after closing the dialog.
				System.exit(1);
				break;
			case R.id.button1:
				intent = new Intent(WelcomeActivity.this,
						SceneListActivity.class);
				startActivity(intent);
				break;
			case R.id.button2:
				intent = new Intent(WelcomeActivity.this,
						RankingActivity.class);
				startActivity(intent);
				break;
			case R.id.button3:
				intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(getString(R.string.url_market));
				intent.setData(uri);
				startActivity(intent);
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		mSoundMgr.playBgSound();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSoundMgr.pauseBgSound();
	}

}
