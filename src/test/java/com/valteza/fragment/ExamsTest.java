/*
 * Opens ExamsFragment for a category and checks paging and the empty-category layout. It also
 * checks what tapping an exam starts, which depends on login and on two tables of exam_records.db
 * that the test edits directly. open waits for the adapter to hold n items and returns it. exam
 * starts the tapped Intent and returns the batch the exam screen ended up with.
 */
package com.valteza.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.HeaderViewListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.AppTestBase;
import com.valteza.activity.ContainerActivity;
import com.valteza.adapter.ExamsAdapter;
import com.valteza.machine.R;

import org.junit.Test;

import java.util.concurrent.Callable;

/** The exams of a category, opening an exam. */
public class ExamsTest extends AppTestBase {
	private ContainerActivity a;
	private PullToRefreshListView p;

	/**
	 * The ExamsAdapter sits inside the HeaderViewListAdapter the ListView uses for its header and
	 * footer views. getWrappedAdapter reaches it, and its count holds data rows only.
	 */
	private ExamsAdapter open(int category, final int n) {
		a = open(ExamsFragment.class, ExamsFragment.getBundle(category));
		p = (PullToRefreshListView) a.findViewById(R.id.listView);
		final ExamsAdapter ad = (ExamsAdapter) ((HeaderViewListAdapter) p.getRefreshableView().getAdapter()).getWrappedAdapter();
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return ad.getCount() == n;
			}
		});
		return ad;
	}

	/**
	 * Category 1 shows 10 exams with both pull modes. A pull-up appends two more, ordered from 第1
	 * to 第12, and leaves only pull-down. Category 2 has no exams, so the null-content view shows
	 * the no-file string.
	 */
	@Test
	public void listsAppendsOrShowsTheNullLayout() {
		final ExamsAdapter ad = open(1, 10);
		newView(a, R.id.container);
		p = (PullToRefreshListView) a.findViewById(R.id.listView);
		assertTrue(p.isShown());
		assertEquals(Mode.BOTH, p.getMode());
		((ExamsFragment) a.getSupportFragmentManager().findFragmentById(R.id.container)).onPullUpToRefresh(p);
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return ad.getCount() == 12;
			}
		});
		assertEquals("第1次单元测验", ad.getItem(0).name);
		assertEquals("第12次单元测验", ad.getItem(11).name);
		assertEquals(Mode.PULL_FROM_START, p.getMode());
		final ContainerActivity b = open(ExamsFragment.class, ExamsFragment.getBundle(2));
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return texts(b).contains(b.getString(R.string.this_category_no_file));
			}
		});
		assertEquals(b.getString(R.string.this_category_no_file), texts(b.findViewById(R.id.tv_null_content)).trim());
	}

	/**
	 * Returns the Intent started by a tap on list position 1, or null if the tap started nothing.
	 */
	private Intent tap() {
		p.getRefreshableView().performItemClick(null, 1, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	private static int batch(Intent i) {
		return i.getBundleExtra("bundleExtra1").getInt("batch");
	}

	/**
	 * The tapped Intent carries batch -1, and the exam screen picks a batch itself. Its container
	 * text must be the exam_batch string built from 101, 1 and that chosen batch.
	 */
	private int exam(Intent i) {
		assertEquals(ExamFragment.class.getName(), i.getStringExtra("className"));
		assertEquals(-1, batch(i));
		ContainerActivity e = start(i);
		Bundle b = e.getSupportFragmentManager().findFragmentById(R.id.container).getArguments();
		assertEquals(e.getString(R.string.exam_batch, 101, 1, b.getInt("batch")), texts(e.findViewById(R.id.container)).trim());
		return b.getInt("batch");
	}

	/**
	 * Logged out, a tap opens login. Logged in, the first tap starts an exam on batch b, and
	 * further taps pass b directly. Marking b as history in answer_batch makes the next exam take
	 * b + 1. A sync_task row for that batch makes taps pass -1 again.
	 */
	@Test
	public void tapOpensLoginOrTheLatestOpenBatch() {
		open(1, 10);
		assertEquals(LoginFragment.class.getName(), tap().getStringExtra("className"));
		login("zhangsan", "123456");
		int b = exam(tap());
		assertEquals(b, batch(tap()));
		// Mode 0 is Context.MODE_PRIVATE. The app's own database is opened so the test can change
		// its rows.
		SQLiteDatabase db = a.openOrCreateDatabase("exam_records.db", 0, null);
		db.execSQL("UPDATE answer_batch SET isHistory = 1 WHERE batch = " + b);
		int c = exam(tap());
		assertEquals(b + 1, c);
		assertEquals(c, batch(tap()));
		db.execSQL("INSERT INTO sync_task (batch, info) VALUES (" + c + ", 'x')");
		assertEquals(-1, batch(tap()));
	}
}
