/*
 * Shows a courseware's detail screen as a pull-to-refresh sticky-header list. The list header
 * hosts a CoursewareInfoFragment, and the adapter switches among introduction, comments and
 * watch-history tabs above download progress controls. Each tab's data is fetched in the
 * background through AsyncHelper and ResourceService, kept in its own field, and pushed into the
 * adapter by initData; later visits to a tab reuse the adapter's copy unless a pull or
 * refreshActivity reloads it. Comments and watch history are paged, and pull-up appends the next
 * page. Download state arrives through the ProgressCallBack methods, which restyle the controls,
 * while button clicks go to the info fragment's ProgressCallBack or open a DialogActivity whose
 * answer returns in onActivityResult.
 */
package com.valteza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valteza.activity.BookCommentActivity;
import com.valteza.activity.DialogActivity;
import com.valteza.adapter.BookDetailAdapter;
import com.valteza.api.bean.resource.CommentListResult;
import com.valteza.api.bean.resource.CoursewareWatchHistoryResult;
import com.valteza.api.bean.resource.ResourceResult;
import com.valteza.callback.ProgressCallBack;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.test.view.PullToRefreshStickyListHeadersListView;
import com.valteza.machine.R;
import com.valteza.service.ResourceService;
import com.valteza.service.impl.AbstractResourceService;

import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as the list's pull listener, as the info fragment's RefreshActivity target, and as a
 * download listener that mirrors download state in this screen's progress controls.
 */
