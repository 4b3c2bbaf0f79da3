/*
 * Opens ExamResultRankingFragment with the bundle (101, 1, 1). It checks which page the fragment
 * opens on, the highlight on the user's own row, paging both ways as the pull mode narrows at each
 * end, and the top-20 button. rows gives waitFor a count on the fragment's adapter, then checks
 * the pull mode. marked counts the visible rows painted in the highlight colour.
 */
package com.valteza.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.valteza.AppTestBase;
import com.valteza.activity.ContainerActivity;
import com.valteza.api.bean.exam.ResultRankListResult.Rank;
import com.valteza.machine.R;

import org.junit.Test;

import java.util.HashSet;
import java.util.concurrent.Callable;

/** The ranking around the user, paging both ways, top 20, a failed load. */
public class ExamResultRankingTest extends AppTestBase {
	private ContainerActivity a;
	private ExamResultRankingFragment f;
	private ListView lv;

	private void open() {
		a = open(ExamResultRankingFragment.class, ExamResultRankingFragment.getBundle(101, 1, 1));
		f = (ExamResultRankingFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
		lv = f.pullToRefreshListView.getRefreshableView();
	}

	private void rows(final int n, Mode m) {
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return f.myAdapter.getCount() == n;
			}
		});
		idle();
		assertEquals(m, f.pullToRefreshListView.getMode());
	}

	private int user(int row) {
		return f.myAdapter.getItem(row).userId;
	}

	/**
	 * Only child views are counted, so rows scrolled off screen are not. A row counts when its
	 * background is a ColorDrawable of exactly 0xFFFFE082, the colour the retry test reads off the
	 * selected row.
	 */
	private int marked() {
		int n = 0;
		for (int i = 0; i < lv.getChildCount(); i++) {
			Drawable d = lv.getChildAt(i).getBackground();
			n += d instanceof ColorDrawable && ((ColorDrawable) d).getColor() == 0xFFFFE082 ? 1 : 0;
		}
		return n;
	}

	/**
	 * Logged in, a retried open lands on the user's row at position 4 of 10 and marks only that
	 * row. A pull-up appends 5 rows (users 8 to 25), leaving only pull-down. A pull-down then
	 * prepends 10 rows, and at 25 rows the mode is DISABLED. The top-20 button reloads starting
	 * from user 5. One more pull-up reaches 25 distinct users.
	 */
	@Test
	public void retryOpensOnTheUsersRowAndLoadsAround() {
		login("zhangsan", "123456");
		System.setProperty("valteza.server", "http://127.0.0.1:1");
		open();
		retry(a);
		rows(10, Mode.BOTH);
		assertEquals(4, lv.getSelectedItemPosition());
		assertEquals("张三", ((Rank) lv.getSelectedItem()).name);
		assertEquals(0xFFFFE082, ((ColorDrawable) lv.getSelectedView().getBackground()).getColor());
		assertEquals(1, marked());
		f.onPullUpToRefresh(f.pullToRefreshListView);
		rows(15, Mode.PULL_FROM_START);
		assertEquals(8, user(0));
		assertEquals(25, user(14));
		f.onPullDownToRefresh(f.pullToRefreshListView);
		rows(25, Mode.DISABLED);
		assertEquals(5, user(0));
		assertEquals(8, user(10));
		a.findViewById(R.id.tv_top20).performClick();
		rows(20, Mode.PULL_FROM_END);
		assertEquals(5, user(0));
		assertEquals(19, user(19));
		f.onPullUpToRefresh(f.pullToRefreshListView);
		rows(25, Mode.DISABLED);
		HashSet<Integer> users = new HashSet<Integer>();
		for (int i = 0; i < 25; i++) {
			users.add(user(i));
		}
		assertEquals(25, users.size());
	}

	/**
	 * Logged out, there is no own row. The first page opens at the top with nothing marked and
	 * only pull-up offered.
	 */
	@Test
	public void loggedOutOpensOnTheFirstPageUnmarked() {
		assertTrue(ExamResultRankingFragment.newFragment(101, 1, 1) instanceof ExamResultRankingFragment);
		open();
		rows(10, Mode.PULL_FROM_END);
		assertEquals(5, user(0));
		assertEquals(0, lv.getFirstVisiblePosition());
		assertEquals(0, marked());
	}
}
