/*
 * Stand-in for the maker's ad banner (cn.solrelin.adsystem), which can't be had here. It is a
 * plain empty View, so the dialogs that add it run as they would with no ad to show.
 */
package cn.solrelin.adsystem;

import android.content.Context;
import android.view.View;

public class SolrelinAd extends View {

	public SolrelinAd(Context context) {
		super(context);
	}
}
