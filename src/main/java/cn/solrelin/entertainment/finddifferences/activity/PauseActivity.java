/*
 * Shows a pause screen whose single button plays the shared click sound through the SoundManager
 * singleton and then finishes this activity, closing the pause screen.
 */
package cn.solrelin.entertainment.finddifferences.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.solrelin.entertainment.finddifferences.R;
import cn.solrelin.entertainment.finddifferences.common.Constant;
import cn.solrelin.entertainment.finddifferences.util.SoundManager;

/**
 * Pause界面
 * 
 */
public class PauseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//载入配置文件
		setContentView(R.layout.pause);
		//载入按钮，并设置监听器
		Button btnContinue = (Button) this.findViewById(R.id.button1);
		// The listener field is set when the activity object is constructed, before onCreate runs,
		// so it is already non-null here.
		btnContinue.setOnClickListener(mOnClick);

	}
	
	private View.OnClickListener mOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//播放点击音效
			SoundManager.getInstance().playGameSound(Constant.SND_BTN);
			//关闭Activity
			PauseActivity.this.finish();
		}
	};
}
