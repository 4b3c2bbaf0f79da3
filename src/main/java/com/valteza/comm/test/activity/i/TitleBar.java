package com.valteza.comm.test.activity.i;

import android.view.View;

/**
 * The title bar of the hosting activity, served as "titlebar_service".
 */
public interface TitleBar {

	void setTitle(String title);

	void addRightMenu(View view);

	void removeRightMenu(View view);

	TitleBarView getTitleBarView();

	interface TitleBarView {
		View getView();
	}
}
