/*
 * Shows a two-button dialog whose title, body text and button labels come from a serialized bean
 * in the intent, and closes with a result naming the button pressed.
 */
package com.valteza.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valteza.machine.R;

import java.io.Serializable;

/**
 * A confirm dialog from the extra "dialogStringBean"; answers 2001 with "returnButton" 0 for the
 * positive button, 1 for the negative one or the close mark.
 */
public class DialogActivity extends Activity implements View.OnClickListener {

	/**
	 * Carries the dialog's texts, and must stay Serializable because it travels as an intent
	 * extra.
	 */
	public static class dialogStringBean implements Serializable {
		public String title;
		public String content;
		public String positive;
		public String negative;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog2);
		dialogStringBean bean = (dialogStringBean) getIntent().getSerializableExtra("dialogStringBean");
		((TextView) findViewById(R.id.dialog_title)).setText(bean.title);
		// The body is a plain TextView added into the content group at runtime.
		TextView content = new TextView(this);
		content.setText(bean.content);
		((ViewGroup) findViewById(R.id.content)).addView(content);
		Button positive = (Button) findViewById(R.id.btn_positive);
		positive.setText(bean.positive);
		positive.setOnClickListener(this);
		Button negative = (Button) findViewById(R.id.btn_negative);
		negative.setText(bean.negative);
		negative.setOnClickListener(this);
		findViewById(R.id.dialog_top_cance).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the positive button maps to 0, while the negative button and the close mark both
		// map to 1.
		setResult(2001, new Intent().putExtra("returnButton", v.getId() == R.id.btn_positive ? 0 : 1));
		finish();
	}
}
