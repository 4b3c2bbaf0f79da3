/*
 * Shows one book's detail screen: a pull-to-refresh list with sticky headers, whose header holds a
 * BookInfoFragment, whose adapter switches between an introduction tab and a comments tab, and a
 * download progress strip. Resource details and comment pages are fetched off the UI thread
 * through AsyncHelper and stored in resourceResult and commentListResult. initView then passes
 * both to the adapter through initData. The createView flag gates every redraw, so a result that
 * arrives while no view exists is stored but not drawn. Download callbacks update the strip and
 * tag the start/pause button, and onClick reads that tag to choose continue, stop or a re-download
 * dialog.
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
import com.valteza.api.bean.resource.ResourceResult;
import com.valteza.callback.ProgressCallBack;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.comm.test.view.PullToRefreshStickyListHeadersListView;
import com.valteza.machine.R;
import com.valteza.service.impl.AbstractResourceService;

import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BookDetailFragment extends ProgressFragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<StickyListHeadersListView>, BookInfoFragment.RefreshActivity,ProgressCallBack.DownloadStateCallBack,ProgressCallBack{

	/**
	 * Argument key that onCreate reads the resource id from, and also the extra key used to pass
	 * that id to BookCommentActivity.
	 */
	public static final String COURSEWAREID = "coursewareId";
	public static final String TYPE = "type";
	/** Fragment */
	private Fragment fragment;
	/** ListView */
	private PullToRefreshStickyListHeadersListView listView;
	private BookDetailAdapter myAdapter;

	private AbstractResourceService resourceService;

	private View contentView;
	/** 详情 */
	private ResourceResult resourceResult;
	private CommentListResult commentListResult;

	/** 下载进度显示的控件 */
	private LinearLayout llyt_progress;
	/** 下载进度显示的进度值 */
	private TextView tv_progress;
	/** 下载进度显示的Bar */
	private ProgressBar pb_progress;
	/** 开始与暂停 */
	private ImageView iv_startOrPause;
	/** 取消下载 */
	private ImageView iv_delete;
	/** ListViewKeader用于加载fragment管理下载通知传递过来数据 */
	private View headerView;
	
	/**
	 * True only between onActivityCreated and onDestroyView. initView and the loading-state calls
	 * in refresh and refreshComments check it before touching the view.
	 */
	private boolean createView = false;
	/**
	 * Last comment page loaded. refreshComments resets it to 1, and more() advances it only after a
	 * successful response.
	 */
	private int page = 1;
	/**
	 * Tab ids shared with the adapter: getTab is compared against them in initData, and initView
	 * switches on them.
	 */
	private final int INTRODUCE = 1;
	private final int COMMENT = 2;
	/**
	 * Read once in onCreate, so the fragment must be created with an arguments Bundle. Without
	 * one, getArguments() is null and onCreate throws. A Bundle lacking the key yields 0.
	 */
	private int resId;
	/**
	 * Set only when the hosted info fragment implements ProgressCallBack. Every download command
	 * sent from this screen is null-checked against it and skipped when it is absent.
	 */
	private ProgressCallBack progressCallBack;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceService = AbstractResourceService.newInstance(getActivity());
		resId = getArguments().getInt(COURSEWAREID);
		// Each tab action first sets the tab, then fetches only when the adapter has no copy yet.
		// Otherwise it redraws from the cached result without a network call.
		myAdapter = new BookDetailAdapter(getActivity(), COMMENT) {

			public void startActivity() {
				Intent intent = new Intent(getActivity(), BookCommentActivity.class);
				intent.putExtra(COURSEWAREID, resId);
				intent.putExtra(TYPE,2);
				intent.putExtra("title", getString(R.string.book_comment));
				intent.putExtra("showHomeBtn", true);
				// onActivityResult matches this 1002 request code against result 2002 to reload
				// the comments.
				BookDetailFragment.this.startActivityForResult(intent, 1002);
			}

			public void activiteWhoWatch() {
			}

			public void activiteIntroduce() {
				myAdapter.setTab(INTRODUCE);
				// This checks the adapter's copy, not the field; the adapter receives data only
				// through initData, so a fetched but undrawn result still triggers a fetch.
				if (myAdapter.getResourceResult() == null) {
					refresh();
				} else {
					initView(INTRODUCE);
				}
			}

			public void activiteComment() {
				myAdapter.setTab(COMMENT);
				if (myAdapter.getCommentListResult() == null) {
					refreshComments();
				} else {
					initView(COMMENT);
				}
			}
		};
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.activity_book_detail2, container, false);
		contentView.findViewById(R.id.titlebar2).setVisibility(View.GONE);
		llyt_progress = (LinearLayout) contentView.findViewById(R.id.llyt_progress);
		tv_progress = (TextView) contentView.findViewById(R.id.tv_progress);
		iv_startOrPause = (ImageView) contentView.findViewById(R.id.iv_start_or_pause);
		iv_delete = (ImageView) contentView.findViewById(R.id.iv_download_delete);
		iv_startOrPause.setOnClickListener(this);
		iv_delete.setOnClickListener(this);
		pb_progress = (ProgressBar) contentView.findViewById(R.id.pb_book_download);
		listView = (PullToRefreshStickyListHeadersListView) contentView.findViewById(R.id.list);
		// The header has no parent at inflation. The info fragment goes through the activity's
		// fragment manager into R.id.container2, and commit() only schedules that transaction.
		headerView = inflater.inflate(R.layout.container2, null);
		fragment = BookInfoFragment.newInstance(resId);
		getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container2, fragment).commit();
		if(fragment != null && fragment instanceof ProgressCallBack){
			progressCallBack = (ProgressCallBack) fragment;
		}
		listView.getRefreshableView().addHeaderView(headerView);
		listView.getRefreshableView().setAdapter(myAdapter);
		listView.setOnRefreshListener(this);
		// Runs on every view creation, so a recreated view records the operation again.
		resourceService.saveUserOperate("BOOKS_DETAILS");
		// Returns the base class's view. contentView is attached only in onActivityCreated through
		// setContentView.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void refreshActivity() {
		myAdapter.activiteIntroduce();
		refreshComments();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Nothing is redrawn here. A result stored before this point appears only on the next
		// initView call.
		setContentView(contentView);
		createView = true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A confirmed comment switches to the comments tab and reloads from page 1, replacing any
		// appended pages.
		if (1002 == requestCode && 2002 == resultCode) {
			boolean isCommentSuccess = data.getBooleanExtra("isCommentSuccess", false);
			if (isCommentSuccess) {
				myAdapter.setTab(COMMENT);
				refreshComments();
			}
		}
		// The delete dialog returns its button under "returnButton". Only 0 hides the strip and
		// deletes in the info fragment. Any other value, including the -1 default, leaves the
		// download as onClick left it, already stopped.
		if (1001 == requestCode && 2001 == resultCode) {
			int returnButton = data.getIntExtra("returnButton", -1);
			switch (returnButton) {
			case 0:
				downloadDelete();
				if(progressCallBack != null){
					progressCallBack.downloadDelete();
				}
				break;
			default:
				break;
			}

		}
		if (AGAIN_DOWNLOAD_REQUEST_CODE == requestCode && 2001 == resultCode) {
			int returnButton = data.getIntExtra("returnButton", -1);
			switch (returnButton) {
			case 0:
				// Delete runs before start, so the re-download begins from a removed task.
				if(progressCallBack != null){
					progressCallBack.downloadDelete();
					progressCallBack.downloadStart();
				}
				break;
			default:
				break;
			}

		}
	}

	public void refresh() {
		// The loading state is shown only when there is no cached result, so a reload keeps the
		// old content visible until the new one arrives.
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}

		AsyncHelper.getInstance().async(new Callable<ResourceResult>() {

			@Override
			public ResourceResult call() throws Exception {
				return resourceService.getResource(resId, 2);
			}

		}, new AsyncHelper.UIRunnable<ResourceResult>() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ResourceResult result) {
				// A null result is stored too. initView then finds no data and shows the empty
				// state.
				resourceResult = result;
				initView(INTRODUCE);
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
				// Always fetches page 1. The page counter is reset only when this answer arrives.
				return resourceService.getComments(resId, 1, -1);
			}

		}, new AsyncHelper.UIRunnable<CommentListResult>() {

			@Override
			public void run(CommentListResult result) {
				// Replaces the whole list, discarding pages that more() appended.
				page = 1;
				commentListResult = result;
				initView(COMMENT);
			}

			@Override
			public void onPreExecute() {
			}

		});
	}

	private boolean hasData() {
		return resourceResult != null;
	}

	private boolean hasComments() {
		return commentListResult != null;
	}

	private void more() {
		AsyncHelper.getInstance().async(new Callable<CommentListResult>() {
			@Override
			public CommentListResult call() throws Exception {
				// Asks for the page after the last loaded one. With page 1 it requests 2, and page
				// moves to 2 only on success, so a failed pull asks for 2 again.
				return resourceService.getComments(resId, page + 1, -1);
			}
		}, new AsyncHelper.UIRunnable<CommentListResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(CommentListResult result) {
				// Only resultCode 0 is merged. A failed or null answer leaves the list and page
				// unchanged.
				if (result != null && 0 == result.resultCode) {
					page++;
					commentListResult.data.addAll(result.data);
					// pageCount is summed across merged pages while dataCount takes the latest
					// value. hasMore compares them: 10 + 10 = 20 against a dataCount of 25 keeps
					// pull-up enabled, and against 20 it turns pull-up off.
					commentListResult.pageCount += result.pageCount;
					commentListResult.dataCount = result.dataCount;
				}
				// Runs even after a failed page, so initData still calls onRefreshComplete and the
				// pull indicator stops.
				initView(COMMENT);
			}
		});

	}

	/**
	 * id INTRODUCE is the introduction and COMMENT the comments. Other ids, or a call before the
	 * view exists, do nothing.
	 */
	private void initView(int id) {
		if (createView) {
			switch (id) {
			case INTRODUCE:
				// Both cases end in initData, which draws both results; the case only decides
				// which result must be present.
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
			default:
				break;
			}
		}
	}

	/**
	 * Hands both results to the adapter, even if one is null, then picks the pull mode from the
	 * adapter's tab. The introduction disables pulling. Comments allow pull-down always and
	 * pull-up only while hasMore holds.
	 */
	public void initData() {
		myAdapter.setCommentListResult(commentListResult);
		myAdapter.setResourceResult(resourceResult);
		myAdapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		if (INTRODUCE == myAdapter.getTab()) {
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
		} else if (hasMore()) {
			listView.setMode(PullToRefreshBase.Mode.BOTH);
		} else {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
		setContentEmpty(false);
		setContentShown(true);
	}

	private boolean hasMore() {
		// False when no comments are loaded, so pull-up is never offered without a list to append
		// to.
		return commentListResult != null && commentListResult.dataCount > commentListResult.pageCount;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_start_or_pause:
			// The button's tag is set by the download callbacks: "start" after downloadStop,
			// "pause" after downloadStart or downloadContinue, and "again" after downloadSuccess.
			// Before any callback the tag is null and no branch matches.
			if(tags[0].equals(v.getTag()) && progressCallBack != null){
				progressCallBack.downloadContinue();
			}
			if (tags[1].equals(v.getTag()) && progressCallBack != null) {
				progressCallBack.downloadStop();
			}
			if (tags[2].equals(v.getTag())) {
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
			// Stops the download before asking. If the dialog does not return button 0, the
			// download stays stopped.
			if(progressCallBack != null){
				progressCallBack.downloadStop();
			}
			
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
		refreshComments();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
		more();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that fetches finishing after the view is gone store their result without
		// drawing.
		createView = false;
	}

	@Override
	public void downloadSuccess() {
		iv_startOrPause.setTag(tags[2]);
		iv_startOrPause.setImageResource(R.drawable.download_again);
		llyt_progress.setVisibility(View.VISIBLE);
		tv_progress.setVisibility(View.VISIBLE);
	}

	@Override
	public void downloadFailure() {
	}

	@Override
	public void downloading(int progress) {
		 // The percentage is shown as text: 42 gives "42%".
		 pb_progress.setProgress(progress);
	     tv_progress.setText(progress + "%");
	}

	@Override
	public void downloadStart() {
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
		 // Paused state uses the second progress drawable and tags the button "start", so the next
		 // click continues the download.
		 pb_progress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_style2));
		 iv_startOrPause.setImageResource(R.drawable.download_start);
		 iv_startOrPause.setTag(tags[0]);
	     llyt_progress.setVisibility(View.VISIBLE);
	     tv_progress.setVisibility(View.VISIBLE);
	}
	@Override
	public void downloadDelete() {
		llyt_progress.setVisibility(View.GONE);
		tv_progress.setVisibility(View.GONE);
	}

	/**
	 * Order matters: onClick and the download callbacks refer to these by index 0, 1 and 2.
	 */
	private String[] tags={"start","pause","again"};
	/**
	 * Request code for the re-download dialog; onActivityResult tells it apart from 1001 and 1002.
	 */
	private final int AGAIN_DOWNLOAD_REQUEST_CODE = 11100;

}
