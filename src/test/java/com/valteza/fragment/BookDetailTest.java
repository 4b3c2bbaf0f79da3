/*
 * Exercises the book detail screen and its introduce fragment inside ContainerActivity against the
 * test server. It covers tabs, paged comment loading by pull-to-refresh, posting a comment, and
 * downloading the file with pause, resume, delete and restart through confirm dialogs. The static
 * helpers share one pattern: trigger an action, then poll with waitFor until a list, a text, a
 * view tag or a finishing activity shows the outcome. Activities the screen starts are built by
 * hand from the recorded intent, and their results are fed back with receiveResult.
 */
package com.valteza.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.valteza.AppTestBase;
import com.valteza.ValtezaConfig;
import com.valteza.activity.ContainerActivity;
import com.valteza.adapter.BookDetailAdapter;
import com.valteza.comm.test.view.PullToRefreshStickyListHeadersListView;
import com.valteza.machine.R;
import com.valteza.stub.ApiServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.WrapperView;

/** Book detail: info, tabs, comments, download, introduce. */
public class BookDetailTest extends AppTestBase {

	/** Waits for the memo and for the comments that refreshActivity loads with it, so a tab tap doesn't load them twice. */
	static ContainerActivity show(Class<?> c, int id, final String t) {
		Bundle b = new Bundle();
		b.putInt("coursewareId", id);
		final ContainerActivity a = open(c, b);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(a).contains(t) && ((BookDetailAdapter) list(a).getRefreshableView().getAdapter()).getCommentListResult() != null;
			}
		});
		return a;
	}

	static void waitText(final Activity a, final String t) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(a).contains(t);
			}
		});
	}

	static PullToRefreshStickyListHeadersListView list(Activity a) {
		return (PullToRefreshStickyListHeadersListView) a.findViewById(R.id.list);
	}

	static void waitRows(final Activity a, final int n, final Mode m) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list counts as settled only when no refresh is running, the adapter holds n
				// rows and the pull mode is m.
				return !list(a).isRefreshing() && list(a).getRefreshableView().getAdapter().getCount() == n && list(a).getMode() == m;
			}
		});
	}

	static void tab(Activity a, int id, int n, Mode m) {
		a.findViewById(id).performClick();
		waitRows(a, n, m);
		assertTrue(a.findViewById(id).isSelected());
	}

	static void pull(ContainerActivity a, boolean up, int n, Mode m) {
		// The fragment itself is the refresh listener, so it is called directly, with no view,
		// after the refreshing state is cleared.
		list(a).setRefreshing(false);
		OnRefreshListener2<?> l = (OnRefreshListener2<?>) a.getSupportFragmentManager().findFragmentById(R.id.container);
		if (up) {
			l.onPullUpToRefresh(null);
		} else {
			l.onPullDownToRefresh(null);
		}
		waitRows(a, n, m);
	}

	static void comment(ContainerActivity a, String t) {
		tab(a, R.id.tv_tab_comment, 11, Mode.BOTH);
		((WrapperView) list(a).getRefreshableView().getWrappedList().getChildAt(1)).getItem().performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		final Activity c = start(i);
		c.findViewById(R.id.btn_send).performClick();
		// Sending an empty comment must show this toast and keep the editor open.
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) c.findViewById(R.id.et_comment)).setText(t);
		c.findViewById(R.id.btn_send).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return c.isFinishing();
			}
		});
		// Hands the editor's result back to the detail screen, which must then show the new
		// comment text.
		shadowOf(a).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		waitText(a, t);
	}

	static void file(String name, int id) throws Exception {
		// The expected content is 3,000,000 bytes in which byte i is (id + i) cast to a byte; with
		// id 1 that gives 1, 2, ... and wraps to 0 at i = 255.
		byte[] e = new byte[3000000];
		for (int i = 0; i < e.length; i++) {
			e[i] = (byte) (id + i);
		}
		assertArrayEquals(e, Files.readAllBytes(new File(ValtezaConfig.getInstance().getCachePath(), name).toPath()));
	}

	/**
	 * The download button's tag names its state: pause while running, start when paused, again
	 * once complete.
	 */
	static void waitTag(final View v, final String t) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return t.equals(v.getTag());
			}
		});
	}

	static void answer(Activity a, int button) {
		// Builds the dialog activity the screen started, clicks one of its buttons and returns its
		// result to the screen.
		Intent i = shadowOf(a).getNextStartedActivity();
		Activity d = start(i);
		d.findViewById(button).performClick();
		shadowOf(a).receiveResult(i, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	@Test
	public void bookShowsInfoIntroduceAndPagedComments() {
		ContainerActivity a = show(BookDetailFragment.class, 1, "介绍线性表");
		assertTrue(texts(a).contains("数据结构\n下载"));
		// The introduce tab shows first with pulling disabled, and a book has no watch tab.
		assertEquals(Mode.DISABLED, list(a).getMode());
		assertFalse(a.findViewById(R.id.tv_tab_watch).isShown());
		tab(a, R.id.tv_tab_comment, 11, Mode.BOTH);
		assertTrue(texts(a).contains("李四\n2024-03-11 09:00\n再读一遍"));
		// Pulling up loads the next page, 14 rows in all, after which only pulling from the start
		// is left; pulling down goes back to the first 11 rows.
		pull(a, true, 14, Mode.PULL_FROM_START);
		pull(a, false, 11, Mode.BOTH);
		tab(a, R.id.tv_tab_introduce, 1, Mode.DISABLED);
	}

	@Test
	public void failedPageKeepsPageNumber() {
		ContainerActivity a = show(BookDetailFragment.class, 1, "介绍线性表");
		tab(a, R.id.tv_tab_comment, 11, Mode.BOTH);
		// With the server down, the pull leaves 11 rows and BOTH mode; after a restart the same
		// pull brings 14 rows, so the failed attempt did not advance the page.
		server.stop();
		pull(a, true, 11, Mode.BOTH);
		server = ApiServer.start(0);
		// The new server listens on a new port, so the property is set again.
		System.setProperty("valteza.server", "http://127.0.0.1:" + server.getPort());
		pull(a, true, 14, Mode.PULL_FROM_START);
	}

	@Test
	public void commentAppearsInReloadedTab() {
		login("zhangsan", "123456");
		comment(show(BookDetailFragment.class, 1, "介绍线性表"), "好书");
	}

	@Test
	public void downloadPauseContinueDeleteAndAgain() throws Exception {
		ContainerActivity a = show(BookDetailFragment.class, 1, "介绍线性表");
		View b = a.findViewById(R.id.iv_start_or_pause), bar = a.findViewById(R.id.llyt_progress);
		a.findViewById(R.id.btn_download).performClick();
		// The tag turns to pause right after the tap, before any bytes arrive.
		assertEquals("pause", b.getTag());
		b.performClick();
		assertEquals("start", b.getTag());
		b.performClick();
		waitTag(b, "again");
		assertEquals("100%", ((TextView) a.findViewById(R.id.tv_progress)).getText().toString());
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.pb_book_download)).getProgress());
		file("数据结构.pdf", 1);
		a.findViewById(R.id.iv_download_delete).performClick();
		// Answering the delete prompt with the negative button keeps the file and the progress
		// bar.
		answer(a, R.id.btn_negative);
		b.performClick();
		// A tap after completion asks whether to download again; cancelling leaves the state and
		// the file unchanged.
		answer(a, R.id.dialog_top_cance);
		assertEquals("again", b.getTag());
		assertTrue(bar.isShown());
		file("数据结构.pdf", 1);
		b.performClick();
		// Confirming restarts the download, which ends with the same content.
		answer(a, R.id.btn_positive);
		assertEquals("pause", b.getTag());
		waitTag(b, "again");
		file("数据结构.pdf", 1);
		a.findViewById(R.id.iv_download_delete).performClick();
		// A confirmed delete hides the progress bar and removes the file from the cache path.
		answer(a, R.id.btn_positive);
		assertFalse(bar.isShown());
		assertFalse(new File(ValtezaConfig.getInstance().getCachePath(), "数据结构.pdf").exists());
	}

	@Test
	public void introduceShowsIndentedMemoOrEmptyState() {
		ContainerActivity a = open(BookDetailIntroduceFragment.class, BookDetailIntroduceFragment.newInstance(1).getArguments());
		// The expected text starts with eight no-break spaces before the title and the memo.
		waitText(a, "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\n\n数据结构\n\n介绍线性表");
		// After the view is rebuilt, the memo must show at once, with no wait.
		newView(a, R.id.container);
		assertTrue(texts(a).contains("介绍线性表"));
		server.stop();
		a = open(BookDetailIntroduceFragment.class, BookDetailIntroduceFragment.newInstance(1).getArguments());
		// With the server stopped, a freshly opened introduce fragment shows its empty-state text
		// and hides the memo view.
		waitText(a, "暂无内容，点击重试");
		assertFalse(a.findViewById(R.id.tv_book_introduce).isShown());
	}
}
