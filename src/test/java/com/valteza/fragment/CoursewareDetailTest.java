/*
 * Checks CoursewareDetailFragment for courseware 2. The detail tab allows no pulling, while the
 * comment and who-watched tabs page independently. A failed open recovers through retry, and a
 * logged-in user can comment and download.
 */
package com.valteza.fragment;

import static com.valteza.fragment.BookDetailTest.*;
import static org.junit.Assert.*;

import android.os.Bundle;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.valteza.AppTestBase;
import com.valteza.activity.ContainerActivity;
import com.valteza.machine.R;

import org.junit.Test;

/** Courseware detail, with comments and downloads. */
public class CoursewareDetailTest extends AppTestBase {

	/**
	 * Each tab keeps its own rows and pull mode. After the watch tab goes from 10 to 12 rows and
	 * back to 10, the comment tab still has its 13 rows with only pull-down.
	 */
	@Test
	public void threeTabsLoadAndPage() {
		ContainerActivity a = show(CoursewareDetailFragment.class, 2, "讲解进程");
		assertTrue(texts(a).contains("操作系统原理\n下载"));
		assertEquals(Mode.DISABLED, list(a).getMode());
		tab(a, R.id.tv_tab_comment, 11, Mode.BOTH);
		pull(a, true, 13, Mode.PULL_FROM_START);
		tab(a, R.id.tv_tab_watch, 10, Mode.BOTH);
		pull(a, true, 12, Mode.PULL_FROM_START);
		pull(a, false, 10, Mode.BOTH);
		tab(a, R.id.tv_tab_comment, 13, Mode.PULL_FROM_START);
	}

	/**
	 * The first open fails on the dead server. After retry, the who-watched tab still loads its 10
	 * rows on its first tap.
	 */
	@Test
	public void whoWatchedLoadsOnFirstTapAfterARetriedOpen() {
		System.setProperty("valteza.server", "http://127.0.0.1:1");
		Bundle b = new Bundle();
		b.putInt("coursewareId", 2);
		ContainerActivity a = open(CoursewareDetailFragment.class, b);
		retry(a);
		waitText(a, "讲解进程");
		tab(a, R.id.tv_tab_comment, 11, Mode.BOTH);
		tab(a, R.id.tv_tab_watch, 10, Mode.BOTH);
	}

	/**
	 * After the comment and the download, the who-watched tab pages to 13 rows, where
	 * threeTabsLoadAndPage reached 12.
	 */
	@Test
	public void commentAndDownloadOnCourseware() throws Exception {
		login("zhangsan", "123456");
		ContainerActivity a = show(CoursewareDetailFragment.class, 2, "讲解进程");
		comment(a, "讲得好");
		a.findViewById(R.id.btn_download).performClick();
		waitTag(a.findViewById(R.id.iv_start_or_pause), "again");
		file("操作系统原理.mp4", 2);
		tab(a, R.id.tv_tab_watch, 10, Mode.BOTH);
		pull(a, true, 13, Mode.PULL_FROM_START);
	}
}
