/*
 * An ImageView that tests taps against a set of rectangles, draws red ovals around the ones
 * already found, and reports events through a Handler. A tap in an unfound rectangle sends
 * MSG_REFRESH_UI with its index rather than recording it; refreshChecked adds the index, redraws,
 * and signals MSG_WHOLE_FIND when every rectangle is found. setHandler must supply the Handler and
 * the rectangle arrays before touches, drawing or hints occur. The remaining time and the
 * completion counter are static, so they are shared by all instances.
 */
package cn.solrelin.entertainment.finddifferences.entity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.solrelin.entertainment.finddifferences.common.Constant;
import cn.solrelin.entertainment.finddifferences.util.SoundManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomImage extends ImageView {

	/**
	 * Read by the thread in showLeftPoints; clearing it stops the reveal loop and suppresses
	 * MSG_GAME_OVER_ACTION.
	 */
	public volatile boolean runFlag = true;
	private SoundManager mSoundMgr;

	
	/**
	 * Indices of found rectangles, wrapped in a synchronized list because showLeftPoints reads it
	 * off the UI thread.
	 */
	private List<Integer> point_arr;
	/**
	 * Parallel arrays: index i is the rectangle from (startX[i], startY[i]) to (stopX[i],
	 * stopY[i]), and all four must have the same length.
	 */
	private int[] iArrStartX;
	private int[] iArrStartY;
	private int[] iArrStopX;
	private int[] iArrStopY;
	
	private Handler mHandler;
	/**
	 * Each miss subtracts 3 from it.
	 */
	private static float leftTime = 0f;

	private static int counter = 0;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(5);
		// One oval inscribed in each found rectangle.
		for (Integer index : point_arr) {
			RectF oval = new RectF(iArrStartX[index], iArrStartY[index],
					iArrStopX[index], iArrStopY[index]);
			canvas.drawOval(oval, paint);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is evaluated, and true is returned for every event, so the view
		// consumes the whole gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float pointX = event.getX();
			float pointY = event.getY();
			// The first unfound rectangle containing the point wins; a tap inside an already found
			// rectangle fails the test and counts as a miss.
			for (int i = 0; i < iArrStartX.length; i++) {
				if (pointX >= iArrStartX[i] && pointX <= iArrStopX[i]
						&& pointY >= iArrStartY[i] && pointY <= iArrStopY[i]&& !point_arr.contains(i)) {
					
					Message msg = mHandler.obtainMessage();
					msg.what = Constant.MSG_REFRESH_UI;
					msg.arg1 = i;
					// arg2 is 100 here and in showHelpPoint but 0 in showLeftPoints.
					msg.arg2 = 100;
					mHandler.sendMessage(msg);
					return true;

				}
			}
			// No new difference was hit: penalise the miss once
			mSoundMgr.playGameSound(Constant.SND_WRONG);
			// No lower bound is applied, so leftTime can drop below zero.
			leftTime -=3;
		}
		
		 return true;
	}

	public CustomImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		point_arr = Collections.synchronizedList(new ArrayList<Integer>());
		mSoundMgr = SoundManager.getInstance();
	}
	
	/**
	 * Duplicates are not filtered, and the size test counts entries rather than distinct indices.
	 */
	public void refreshChecked(int i){
			point_arr.add(i);
			invalidate();
			
			Log.d("sss", point_arr.toString());
			if(point_arr.size() == iArrStartX.length){
				// Sends only when the counter was even before the increment and time remains:
				// counter 0 sends and becomes 1, and the next completion sees 1, stays silent and
				// becomes 2.
				if(counter++%2==0 && leftTime >0){
					mHandler.sendEmptyMessage(Constant.MSG_WHOLE_FIND);
				}
				
			}
		
	}	

	public void setHandler(Handler mHandler, int[] iArrStartX,
			int[] iArrStartY, int[] iArrStopX, int[] iArrStopY) {
		this.mHandler = mHandler;
		this.iArrStartX = iArrStartX;
		this.iArrStartY = iArrStartY;
		this.iArrStopX = iArrStopX;
		this.iArrStopY = iArrStopY;
	}

	/**
	 * Sends the lowest unfound index, one per call, and does nothing when all are found.
	 */
	public void showHelpPoint() {
		for (int i = 0; i < iArrStartX.length; i++) {
			if (point_arr.contains(i)) {
				continue;
			}
			Message msg = mHandler.obtainMessage();
			msg.what = Constant.MSG_REFRESH_UI;
			msg.arg1 = i;
			msg.arg2 = 100;
			mHandler.sendMessage(msg);
			break;

		}
	}

	/**
	 * For each index still unfound when the loop reaches it, the thread sleeps 1200 ms and then
	 * sends a reveal, so three unfound rectangles take about 3.6 s before MSG_GAME_OVER_ACTION.
	 */
	public void showLeftPoints() {
		new Thread() {
			public void run() {
				for (int i = 0; i < iArrStartX.length && runFlag; i++) {
					try {
						if (point_arr.contains(i)) {
							continue;
						}
						Thread.sleep(1200);
						Message msg = mHandler.obtainMessage();
						msg.what = Constant.MSG_REFRESH_UI;
						msg.arg1 = i;
						msg.arg2 = 0;
						mHandler.sendMessage(msg);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (runFlag) {
					mHandler.sendEmptyMessage(Constant.MSG_GAME_OVER_ACTION);
				}

			}

		}.start();

	}

	public float getLeftTime() {
		return leftTime;
	}

	public void setLeftTime(float leftTime) {
		CustomImage.leftTime = leftTime;
	}
	
	/**
	 * Resets only the found list; leftTime and counter keep their values.
	 */
	public void clearPointAttr(){
		point_arr.clear();
	}
	
	public CustomImage(Context context) {
		super(context);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}
}
