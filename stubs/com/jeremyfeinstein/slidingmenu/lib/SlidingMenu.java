/*
 * Stand-in for the SlidingMenu library, which no registry serves: a menu panel behind the content
 * panel; toggle() slides the content aside to show the menu and back.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	private final FrameLayout menu;
	private final FrameLayout content;
	private int touchModeAbove = TOUCHMODE_MARGIN;

	public SlidingMenu(Context context) {
		super(context);
		menu = new FrameLayout(context);
		content = new FrameLayout(context);
		addView(menu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		menu.setVisibility(View.INVISIBLE);
	}

	public void setMenu(View view) {
		menu.removeAllViews();
		menu.addView(view);
	}

	public void setContent(View view) {
		content.removeAllViews();
		content.addView(view);
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == View.VISIBLE;
	}

	/** Shows the menu and slides the content to the right, or the reverse. */
	public void toggle() {
		boolean show = !isMenuShowing();
		menu.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		content.setTranslationX(show ? getWidth() * 3 / 4 : 0);
	}

	/** Where a swipe may open the menu; this stand-in opens it by toggle() only. */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}
}
