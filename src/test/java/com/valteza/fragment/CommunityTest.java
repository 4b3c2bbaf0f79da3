/*
 * Starts MainActivity, whose main_content holds CommunityFragment. It checks the header counts
 * before and after login, reloads on pull-down including a failed one, and where a tap on each
 * column row leads. The static see helper gives waitFor a condition on an activity's text, and
 * ColumnsTest reuses it.
 */
package com.valteza.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.AppTestBase;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.MainActivity;
import com.valteza.machine.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/** The community page, opening columns. */
public class CommunityTest extends AppTestBase {
	MainActivity m;
	CommunityFragment f;

	/**
	 * s is matched as a substring of texts(a). A string with line breaks therefore checks that
	 * those lines appear together and in that order.
	 */
	static void see(final Activity a, final String s) {
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return texts(a).contains(s);
			}
		});
	}

	void start() {
		m = Robolectric.buildActivity(MainActivity.class).setup().get();
		see(m, "教研活动");
		f = (CommunityFragment) m.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	void pull(String s) {
		f.onPullDownToRefresh(f.listView);
		see(m, s);
	}

	/**
	 * After login the header shows the user and five counters. Collecting id 12 as type 2 straight
	 * through the api raises both the collected-columns and followed-columns counts from 1 to 2 on
	 * the next pull-down. The dead server then gives the empty-content text and no columns.
	 * Refresh with the restored address brings them back.
	 */
	@Test
	public void headerCountsAndColumnsReloadOnPullDown() {
		String s = System.getProperty("valteza.server");
		start();
		newView(m, R.id.main_content);
		see(m, "教研活动");
		assertTrue(m.findViewById(R.id.tv_login).isShown());
		assertFalse(texts(m).contains("账号:"));
		login("zhangsan", "123456");
		see(m, "张三\n账号:zhangsan");
		see(m, "2\n收藏帖子\n1\n收藏栏目\n3\n收藏图书\n1\n关注栏目\n1\n收藏课件");
		assertTrue(texts(m).contains("学科交流") && texts(m).contains("校园生活"));
		assertFalse(m.findViewById(R.id.tv_login).isShown());
		bbs().collect(12, 2, -1);
		pull("2\n收藏栏目\n3\n收藏图书\n2\n关注栏目");
		System.setProperty("valteza.server", "http://127.0.0.1:1");
		pull(m.getString(R.string.empty_content));
		assertFalse(texts(m).contains("教研活动"));
		System.setProperty("valteza.server", s);
		f.refresh();
		see(m, "教研活动");
	}

	/**
	 * A tap on row 0 starts nothing. Row 1 opens a ContainerActivity listing that column's
	 * children, and its second row in turn lists its own children. Row 2 opens PostsFragment with
	 * columnId 2.
	 */
	@Test
	public void leafOpensPostsOtherOpensChildColumns() {
		start();
		ListView l = f.listView.getRefreshableView().getWrappedList();
		l.performItemClick(null, 0, 0);
		assertNull(shadowOf(m).getNextStartedActivity());
		l.performItemClick(null, 1, 0);
		ContainerActivity c = next(m);
		see(c, "语文");
		((PullToRefreshListView) c.findViewById(R.id.listView)).getRefreshableView().performItemClick(null, 1, 0);
		see(next(c), "文言文虚词\n作文素材积累\n古诗词背诵方法");
		l.performItemClick(null, 2, 0);
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(PostsFragment.class.getName(), i.getStringExtra("className"));
		assertEquals(2, i.getBundleExtra("bundleExtra1").getInt("columnId"));
	}
}
