/*
 * Shows each attachment of a list supplied from outside as one text row naming its kind and file
 * name.
 */
package com.valteza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valteza.api.bean.bbs.AttachBean;

import java.io.File;
import java.util.List;

/** The attachments of a new post, a row each: "图片：name" or "录音：name". */
public class AttachAdapter extends BaseAdapter {
	private Context context;
	private List<AttachBean> attachList;

	public AttachAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The list is kept by reference, so changes the caller makes to it show on the next redraw,
	 * which the caller must request itself.
	 */
	public void setAttachList(List<AttachBean> attachList) {
		this.attachList = attachList;
	}

	@Override
	public int getCount() {
		return attachList.size();
	}

	@Override
	public Object getItem(int position) {
		return attachList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		AttachBean bean = attachList.get(position);
		((TextView) convertView).setText(("image".equals(bean.type) ? "图片" : "录音")
				+ "：" + new File(bean.url).getName());
		return convertView;
	}
}