public class CoursewareDetailFragment extends ProgressFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<StickyListHeadersListView>, CoursewareInfoFragment.RefreshActivity,
		ProgressCallBack.DownloadStateCallBack,ProgressCallBack{

	/**
	 * Extra keys for the comment screen's intent; TYPE is sent as 1 there.
	 */
	public static final String TYPE = "type";
	public static final String COURSEWAREID = "coursewareId";

	private View headerView;
	/**
	 * Courseware id used by every ResourceService call; -1 when the fragment has no arguments.
	 */
	private int resId;
	/**
	 * Info fragment placed in the header; if it implements ProgressCallBack it also receives this
	 * screen's download commands.
	 */
	private Fragment fragment;
	private View contentView;

	/**
	 * True only between onActivityCreated and onDestroyView; results arriving outside that window
	 * are stored in the fields but not drawn.
	 */
	private boolean createView = false;
	private BookDetailAdapter myAdapter;
	private ResourceResult resourceResult;
	private CommentListResult commentListResult;
	private CoursewareWatchHistoryResult watchHistoryResult;
	private ResourceService resourceService;
	private int page = 1, watchHistoryPage = 1;
	private PullToRefreshStickyListHeadersListView listView;
	private TextView tv_progress;
	private LinearLayout llyt_progress;
	private ImageView iv_startOrPause;
	private ImageView iv_delete;
	private ProgressBar pb_progress;
	/**
	 * Stays null when the info fragment is not a ProgressCallBack, so every use is null-checked.
	 */
	private ProgressCallBack progressCallBack;
	// 介绍
	private final int INTRODUCE = 1;
	// 评论
	private final int COMMENT = 2;
	// 谁看
	private final int WATCH_HISTORY = 3;

	/**
	 * Tab the user last activated, -1 before any; the pull handlers and initData's pull-mode
	 * choice read this field, not the adapter's tab.
	 */
	private int tab = -1;
	/**
	 * Tag values for iv_startOrPause: "start" resumes a stopped download, "pause" stops a running
	 * one, "again" asks to download anew. The download callbacks set the tag and onClick reads it.
	 */
	private String[] tags = { "start", "pause" ,"again"};
	/**
	 * Request code for the redownload dialog, separate from 1001 (delete dialog) and 1002 (comment
	 * screen).
	 */
	private final int AGAIN_DOWNLOAD_REQUEST_CODE = 11100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceService = AbstractResourceService.newInstance(getActivity());
		// Bundle.getInt gives 0 when arguments exist but lack the key, so -1 only marks missing
		// arguments.
		resId = (getArguments() == null) ? -1 : getArguments().getInt(COURSEWAREID);
		// The adapter starts on the introduction tab and calls back into these hooks when its tab
		// buttons are used.
		myAdapter = new BookDetailAdapter(getActivity(), INTRODUCE) {

			@Override
			public void startActivity() {
				Intent intent = new Intent(getActivity(), BookCommentActivity.class);
				intent.putExtra(COURSEWAREID, resId);
				intent.putExtra(TYPE, 1);
				intent.putExtra("title",
						getString(R.string.courseware_comment));
				intent.putExtra("showHomeBtn", true);
				// The comment screen's answer is matched as request 1002 with result 2002 in
				// onActivityResult.
				startActivityForResult(intent, 1002);
			}

			@Override
			public void activiteIntroduce() {
				tab = INTRODUCE;
				myAdapter.setTab(INTRODUCE);
				// The adapter's copy is filled only by initData, so a tab switch fetches only if
				// nothing has been shown for that tab yet.
				if (myAdapter.getResourceResult() == null)
					refresh();
				else {
					initView(INTRODUCE);
				}
			}

			public void activiteComment() {
				tab = COMMENT;
				myAdapter.setTab(COMMENT);
				if (myAdapter.getCommentListResult() == null)
					refreshComments();
				else {
					initView(COMMENT);
				}
			}

			@Override
			public void activiteWhoWatch() {
				tab = WATCH_HISTORY;
				myAdapter.setTab(WATCH_HISTORY);
				if (myAdapter.getWatchHistoryResult() == null)
					refreshWatchHistory();
				else {
					initView(WATCH_HISTORY);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.activity_book_detail2, container, false);
		// The reused layout's own title bar is hidden inside this fragment.
		contentView.findViewById(R.id.titlebar2).setVisibility(View.GONE);
		llyt_progress = (LinearLayout) contentView.findViewById(R.id.llyt_progress);
		tv_progress = (TextView) contentView.findViewById(R.id.tv_progress);
		iv_startOrPause = (ImageView) contentView.findViewById(R.id.iv_start_or_pause);
		iv_delete = (ImageView) contentView.findViewById(R.id.iv_download_delete);
		iv_startOrPause.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		pb_progress = (ProgressBar) contentView.findViewById(R.id.pb_book_download);
		listView = (PullToRefreshStickyListHeadersListView) contentView.findViewById(R.id.list);

		// Inflated without a parent; its container2 view receives the info fragment.
		headerView = inflater.inflate(R.layout.container2, null);

		fragment = CoursewareInfoFragment.newInstance(resId);
		// The transaction commits asynchronously, but the fragment instance already exists, so the
		// ProgressCallBack check below works at once.
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container2, fragment).commit();
		if (fragment != null && fragment instanceof ProgressCallBack) {
			progressCallBack = (ProgressCallBack) fragment;
		}
		listView.getRefreshableView().addHeaderView(headerView);
		listView.getRefreshableView().setAdapter(myAdapter);
		listView.setOnRefreshListener(this);
		// Returns ProgressFragment's frame; contentView is attached to it later in
		// onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void refreshActivity() {
		// activiteIntroduce switches to the introduction tab and fetches it only if uncached,
		// while comments and watch history are always reloaded.
		myAdapter.activiteIntroduce();
		refreshComments();
		refreshWatchHistory();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(contentView);
		// Set after setContentView so initView can now draw into contentView.
		createView = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Comments are reloaded only when the comment screen reports a successful post; this also
		// resets page to 1.
		if (1002 == requestCode && 2002 == resultCode) {
			boolean isCommentSuccess = data.getBooleanExtra("isCommentSuccess", false);
			if (isCommentSuccess) {
				myAdapter.setTab(COMMENT);
				refreshComments();
			}
		}
		// 删除下载
		if (1001 == requestCode && 2001 == resultCode) {
			// 0 is the dialog's positive button; -1 covers cancel and a missing extra.
			int returnButton = data.getIntExtra("returnButton", -1);
			switch (returnButton) {
			case 0:
				// Hides this screen's progress controls first, then tells the info fragment to
				// delete the download.
				downloadDelete();
				if (progressCallBack != null) {
					progressCallBack.downloadDelete();
				}
				break;
			case -1:
				// 取消操作
				break;
			default:
				break;
			}
		}

		if (AGAIN_DOWNLOAD_REQUEST_CODE == requestCode && 2001 == resultCode) {
			int returnButton = data.getIntExtra("returnButton", -1);
			switch (returnButton) {
			case 0:
				if (progressCallBack != null) {
					// Redownload deletes the old download before starting a new one.
					progressCallBack.downloadDelete();
					progressCallBack.downloadStart();
				}
				break;
			case -1:
				// 取消操作
				break;
			default:
				break;
			}
		}
		
	}
	
	@Override
	public void refresh() {
		// The loading view replaces the list only when nothing is cached; otherwise old content
		// stays visible while the reload runs.
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}

		AsyncHelper.getInstance().async(new Callable<ResourceResult>() {
			@Override
			public ResourceResult call() throws Exception {
				return resourceService.getResource(resId, 1);
			}
		}, new AsyncHelper.UIRunnable<ResourceResult>() {
			@Override
			public void run(ResourceResult t) {
				resourceResult = t;
				// Runs even when t is null, in which case initView shows the empty state.
				initView(INTRODUCE);
			}

			@Override
			public void onPreExecute() {

			}
		});
	}

	private void refreshComments() {
		if (createView && !hasComments()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<CommentListResult>() {
			@Override
			public CommentListResult call() throws Exception {
				return resourceService.getComments(resId, 1, -1);
			}
		}, new AsyncHelper.UIRunnable<CommentListResult>() {

			@Override
			public void run(CommentListResult t) {
				// page counts the comment pages, watchHistoryPage the watch-history ones. Each full
				// reload resets its own to 1, and more()/moreWatchHistory() read it for the next page.
				page = 1;
				// Replaces the whole list, dropping pages appended by more().
				commentListResult = t;
				initView(COMMENT);
			}

			@Override
			public void onPreExecute() {
			}
		});
	}

	private void refreshWatchHistory() {
		if (createView && !hasWatchHistory()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<CoursewareWatchHistoryResult>() {
			@Override
			public CoursewareWatchHistoryResult call() throws Exception {
				return resourceService.getWatchHistory(resId, 1, -1);
			}
		}, new AsyncHelper.UIRunnable<CoursewareWatchHistoryResult>() {

			@Override
			public void onPreExecute() {

			}

			@Override
			public void run(CoursewareWatchHistoryResult t) {
				watchHistoryPage = 1;
				watchHistoryResult = t;
				initView(WATCH_HISTORY);
			}
		});

	}

	private boolean hasData() {
		return resourceResult != null;
	}

	private boolean hasComments() {
		return commentListResult != null;
	}

	private boolean hasWatchHistory() {
		return watchHistoryResult != null;
	}

	private void more() {
		AsyncHelper.getInstance().async(new Callable<CommentListResult>() {
			@Override
			public CommentListResult call() throws Exception {
				// page is read when the task runs and only advances on resultCode 0, so a failed
				// page is requested again on the next pull-up.
				return resourceService.getComments(resId, page + 1, -1);
			}
		}, new AsyncHelper.UIRunnable<CommentListResult>() {

			@Override
			public void run(CommentListResult t) {

				if (t != null && t.resultCode == 0) {
					page++;
					commentListResult.data.addAll(t.data);
					// pageCount is summed over fetched pages so hasMore can compare it with
					// dataCount. With dataCount 25 and pages of 10, 10 and 5, the sums 10 and 20
					// allow more, while 25 ends paging.
					commentListResult.pageCount += t.pageCount;
					commentListResult.dataCount = t.dataCount;
				}
				// Called even on failure so initData can end the pull indicator; a null or failed
				// page leaves the list unchanged.
				initView(COMMENT);
			}

			@Override
			public void onPreExecute() {

			}
		});
	}

	private void moreWatchHistory() {
		AsyncHelper.getInstance().async(new Callable<CoursewareWatchHistoryResult>() {
			@Override
			public CoursewareWatchHistoryResult call() throws Exception {
				return resourceService.getWatchHistory(resId, watchHistoryPage + 1, -1);
			}
		}, new AsyncHelper.UIRunnable<CoursewareWatchHistoryResult>() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void run(CoursewareWatchHistoryResult t) {
				if (t != null && t.resultCode == 0) {
					// Same paging rule as more(): the counter advances and counts accumulate only
					// on resultCode 0.
					watchHistoryPage++;
					watchHistoryResult.data.addAll(t.data);
					watchHistoryResult.pageCount += t.pageCount;
					watchHistoryResult.dataCount = t.dataCount;
				}
				initView(WATCH_HISTORY);
			}
		});
	}

	/**
	 * Any tab with data goes through initData, which updates all three results at once. A tab
	 * without data shows the empty state. Nothing happens while the view is not created, including
	 * ending a pull.
	 */
	private void initView(int id) {
		if (createView) {
			switch (id) {
			case INTRODUCE:
				if (hasData()) {
					initData();
				} else {
					setContentEmpty(true);
					setContentShown(true);
				}
				break;

			case COMMENT:
				if (hasComments()) {
					initData();
				} else {
					setContentEmpty(true);
					setContentShown(true);
				}
				break;

			case WATCH_HISTORY:
				if (hasWatchHistory()) {
					initData();
				} else {
					setContentEmpty(true);
					setContentShown(true);
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Every result is handed over regardless of tab; the adapter chooses what to render by its own
	 * tab.
	 */
	public void initData() {
		myAdapter.setCommentListResult(commentListResult);
		myAdapter.setResourceResult(resourceResult);
		myAdapter.setWatchHistoryResult(watchHistoryResult);
		myAdapter.notifyDataSetChanged();
		
		listView.onRefreshComplete();
		// Introduce has no paging, so pulling is turned off. The other tabs allow pull-up only
		// while hasMore()/hasMoreWatchHistory() report unseen entries. onRefreshComplete runs first so a
		// running pull indicator ends before the mode changes.
		if (INTRODUCE == myAdapter.getTab()) {
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
		} else {
			if (tab == COMMENT) {
				if (hasMore()) {
					listView.setMode(PullToRefreshBase.Mode.BOTH);
				} else {
					listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			} else {
				if (hasMoreWatchHistory()) {
					listView.setMode(PullToRefreshBase.Mode.BOTH);
				} else {
					listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		}
		setContentEmpty(false);
		setContentShown(true);
	}

	private boolean hasMore() {
		// dataCount is the server's total and pageCount the number received so far; with 25 and
		// 20, pull-up stays enabled.
		return commentListResult != null && commentListResult.dataCount > commentListResult.pageCount;
	}

	private boolean hasMoreWatchHistory() {
		return watchHistoryResult != null && watchHistoryResult.dataCount > watchHistoryResult.pageCount;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_start_or_pause:
			// The tag is null until a download callback runs, so until then a click on this button
			// does nothing.
			if (tags[0].equals(v.getTag())) {
				if (progressCallBack != null) {
					progressCallBack.downloadContinue();
				}
			}
			if (tags[1].equals(v.getTag())) {
				if (progressCallBack != null) {
					progressCallBack.downloadStop();
				}
			}
			if (tags[2].equals(v.getTag())) {
				// Confirmation is handled in onActivityResult under AGAIN_DOWNLOAD_REQUEST_CODE.
				DialogActivity.dialogStringBean dialog = new DialogActivity.dialogStringBean();
				dialog.title = getString(R.string.again_download_title);
				dialog.content = getString(R.string.again_download_content);
				dialog.positive = getString(R.string.ensure);
				dialog.negative = getString(R.string.cance);
				Intent intent = new Intent(getActivity(), DialogActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("dialogStringBean", dialog);
				intent.putExtras(mBundle);
				startActivityForResult(intent, AGAIN_DOWNLOAD_REQUEST_CODE);
			}
			break;
		case R.id.iv_download_delete:
			if (progressCallBack != null) {
				// The download is stopped before the dialog opens; cancelling leaves it stopped,
				// and confirming deletes it via request 1001.
				progressCallBack.downloadStop();
			}
			// dialog
			DialogActivity.dialogStringBean dialog = new DialogActivity.dialogStringBean();
			dialog.title = getString(R.string.delete_task);
			dialog.content = getString(R.string.you_want_delete_download_task_really);
			dialog.positive = getString(R.string.delete);
			dialog.negative = getString(R.string.cance);
			Intent intent = new Intent(getActivity(), DialogActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("dialogStringBean", dialog);
			intent.putExtras(mBundle);
			startActivityForResult(intent, 1001);
			break;

		default:
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
		// Pull-down on the introduction tab does nothing, and initData keeps pulling disabled
		// there.
		switch (tab) {
		case INTRODUCE:

			break;
		case COMMENT:
			refreshComments();
			break;
		case WATCH_HISTORY:
			refreshWatchHistory();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
		switch (tab) {
		case INTRODUCE:

			break;
		case COMMENT:
			more();
			break;
		case WATCH_HISTORY:
			moreWatchHistory();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Later async results will update fields but skip drawing until the view is created again.
		createView = false;
	}

	@Override
	public void downloadSuccess() {
		// After success the button shows the redownload icon and its click opens the redownload
		// dialog.
		iv_startOrPause.setTag(tags[2]);
		iv_startOrPause.setImageResource(R.drawable.download_again);
		llyt_progress.setVisibility(View.VISIBLE);
		tv_progress.setVisibility(View.VISIBLE);
	}

	/**
	 * Failure leaves the controls as they were.
	 */
	@Override
	public void downloadFailure() {

	}

	@Override
	public void downloading(int progress) {
		pb_progress.setProgress(progress);
		// Shows the value as a percentage, e.g. 42 becomes "42%".
		tv_progress.setText(progress + "%");
	}

	@Override
	public void downloadStart() {
		// progressbar_style marks a running download; downloadStop switches to progressbar_style2.
		pb_progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_style));
		iv_startOrPause.setImageResource(R.drawable.download_pause);
		iv_startOrPause.setTag(tags[1]);
		llyt_progress.setVisibility(View.VISIBLE);
		tv_progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void downloadContinue() {
		pb_progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_style));
		iv_startOrPause.setImageResource(R.drawable.download_pause);
		iv_startOrPause.setTag(tags[1]);
		llyt_progress.setVisibility(View.VISIBLE);
		tv_progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void downloadStop() {
		pb_progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_style2));
		iv_startOrPause.setImageResource(R.drawable.download_start);
		// Tag "start" makes the next click resume via downloadContinue.
		iv_startOrPause.setTag(tags[0]);
		llyt_progress.setVisibility(View.VISIBLE);
		tv_progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void downloadDelete() {
		// Only visibility changes; the button tag and bar value stay as they were.
		llyt_progress.setVisibility(View.GONE);
		tv_progress.setVisibility(View.GONE);
	}

}
