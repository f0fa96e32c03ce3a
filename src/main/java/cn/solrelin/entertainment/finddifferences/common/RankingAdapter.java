/*
 * Builds leaderboard rows from a list of RankingItem objects. Each row is a freshly inflated
 * rankingrow layout whose background depends on the rank and the self flag, and whose three text
 * fields show rank, name and score.
 */
package cn.solrelin.entertainment.finddifferences.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.solrelin.entertainment.finddifferences.R;
import cn.solrelin.entertainment.finddifferences.entity.RankingItem;

import java.util.ArrayList;

public class RankingAdapter extends ArrayAdapter<RankingItem> {
	private LayoutInflater vi;
	private ArrayList<RankingItem> data;

	public RankingAdapter(Context context, int textViewResourceId,
			ArrayList<RankingItem> data) {
		super(context, textViewResourceId, data);
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
	}

	/**
	 * A new row is inflated on every call, so convertView is returned only when the item at this
	 * position is null.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		RankingItem item = data.get(position);
		if (item != null) {
			v = vi.inflate(R.layout.rankingrow, null);
			// getRanking must be a decimal integer string, or parseInt throws
			// NumberFormatException and the row fails.
			int iRanking = Integer.parseInt(item.getRanking());
			// Rank 1 takes priority over the self flag, then parity decides: an unflagged rank 4
			// gets bg_item_other1, and rank 5 gets bg_item_other2.
			if (iRanking == 1) {
				v.setBackgroundResource(R.drawable.bg_first_ranking);
			} else if (item.isFlag()) {
				v.setBackgroundResource(R.drawable.bg_item_self);
			} else if (iRanking % 2 == 0) {
				v.setBackgroundResource(R.drawable.bg_item_other1);
			} else {
				v.setBackgroundResource(R.drawable.bg_item_other2);
			}
			ViewHolder holder = new ViewHolder();
			holder.tvRanking = (TextView) v.findViewById(R.id.tvRanking);
			holder.tvName = (TextView) v.findViewById(R.id.tvName);
			holder.tvScore = (TextView) v.findViewById(R.id.tvScore);
			v.setTag(holder);
			holder.tvRanking.setText(item.getRanking());
			holder.tvName.setText(item.getName());
			holder.tvScore.setText(item.getScore());
		}
		return v;
	}

	static class ViewHolder {
		TextView tvRanking;
		TextView tvName;
		TextView tvScore;
	}

}
