/*
 * Drives ColumnsFragment for category 1 inside a ContainerActivity against the server named by the
 * valteza.server property. It checks paging and the pull mode, keeping rows when a reload fails,
 * the follow checkbox on each row, search, and the send-post button. Each test calls open1 first,
 * which fills the fields a, f and p that every other helper reads. The rows, checked and toast
 * helpers give waitFor a condition to meet instead of asserting at once. Setting the property to
 * DEAD makes the requests that follow fail.
 */
package com.valteza.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.AppTestBase;
import com.valteza.activity.ContainerActivity;
import com.valteza.api.bean.bbs.ColumnListResult;
import com.valteza.machine.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Paging, the follow switch, search, the send-post menu. */
public class ColumnsTest extends AppTestBase {
	/**
	 * Loopback port 1. It is assigned to valteza.server so that loads fail.
	 */
	static final String DEAD = "http://127.0.0.1:1";
	ContainerActivity a;
	ColumnsFragment f;
	PullToRefreshListView p;

	void open1() {
		a = open(ColumnsFragment.class, ColumnsFragment.getBundle(1));
		f = (ColumnsFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
		p = (PullToRefreshListView) a.findViewById(R.id.listView);
	}

	/**
	 * Counts data rows only. The wrapped ListView's count includes header and footer views, so 12
	 * items with one header and one footer give n = 10.
	 */
	void rows(final int n) {
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				ListView l = p.getRefreshableView();
				return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount() == n;
			}
		});
	}

	/**
	 * Turns the data index i into a child index, because children exist only for visible items.
	 * For example, i = 2 with one header and first visible position 0 gives child 3. A row that is
	 * off screen has no child here.
	 */
	CheckBox cb(int i) {
		ListView l = p.getRefreshableView();
		return (CheckBox) l.getChildAt(i + l.getHeaderViewsCount() - l.getFirstVisiblePosition()).findViewById(R.id.cb_focus);
	}

	void checked(final int i, final boolean b) {
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return cb(i).isChecked() == b;
			}
		});
	}

	static void toast(final String s) {
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return s.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * setRefreshing(false) puts the list into the refreshing state without scrolling before the
	 * fragment's handler is called directly. The wait therefore ends only once the fragment has
	 * finished the load and left that state.
	 */
	void pull(boolean down) {
		p.setRefreshing(false);
		if (down) {
			f.onPullDownToRefresh(p);
		} else {
			f.onPullUpToRefresh(p);
		}
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return !p.isRefreshing();
			}
		});
	}

	String opened() {
		return shadowOf(a).getNextStartedActivity().getStringExtra("className");
	}

	/**
	 * The first page gives 10 rows with both pull directions, and a pull-up brings the total to 12
	 * with only pull-down left. With the server dead, a pull-down keeps the 12 rows on screen. A
	 * fresh open instead shows the empty-content text until refresh reaches the restored server.
	 */
	@Test
	public void pagesToDataCountAndKeepsDataWhenLoadFails() {
		// Saved so the working address can be put back after DEAD is set.
		String s = System.getProperty("valteza.server");
		open1();
		rows(10);
		newView(a, R.id.container);
		// The list is fetched again after newView, so the checks below read the view that is now
		// in the activity.
		p = (PullToRefreshListView) a.findViewById(R.id.listView);
		assertEquals(Mode.BOTH, p.getMode());
		assertTrue(p.isShown());
		pull(false);
		rows(12);
		assertEquals(Mode.PULL_FROM_START, p.getMode());
		System.setProperty("valteza.server", DEAD);
		pull(true);
		rows(12);
		assertTrue(p.isShown());
		open1();
		CommunityTest.see(a, a.getString(R.string.empty_content));
		System.setProperty("valteza.server", s);
		f.refresh();
		rows(10);
	}

	/**
	 * While logged out, a tap on a follow box opens LoginFragment and leaves the box unchecked.
	 * After login, a pull-down shows row 0 as followed. Following row 1 and unfollowing row 0
	 * leave one followed column, id 12, which the direct attentionColumn call confirms. With the
	 * server dead, the follow fails and row 2 goes back to unchecked.
	 */
	@Test
	public void followSwitchNeedsLoginAndReachesServer() throws Exception {
		open1();
		rows(10);
		cb(0).performClick();
		assertEquals(LoginFragment.class.getName(), opened());
		checked(0, false);
		login("zhangsan", "123456");
		pull(true);
		checked(0, true);
		cb(1).performClick();
		toast("关注成功");
		cb(0).performClick();
		toast("取消关注成功");
		ColumnListResult r = bbs().attentionColumn(1, 99);
		assertEquals(1, r.dataCount);
		assertEquals(12, r.data.get(0).id);
		System.setProperty("valteza.server", DEAD);
		cb(2).performClick();
		toast("关注失败");
		checked(2, false);
		cb(1).performClick();
		leave(a);
		settle();
	}

	/**
	 * An empty search shows the cannot-be-null toast and starts nothing. Searching for 课 opens a
	 * screen listing the two matching columns. The send-post button asks for login first, then
	 * opens SendPostFragment with categoryId 1, the category that open1 passed.
	 */
	@Test
	public void searchAndSendPostMenu() {
		open1();
		a.findViewById(R.id.iv_book_search_button).performClick();
		assertEquals(a.getString(R.string.search_content_can_not_null), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		((TextView) a.findViewById(R.id.et_book_search_content)).setText("课");
		a.findViewById(R.id.iv_book_search_button).performClick();
		CommunityTest.see(next(a), "集体备课\n公开课");
		a.findViewById(R.id.tv_sendPost).performClick();
		assertEquals(LoginFragment.class.getName(), opened());
		login("zhangsan", "123456");
		a.findViewById(R.id.tv_sendPost).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SendPostFragment.class.getName(), i.getStringExtra("className"));
		assertEquals(1, i.getBundleExtra("bundleExtra1").getInt("categoryId"));
	}
}
