/*
 * Lists the post titles of the column named by the columnId argument as this ProgressFragment's
 * content. refresh loads the posts through AsyncHelper, keeps the result in posts and builds the
 * adapter from the same data list. A tap opens PostFragment in ContainerActivity for the post at
 * the tapped position.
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
import com.valteza.api.bean.ListResult;
import com.valteza.api.bean.bbs.PostResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.machine.R;
import com.valteza.service.impl.AbstractBBSService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The titles of one column's posts, newest first; a tap opens the post.
 */
public class PostsFragment extends ProgressFragment implements AdapterView.OnItemClickListener {
	private static final String COLUMNID = "columnId";

	public static Bundle getBundle(int columnId) {
		Bundle bundle = new Bundle();
		bundle.putInt(COLUMNID, columnId);
		return bundle;
	}

	private AbstractBBSService bbsService;
	private ListView listView;
	/**
	 * The last successful result, kept so that a tap's position can be mapped to a post id. A
	 * later failed load does not clear it.
	 */
	private ListResult<PostResult> posts;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		bbsService = AbstractBBSService.newInstance(getActivity());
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
		AsyncHelper.getInstance().async(new Callable<ListResult<PostResult>>() {

			@Override
			public ListResult<PostResult> call() throws Exception {
				// Page 1 with the largest int as the size, so all of the column's posts come back
				// in one page.
				return bbsService.getPosts(getArguments().getInt(COLUMNID), 1, Integer.MAX_VALUE);
			}
		}, new AsyncHelper.UIRunnable<ListResult<PostResult>>() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ListResult<PostResult> t) {
				// A null result, meaning the call threw, or a non-zero resultCode keeps the
				// previous list.
				if (t != null && t.resultCode == 0) {
					posts = t;
					List<String> titles = new ArrayList<String>();
					for (PostResult post : t.data) {
						titles.add(post.title);
					}
					listView.setAdapter(new ArrayAdapter<String>(listView.getContext(), android.R.layout.simple_list_item_1, titles));
				}
				// The empty view shows only while no load has ever succeeded; zero posts show an
				// empty list instead.
				setContentEmpty(posts == null);
				setContentShown(true);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent it = new Intent(getActivity(), ContainerActivity.class);
		// Every post opens under the same fixed title string, not under its own title.
		it.putExtra("title", getString(R.string.community_postTitle));
		it.putExtra("className", PostFragment.class.getName());
		// Positions match data indexes, because the titles were added in data order.
		it.putExtra("bundleExtra1", PostFragment.getBundle(posts.data.get(position).id));
		startActivity(it);
	}
}
