/*
 * On the first showFace, builds a seven-column GridView of count emoji taken from consecutive code
 * points starting at 0x1F600 and inserts it into the EditText's parent just after the EditText.
 * Later calls only change its visibility. A tapped face replaces the current selection, or is
 * inserted at the cursor when nothing is selected. dissFace needs showFace to have run first,
 * since gridView stays null until then.
 */
package com.valteza.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel of emoji faces (U+1F600 on) placed right after the EditText in its parent;
 * a tap inserts the face at the cursor, replacing any selection.
 */
public class FaceTools {
	private Context context;
	private int count;
	private EditText editText;
	private GridView gridView;

	public FaceTools(Context context, int count, EditText editText) {
		this.context = context;
		this.count = count;
		this.editText = editText;
	}

	public boolean getFaceState() {
		return gridView != null && gridView.getVisibility() == View.VISIBLE;
	}

	public void showFace() {
		if (gridView == null) {
			final List<String> faces = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				// Each code point lies above U+FFFF, so toChars yields a surrogate pair and each
				// face is a two-char String; for example, i = 2 gives U+1F602.
				faces.add(new String(Character.toChars(0x1F600 + i)));
			}
			gridView = new GridView(context);
			gridView.setNumColumns(7);
			gridView.setAdapter(new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_1, faces));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A backwards selection gives start after end, so min and max put them in
					// order; when they are equal, the face is inserted without replacing anything.
					int start = editText.getSelectionStart();
					int end = editText.getSelectionEnd();
					editText.getText().replace(Math.min(start, end), Math.max(start, end),
							faces.get(position));
				}
			});
			// The EditText must already be attached to a ViewGroup parent.
			ViewGroup parent = (ViewGroup) editText.getParent();
			parent.addView(gridView, parent.indexOfChild(editText) + 1);
		}
		gridView.setVisibility(View.VISIBLE);
	}

	public void dissFace() {
		gridView.setVisibility(View.GONE);
	}
}
