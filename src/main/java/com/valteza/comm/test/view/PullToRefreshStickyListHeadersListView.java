/*
 * Wraps a StickyListHeadersListView in the pull-to-refresh base and allows only vertical pulls.
 * The base asks isReadyForPullStart and isReadyForPullEnd whether the wrapped plain ListView is
 * scrolled fully to its top or bottom. An empty list allows both pulls.
 */
package com.valteza.comm.test.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Pull to refresh around a StickyListHeadersListView.
 */
public class PullToRefreshStickyListHeadersListView extends PullToRefreshBase<StickyListHeadersListView> {

	public PullToRefreshStickyListHeadersListView(Context context) {
		super(context);
	}

	public PullToRefreshStickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected StickyListHeadersListView createRefreshableView(Context context, AttributeSet attrs) {
		StickyListHeadersListView listView = new StickyListHeadersListView(context, attrs);
		// Gives the list the standard list id, so lookups by android.R.id.list find it.
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView().getWrappedList();
		View first = list.getChildAt(0);
		// For example, with a top padding of 8, a first child whose top is at 8 allows the pull,
		// but a top of 2 means the list is partly scrolled. A null child means nothing has been
		// laid out yet.
		return list.getCount() == 0 || (list.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= list.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView().getWrappedList();
		View last = list.getChildAt(list.getChildCount() - 1);
		// For example, with a height of 800, no padding and 20 items, the pull is allowed only
		// when position 19 is visible and its bottom is at or above 800.
		return list.getCount() == 0
				|| (list.getLastVisiblePosition() == list.getCount() - 1 && last != null && last.getBottom() <= list.getHeight() - list.getPaddingBottom());
	}
}
