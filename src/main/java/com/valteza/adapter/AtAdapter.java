/*
 * Lists plain strings as multiple-choice rows, and setTitles replaces the whole contents, so an
 * empty list clears them.
 */
package com.valteza.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** Checkable rows of the teachers one may @. */
public class AtAdapter extends ArrayAdapter<String> {

	public AtAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_multiple_choice);
	}

	public void setTitles(List<String> titles) {
		clear();
		addAll(titles);
	}
}
