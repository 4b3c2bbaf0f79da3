/*
 * Adds a comment box and a send button into the container layout, trims the text, and posts it on
 * a background thread through the resource service. Success closes the screen with a result, and
 * anything else shows a toast.
 */
package com.valteza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.valteza.api.bean.Result;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.machine.R;
import com.valteza.service.impl.AbstractResourceService;

import java.util.concurrent.Callable;

/**
 * Writes a comment on the resource "coursewareId" of "type"; answers 2002 with isCommentSuccess.
 */
public class BookCommentActivity extends ContainerActivity {
	private EditText et_comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is attached inside the container view that ContainerActivity.onCreate set up,
		// so the superclass must run first.
		getLayoutInflater().inflate(R.layout.activity_book_comment, (ViewGroup) findViewById(R.id.container), true);
		et_comment = (EditText) findViewById(R.id.et_comment);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		final String content = et_comment.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(this, R.string.book_comment_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// A missing extra gives id -1 and type 2.
		final int id = getIntent().getIntExtra("coursewareId", -1);
		final int type = getIntent().getIntExtra("type", 2);
		AsyncHelper.getInstance().async(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				return AbstractResourceService.newInstance(BookCommentActivity.this).comment(id, type, content);
			}
		}, new AsyncHelper.UIRunnable<Result>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(Result result) {
				// A null result is treated as a network failure, while a nonzero resultCode shows
				// the server's own message.
				if (result != null && result.resultCode == 0) {
					setResult(2002, new Intent().putExtra("isCommentSuccess", true));
					finish();
				} else {
					Toast.makeText(BookCommentActivity.this, result == null ? getString(R.string.network_error) : result.message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
