/*
 * Shows a paged ranking list for one exam paper, picked by the paper id, paper number and counter
 * held in the fragment arguments. onCreate starts refresh() when no successful result is held, and
 * each async reply is stored in resultRankListResult and shown by initView(), which touches the
 * views only after onActivityCreated has set createView. Pulling from the start or the end calls
 * more() with the page just before startPage or just after endPage, and the reply is merged into
 * the held result so that startPage..endPage stays the loaded window. The tv_top20 view reloads
 * through top20(), which asks for 20-row pages instead.
 */
package com.valteza.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.activity.ContainerActivity;
import com.valteza.adapter.ResultRankingAdapter;
import com.valteza.api.bean.exam.ResultRankListResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.machine.R;
import com.valteza.service.bean.user.UserBean;
import com.valteza.service.impl.AbstractExamService;

import java.util.concurrent.Callable;

public class ExamResultRankingFragment extends ProgressFragment implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * Argument keys written by newFragment and getBundle and read back by the private getters.
	 */
	private final static String PAPERID = "paperId";
	private final static String PAPERNUM = "paperNum";
	private final static String COUNTER = "counter";
	private TitleBar titleBar;
	PullToRefreshListView pullToRefreshListView;
	ResultRankListResult resultRankListResult;
	ResultRankingAdapter myAdapter;
	AbstractExamService examService;
	View contentView;

	public static Fragment newFragment(int paperId, int paperNum, int counter) {
		ExamResultRankingFragment fragment = new ExamResultRankingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(PAPERID, paperId);
		bundle.putInt(PAPERNUM, paperNum);
		bundle.putInt(COUNTER, counter);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Same arguments as newFragment, but returned as a bare Bundle with no fragment attached.
	 */
	public static Bundle getBundle(int paperId, int paperNum, int counter) {
		Bundle bundle = new Bundle();
		bundle.putInt(PAPERID, paperId);
		bundle.putInt(PAPERNUM, paperNum);
		bundle.putInt(COUNTER, counter);
		return bundle;
	}

	private int getPaperId() {
		return getArguments() != null ? getArguments().getInt(PAPERID, 0) : 0;
	}

	private int getPaperNum() {
		return getArguments() != null ? getArguments().getInt(PAPERNUM, 0) : 0;
	}

	/**
	 * Falls back to -1, unlike paper id and number which fall back to 0, when there are no
	 * arguments or the key is absent.
	 */
	private int getCounter() {
		return getArguments() != null ? getArguments().getInt(COUNTER, -1) : -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = (TitleBar) getActivity().getSystemService(
				"titlebar_service");
		examService = AbstractExamService.newInstance(getActivity());
		myAdapter = new ResultRankingAdapter(getActivity());
		// A load starts only when no result with resultCode 0 is already held.
		if (!hasData()) {
			refresh();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.exam_result_ranking, container,
				false);
		contentView.findViewById(R.id.tv_top20).setOnClickListener(this);
		pullToRefreshListView = (PullToRefreshListView) contentView
				.findViewById(com.valteza.api.R.id.listView);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout startLabels = pullToRefreshListView
				.getLoadingLayoutProxy(true, false);
		startLabels
				.setPullLabel(getString(R.string.pull_to_refresh_pull_label2));
		startLabels
				.setRefreshingLabel(getString(R.string.pull_to_refresh_refreshing_label2));
		startLabels
				.setReleaseLabel(getString(R.string.pull_to_refresh_release_label2));
		// Pulling stays off until initView() picks a mode from the loaded page window.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		pullToRefreshListView.setAdapter(myAdapter);
		// The inflated layout is not returned here; it is kept in contentView and handed to
		// setContentView in onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(contentView);
		if (getActivity() instanceof ContainerActivity)
			titleBar.setTitle(getString(R.string.ranking2));
		// Before this flag is set initView() does nothing, so a load that finished early is shown
		// by the hasData() check below.
		createView = true;
		if (hasData()) {
			initView();
		}

	}

	/**
	 * 判断数据是否成功
	 * 
	 * @return
	 */
	private boolean hasData() {
		// A null result or a non-zero resultCode makes initView() show the empty state.
		return (resultRankListResult != null && resultRankListResult.resultCode == 0);
	}

	/**
	 * 判断是否具有上一页
	 * 
	 * @return
	 */
	private boolean hasUpPage() {
		// startPage and endPage bound the 10-row pages held, page 1 being the top of the ranking.
		return (resultRankListResult != null && resultRankListResult.startPage > 1);
	}

	/**
	 * 判断是否具有下一页
	 * 
	 * @return
	 */
	private boolean hasNextPage() {
		return (resultRankListResult != null && resultRankListResult.endPage < resultRankListResult.totalPage);
	}

	private boolean createView = false;

	@Override
	public void refresh() {
		super.refresh();
		// The progress state is shown only when nothing is on screen yet, so rows already shown
		// stay visible during a reload.
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}

		AsyncHelper.getInstance().async(new Callable<ResultRankListResult>() {
			@Override
			public ResultRankListResult call() throws Exception {
				// Page -1 is asked for, and the held window then comes from the startPage and
				// endPage of the reply.
				return examService.getExamDenseRank(getPaperId(),
						getPaperNum(), getCounter(), -1, 10);
			}
		}, new AsyncHelper.UIRunnable<ResultRankListResult>() {

			@Override
			public void run(ResultRankListResult t) {// 刷新,显示自己所在的条目
				// The whole held result is replaced, even by null or a failed reply, which
				// initView() then shows as empty.
				resultRankListResult = t;
				initView();
				UserBean currentUser = examService.getCurrentUser();
				// -1 when nobody is logged in; compared with each row's userId to scroll to the
				// user's own row.
				int user = currentUser == null ? -1 : currentUser.userId;
				if (resultRankListResult != null
						&& resultRankListResult.data != null) {
					for (int i = 0; i < resultRankListResult.data.size(); i++) {
						if (resultRankListResult.data.get(i).userId == user) {
							// List row 0 is the pull-to-refresh header, so data row i is list row i + 1.
							pullToRefreshListView.getRefreshableView()
									.setSelection(i + 1);
							break;
						}
					}
				}
			}

			@Override
			public void onPreExecute() {

			}
		});
	}

	public void more(final int page) {
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}

		AsyncHelper.getInstance().async(new Callable<ResultRankListResult>() {
			@Override
			public ResultRankListResult call() throws Exception {
				return examService.getExamDenseRank(getPaperId(),
						getPaperNum(), getCounter(), page, 10);
			}
		}, new AsyncHelper.UIRunnable<ResultRankListResult>() {

			@Override
			public void run(ResultRankListResult t) {// 更多，向上更多、向下更多

				boolean isUp = true;
				if (t != null && t.resultCode == 0) {
					// Example: with pages 3..4 held, a reply for page 2 sets startPage to 2 and is
					// prepended, while one for page 5 sets endPage to 5 and is appended; a reply
					// inside the window keeps isUp true and is prepended.
					if (t.currentPage < resultRankListResult.startPage) {// 向上更多
						resultRankListResult.startPage = t.currentPage;
						isUp = true;
					} else if (t.currentPage > resultRankListResult.endPage) {// 向下更多
						resultRankListResult.endPage = t.currentPage;
						isUp = false;
					}
					// totalPage and dataCount come from the latest reply, while pageCount is
					// summed so it counts every row held.
					resultRankListResult.totalPage = t.totalPage;
					if (isUp) {
						resultRankListResult.data.addAll(0, t.data);
					} else {
						resultRankListResult.data.addAll(t.data);
					}
					resultRankListResult.pageCount += t.pageCount;
					resultRankListResult.dataCount = t.dataCount;
				}
				initView();
				ListView listView = pullToRefreshListView.getRefreshableView();
				if (t != null) {
					// Prepending pushes the existing rows down by t.pageCount, so the selection is
					// moved by the same amount. Appending leaves them in place, and the selection too.
					if (isUp) {
						listView.setSelection(listView.getSelectedItemPosition()
								+ t.pageCount);
					} else {
						listView.setSelection(listView.getSelectedItemPosition());
					}
				}
			}

			@Override
			public void onPreExecute() {

			}
		});
	}

	private void top20() {
		// Unlike refresh() and more(), the progress state shows even when data is held, since the
		// whole list is replaced.
		if (createView) {
			setContentEmpty(true);
			setContentShown(false);
		}

		AsyncHelper.getInstance().async(new Callable<ResultRankListResult>() {
			@Override
			public ResultRankListResult call() throws Exception {
				// Page 1 with 20 rows per page.
				return examService.getExamDenseRank(getPaperId(),
						getPaperNum(), getCounter(), 1, 20);
			}
		}, new AsyncHelper.UIRunnable<ResultRankListResult>() {

			@Override
			public void run(ResultRankListResult t) {
				if (t != null) {
					// The 20-row pages are turned into the 10-row pages that more() asks for, for
					// example a total of 3 becomes 6 and the loaded page 1 ends at page 2.
					t.totalPage = t.totalPage * 2;
					t.endPage = t.endPage * 2;
				}
				resultRankListResult = t;
				initView();
			}

			@Override
			public void onPreExecute() {

			}
		});
	}

	private void initView() {
		if (createView) {
			if (hasData()) {
				pullToRefreshListView.onRefreshComplete();
				myAdapter.setResultRankListResult(resultRankListResult);
				myAdapter.notifyDataSetChanged();
				// Both directions open gives BOTH; only later pages gives PULL_FROM_END, which
				// calls more(endPage + 1); only earlier pages gives PULL_FROM_START; otherwise
				// pulling is off.
				if (hasNextPage() && hasUpPage()) {
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
				} else if (hasNextPage()) {// 有下一页
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				} else if (hasUpPage()) {// 有没有上一页
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
				setContentEmpty(false);
				setContentShown(true);
			} else {
				setContentEmpty(true);
				setContentShown(true);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Keeps a late async reply from making initView() touch the destroyed views.
		createView = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_top20:
			top20();
			break;

		default:
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Reachable only when initView() enabled pulling from the start, which needs a held result
		// with startPage above 1.
		more(resultRankListResult.startPage - 1);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		more(resultRankListResult.endPage + 1);
	}
}
