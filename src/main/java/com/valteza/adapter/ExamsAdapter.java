/*
 * Shows one plain text row per exam paper name from a list set from outside, and with no list set
 * the adapter is empty.
 */
package com.valteza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valteza.api.bean.exam.ExamListResult;

/** Exam rows: the paper's name. */
public class ExamsAdapter extends BaseAdapter {
	private final Context context;
	private ExamListResult examList;

	public ExamsAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the list without notifying the view, so the caller must call notifyDataSetChanged
	 * to redraw.
	 */
	public void setExamList(ExamListResult examList) {
		this.examList = examList;
	}

	@Override
	public int getCount() {
		return examList == null ? 0 : examList.data.size();
	}

	@Override
	public ExamListResult.Exam.Item getItem(int position) {
		// Needs a list to be set; with none, getCount returns 0, so the list view asks for no
		// items.
		return examList.data.get(position);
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
}
