/*
 * Builds a three-state screen: a centred progress bar, and over it a full-size content container
 * that holds the subclass's view plus an empty-state text view. setContentShown switches between
 * the progress bar and the container, and setContentEmpty switches between the subclass's view and
 * the empty view inside it. The views exist only after onCreateView, so setContentView,
 * setContentEmpty and setContentShown must not be called before it.
 */
package com.valteza.comm.test.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valteza.machine.R;

/**
 * A fragment whose view is a progress, an empty and a content state. Subclasses return
 * super.onCreateView and hand their own view to setContentView; a tap on the empty view calls
 * refresh().
 */
public class ProgressFragment extends Fragment {
	private View progressView;
	private TextView emptyView;
	/**
	 * Holds both the subclass's view and emptyView, so each state change walks its children.
	 */
	private FrameLayout contentContainer;
	/**
	 * Remembered so that setContentView can give a newly set view the same visibility as the
	 * current state.
	 */
	private boolean contentEmpty;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		progressView = new ProgressBar(getActivity());
		root.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		contentContainer = new FrameLayout(getActivity());
		root.addView(contentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		emptyView = new TextView(getActivity());
		emptyView.setText(R.string.empty_content);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		contentContainer.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The fragment starts in the loading state, with the progress bar visible and the content
		// invisible.
		setContentShown(false);
		return root;
	}

	/** Replaces the content (the empty view stays). */
	public void setContentView(View view) {
		// Walks backwards so that removing a child does not shift the indexes still to be visited.
		for (int i = contentContainer.getChildCount() - 1; i >= 0; i--) {
			if (contentContainer.getChildAt(i) != emptyView) {
				contentContainer.removeViewAt(i);
			}
		}
		// addView rejects a view that already has a parent, so it is detached first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		// Index 0 puts the new view below emptyView, so FrameLayout draws the empty view on top of
		// it.
		contentContainer.addView(view, 0);
		setContentEmpty(contentEmpty);
	}

	public void setContentEmpty(boolean empty) {
		contentEmpty = empty;
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		for (int i = 0; i < contentContainer.getChildCount(); i++) {
			if (contentContainer.getChildAt(i) != emptyView) {
				contentContainer.getChildAt(i).setVisibility(empty ? View.GONE : View.VISIBLE);
			}
		}
	}

	public void setContentShown(boolean shown) {
		progressView.setVisibility(shown ? View.GONE : View.VISIBLE);
		// INVISIBLE rather than GONE, so the container keeps its layout while the progress bar
		// shows.
		contentContainer.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
	}

	/** The reload hook; the empty view calls it. */
	public void refresh() {
	}
}
