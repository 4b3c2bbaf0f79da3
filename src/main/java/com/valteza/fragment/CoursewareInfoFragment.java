package com.valteza.fragment;

import android.support.v4.app.Fragment;

/**
 * The courseware detail's list header: BookInfoFragment for the courseware type.
 */
public class CoursewareInfoFragment extends BookInfoFragment {

	public static Fragment newInstance(int resId) {
		return withId(new CoursewareInfoFragment(), resId);
	}

	@Override
	protected int getType() {
		return 1;
	}
}
