/*
 * Feeds a sticky-header list whose single header is a three-tab bar and whose rows depend on the
 * selected tab: introduction text, comments or watch history. The host sets tab and the result
 * objects and reacts to clicks through the four abstract methods; the adapter itself changes
 * neither tab nor data on a click. getCount and getItem share an offset on the comment tab, where
 * position 0 is the write row and data starts at position 1.
 */
package com.valteza.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valteza.api.bean.resource.CommentListResult;
import com.valteza.api.bean.resource.CoursewareWatchHistoryResult;
import com.valteza.api.bean.resource.ResourceResult;
import com.valteza.machine.R;

import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The detail screens' list: one sticky tab bar (introduce 1, comments 2, who watched 3) over the
 * current tab's rows. The comment tab starts with a "write a comment" row.
 */
public abstract class BookDetailAdapter extends BaseAdapter implements StickyListHeadersAdapter, View.OnClickListener {
	/**
	 * Tab ids in order, where index i is tab number i + 1, which getHeaderView uses to highlight
	 * the current tab.
	 */
	private static final int[] TABS = { R.id.tv_tab_introduce, R.id.tv_tab_comment, R.id.tv_tab_watch };
	private final Context context;
	private int tab;
	private ResourceResult resourceResult;
	private CommentListResult commentListResult;
	private CoursewareWatchHistoryResult watchHistoryResult;
	/** The who-watched tab shows once a watch history has been set. */
	private boolean watchTab;

	public BookDetailAdapter(Context context, int tab) {
		this.context = context;
		this.tab = tab;
	}

	/**
	 * Called when the write row, or any clicked view other than the three tabs, is clicked.
	 */
	public abstract void startActivity();

	public abstract void activiteIntroduce();

	public abstract void activiteComment();

	public abstract void activiteWhoWatch();

	public int getTab() {
		return tab;
	}

	public void setTab(int tab) {
		this.tab = tab;
	}

	public ResourceResult getResourceResult() {
		return resourceResult;
	}

	public void setResourceResult(ResourceResult resourceResult) {
		this.resourceResult = resourceResult;
	}

	public CommentListResult getCommentListResult() {
		return commentListResult;
	}

	public void setCommentListResult(CommentListResult commentListResult) {
		this.commentListResult = commentListResult;
	}

	public CoursewareWatchHistoryResult getWatchHistoryResult() {
		return watchHistoryResult;
	}

	public void setWatchHistoryResult(CoursewareWatchHistoryResult watchHistoryResult) {
		this.watchHistoryResult = watchHistoryResult;
		watchTab = true;
	}

	/**
	 * Rows exist only for tabs 2 and 3 with their result set, so tab 1 and a missing result give
	 * an empty list.
	 */
	private List<?> rows() {
		if (tab == 2 && commentListResult != null) {
			return commentListResult.data;
		}
		if (tab == 3 && watchHistoryResult != null) {
			return watchHistoryResult.data;
		}
		return Collections.emptyList();
	}

	/** An empty tab keeps one row (memo or "no record") so that the tab bar stays. */
	@Override
	public int getCount() {
		// For example, five comments give 6 rows (the write row plus five), while an empty watch
		// tab gives 1 and the introduction tab gives 1.
		return tab == 2 ? rows().size() + 1 : Math.max(1, rows().size());
	}

	@Override
	public Object getItem(int position) {
		int index = tab == 2 ? position - 1 : position;
		// Out-of-range indexes, including the write row at position 0 of tab 2, give null, which
		// getView renders as the memo or a placeholder string.
		return index >= 0 && index < rows().size() ? rows().get(index) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_book_detail, parent, false);
		Object item = getItem(position);
		CharSequence user = null, time = null, content;
		if (item instanceof CommentListResult.Comment) {
			CommentListResult.Comment comment = (CommentListResult.Comment) item;
			user = comment.userName;
			time = comment.time;
			content = comment.content;
		} else if (item instanceof CoursewareWatchHistoryResult.WatchHistory) {
			user = ((CoursewareWatchHistoryResult.WatchHistory) item).userName;
			time = ((CoursewareWatchHistoryResult.WatchHistory) item).time;
			content = null;
		} else if (tab == 1) {
			content = resourceResult == null || resourceResult.data == null ? "" : Html.fromHtml(resourceResult.data.memo);
		} else {
			content = context.getString(tab == 2 ? R.string.book_write_comment : R.string.book_no_record);
		}
		show((TextView) view.findViewById(R.id.tv_user), user);
		show((TextView) view.findViewById(R.id.tv_time), time);
		show((TextView) view.findViewById(R.id.tv_content), content);
		// Only the write row is clickable, and recycled views must lose the listener, or a reused
		// row would keep opening the comment screen.
		boolean write = tab == 2 && position == 0;
		view.setOnClickListener(write ? this : null);
		view.setClickable(write);
		return view;
	}

	/**
	 * A null text hides the view, so comment rows show user and time while the other rows hide
	 * them.
	 */
	private static void show(TextView view, CharSequence text) {
		view.setText(text);
		view.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.item_book_detail_tab, parent, false);
		for (int i = 0; i < TABS.length; i++) {
			TextView tabView = (TextView) view.findViewById(TABS[i]);
			tabView.setOnClickListener(this);
			tabView.setSelected(tab == i + 1);
			tabView.setTextColor(tab == i + 1 ? 0xFF1E6FB8 : 0xFF666666);
		}
		// The watch tab stays hidden until setWatchHistoryResult has run.
		view.findViewById(R.id.tv_tab_watch).setVisibility(watchTab ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	public long getHeaderId(int position) {
		// Every row shares header id 0, so one header stays pinned above the whole list.
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_tab_introduce:
			activiteIntroduce();
			break;
		case R.id.tv_tab_comment:
			activiteComment();
			break;
		case R.id.tv_tab_watch:
			activiteWhoWatch();
			break;
		default:
			startActivity();
			break;
		}
	}
}
