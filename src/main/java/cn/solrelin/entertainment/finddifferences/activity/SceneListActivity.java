/*
 * Shows the four scene choices and lets the player download and unpack the three locked scenes
 * into a FindDiffer folder on external storage. A scene image stays unclickable until its folder
 * holds at least two entries and the app's current level reaches that scene's number. A lock
 * button starts two threads: one downloads the zip and posts progress to mHandler, and the other
 * asks mHandler to swap the button for a progress bar. After a successful download the handler
 * checks the zip entries and unpacks them on a worker thread, then unlocks the scene image on the
 * main thread. The downFlag field, set in onDestroy, stops a running download loop and suppresses
 * the loading dialog.
 */
package cn.solrelin.entertainment.finddifferences.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrelin.entertainment.finddifferences.FindDifferencesApp;
import cn.solrelin.entertainment.finddifferences.R;
import cn.solrelin.entertainment.finddifferences.common.Constant;
import cn.solrelin.entertainment.finddifferences.util.SoundManager;
import cn.solrelin.entertainment.finddifferences.util.UpZipUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class SceneListActivity extends Activity {
	private ImageView btnMeinv, btnTiyu, btnJianZhu, btnQiche;
	private Button button2, button3, button4;
	private File targetFile;
	private ProgressDialog dialog;
	private boolean downFlag;
	private static final int MSG_REFRESH_SECOND_UI = 101;
	private static final int MSG_REFRESH_THIRD_UI = 102;
	private static final int MSG_REFRESH_FOUR_UI = 111;
	private static final int MSG_DOWN_SECOND_COMPLETE = 103;
	private static final int MSG_DOWN_THIRD_COMPLETE = 104;
	private static final int MSG_DOWN_FOUR_COMPLETE = 110;
	private SoundManager mSoundMgr;
	private FindDifferencesApp app;
	private Dialog dialog2;
	private ProgressBar progressBar2, progressBar3, progressBar4;
	private TextView textView2, textView3, textView4;
	private NumberFormat nf = NumberFormat.getPercentInstance();
	/**
	 * Static copy of the display density, overwritten each time this activity is created.
	 */
	public static float fDensity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fDensity = this.getApplicationContext().getResources()
				.getDisplayMetrics().density;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.scence);
		app = (FindDifferencesApp) getApplicationContext();
		initView();
		mSoundMgr = SoundManager.getInstance();
	}

	private void initView() {
		btnMeinv = (ImageView) findViewById(R.id.btnMeinv);
		btnTiyu = (ImageView) findViewById(R.id.btnTiyu);
		btnJianZhu = (ImageView) findViewById(R.id.btnJianZhu);
		btnQiche = (ImageView) findViewById(R.id.btnQiche);
		btnMeinv.setOnClickListener(mOnclick);
		btnTiyu.setOnClickListener(mOnclick);
		btnJianZhu.setOnClickListener(mOnclick);
		btnQiche.setOnClickListener(mOnclick);

		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		button4 = (Button) findViewById(R.id.button4);
		button2.setOnClickListener(mOnclick);
		button3.setOnClickListener(mOnclick);
		button4.setOnClickListener(mOnclick);

		progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
		progressBar3 = (ProgressBar) findViewById(R.id.progressBar3);
		progressBar4 = (ProgressBar) findViewById(R.id.progressBar4);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		textView4 = (TextView) findViewById(R.id.textView4);

		// mkdir creates only the last directory level, so Constant.sdCardFile must already exist
		// for the folder to be made.
		targetFile = new File(Constant.sdCardFile, "FindDiffer");
		if (!targetFile.exists()) {
			targetFile.mkdir();
		}
		System.out.println("-----------------" + app.getCurLevle()
				+ "--------------------");
		File secondSceneFile = new File(targetFile, "tiyu");
		// Locks the scene when its folder is missing, cannot be listed, has fewer than two
		// entries, or the level is below 2. If the level is exactly 2, the level has been reached
		// but the files are absent, so the lock button shows the btn_lock2 background.
		if (!secondSceneFile.exists() || secondSceneFile.list() == null
				|| secondSceneFile.list().length < 2 || app.getCurLevle() < 2) {
			btnTiyu.setClickable(false);
			button2.setVisibility(View.VISIBLE);
			if (app.getCurLevle() == 2) {
				button2.setBackgroundResource(R.drawable.btn_lock2);
			}
		}
		File thirdSceneFile = new File(targetFile, "jianzhu");
		if (!thirdSceneFile.exists() || thirdSceneFile.list() == null
				|| thirdSceneFile.list().length < 2 || app.getCurLevle() < 3) {
			btnJianZhu.setClickable(false);
			button3.setVisibility(View.VISIBLE);
			if (app.getCurLevle() == 3) {
				button3.setBackgroundResource(R.drawable.btn_lock2);
			}
		}

		File fourthSceneFile = new File(targetFile, "qiche");
		if (!fourthSceneFile.exists() || fourthSceneFile.list() == null
				|| fourthSceneFile.list().length < 2 || app.getCurLevle() < 4) {
			btnQiche.setClickable(false);
			button4.setVisibility(View.VISIBLE);
			if (app.getCurLevle() == 4) {
				button4.setBackgroundResource(R.drawable.btn_lock2);
			}
		}
	}

	private View.OnClickListener mOnclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.btnMeinv:
				intent = new Intent(SceneListActivity.this, MainActivity.class);
				intent.putExtra("scene", "meinv");
				startActivity(intent);
				break;
			case R.id.btnTiyu:
				intent = new Intent(SceneListActivity.this, MainActivity.class);
				intent.putExtra("scene", "tiyu");
				startActivity(intent);
				break;
			case R.id.btnJianZhu:
				intent = new Intent(SceneListActivity.this, MainActivity.class);
				intent.putExtra("scene", "jianzhu");
				startActivity(intent);
				break;
			case R.id.btnQiche:
				intent = new Intent(SceneListActivity.this, MainActivity.class);
				intent.putExtra("scene", "qiche");
				startActivity(intent);
				break;
			// The tip dialog's positive button is given id 1001 in showTipDialog, so this shared
			// listener also closes dialog2.
			case 1001:
				dialog2.cancel();
				break;
			case R.id.button2:
				// Only a player at level 2 or higher may download; anyone else gets the tip dialog
				// instead.
				if (app.getCurLevle() >= 2) {
					new Thread() {
						public void run() {
							// Runs on a worker thread because downFile blocks on network and file
							// I/O; the completion message is sent only when downFile returns true.
							boolean flag = downFile(
									"http://www.scene-host.example/downThems/tiyu.zip",
									targetFile.getAbsolutePath());
							if (flag) {
								mHandler.sendEmptyMessage(MSG_DOWN_SECOND_COMPLETE);
							}
						}
					}.start();
					// Waits 200 ms, then lets the handler swap the lock button for the progress
					// views on the main thread. Progress messages only reach bars whose text view
					// is already visible.
					new Thread() {
						public void run() {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mHandler.sendEmptyMessage(MSG_REFRESH_SECOND_UI);
						}
					}.start();
				} else {
					showTipDialog();
				}
				break;
			case R.id.button3:
				if (app.getCurLevle() >= 3) {
					new Thread() {
						public void run() {
							boolean flag = downFile(
									"http://www.scene-host.example/downThems/jianzhu.zip",
									targetFile.getAbsolutePath());
							if (flag) {
								mHandler.sendEmptyMessage(MSG_DOWN_THIRD_COMPLETE);
							}
						}
					}.start();
					new Thread() {
						public void run() {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mHandler.sendEmptyMessage(MSG_REFRESH_THIRD_UI);
						}
					}.start();
				} else {
					showTipDialog();
				}
				break;
			case R.id.button4:
				if (app.getCurLevle() >= 4) {
					new Thread() {
						public void run() {
							boolean flag = downFile(
									"http://www.scene-host.example/downThems/qiche.zip",
									targetFile.getAbsolutePath());
							if (flag) {
								mHandler.sendEmptyMessage(MSG_DOWN_FOUR_COMPLETE);
							}
						}
					}.start();
					new Thread() {
						public void run() {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mHandler.sendEmptyMessage(MSG_REFRESH_FOUR_UI);
						}
					}.start();
				} else {
					showTipDialog();
				}
				break;
			}
		}
	};

	/**
	 * Created in a field initializer with no Looper argument, so it binds to the thread that
	 * builds the activity (the main thread) and may touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == Constant.MSG_DOWN_ERROR) {
				Toast.makeText(SceneListActivity.this,
						getString(R.string.interneterror), Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == MSG_REFRESH_SECOND_UI) {
				button2.setVisibility(View.INVISIBLE);
				progressBar2.setVisibility(View.VISIBLE);
				textView2.setVisibility(View.VISIBLE);
			} else if (msg.what == MSG_REFRESH_THIRD_UI) {
				button3.setVisibility(View.INVISIBLE);
				progressBar3.setVisibility(View.VISIBLE);
				textView3.setVisibility(View.VISIBLE);
			} else if (msg.what == MSG_REFRESH_FOUR_UI) {
				button4.setVisibility(View.INVISIBLE);
				progressBar4.setVisibility(View.VISIBLE);
				textView4.setVisibility(View.VISIBLE);
			} else if (msg.what == MSG_DOWN_SECOND_COMPLETE) {
				new Thread() {
					public void run() {
						try {
							File unzipFile = new File(targetFile, "tiyu.zip");
							// Validates entry paths before unpacking. A ZipException or
							// IOException is printed and message 105 is never sent, so the scene
							// stays locked and any loading dialog stays open.
							checkZipEntries(unzipFile, targetFile);
							UpZipUtil.upZipFile(unzipFile, targetFile
									.getAbsolutePath() + File.separator);
							mHandler.sendEmptyMessage(105);
						} catch (ZipException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
				// The indeterminate dialog covers the unzip step; it is skipped once onDestroy has
				// set downFlag.
				if (!downFlag) {
					displayLoadingDlg();
				}
			} else if (msg.what == MSG_DOWN_THIRD_COMPLETE) {
				new Thread() {
					public void run() {
						try {
							File unzipFile = new File(targetFile, "jianzhu.zip");
							checkZipEntries(unzipFile, targetFile);
							UpZipUtil.upZipFile(unzipFile, targetFile
									.getAbsolutePath() + File.separator);
							mHandler.sendEmptyMessage(106);
						} catch (ZipException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
				if (!downFlag) {
					displayLoadingDlg();
				}
			} else if (msg.what == MSG_DOWN_FOUR_COMPLETE) {
				new Thread() {
					public void run() {
						try {
							File unzipFile = new File(targetFile, "qiche.zip");
							checkZipEntries(unzipFile, targetFile);
							UpZipUtil.upZipFile(unzipFile, targetFile
									.getAbsolutePath() + File.separator);
							mHandler.sendEmptyMessage(107);
						} catch (ZipException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}.start();
				if (!downFlag) {
					displayLoadingDlg();
				}
			} else if (msg.what == 100) {
				if (textView2.getVisibility() == View.VISIBLE) {
					progressBar2.setMax(msg.arg2);
					progressBar2.setProgress(msg.arg1);
					textView2
							.setText(getString(R.string.progress)
									+ nf.format((double) msg.arg1 / msg.arg2));
				}
				if (textView3.getVisibility() == View.VISIBLE) {
					progressBar3.setMax(msg.arg2);
					progressBar3.setProgress(msg.arg1);
					textView3
							.setText(getString(R.string.progress)
									+ nf.format((double) msg.arg1 / msg.arg2));
				}
				if (textView4.getVisibility() == View.VISIBLE) {
					progressBar4.setMax(msg.arg2);
					progressBar4.setProgress(msg.arg1);
					textView4
							.setText(getString(R.string.progress)
									+ nf.format((double) msg.arg1 / msg.arg2));
				}
			} else if (msg.what == 105) {
				btnTiyu.setClickable(true);
				// dialog is null if displayLoadingDlg never ran.
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				progressBar2.setVisibility(View.INVISIBLE);
				textView2.setVisibility(View.INVISIBLE);
			} else if (msg.what == 106) {
				btnJianZhu.setClickable(true);
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				progressBar3.setVisibility(View.INVISIBLE);
				textView3.setVisibility(View.INVISIBLE);
			} else if (msg.what == 107) {
				btnQiche.setClickable(true);
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				progressBar4.setVisibility(View.INVISIBLE);
				textView4.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Streams target into path, naming the file after the last URL segment; for example
	 * ".../tiyu.zip" becomes path/tiyu.zip, which is the name the handler later opens. It posts a
	 * message 100 after each buffer written. It returns false if onDestroy stopped the loop or if
	 * any exception occurs, and in that case MSG_DOWN_ERROR is also posted.
	 */
	public boolean downFile(String target, String path) {
		InputStream inputStream = null;
		BufferedOutputStream bos = null;
		try {
			String name = target.substring(target.lastIndexOf("/") + 1);
			URL url = new URL(target);
			URLConnection con = url.openConnection();
			con.connect();
			int filesize = con.getContentLength();
			int progressSize = 0;
			inputStream = con.getInputStream();
			File file = new File(path, name);
			bos = new BufferedOutputStream(new FileOutputStream(file), 1024);
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inputStream.read(buffer)) != -1) {
				// Checked after every read, so a destroyed activity stops the transfer within one
				// 1 KB buffer and leaves the partial file on disk.
				if (downFlag) {
					break;
				}
				bos.write(buffer, 0, len);
				progressSize += len;
				Message msg = mHandler.obtainMessage();
				msg.what = 100;
				msg.arg1 = progressSize;
				msg.arg2 = filesize;
				mHandler.sendMessage(msg);
			}
			bos.flush();
			// A loop that ended by downFlag flushes what was written but reports failure, so no
			// completion message follows.
			return !downFlag;
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(Constant.MSG_DOWN_ERROR);
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Throws ZipException if any entry resolves outside base. getCanonicalPath collapses "..", so
	 * an entry "../x" under /sd/FindDiffer resolves to /sd/x and is rejected.
	 */
	private static void checkZipEntries(File zip, File base) throws IOException {
		String basePath = base.getCanonicalPath();
		ZipFile zf = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String p = new File(base, entry.getName()).getCanonicalPath();
				// Appending the separator stops a sibling such as /sd/FindDifferX from passing the
				// prefix test. The equality branch accepts an entry that resolves to base itself.
				if (!p.equals(basePath)
						&& !p.startsWith(basePath + File.separator)) {
					throw new ZipException("Invalid entry: " + entry.getName());
				}
			}
		} finally {
			zf.close();
		}
	}

	private void displayLoadingDlg() {
		// A new dialog is made on each call and stored in the shared field, so a later unlock
		// message cancels only the most recent one.
		dialog = new ProgressDialog(SceneListActivity.this);
		dialog.setMessage(getString(R.string.uping));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	private void showTipDialog() {
		dialog2 = new Dialog(SceneListActivity.this, R.style.dialog);
		dialog2.setContentView(R.layout.dialog_open_lock);
		Button button = (Button) dialog2.findViewById(R.id.btnPositive);
		button.setId(1001);
		button.setOnClickListener(mOnclick);
		dialog2.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSoundMgr.playSceneBgSound();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSoundMgr.pauseSceneBgSound();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Signals any running downFile loop to stop and keeps completion messages from opening a
		// loading dialog.
		downFlag = true;
	}
}
