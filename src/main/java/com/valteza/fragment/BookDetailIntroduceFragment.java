/*
 * Shows a book's introduction text inside a ProgressFragment. onCreate starts an async fetch of
 * the resource whose id is stored under "coursewareId" in the arguments. initView writes the
 * result's memo, as HTML with a leading indent, into the text view. createView, set in
 * onActivityCreated, decides whether a result can be drawn, so whichever of fetch completion or
 * onActivityCreated comes last does the drawing.
 */
package com.valteza.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteza.api.bean.resource.ResourceItemBean;
import com.valteza.api.bean.resource.ResourceResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.machine.R;
import com.valteza.service.ResourceService;
import com.valteza.service.impl.AbstractResourceService;

import java.util.concurrent.Callable;

public class BookDetailIntroduceFragment extends ProgressFragment {
	private View view;
	private ResourceService resourceService;
	private TextView tv_introduce;
	private ResourceResult resourceResult;
	private boolean createView = false;
	/**
	 * Stores the id under the same key that getResId reads, so instances made any other way need
	 * that argument.
	 */
	public static Fragment newInstance(int resId) {
		Fragment fragment = new BookDetailIntroduceFragment();
		Bundle mBundle = new Bundle();
		mBundle.putInt("coursewareId", resId);
		fragment.setArguments(mBundle);
		return fragment;
	}
	private int getResId(){
		return getArguments().getInt("coursewareId");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceService = AbstractResourceService.newInstance(getActivity());
		// The fetch starts before any view exists. initView ignores the result until
		// onActivityCreated has set createView, and onActivityCreated shows a result already held.
		refresh();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_bookdetail_introduce, container, false);
		tv_introduce = (TextView) view.findViewById(R.id.tv_book_introduce);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(view);
		createView=true;
		if (hasData()) {
			initView();
		}
	}

	private boolean hasData() {
		return resourceResult != null;
	}

	public void refresh() {
		super.refresh();

		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}

		AsyncHelper.getInstance().async(new Callable<ResourceResult>() {

			@Override
			public ResourceResult call() throws Exception {
				// getResId is read on the worker thread at each call.
				return resourceService.getResource(getResId(), 2);
			}

		}, new AsyncHelper.UIRunnable<ResourceResult>() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ResourceResult result) {
				// A null result is stored too; initView then shows the empty state.
				resourceResult = result;
				initView();
			}
		});

	}

	private void initView() {
		if(createView){
		if (hasData()) {
			ResourceItemBean data = resourceResult.data;
			// Eight non-breaking spaces indent the memo's first line. A null data bean yields an
			// empty paragraph with only that indent.
			tv_introduce.setText(Html.fromHtml("<p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + (data == null ? "" : data.memo) + "</p>"));
			setContentEmpty(false);
			setContentShown(true);
		} else {
			setContentEmpty(true);
			setContentShown(true);
		}
		}
	}

}
