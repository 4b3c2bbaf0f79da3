package com.valteza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteza.activity.ContainerActivity;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.machine.R;
import com.valteza.service.impl.AbstractBBSService;
import com.valteza.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Runs each test against a fresh API server stand-in, logged out. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ApiServer server;

	@Before
	public void startServer() {
		server = ApiServer.start(0);
		System.setProperty("valteza.server", "http://127.0.0.1:" + server.getPort());
		bbs().logout();
		idle();
	}

	/** Lets the screens' background calls answer within this test, not in the next test's setup. */
	@After
	public void stopServer() throws Exception {
		bbs().logout();
		server.stop();
		settle();
	}

	/** Waits until the background calls have answered on the main thread. */
	protected static void settle() throws Exception {
		Field executor = AsyncHelper.class.getDeclaredField("executor");
		executor.setAccessible(true);
		final ThreadPoolExecutor calls = (ThreadPoolExecutor) executor.get(AsyncHelper.getInstance());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Thread.sleep(10);
				return calls.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
			}
		});
	}

	/** Detaches and attaches the fragment in the view id, so that it makes a new view, as the back stack does. */
	protected static void newView(FragmentActivity a, int id) {
		Fragment f = a.getSupportFragmentManager().findFragmentById(id);
		run(a, a.getSupportFragmentManager().beginTransaction().detach(f));
		run(a, a.getSupportFragmentManager().beginTransaction().attach(f));
	}

	/** Removes the screen's fragment, as leaving the screen does. */
	protected static void leave(FragmentActivity a) {
		run(a, a.getSupportFragmentManager().beginTransaction().remove(a.getSupportFragmentManager().findFragmentById(R.id.container)));
	}

	private static void run(FragmentActivity a, FragmentTransaction t) {
		t.commit();
		a.getSupportFragmentManager().executePendingTransactions();
	}

	/** Waits for the empty state of a load made while the server was away, points at the server again and taps it. */
	protected void retry(final Activity a) {
		final String empty = a.getString(R.string.empty_content);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(a).contains(empty);
			}
		});
		System.setProperty("valteza.server", "http://127.0.0.1:" + server.getPort());
		ArrayList<View> v = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(v, empty, View.FIND_VIEWS_WITH_TEXT);
		v.get(0).performClick();
	}

	protected AbstractBBSService bbs() {
		return AbstractBBSService.newInstance(RuntimeEnvironment.getApplication());
	}

	protected void login(String userName, String password) {
		bbs().login(userName, password);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background calls answer in between). */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	/** The texts of the shown TextViews under the view, one a line. */
	protected static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		if (view.isShown() && view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	protected static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** ContainerActivity showing the fragment, as the screens open each other. */
	protected static ContainerActivity open(Class<?> fragment, Bundle bundle) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
		intent.putExtra("className", fragment.getName());
		intent.putExtra("bundleExtra1", bundle);
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T start(Intent intent) {
		try {
			return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The activity the given one started last, started in turn. */
	protected static <T extends Activity> T next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : AppTestBase.<T> start(intent);
	}
}
