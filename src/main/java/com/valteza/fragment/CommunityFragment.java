/*
 * Builds the community home screen: a header with the login state and avatar, and a sticky-header
 * list of top-level columns (category 0) with five counts passed to the adapter. Two separate
 * async loads fill counts and columnListResult, and each calls initView, which draws only while
 * createView is true. A login observer registered in onCreate reloads the counts and rebinds the
 * header whenever the login changes, until onDestroy. As a MainFragment.CallBack it hides the
 * shared title bar while shown and restores it afterwards. The avatar and login text open the
 * sliding menu or the login screen.
 */
package com.valteza.fragment;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.MainActivity;
import com.valteza.adapter.CommunityAdapter;
import com.valteza.api.bean.ListResult;
import com.valteza.api.bean.bbs.ColumnBean;
import com.valteza.api.bean.bbs.ColumnListResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.test.view.PullToRefreshStickyListHeadersListView;
import com.valteza.comm.util.BitmapUtils;
import com.valteza.machine.R;
import com.valteza.service.bean.user.UserBean;
import com.valteza.service.impl.AbstractBBSService;

import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CommunityFragment extends ProgressFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<StickyListHeadersListView>, MainFragment.CallBack, View.OnClickListener {

	View contentView;
	View headerView;
	CommunityAdapter communityAdapter;
	PullToRefreshStickyListHeadersListView listView;
	boolean createView = false;
	ColumnListResult columnListResult;
	AbstractBBSService bbsService;
	/**
	 * Runs on a login change: initView rebinds the header at once, and the counts follow when
	 * refreshUserInfo's task returns.
	 */
	DataSetObserver dataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			super.onChanged();
			refreshUserInfo();
			initView();
		}

	};
	/**
	 * Five counts, all zero until the first load. The index order is the one built in
	 * refreshUserInfo.
	 */
	int[] counts = new int[5];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bbsService = AbstractBBSService.newInstance(getActivity());
		// Registered before the first load so a login change is never missed; it is removed only
		// in onDestroy.
		bbsService.registerLoginObserver(dataSetObserver);
		refreshUserInfo();
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_community, container, false);
		listView = (PullToRefreshStickyListHeadersListView) contentView.findViewById(R.id.list);
		headerView = inflater.inflate(R.layout.head_community, null);
		headerView.findViewById(R.id.tv_login).setOnClickListener(this);
		headerView.findViewById(R.id.iv_face).setOnClickListener(this);
		listView.getRefreshableView().addHeaderView(headerView);
		communityAdapter = new CommunityAdapter(getActivity());
		listView.getRefreshableView().setAdapter(communityAdapter);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(contentView);
		createView = true;
		if (hasData()) {
			initView();
		}
	}

	private boolean hasData() {
		return columnListResult != null;
	}

	private void refreshUserInfo() {
		AsyncHelper.getInstance().async(new Callable<int[]>() {

			@Override
			public int[] call() throws Exception {
				// The five requests run one after another in a single background task. Positions 0
				// to 2 and 4 are getCollect types 1, 2, 3 and 4; position 3 is attentionColumn.
				return new int[] {
						getCount(bbsService.getCollect(1, 1, Integer.MAX_VALUE)),
						getCount(bbsService.getCollect(2, 1, Integer.MAX_VALUE)),
						getCount(bbsService.getCollect(3, 1, Integer.MAX_VALUE)),
						getCount(bbsService.attentionColumn(1, Integer.MAX_VALUE)),
						getCount(bbsService.getCollect(4, 1, Integer.MAX_VALUE)), };
			}

			// A null or failed response counts as 0, so one failing request does not hide the
			// other counts.
			private int getCount(ListResult listResult) {
				return listResult != null && listResult.resultCode == 0 ? listResult.dataCount : 0;
			}
		}, new AsyncHelper.UIRunnable<int[]>() {

			@Override
			public void onPreExecute() {

			}

			@Override
			public void run(int[] t) {
				// The whole array is replaced and passed to the adapter on the next initView with
				// data.
				counts = t;
				initView();
			}
		});

	}

	@Override
	public void refresh() {
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<ColumnListResult>() {

			@Override
			public ColumnListResult call() throws Exception {
				return bbsService.getColumn(0, 1, Integer.MAX_VALUE);
			}
		}, new AsyncHelper.UIRunnable<ColumnListResult>() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ColumnListResult t) {
				// Whatever comes back is stored. A null result makes hasData false, so the empty
				// state is shown even over a list that was already loaded.
				columnListResult = t;
				initView();
			}
		});

	}

	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * A missing or failed avatar URL shows the face2 drawable.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.face2).showImageOnFail(R.drawable.face2)
			.displayer(new BitmapDisplayer() {

				@Override
				public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
					// The bitmap is made round, padded 2 pixels on each side, then passed with the
					// face2_border resource to BitmapUtils.createBitmap.
					imageAware.setImageBitmap(BitmapUtils.createBitmap(
							BitmapUtils.addPadding(BitmapUtils.toRoundBitmap(bitmap), new int[] { 2, 2, 2, 2 }),
							BitmapFactory.decodeResource(getResources(), R.drawable.face2_border)));
				}
			}).build();

	/**
	 * The header is rebound from the current user on each call, so a login change shows even
	 * before the list reloads.
	 */
	private void initView() {
		if (createView) {
			UserBean userBean = bbsService.getCurrentUser();
			TextView tv_login = (TextView) headerView.findViewById(R.id.tv_login);
			TextView tv_name = (TextView) headerView.findViewById(R.id.tv_name);
			TextView tv_username = (TextView) headerView.findViewById(R.id.tv_username);
			ImageView iv_face = (ImageView) headerView.findViewById(R.id.iv_face);
			if (userBean != null) {
				tv_login.setVisibility(View.INVISIBLE);
				tv_name.setVisibility(View.VISIBLE);
				tv_name.setText(userBean.name);
				tv_username.setVisibility(View.VISIBLE);
				tv_username.setText("账号:" + userBean.userName);
				imageLoader.displayImage(userBean.picUrl, iv_face, options);
			} else {
				tv_login.setVisibility(View.VISIBLE);
				tv_name.setVisibility(View.INVISIBLE);
				tv_name.setText("");
				tv_username.setVisibility(View.INVISIBLE);
				tv_username.setText("账号:");
				iv_face.setImageResource(R.drawable.face2);
			}
			if (hasData()) {
				// Counts go in before the column list so one notify draws both.
				communityAdapter.setCounts(counts);
				communityAdapter.setColumnList(columnListResult);
				communityAdapter.notifyDataSetChanged();
				setContentEmpty(false);
				setContentShown(true);
			} else {
				setContentEmpty(true);
				setContentShown(true);
			}
			// Reached with or without data, so a pull-down always ends its indicator.
			listView.onRefreshComplete();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Headers come first in the positions, so the header view is skipped and the index is
		// shifted into the adapter's range.
		int headCount = listView.getRefreshableView().getHeaderViewsCount();
		if (position >= headCount) {
			ColumnBean columnBean = communityAdapter.getItem(position - headCount);
			Intent it = new Intent(getActivity(), ContainerActivity.class);
			it.putExtra("title", columnBean.name);
			// isLeaf 1 opens the column's posts; otherwise a ColumnsFragment lists its children.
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

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
		refreshUserInfo();
		refresh();
	}

	/**
	 * Left empty: the whole column list comes in one request, so there is no page to add.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		createView = false;
	}

	@Override
	public void onDestroy() {
		// The observer stays while the view is away, so the counts follow a login change and a
		// new view shows them; it is removed with the fragment.
		bbsService.unregisterLoginObserver(dataSetObserver);
		super.onDestroy();
	}

	@Override
	public void createMenu(TitleBar titleBar) {
		// The title bar is hidden while this screen is current; destroyMenu shows it again.
		titleBar.getTitleBarView().getView().setVisibility(View.GONE);
		// This cast assumes a MainActivity host. Full-screen touch mode lets a swipe anywhere open
		// the sliding menu.
		SlidingMenu slidingMenu = ((MainActivity) getActivity()).getSlidingMenu();
		if (slidingMenu != null) {
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}

	@Override
	public void destroyMenu(TitleBar titleBar) {
		titleBar.getTitleBarView().getView().setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_face:
			// The avatar toggles the sliding menu only when the host is a MainActivity.
			if(getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).toggle();
			}
			break;
		case R.id.tv_login:
			// Login opens in ContainerActivity with no bundle; the login observer then refreshes
			// this screen.
			Intent it = new Intent(getActivity(), ContainerActivity.class);
			it.putExtra("title", getString(R.string.login));
			it.putExtra("className", LoginFragment.class.getName());
			startActivity(it);
			break;
		default:
			break;
		}
	}
}
