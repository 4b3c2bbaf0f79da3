/*
 * Wraps a list of names for a spinner, using the platform's spinner item layout when closed and
 * its dropdown layout when open.
 */
package com.valteza.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The send-post screen's spinner of column names. */
public class SelectColumnAdapter extends ArrayAdapter<String> {

	public SelectColumnAdapter(Context context, List<String> names) {
		super(context, android.R.layout.simple_spinner_item, names);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
