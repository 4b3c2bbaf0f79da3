/*
 * Lists the exams of one category page by page and opens the one tapped. refresh() loads page 1
 * and replaces examListResult, more() fetches page + 1 and appends it, and both finish in
 * initView(), which binds the adapter only once onActivityCreated has set createView. Pulling down
 * reloads, and pulling up is offered only while dataCount exceeds the rows held. A tap asks for
 * login when no user is set; otherwise it starts ContainerActivity hosting ExamFragment, resuming
 * the latest answer batch when that batch qualifies.
 */
package com.valteza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.activity.ContainerActivity;
import com.valteza.adapter.ExamsAdapter;
import com.valteza.api.bean.exam.ExamListResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.machine.R;
import com.valteza.service.impl.AbstractExamService;
import com.valteza.tools.OpenActivityHelper;

import java.util.concurrent.Callable;

public class ExamsFragment extends ProgressFragment implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {

	private final static String CATEGORYID = "categoryId";
	private TitleBar titleBar;
	private PullToRefreshListView pullToRefreshListView;
	private ExamListResult examListResult;
	private ExamsAdapter myAdapter;
	private View contentView;
	private AbstractExamService abstractExamService;

	public static Fragment newFragment(int categoryId) {
		ExamsFragment fragment = new ExamsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(CATEGORYID, categoryId);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static Bundle getBundle(int categoryId) {
		Bundle bundle = new Bundle();
		bundle.putInt(CATEGORYID, categoryId);
		return bundle;
	}

	/**
	 * 0 when the fragment has no arguments or the key is absent.
	 */
	private int getCategoryId() {
		return getArguments() != null ? getArguments()
				.getInt(CATEGORYID, 0) : 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = (TitleBar) getActivity().getSystemService(
				"titlebar_service");
		abstractExamService = AbstractExamService.newInstance(getActivity());
		myAdapter = new ExamsAdapter(getActivity());
		// This load starts before the view exists. initView() changes nothing on screen until
		// createView is set, and onActivityCreated then shows a result already held.
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.listview_examscategory, container,
				false);
		pullToRefreshListView = (PullToRefreshListView) contentView
				.findViewById(com.valteza.api.R.id.listView);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setAdapter(myAdapter);
		pullToRefreshListView.setOnItemClickListener(this);
		pullToRefreshListView.getRefreshableView().setChoiceMode(
				ListView.CHOICE_MODE_NONE);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(contentView);
		if (getActivity() instanceof ContainerActivity)
			titleBar.setTitle(getString(R.string.exam_list));
		createView = true;
		if (hasData()) {
			initView();
		}
	}

	private boolean hasData() {
		// Any non-null result counts, since only replies with resultCode 0 are ever stored.
		return (examListResult != null);
	}

	private boolean hasMore() {
		// pagerCount is summed over the pages loaded while dataCount is the reply's total; for
		// example, 25 exams with 20 held still leaves more.
		return (examListResult != null && examListResult.dataCount > examListResult.pagerCount);
	}

	private boolean createView = false;

	@Override
	public void refresh() {
		super.refresh();
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}

		AsyncHelper.getInstance().async(new Callable<ExamListResult>() {
			@Override
			public ExamListResult call() throws Exception {
				// Page 1; the third argument -1 is passed as it stands.
				return abstractExamService.getExams(getCategoryId(), 1, -1);
			}
		}, new AsyncHelper.UIRunnable<ExamListResult>() {

			@Override
			public void run(ExamListResult t) {
				if (t != null && t.resultCode == 0) {
					// Resetting page makes the next more() ask for page 2.
					page = 1;
					examListResult = t;
				}
				initView();
			}

			@Override
			public void onPreExecute() {

			}
		});
	}

	/**
	 * Last page appended; it advances only on success, so a failed more() asks for the same page
	 * again.
	 */
	int page = 1;

	public void more() {
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}

		AsyncHelper.getInstance().async(new Callable<ExamListResult>() {
			@Override
			public ExamListResult call() throws Exception {
				// page is read when the background call runs, not when more() is called.
				return abstractExamService.getExams(getCategoryId(), page + 1,
						-1);
			}
		}, new AsyncHelper.UIRunnable<ExamListResult>() {

			@Override
			public void run(ExamListResult t) {
				if (t != null && t.resultCode == 0) {
					page += 1;
					// Appends to the held result, so more() relies on a result already stored by
					// refresh().
					examListResult.data.addAll(t.data);
					examListResult.pagerCount += t.pagerCount;
					examListResult.dataCount = t.dataCount;
				}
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
				// A successful reply with no rows replaces the whole content with a "no file" view
				// through setContentView instead of the list.
				if (examListResult.data != null && examListResult.data.size() > 0) {
					pullToRefreshListView.onRefreshComplete();
					myAdapter.setExamList(examListResult);
					myAdapter.notifyDataSetChanged();
					if (hasMore()) {// 有下一页
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					} else {
						pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				}else {
					View nullView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_category_null, null);
					TextView null_content = (TextView) nullView.findViewById(R.id.tv_null_content);
					null_content.setText(R.string.this_category_no_file);
					setContentView(nullView);
				}
				// The empty flag is cleared for both the list and the null view, since each is
				// real content.
				setContentEmpty(false);
				setContentShown(true);
			} else {
				setContentEmpty(true);
				setContentShown(true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		createView = false;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pulling down reloads from page 1 and discards the appended pages.
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		more();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Without a user only login is opened; nothing is recorded and no exam starts.
		if(abstractExamService.getCurrentUser()==null){
			OpenActivityHelper.login(getActivity());
		}else{
			abstractExamService.saveUserOperate("EVALUATING_CLICK_TEST_PAPER");
			// position - 1 skips the pull-to-refresh header row, which takes list row 0.
			ExamListResult.Exam.Item item = myAdapter.getItem(position-1);
			Intent intent = new Intent(getActivity(), ContainerActivity.class);  
			intent.putExtra("className", ExamFragment.class.getName());
			 // The last batch in the returned array is treated as the latest answer batch for this
			 // paper.
			 int[] answerbatches = abstractExamService.getAllAnswerbatches(item.examinationPaperId, item.examinationPaperNum);
			 // That batch is resumed only when its record is not history and it has no sync tasks;
			 // otherwise -1 is passed in its place.
			 if(answerbatches.length>0 
					 && !abstractExamService.getAnswerRecord(answerbatches[answerbatches.length-1]).isHistory
					 && abstractExamService.getSyncTaskInfo(answerbatches[answerbatches.length-1]).size() == 0){
				 intent.putExtra("bundleExtra1", ExamFragment.getBundle(item.examinationPaperId, item.examinationPaperNum, answerbatches[answerbatches.length-1]));
			 }else {
				 intent.putExtra("bundleExtra1", ExamFragment.getBundle(item.examinationPaperId, item.examinationPaperNum,-1));
			 }
			startActivity(intent);
		}

	}
}
