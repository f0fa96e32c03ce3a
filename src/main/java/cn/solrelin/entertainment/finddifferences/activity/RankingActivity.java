/*
 * Shows a paged online leaderboard. On opening, and after the rename dialog's buttons, its back
 * key or the global button, a background thread runs submit. submit uploads the player's best
 * score over HTTP only while the app marks it as pending, then loadPage starts another thread that
 * fetches one page of XML and parses it with RssKeywordParser. Parsed results land in shared
 * fields (dataList, iMyRank, iTotalResult) written on worker threads and read on the main thread
 * once mHandler receives its message. Handling that message fills the list, the player line and
 * the page counter, and closes the progress dialog.
 */
package cn.solrelin.entertainment.finddifferences.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrelin.entertainment.finddifferences.FindDifferencesApp;
import cn.solrelin.entertainment.finddifferences.R;
import cn.solrelin.entertainment.finddifferences.common.Constant;
import cn.solrelin.entertainment.finddifferences.common.RankingAdapter;
import cn.solrelin.entertainment.finddifferences.entity.RankingItem;
import cn.solrelin.entertainment.finddifferences.util.RssKeywordParser;
import cn.solrelin.entertainment.finddifferences.util.SoundManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 排行榜界面
 * 
 */
public class RankingActivity extends Activity {
	/**
	 * Rows requested per page and the divisor for the page count, so 250 results give 3 pages.
	 */
	public static final int PAGE_DISPLAY = 100;
	private FindDifferencesApp app;
	private ArrayList<RankingItem> dataList;
	/**
	 * Total ranked players reported by the server; stays 0 until a page parses successfully.
	 */
	private int iTotalResult;
	/**
	 * Player's rank from the last parse; kept from the previous load when the server sends a blank
	 * value.
	 */
	private int iMyRank;
	/**
	 * Computed only in initUI, so it is 0 until the first successful refresh, which makes
	 * next-page navigation toast instead of loading.
	 */
	private int iTotalPage;
	/**
	 * 1-based page number sent to the server; only the click and long-click handlers change it.
	 */
	private int iCurPage = 1;
	private String sUrlGet;
	private Button btnRename;
	private Button btnGlobalRank;
	private Button btnPrePage;
	private Button btnNextPage;
	/**
	 * One progress dialog reused for both loading and submitting messages, closed by mHandler when
	 * a refresh arrives.
	 */
	private ProgressDialog dialog;
	private Dialog renameDialog;
	private EditText etName;
	// 显示页数信息
	private TextView tvPage;
	// 显示玩家信息(名字 得分 当前排名)
	private TextView tvPlayerInfo;
	final private int DIALOG_LOADING = 0;
	final private int DIALOG_SUBMIT = 1;
	/**
	 * handleMessage never checks the message code, so any message sent to mHandler triggers a
	 * refresh.
	 */
	final private int MSG_REFRESH_UI = 1000;
	public static final int MSG_CHANGE_NAME = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 布局文件

		setContentView(R.layout.ranking);
		app = (FindDifferencesApp) getApplicationContext();
		initView();

		dialog = new ProgressDialog(this);

