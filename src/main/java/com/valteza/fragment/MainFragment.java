package com.valteza.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.machine.R;

/**
 * The main page: shows CommunityFragment and lets it set up the title bar while the page is in
 * front.
 */
public class MainFragment extends Fragment {
	private TitleBar titleBar;

	/** A page of the main screen that sets up and takes back the title bar. */
	public interface CallBack {
		void createMenu(TitleBar titleBar);

		void destroyMenu(TitleBar titleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		titleBar = (TitleBar) getActivity().getSystemService("titlebar_service");
		FrameLayout view = new FrameLayout(getActivity());
		view.setId(R.id.main_content);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getFragmentManager().findFragmentById(R.id.main_content) == null) {
			getFragmentManager().beginTransaction().add(R.id.main_content, new CommunityFragment()).commit();
		}
	}

	private CallBack getPage() {
		Fragment page = getFragmentManager().findFragmentById(R.id.main_content);
		return page instanceof CallBack ? (CallBack) page : null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getPage() != null) {
			getPage().createMenu(titleBar);
		}
	}

	@Override
	public void onPause() {
		if (getPage() != null) {
			getPage().destroyMenu(titleBar);
		}
		super.onPause();
	}
}
