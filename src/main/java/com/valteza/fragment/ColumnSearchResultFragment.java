/*
 * Searches the columns named by the "key" argument and lists their names as this
 * ProgressFragment's content. refresh runs the search through AsyncHelper, stores the result in
 * columnListResult and builds the adapter from the same data list. A tap then maps its position
 * back into that list. A column with isLeaf 1 opens its posts; any other column opens its
 * sub-columns.
 */
package com.valteza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valteza.activity.ContainerActivity;
import com.valteza.api.bean.bbs.ColumnBean;
import com.valteza.api.bean.bbs.ColumnListResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.service.impl.AbstractBBSService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The columns whose names hold the "key" argument; a tap opens the column as ColumnsFragment does.
 */
public class ColumnSearchResultFragment extends ProgressFragment implements AdapterView.OnItemClickListener {
	private AbstractBBSService bbsService;
	private ListView listView;
	private ColumnListResult columnListResult;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The service is created before refresh runs, because refresh's background call uses it.
		bbsService = AbstractBBSService.newInstance(getActivity());
		// super must run first, because it builds the container that setContentView fills.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		listView = new ListView(getActivity());
		listView.setOnItemClickListener(this);
		setContentView(listView);
		refresh();
		return view;
	}

	@Override
	public void refresh() {
		setContentShown(false);
		AsyncHelper.getInstance().async(new Callable<ColumnListResult>() {

			@Override
			public ColumnListResult call() throws Exception {
				// Asks for page 1 with the largest int as the size, so every match comes back in a
				// single page.
				return bbsService.searchColumns(getArguments().getString("key"), 1, Integer.MAX_VALUE);
			}
		}, new AsyncHelper.UIRunnable<ColumnListResult>() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ColumnListResult t) {
				// A null result means the call threw inside AsyncHelper. Both a null result and a
				// non-zero resultCode leave the previous list and columnListResult untouched.
				if (t != null && t.resultCode == 0) {
					columnListResult = t;
					List<String> names = new ArrayList<String>();
					for (ColumnBean columnBean : t.data) {
						names.add(columnBean.name);
					}
					listView.setAdapter(new ArrayAdapter<String>(listView.getContext(), android.R.layout.simple_list_item_1, names));
				}
				// The empty view shows only while no search has ever succeeded. A successful
				// search that finds no columns shows an empty list instead.
				setContentEmpty(columnListResult == null);
				setContentShown(true);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Adapter positions match data indexes, because the names were added in data order.
		ColumnBean columnBean = columnListResult.data.get(position);
		Intent it = new Intent(getActivity(), ContainerActivity.class);
		it.putExtra("title", columnBean.name);
		// An isLeaf value of 1 opens the column's posts, and any other value opens its
		// sub-columns.
		if (columnBean.isLeaf == 1) {
			it.putExtra("className", PostsFragment.class.getName());
			it.putExtra("bundleExtra1", PostsFragment.getBundle(columnBean.id));
		} else {
			it.putExtra("className", ColumnsFragment.class.getName());
			it.putExtra("bundleExtra1", ColumnsFragment.getBundle(columnBean.id));
		}
		startActivity(it);
	}
}