		// On the first visit the player is asked for a name first, and submission starts from the
		// dialog's buttons or back key instead.
		if (app.isFirstSubmit()) {
			showRenameDialog();
		}
		// 否则直接提交自己最高分并显示第一页的内容
		else {
			// Network work stays off the main thread; submit ends by loading the current page,
			// which posts the refresh.
			Thread submitThread = new Thread() {
				public void run() {
					submit();
				}
			};
			submitThread.start();
			// 显示正在加载对话框
			if (dialog != null && !dialog.isShowing()) {
				displayDialog(DIALOG_LOADING);
			}
		}
	}

	/**
	 * 显示改名对话框
	 */
	private void showRenameDialog() {
		renameDialog = new Dialog(RankingActivity.this, R.style.dialog);
		renameDialog.setContentView(R.layout.dialog);
		etName = (EditText) renameDialog.findViewById(R.id.dlg_et_name);
		etName.setText(app.getCurPlayer());
		// Saved as soon as the dialog opens, before the player confirms or cancels.
		app.saveIsFirstStart(false);
		// 确定按钮
		Button btnPositive = (Button) renameDialog
				.findViewById(R.id.btnPositive);
		btnPositive.setOnClickListener(mClick);
		// 取消按钮
		Button btnNegative = (Button) renameDialog
				.findViewById(R.id.btnNegative);
		btnNegative.setOnClickListener(mClick);
		// 监听
		renameDialog.setOnKeyListener(onKeyListener);

		renameDialog.show();
	}

	/**
	 * 初始化UI界面
	 */
	private void initView() {

		tvPage = (TextView) findViewById(R.id.tv_pageinfo);
		tvPlayerInfo = (TextView) findViewById(R.id.tvSelfInfo);
		btnRename = (Button) findViewById(R.id.btnRename);
		btnGlobalRank = (Button) findViewById(R.id.btnGlobal);
		btnPrePage = (Button) findViewById(R.id.btnPrePage);
		btnNextPage = (Button) findViewById(R.id.btnNextPage);

		btnRename.setOnClickListener(mClick);
		btnGlobalRank.setOnClickListener(mClick);
		btnPrePage.setOnClickListener(mClick);
		btnNextPage.setOnClickListener(mClick);

		btnPrePage.setOnLongClickListener(mLongClick);
		btnNextPage.setOnLongClickListener(mLongClick);
	}

	/**
	 * 需要时提交自己的最高分到服务器，完成后载入当前页的数据
	 */
	private void submit() {
		try {
			Log.d("sss", "appisneed" + app.isNeedSubmit());
			// Uploads only while the score is flagged as unsent; otherwise submit just reloads the
			// current page.
			if (app.isNeedSubmit()) {
				// URLencode编码字符串然后再上传
				String encodedGameName = URLEncoder.encode(app.getCurPlayer(),
						"utf-8");
				// 取出自己的最高分数
				int myHighScore = app.getHighestScore();
				// A negative stored score is sent as 0; initUI applies the same clamp for display.
				if (myHighScore < 0) {
					myHighScore = 0;
				}
				// 组织自己的最高分数的URL链接
				String sSetScore = String.format(getString(R.string.url_set), app
						.getPhoneId(), encodedGameName, myHighScore, 0);
				Log.d("sss", sSetScore);
				URL urlSetScore = new URL(sSetScore);
				HttpURLConnection conn = (HttpURLConnection) urlSetScore
						.openConnection();
				conn.connect();
				// The pending flag clears only on HTTP 200, so any other status or an IOException
				// leaves it set and the next submit retries.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					app.saveNeedSubmit(false);
				}
				conn.disconnect();
			}

		} catch (MalformedURLException e) {

			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs in finally so the page loads whether the upload succeeded, was skipped or
			// threw.
			loadPage(iCurPage);
		}
	}

	/**
	 * 加载xml数据
	 * 
	 * @param sURL
	 *            xml地址
	 */
	private void loadData(String sURL) {
		// 初始化
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// RssKeywordParser matches on localName, which only a namespace-aware parser fills in.
		factory.setNamespaceAware(true);
		InputStream in = null;

		/*
		 * 希望由SAXParserFactory获得一个SAXParser，SAXParser包装一个SAXReader,
		 * 其实始终和sax打交道的是reader恰恰是使用SAXParser这一层包装获得了方便。
		 */
		try {
			SAXParser parserSax = factory.newSAXParser();
			XMLReader xmlReader = parserSax.getXMLReader();
			// 禁止加载外部实体
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// 解析器不支持该特性时忽略
			}
			// The flag puts the handler in ranking mode, which exposes the total, the player's
			// rank and the row list after parsing.
			RssKeywordParser handler = new RssKeywordParser(RssKeywordParser.FLAG_PARSER_RANKING);
			xmlReader.setContentHandler(handler); // 注册我的处理程序
			// 解析对应的xml文件，通过流的方式读入xml文档
			in = new URL(sURL).openStream();
			xmlReader.parse(new InputSource(in));
			// A missing or non-numeric total throws here; the catch then skips the rank and list,
			// leaving dataList from the previous load.
			iTotalResult = Integer.parseInt(handler.getTotalResult());
			// 读取自己的排名
			String selfRanking = handler.getSelfRanking();
			// A blank or absent rank keeps the previous iMyRank instead of failing the parse.
			if (selfRanking != null && !selfRanking.trim().equals("")) {
				iMyRank = Integer.parseInt(selfRanking);
			}
			// 取出当前页的排行数据
			dataList = handler.getData();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// 发送消息通知主线程刷新UI
			mHandler.sendEmptyMessage(MSG_REFRESH_UI);

		}

	}

	/**
	 * 显示提交对话框
	 * 
	 * @param iFlag
	 *            --对话框类型
	 */
	private void displayDialog(int iFlag) {
		// Any other flag keeps the previous message on the reused dialog.
		if (iFlag == DIALOG_LOADING) {
			dialog.setMessage(getString(R.string.msg_dialog_loading));
		} else if (iFlag == DIALOG_SUBMIT) {
			dialog.setMessage(getString(R.string.msg_dialog_submintting));
		}
		dialog.setIndeterminate(true);
		// Cancelable, so the player can dismiss the spinner; the background load still finishes
		// and refreshes the screen.
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * 用Handler来更新UI
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// dataList is null only when no page has ever parsed; a later failure leaves the old
			// list on screen.
			if (dataList != null) {
				initUI(dataList);
			}

			// 异常情况的处理
			else {
				tvPlayerInfo.setText(R.string.commiterror);
			}

			if (dialog != null) {
				dialog.cancel();
			}

		}
	};

	/**
	 * 初始化排行界面
	 */
	private void initUI(ArrayList<RankingItem> data) {
		// 列表
		ListView lv = (ListView) findViewById(R.id.lvRanking);
		RankingAdapter adapter = new RankingAdapter(this, R.layout.rankingrow,
				data);
		lv.setAdapter(adapter);

		// 玩家信息
		int hiscore = app.getHighestScore();
		if (hiscore < 0) {
			hiscore = 0;
		}
		tvPlayerInfo.setText(getString(R.string.getscore) + hiscore + "  "
				+ getString(R.string.ranking) + iMyRank + "/" + iTotalResult);

		// 设置页码
		iTotalPage = iTotalResult % PAGE_DISPLAY == 0 ? iTotalResult
				/ PAGE_DISPLAY : iTotalResult / PAGE_DISPLAY + 1;

		tvPage.setText(getString(R.string.curpage) + iCurPage + "/"
				+ iTotalPage);

	}

	/**
	 * 载入iCurPage所对应的页面
	 * 
	 * @param iCurPage
	 */
	private void loadPage(int iCurPage) {
		// Fills url_get with phone id, 0, sort order desc, the page number and the page size.
		sUrlGet = String.format(getString(R.string.url_get), app.getPhoneId(),
				0,
				"desc", iCurPage, PAGE_DISPLAY);

		// 开启线程去请求XML数据
		Thread getInfoThread = new Thread() {
			public void run() {
				loadData(sUrlGet);
			}
		};
		getInfoThread.start();
	}

	/**
	 * 点击监听器 根据按钮的不同ID值，处理实现不同的功能
	 */
	private View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SoundManager soundManager = SoundManager.getInstance();
			soundManager.playGameSound(Constant.SND_BTN);
			switch (v.getId()) {
			// 确定button
			case R.id.btnPositive:
				//保存当前用户名
				app.savePlayer(etName.getText().toString());
				// Flags the score for upload so the request carrying the new name is sent even if
				// the best score was already submitted.
				app.saveNeedSubmit(true);
				Thread submitThread = new Thread() {
					public void run() {
						submit();
					}
				};
				submitThread.start();

				// The rename dialog closes before the submitting spinner shows; mHandler closes
				// the spinner when the page arrives.
				renameDialog.dismiss();
				displayDialog(DIALOG_SUBMIT);
				break;
			// 取消button
			case R.id.btnNegative:
				// 先关闭对话框
				renameDialog.dismiss();
				// 执行提交最高分的动作
				Thread submitThread1 = new Thread() {
					public void run() {
						submit();
					}

				};
				submitThread1.start();
				// 显示对话框，等待回传数据
				if (dialog != null && !dialog.isShowing()) {
					displayDialog(DIALOG_LOADING);
				}
				break;
			// 上一页button
			case R.id.btnPrePage:
				// Page 1 is the floor; stepping back fetches the previous page from the server.
				if (iCurPage > 1) {
					iCurPage--;
					loadPage(iCurPage);
					displayDialog(DIALOG_LOADING);
				} else {
					Toast.makeText(RankingActivity.this,
							getString(R.string.isFirstPage), Toast.LENGTH_LONG)
							.show();
				}
				break;
			// 下一页button
			case R.id.btnNextPage:
				if (iCurPage < iTotalPage) {
					iCurPage++;
					loadPage(iCurPage);
					displayDialog(DIALOG_LOADING);
				} else {
					Toast.makeText(RankingActivity.this,
							getString(R.string.isLastPage), Toast.LENGTH_LONG)
							.show();
				}
				break;
			// 改名button
			case R.id.btnRename:
				showRenameDialog();
				break;
			// 全球排名button
			case R.id.btnGlobal:

				// Repeats the submit-then-load path for the current page, not necessarily page 1.
				Thread getInfoThread = new Thread() {
					public void run() {
						submit();
					}
				};
				getInfoThread.start();
				// 显示正在加载对话框
				if (dialog != null && !dialog.isShowing()) {
					displayDialog(DIALOG_LOADING);
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 处理长点击事件，长点击上一页跳到首页，长点击下一页跳到末页
	 */
	private View.OnLongClickListener mLongClick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.btnPrePage:
				// A long press on previous jumps to page 1; the isShowing check avoids reopening a
				// spinner that is already up.
				if (iCurPage != 1) {
					iCurPage = 1;
					//通过服务器获取数据
					loadPage(iCurPage);
					if (dialog != null && !dialog.isShowing()) {
						displayDialog(DIALOG_LOADING);
					}
				} 
				break;
			case R.id.btnNextPage:
				// A long press on next jumps to the last page, but only once a page count is
				// known.
				if (iTotalPage > 0 && iCurPage < iTotalPage) {
					iCurPage = iTotalPage;
					loadPage(iCurPage);
					if (dialog != null && !dialog.isShowing()) {
						displayDialog(DIALOG_LOADING);
					}
				} 
				break;
			default:
				break;
			}
			// Returning true consumes the long press so the normal click does not also fire.
			return true;
		}
	};

	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean result = false;
			switch (keyCode) {
			// Back acts like cancel: it starts submit, closes the rename dialog and shows the
			// loading spinner.
			case KeyEvent.KEYCODE_BACK:
				Thread submitThread1 = new Thread() {
					public void run() {
						submit();
					}

				};
				submitThread1.start();
				// 关闭对话框
				renameDialog.dismiss();
				// 显示对话框，等待回传数据
				displayDialog(DIALOG_LOADING);
				// Consuming the key keeps the default back handling from also running.
				result = true;
				break;
			default:
				break;
			}
			return result;
		}
	};
}
