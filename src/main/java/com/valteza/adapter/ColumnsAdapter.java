package com.valteza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valteza.api.bean.bbs.ColumnBean;
import com.valteza.api.bean.bbs.ColumnListResult;
import com.valteza.machine.R;

/**
 * Column rows with a follow switch; the switch is tagged with its row position and reports to
 * onCheckedChanged, which the user of the adapter supplies.
 */
public abstract class ColumnsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	private Context context;
	private ColumnListResult columnListResult;

	public ColumnsAdapter(Context context) {
		this.context = context;
	}

	public void setColumnListResult(ColumnListResult columnListResult) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.item_columns, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(getItem(position).name);
		CompoundButton cb_focus = (CompoundButton) convertView.findViewById(R.id.cb_focus);
		cb_focus.setTag(String.valueOf(position));
		// Drawing the row's state must not count as a user toggle.
		cb_focus.setOnCheckedChangeListener(null);
		cb_focus.setChecked(getItem(position).isFocus == 1);
		cb_focus.setOnCheckedChangeListener(this);
		return convertView;
	}
}
