/*
 * Moves ContainerActivity's content view into a sliding menu whose menu side offers logout, and
 * shows MainFragment on first creation.
 */
package com.valteza.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valteza.fragment.MainFragment;
import com.valteza.machine.R;
import com.valteza.service.impl.AbstractBBSService;

/**
 * The launcher: MainFragment under the title bar, inside a sliding menu that holds the logout
 * entry.
 */
public class MainActivity extends ContainerActivity {
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first child of android.R.id.content is the layout set by the superclass, and it must
		// be detached before SlidingMenu can adopt it as content.
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
		View content = root.getChildAt(0);
		root.removeView(content);
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setContent(content);
		View menu = getLayoutInflater().inflate(R.layout.menu_sliding, null);
		menu.findViewById(R.id.tv_logout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After logging out, toggle slides the open menu shut.
				AbstractBBSService.newInstance(MainActivity.this).logout();
				toggle();
			}
		});
		slidingMenu.setMenu(menu);
		setContentView(slidingMenu);
		if (savedInstanceState == null) {
			showFragment(new MainFragment());
		}
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggle() {
		slidingMenu.toggle();
	}
}
