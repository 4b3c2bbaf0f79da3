/*
 * Lists column names as plain rows beneath one sticky header, built in code as five equal-width
 * cells, each showing a count from setCounts above a fixed label.
 */
package com.valteza.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valteza.api.bean.bbs.ColumnBean;
import com.valteza.api.bean.bbs.ColumnListResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The top-level columns by name under one sticky header with the user's five counts.
 */
public class CommunityAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	/**
	 * The label order fixes the meaning of counts, since counts[i] is shown above LABELS[i].
	 */
	private static final String[] LABELS = { "收藏帖子", "收藏栏目", "收藏图书", "关注栏目", "收藏课件" };
	private Context context;
	/**
	 * Starts as five zeros so the header can render before counts arrive. A replacement array
	 * needs at least five entries, because getHeaderView reads indexes 0 to 4.
	 */
	private int[] counts = new int[5];
	private ColumnListResult columnListResult;

	public CommunityAdapter(Context context) {
		this.context = context;
	}

	public void setCounts(int[] counts) {
		this.counts = counts;
	}

	public void setColumnList(ColumnListResult columnListResult) {
		this.columnListResult = columnListResult;
	}

	@Override
	public int getCount() {
		return columnListResult == null ? 0 : columnListResult.data.size();
	}

	@Override
	public ColumnBean getItem(int position) {
		return columnListResult.data.get(position);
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
		((TextView) convertView).setText(getItem(position).name);
		return convertView;
	}

	/** A row of five cells, each the count over its label. */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// A recycled header already has its five cells, so only their texts are refreshed.
		LinearLayout header = (LinearLayout) convertView;
		if (header == null) {
			header = new LinearLayout(context);
			header.setBackgroundColor(0xFFE3ECF5);
			for (int i = 0; i < LABELS.length; i++) {
				TextView cell = new TextView(context);
				cell.setGravity(Gravity.CENTER);
				cell.setPadding(0, 8, 0, 8);
				// A width of 0 with weight 1 splits the row evenly among the cells.
				header.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
		}
		for (int i = 0; i < LABELS.length; i++) {
			((TextView) header.getChildAt(i)).setText(counts[i] + "\n" + LABELS[i]);
		}
		return header;
	}

	@Override
	public long getHeaderId(int position) {
		// All rows share header id 0, so a single header covers the list.
		return 0;
	}
}
