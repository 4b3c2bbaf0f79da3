/*
 * Shows one category's child columns as a pull-to-refresh list, pages more in on pull-up, and lets
 * a logged-in user follow or unfollow a column with each row's toggle. Loading starts in onCreate,
 * and results come back on the UI thread through AsyncHelper into columnListResult. initView draws
 * them only once createView is true, so results that arrive before or after the view exists are
 * kept but not drawn. Tapping a row opens a posts screen for a leaf column or another instance of
 * this fragment for a branch. The title-bar send-post menu and the search box open other screens
 * through ContainerActivity.
 */
package com.valteza.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.activity.ContainerActivity;
import com.valteza.adapter.ColumnsAdapter;
import com.valteza.api.bean.Result;
import com.valteza.api.bean.bbs.ColumnBean;
import com.valteza.api.bean.bbs.ColumnListResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.machine.R;
import com.valteza.service.impl.AbstractBBSService;
import com.valteza.tools.OpenActivityHelper;

import java.util.concurrent.Callable;

public class ColumnsFragment extends ProgressFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
	private static final String CATEGORYID = "categoryId";

	/**
	 * The id is stored under CATEGORYID, the key getBundle writes too.
	 */
	public static Fragment newFragment(int categoryId) {
		ColumnsFragment fragment = new ColumnsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(CATEGORYID, categoryId);
		fragment.setArguments(bundle);
		return fragment;
	}

	private AbstractBBSService bbsService;
	private ColumnsAdapter myAdapter;
	private TitleBar titleBar;
	private View rightMenu;
	private PullToRefreshListView pullToRefreshListView;
	private View contentView;
	private boolean createView = false;
	private ColumnListResult columnListResult;
	private AutoCompleteTextView auto_content;// 检索内容
	private ImageView iv_search;// 检索按键

	private int getCategoryId() {
		return (getArguments() != null) ? getArguments().getInt(CATEGORYID, 0) : 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = (TitleBar) getActivity().getSystemService("titlebar_service");
		bbsService = AbstractBBSService.newInstance(getActivity());
		myAdapter = new ColumnsAdapter(getActivity()) {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				// With no user, the list is redrawn, the login screen opens and no request is
				// sent.
				if (bbsService.getCurrentUser() == null) {
					notifyDataSetChanged();
					OpenActivityHelper.login(ColumnsFragment.this.getActivity());
					return;
				}
				// The toggle's tag must hold the row index as text, or parseInt throws.
				final int position = Integer.parseInt(buttonView.getTag().toString());
				AsyncHelper.getInstance().async(new Callable<Boolean>() {

					@Override
					public Boolean call() throws Exception {
						// The task returns the follow state the column is in afterwards. A
						// resultCode of 0 means the requested state took effect; a null or
						// non-zero result means the old state stays. Example: checking (isChecked
						// true) with resultCode 1 returns false.
						Result result = null;
						if (isChecked) {
							result = bbsService.collect(getItem(position).id, 2, -1);
						} else {
							result = bbsService.cancelCollect(getItem(position).id, 2, -1);
						}
						if (result != null) {
							return result.resultCode == 0 ? isChecked : !isChecked;
						}
						return !isChecked;
					}
				}, new AsyncHelper.UIRunnable<Boolean>() {

					@Override
					public void onPreExecute() {
					}

					@Override
					public void run(Boolean t) {
						// The item is updated before the activity check, so the data stays correct
						// even when the fragment has been detached.
						getItem(position).isFocus = t ? 1 : 0;
						if (ColumnsFragment.this.getActivity() == null) {
							return;
						}
						if (isChecked && t) {
							Toast.makeText(ColumnsFragment.this.getActivity(), "关注成功", Toast.LENGTH_LONG).show();
						} else if (!isChecked && !t){
							Toast.makeText(ColumnsFragment.this.getActivity(), "取消关注成功", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ColumnsFragment.this.getActivity(), isChecked ? "关注失败": "取消关注失败", Toast.LENGTH_LONG).show();
							notifyDataSetChanged();
						}
					}
				});
			}
		};
		// Loading starts before the view exists. initView ignores results until createView is set
		// in onActivityCreated, which then shows a result already held.
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is kept here and installed by setContentView in onActivityCreated;
		// the super view is what gets returned now.
		contentView = inflater.inflate(R.layout.listview_columns, container, false);
		auto_content = (AutoCompleteTextView) contentView.findViewById(R.id.et_book_search_content);
		auto_content.setHint(getString(R.string.search_key));// 检索

		iv_search = (ImageView) contentView.findViewById(R.id.iv_book_search_button);
		iv_search.setOnClickListener(this);

		pullToRefreshListView = (PullToRefreshListView) contentView.findViewById(com.valteza.api.R.id.listView);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setAdapter(myAdapter);
		pullToRefreshListView.setOnItemClickListener(this);
		pullToRefreshListView.getRefreshableView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		pullToRefreshListView.getRefreshableView().setDivider(new ColorDrawable(0));
		// Row gaps are 10dp converted to pixels for this screen's density.
		pullToRefreshListView.getRefreshableView().setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));

		rightMenu = inflater.inflate(R.layout.sendpost_menu, null);
		rightMenu.findViewById(R.id.tv_sendPost).setOnClickListener(this);
		// The menu is added on every view creation and removed in onDestroyView, so it is not
		// added twice.
		titleBar.addRightMenu(rightMenu);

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

	private boolean hasMore() {
		// pagerCount is the sum of rows loaded so far (see more). Example: dataCount 25 with two
		// pages of 10 gives 25 > 20, so pull-up stays on; after a third page of 5 it goes off.
		return columnListResult != null && columnListResult.dataCount > columnListResult.pagerCount;
	}

	/**
	 * Last page loaded. refresh resets it to 1 and each successful more() moves it up by one.
	 */
	int page = 1;

	@Override
	public void refresh() {
		super.refresh();
		// Before any data, a visible view switches to its loading state; a list already shown
		// stays while reloading.
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<ColumnListResult>() {

			@Override
			public ColumnListResult call() throws Exception {
				return bbsService.getColumn(getCategoryId(), 1, -1);
			}
		}, new AsyncHelper.UIRunnable<ColumnListResult>() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ColumnListResult t) {
				// A failed reload keeps the old list. initView runs in either case so the pull
				// indicator can finish.
				if (t != null && t.resultCode == 0) {
					page = 1;
					columnListResult = t;
				}
				initView();
			}
		});

	}

	/**
	 * Only reached by pull-up, which initView enables only when hasMore is true, so
	 * columnListResult is non-null here.
	 */
	public void more() {
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<ColumnListResult>() {

			@Override
			public ColumnListResult call() throws Exception {
				// Asks for the page after the last one loaded; page changes only on success, so a
				// failure can be retried.
				return bbsService.getColumn(getCategoryId(), page + 1, -1);
			}
		}, new AsyncHelper.UIRunnable<ColumnListResult>() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ColumnListResult t) {
				if (t != null && t.resultCode == 0) {
					page++;
					columnListResult.data.addAll(t.data);
					columnListResult.pagerCount += t.pagerCount;
					// The total comes from the newest response, while the loaded count grows by
					// this page's rows.
					columnListResult.dataCount = t.dataCount;
				}
				initView();
			}
		});
	}

	@SuppressWarnings("deprecation") 
	private void initView() {
		if (createView) {
			if (hasData()) {
				pullToRefreshListView.onRefreshComplete();
				myAdapter.setColumnListResult(columnListResult);
				myAdapter.notifyDataSetChanged();
				if (hasMore()) {
					// BOTH turns on pull-up paging; PULL_FROM_START leaves only pull-down reload.
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				} else {
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
				setContentEmpty(false);
				setContentShown(true);
			} else {
				setContentEmpty(true);
				// With no data the empty state is shown instead of the loading state.
				setContentShown(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_sendPost:
			// Sending a post needs a user; otherwise the login screen opens.
			if (bbsService.getCurrentUser() == null) {
				OpenActivityHelper.login(getActivity());
			} else {
				bbsService.saveUserOperate("COMMUNITY_POSTED");
				Intent intent = new Intent(getActivity(), ContainerActivity.class);
				intent.putExtra("title", getString(R.string.sendPost));
				intent.putExtra("className", SendPostFragment.class.getName());
				// ContainerActivity builds the fragment named by className and hands it
				// bundleExtra1.
				intent.putExtra("bundleExtra1", SendPostFragment.getBundle(getCategoryId()));
				startActivity(intent);
			}
			break;
		case R.id.iv_book_search_button:
			String content = auto_content.getText().toString();
			if (content == null || "".equals(content)) {
				Toast.makeText(getActivity(), getString(R.string.search_content_can_not_null), Toast.LENGTH_SHORT).show();
			} else {
				toSearch(content);
			}

			break;
		}
	}

	private void toSearch(String content) {
		Intent intent = new Intent(getActivity(), ContainerActivity.class);
		intent.putExtra("title", getString(R.string.search_result));
		intent.putExtra("className", ColumnSearchResultFragment.class.getName());
		Bundle mBundle = new Bundle();
		mBundle.putString("key", content);
		intent.putExtra("bundleExtra1", mBundle);
		startActivity(intent);
	}

	@Override
	public void onDestroyView() {
		// The menu leaves before the view goes. createView is cleared so later async results stop
		// touching the released views.
		titleBar.removeRightMenu(rightMenu);
		super.onDestroyView();
		createView = false;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		more();
	}

	/**
	 * Same key as newFragment; onItemClick uses it to open a child column in another instance.
	 */
	public static Bundle getBundle(int categoryId) {
		Bundle bundle = new Bundle();
		bundle.putInt(CATEGORYID, categoryId);
		return bundle;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int headCount = pullToRefreshListView.getRefreshableView().getHeaderViewsCount();
		// Positions count header views first, so they are subtracted and taps on headers are
		// ignored.
		if (position >= headCount) {
			ColumnBean columnBean = myAdapter.getItem(position - headCount);
			Intent it = new Intent(getActivity(), ContainerActivity.class);
			it.putExtra("title", columnBean.name);
			// isLeaf 1 opens the column's posts; any other value opens its children, so the tree
			// is walked one screen at a time.
			if (columnBean.isLeaf == 1) {
				it.putExtra("className", PostsFragment.class.getName());
				it.putExtra("bundleExtra1", PostsFragment.getBundle(columnBean.id));
			} else {
				it.putExtra("className", ColumnsFragment.class.getName());
				it.putExtra("bundleExtra1", getBundle(columnBean.id));
			}
			startActivity(it);
		}
	}

}
