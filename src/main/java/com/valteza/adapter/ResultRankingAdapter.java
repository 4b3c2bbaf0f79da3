/*
 * Formats each ranking entry through the rank_row string resource and marks the current user's
 * entry by comparing user ids with the exam service's current user.
 */
package com.valteza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valteza.api.bean.exam.ResultRankListResult;
import com.valteza.machine.R;
import com.valteza.service.impl.AbstractExamService;

/** Ranking rows: rank, name, score; the current user's row on its own background. */
public class ResultRankingAdapter extends BaseAdapter {
	private final Context context;
	private final AbstractExamService examService;
	private ResultRankListResult result;

	public ResultRankingAdapter(Context context) {
		this.context = context;
		// The service is created once per adapter and asked for the current user each time a row
		// is drawn.
		examService = AbstractExamService.newInstance(context);
	}

	public void setResultRankListResult(ResultRankListResult result) {
		this.result = result;
	}

	@Override
	public int getCount() {
		return result == null ? 0 : result.data.size();
	}

	@Override
	public ResultRankListResult.Rank getItem(int position) {
		return result.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		ResultRankListResult.Rank rank = getItem(position);
		((TextView) convertView).setText(context.getString(R.string.rank_row, rank.rank, rank.name, rank.score));
		// With no current user no row is marked. A match gets the highlight color and any other
		// row gets transparent, so recycled rows lose an earlier mark.
		boolean own = examService.getCurrentUser() != null && examService.getCurrentUser().userId == rank.userId;
		convertView.setBackgroundColor(own ? 0xFFFFE082 : Color.TRANSPARENT);
		return convertView;
	}
}
