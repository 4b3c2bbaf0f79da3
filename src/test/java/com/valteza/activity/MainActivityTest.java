/*
 * Drives MainActivity and the login screen it opens through real clicks against the server that
 * AppTestBase starts, logging out around each test. Loads and login finish in background calls, so
 * the tests poll with waitFor on text shown anywhere in the window. The login screen is reached by
 * building, with next, the intent MainActivity started.
 */
package com.valteza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.valteza.AppTestBase;
import com.valteza.machine.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The start, login and logout through the screens. */
public class MainActivityTest extends AppTestBase {

	/**
	 * Builds a condition for waitFor that rereads the window's visible texts each time it is
	 * polled.
	 */
	private Callable<Boolean> shows(final MainActivity activity, final String text) {
		return new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return texts(activity).contains(text);
			}
		};
	}

	@Test
	public void startShowsCommunityWithColumnsAndTheMenu() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		waitFor(shows(activity, "教研活动"));
		assertTrue(texts(activity).contains("学科交流"));
		// The title bar must be gone while the activity is resumed; the pause at the end checks
		// that it comes back.
		assertEquals(View.GONE, activity.findViewById(R.id.titlebar).getVisibility());
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		// Each tap on the face icon toggles the sliding menu, first open, then closed.
		activity.findViewById(R.id.iv_face).performClick();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		activity.findViewById(R.id.iv_face).performClick();
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		controller.pause();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.titlebar).getVisibility());
	}

	private ContainerActivity openLogin(MainActivity main) {
		main.findViewById(R.id.tv_login).performClick();
		// next builds the ContainerActivity that the click started, or returns null if no activity
		// was started.
		return next(main);
	}

	private void submit(ContainerActivity login, String userName, String password) {
		((TextView) login.findViewById(R.id.et_username)).setText(userName);
		((TextView) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void loginFiresObserversAndLogoutTurnsBack() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(shows(main, "教研活动"));
		final ContainerActivity login = openLogin(main);
		submit(login, "zhangsan", "123456");
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				// Both must hold: the login screen finishes itself, and the main screen refreshes
				// through the login observers that AbstractService posts to the main looper.
				return login.isFinishing() && texts(main).contains("账号:zhangsan");
			}
		});
		assertTrue(texts(main).contains("张三"));
		assertFalse(main.findViewById(R.id.tv_login).isShown());
		// Opens the sliding menu so the logout item can be clicked.
		main.toggle();
		main.findViewById(R.id.tv_logout).performClick();
		// Runs the observer callback that logout posted, before the screen is checked.
		idle();
		assertNull(bbs().getCurrentUser());
		assertTrue(main.findViewById(R.id.tv_login).isShown());
		assertFalse(texts(main).contains("张三"));
	}

	@Test
	public void wrongPasswordAndEmptyFieldStayLoggedOut() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ContainerActivity login = openLogin(main);
		submit(login, "zhangsan", "");
		// Checked right after the click with no wait, so the empty-field toast must be shown
		// synchronously.
		assertEquals(login.getString(R.string.login_can_not_null), ShadowToast.getTextOfLatestToast());
		submit(login, "zhangsan", "wrong");
		// The wrong-password toast appears only after the background call answers; the screen must
		// then stay open with no current user.
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(login.isFinishing());
		assertNull(bbs().getCurrentUser());
	}
}
