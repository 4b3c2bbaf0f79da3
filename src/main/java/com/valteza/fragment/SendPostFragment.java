/*
 * A compose screen for a new forum post. onCreate loads the selectable columns in the background,
 * and the result fills the spinner, preselecting the column whose id was passed in the arguments.
 * Choosing a column replaces the @-mention candidates with that column's principalInfo and clears
 * earlier picks. Images, from the camera or the album after a crop and an optional compression,
 * and audio, recorded while the audio icon is held, are added to attachBeans, which the attachment
 * list shows. The title-bar menu item submits the title, content, attachment paths and mentioned
 * ids through bbsService, and on success the new post opens in ContainerActivity.
 */
package com.valteza.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valteza.ValtezaConfig;
import com.valteza.activity.ContainerActivity;
import com.valteza.adapter.AtAdapter;
import com.valteza.adapter.AttachAdapter;
import com.valteza.adapter.SelectColumnAdapter;
import com.valteza.api.bean.bbs.AttachBean;
import com.valteza.api.bean.bbs.ColumnBean;
import com.valteza.api.bean.bbs.ColumnListResult;
import com.valteza.api.bean.bbs.PostResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.AudioCaptureManager;
import com.valteza.comm.test.activity.i.Camera;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.machine.R;
import com.valteza.service.BBSService;
import com.valteza.service.impl.AbstractBBSService;
import com.valteza.tools.FaceTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 
 * 描述：发表新帖
 * 
 */
public class SendPostFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * Argument key shared by newFragment, getBundle and getCategoryId, so all three must use this
	 * same constant.
	 */
	private static final String CATEGORYID = "categoryId";
	private TitleBar titleBar;
	private View rightMenu;
	private Spinner sp_column;
	private SelectColumnAdapter columnAdapter;
	private BBSService bbsService;
	private ColumnListResult columnListResult;
	AudioCaptureManager audioCaptureManager;
	AudioCaptureManager.AudioCapture audioCapture;
	AnimationDrawable animationDrawable;
	Camera camera;
	Dialog atListDialog;
	int[] atedList;
	EditText et_title,et_content;
	FaceTools facetools;
	PopupWindow popupWindow;
	List<String> atList = new ArrayList<String>();
	List<AttachBean> attachBeans = new ArrayList<AttachBean>();
	AttachAdapter attachAdapter;
	ListView listView;
	List<ColumnBean.Teacher> principalInfo;
	
	public static Fragment newFragment(int categoryId) {
		Fragment f = new SendPostFragment();
		Bundle b = new Bundle();
		b.putInt(CATEGORYID, categoryId);
		f.setArguments(b);
		return f;
	}

	/**
	 * Builds the same arguments as newFragment for a caller that creates the fragment itself and
	 * attaches the bundle later.
	 */
	public static Bundle getBundle(int categoryId) {
		Bundle b = new Bundle();
		b.putInt(CATEGORYID, categoryId);
		return b;
	}

	/**
	 * Missing arguments and a missing key both give 0, which initView reads as "no preselection".
	 */
	private int getCategoryId() {
		if (getArguments() != null) {
			return getArguments().getInt(CATEGORYID, 0);
		}
		return 0;
	}

	/**
	 * The spinner adapter is built from columnListResult.data in the same order, so the selected
	 * position indexes the matching column directly.
	 */
	private int getSendPostCategoryId() {
		return columnListResult.data.get(sp_column.getSelectedItemPosition()).id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar, audio recorder and camera are looked up on the host activity under these
		// custom service names, so the host must hand out objects of these types for the casts to
		// hold.
		titleBar = (TitleBar) getActivity().getSystemService(
				"titlebar_service");
		audioCaptureManager = (AudioCaptureManager) getActivity()
				.getSystemService("audiocapture_service");
		camera = (Camera) getActivity()
				.getSystemService("camera_service");
		bbsService = AbstractBBSService.newInstance(getActivity());
		// The adapter is given the attachBeans list itself, so addImage and addAudio only have to
		// add to that list and call notifyDataSetChanged.
		attachAdapter = new AttachAdapter(getActivity());
		attachAdapter.setAttachList(attachBeans);
		// Column loading starts here, before the view exists, and its callback later fills the
		// spinner through initView.
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// One menu is added to the shared title bar per view creation, and onDestroyView removes
		// that same instance.
		rightMenu = inflater.inflate(R.layout.sendpost_menu, null);
		((TextView) (rightMenu.findViewById(R.id.tv_sendPost)))
				.setText(R.string.complete);
		rightMenu.findViewById(R.id.tv_sendPost).setOnClickListener(this);
		titleBar.addRightMenu(rightMenu);
		return inflater.inflate(R.layout.sendpost, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.iv_audio).setOnClickListener(this);
		view.findViewById(R.id.iv_audio).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean res = false;
				// Returning true on ACTION_DOWN keeps the rest of the gesture, including
				// ACTION_UP, on this view. A parent that takes the gesture over sends
				// ACTION_CANCEL instead, which ends the recording as a release does.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Message 0 shows the recorder popup and starts capturing, and message 1 stops
					// the capture and stores the file.
					showRecorderDialogHandler.sendEmptyMessage(0);
					res = true;
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					showRecorderDialogHandler.sendEmptyMessage(1);
				}
				
				return res;
			}
		});
		view.findViewById(R.id.iv_smile).setOnClickListener(this);
		view.findViewById(R.id.iv_image).setOnClickListener(this);
		view.findViewById(R.id.iv_at).setOnClickListener(this);
		et_title = (EditText)view.findViewById(R.id.et_title);
		et_content = (EditText)view.findViewById(R.id.et_content);
		facetools = new FaceTools(getActivity(), 77, et_content);
		// This id comes from a different R class than the other views in this layout.
		listView = (ListView)view.findViewById(com.valteza.api.R.id.listView);
		listView.setAdapter(attachAdapter);
		sp_column = (Spinner) view.findViewById(R.id.sp_column);
		sp_column.setOnItemSelectedListener(this);
	}

	/**
	 * The column fetch runs off the UI thread, and run() receives its result on the UI thread. A
	 * fragment that is no longer attached ignores the result.
	 */
	private void refresh() {
		AsyncHelper.getInstance().async(new Callable<ColumnListResult>() {
			@Override
			public ColumnListResult call() throws Exception {
				return bbsService.getSendPostColumns();
			}

		}, new AsyncHelper.UIRunnable<ColumnListResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ColumnListResult t) {
				if (getActivity() == null) {
					return;
				}
				columnListResult = t;
				initView();
			}
		});
	}

	/**
	 * Example: with categoryId 12 and column ids [5, 12, 9], selection becomes 1. With no match it
	 * stays 0, and if ids repeat, the last match wins. setSelection then triggers onItemSelected,
	 * which loads that column's mention list.
	 */
	private void initView() {
		if (columnListResult != null && columnListResult.data != null
				&& columnListResult.data.size() > 0) {
			List<String> datas = new ArrayList<String>();
			for (int i = 0; i < columnListResult.data.size(); i++) {
				datas.add(columnListResult.data.get(i).name);
			}
			columnAdapter = new SelectColumnAdapter(getActivity(), datas);
			sp_column.setAdapter(columnAdapter);
			int selection = 0;
			int categoryId = getCategoryId();
			if (categoryId != 0) {
				for (int i = 0; i < datas.size(); i++) {
					if (columnListResult.data.get(i).id == categoryId) {
						selection = i;
					}
				}
			}
			sp_column.setSelection(selection);
		} else {
			// With no columns, the spinner is left without an adapter.
			Toast.makeText(getActivity(), "没有可以选择的栏目！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDestroyView() {
		titleBar.removeRightMenu(rightMenu);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_smile:
			if (facetools.getFaceState()) {
				facetools.dissFace();
			} else {
				facetools.showFace();
			}
			break;
		case R.id.iv_image:
			sendImage();
			break;
		case R.id.iv_at:
			showAtList();
			break;
		case R.id.tv_sendPost:
			sendPost();
			break;
		}
	}
	
	/**
	 * Only empty strings are rejected, so whitespace-only text passes. The background call reads
	 * both fields again, together with the selected column.
	 */
	private void sendPost() {
		String title = et_title.getText().toString();
		String content = et_content.getText().toString();
		if (title == null || "".equals(title) || content == null
				|| "".equals(content)) {
			Toast.makeText(getActivity(), "标题或者内容不能为空", Toast.LENGTH_SHORT).show();
		}else{
			
			AsyncHelper.getInstance().async(new Callable<PostResult>(){

				@Override
				public PostResult call() throws Exception {
					// The loop runs from the end, but each slot i is filled from element i, so
					// paths keep the attachment order. Each name is the last segment of its path.
					if(attachBeans.size() > 0){
						String[] paths = new String[attachBeans.size()];
						String[] names = new String[attachBeans.size()];
						for (int i = attachBeans.size() - 1; i >= 0; i--) {
							paths[i] = attachBeans.get(i).url;
							names[i] = new File(paths[i]).getName();
						}
						return bbsService.post(getSendPostCategoryId(),
								et_title.getText().toString(), et_content.getText().toString(),
								paths,names,atedList);
					}else{
						// Without attachments, both arrays are sent as null rather than empty.
						return bbsService.post(getSendPostCategoryId(),
								et_title.getText().toString(), et_content.getText().toString(),
								null,null,atedList);
					}
				}
				
			},new AsyncHelper.UIRunnable<PostResult>() {
				@Override
				public void onPreExecute() {
				}

				@Override
				public void run(PostResult t) {
					// Only resultCode 0 counts as success. It closes this screen and opens the new
					// post by its returned id. Any other result, or null, leaves the form open
					// with no message. A screen already left does nothing.
					if (getActivity() == null) {
						return;
					}
					if(t != null && t.resultCode == 0){
						getActivity().finish();
						// finish() only schedules the close, so the activity is still usable here
						// as the context for the new intent.
						Intent intent = new Intent(getActivity(),ContainerActivity.class);
						intent.putExtra("title", getString(R.string.community_postTitle));
						intent.putExtra("className", PostFragment.class.getName());
						intent.putExtra("bundleExtra1", PostFragment.getBundle(t.id));
						startActivity(intent);
					}
				}
			});
			
			
		}
	}

	/**
	 * The dialog is assembled inside show(). Its cancel control is wired but hidden, and outside
	 * touches do not close it, so a choice normally ends it.
	 */
	private void sendImage() {
		new Dialog(getActivity(), R.style.MyTransparent) {
			@Override
			public void show() {
				setCanceledOnTouchOutside(false);
				setContentView(R.layout.activity_dialog2);
				getLayoutInflater().inflate(
						R.layout.dialog_content_choosepic,
						(ViewGroup) findViewById(R.id.content), true);
				TextView title = (TextView) findViewById(R.id.dialog_title);
				title.setText(R.string.notice);
				findViewById(R.id.tv_takePicture).setOnClickListener(
						onClickListener);
				findViewById(R.id.tv_photoAlbum).setOnClickListener(
						onClickListener);
				findViewById(R.id.dialog_top_cance).setOnClickListener(
						onClickListener);
				findViewById(R.id.dialog_top_cance).setVisibility(View.INVISIBLE);
				findViewById(R.id.llyt_panel).setVisibility(View.GONE);
				super.show();
			}

			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.dialog_top_cance:
						dismiss();
						break;
					case R.id.tv_takePicture:
						chooseImage(0);
						dismiss();
						break;
					case R.id.tv_photoAlbum:
						chooseImage(1);
						dismiss();
						break;
					}
				}
			};
		}.show();
	}

	/**
	 * form 0 takes a new photo, and any other value picks from the album. Both write to mediaFile
	 * and then run the same crop-and-store chain.
	 */
	private void chooseImage(int form) {

		final File mediaStorageDir = new File(ValtezaConfig.getInstance()
				.getCachePath());
		// All three files share one second-resolution timestamp and differ only by prefix: IMG_
		// for the capture, IMG_WS_ for the crop and IMG_WS_YS_ for the compressed copy.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		final File mediaFile = new File(mediaStorageDir.getPath()
				+ File.separator + "IMG_" + timeStamp + ".jpg");
		final File croppedFile = new File(mediaStorageDir.getPath()
				+ File.separator + "IMG_WS_" + timeStamp + ".jpg");
		final File compressedFile = new File(mediaStorageDir.getPath()
				+ File.separator + "IMG_WS_YS_" + timeStamp + ".jpg");

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				camera.crop(mediaFile.getPath(), croppedFile.getPath(), 0, 0, 0,
						0, new Runnable() {
							@Override
							public void run() {
								// 256 * 1024 = 262144 bytes. A larger crop is compressed at
								// quality 50 and the compressed copy is attached, otherwise the
								// crop itself is attached.
								if (croppedFile.length() > 256 * 1024) {
									camera.compress(croppedFile.getPath(),
											compressedFile.getPath(), 50,
											new Runnable() {
												@Override
												public void run() {
													_upload(compressedFile.getPath());
												}
											}, null);
								} else {
									_upload(croppedFile.getPath());
								}
							}

							private void _upload(String filePath) {
								addImage(filePath);
							}
						}, null);
			}
		};

		if (form == 0) {
			camera.getPhotoFromCamera(mediaFile.getPath(), runnable, null);
		} else {
			// 来自相册
			camera.choosePhotoFromAlbum(mediaFile.getPath(), runnable, null);
		}
	}
	
	/**
	 * Only url is sent with the post, because sendPost derives each name from the file path, so
	 * name stays empty here. addAudio works the same way with type "3gp".
	 */
	private boolean addImage(String filePath){
		AttachBean attachBean = new AttachBean();
		attachBean.name = "";
		attachBean.url = filePath;
		attachBean.type = "image";
		attachBeans.add(attachBean);
		attachAdapter.notifyDataSetChanged();
		return true;
	}
	
	private boolean addAudio(String filePath){
		AttachBean attachBean = new AttachBean();
		attachBean.name = "";
		attachBean.url = filePath;
		attachBean.type = "3gp";
		attachBeans.add(attachBean);
		attachAdapter.notifyDataSetChanged();
		return true;
	}
	
	/**
	 * The popup and the animation it holds are created on the first message and reused afterwards.
	 * The null checks on audioCapture mean a repeated press starts no second recording and a
	 * repeated release stops nothing.
	 */
	Handler showRecorderDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (popupWindow == null) {
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.commu_recorderdialog, null);
				animationDrawable = (AnimationDrawable) ((ImageView) view
						.findViewById(R.id.commu_speaking)).getDrawable();
				popupWindow = new PopupWindow(view,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
			}
			switch (msg.what) {
			case 0:
				if (!popupWindow.isShowing()) {
					popupWindow.showAtLocation(getActivity().getWindow()
							.getDecorView(), Gravity.CENTER, 0, 0);
					updateRecorderDialogHandler.sendEmptyMessage(0);
				}
				if (audioCapture == null) {
					// Each recording goes to a file named by the current time in milliseconds,
					// inside an audioCapture folder under the external cache directory.
					audioCapture = audioCaptureManager.getAudioCapture(getActivity()
							.getExternalCacheDir()
							+ File.separator
							+ "audioCapture"
							+ File.separator + new Date().getTime() + ".3gp");
					audioCapture.start();
				}
				break;
			case 1:
				if (popupWindow.isShowing()) {
					try {
						popupWindow.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Removing the pending message stops the 50 ms level loop started by message 0.
				updateRecorderDialogHandler.removeMessages(0);
				if (audioCapture != null) {
					// An empty or null path from stop() counts as a failed recording and shows a
					// toast instead of adding an attachment.
					String path = audioCapture.stop();
					audioCapture = null;
					if (path != null && !"".equals(path)) {
						addAudio(path);
					}else{
						Toast.makeText(getActivity(), "录音失败", Toast.LENGTH_LONG)
								.show();
					}
				}
				break;
			}
		}
	};

	/**
	 * Maps the recorder's peak amplitude to one of six animation frames, 0 to 5. Example:
	 * amplitude 12000 gives gain 20, db = (int) 26.02 = 26 and frame 26 / 5 = 5. Amplitude 6000
	 * gives gain 10, db 20 and frame 4. Anything under 1200 gives gain 0 or 1, which leaves db at
	 * 0 and selects frame 0.
	 */
	Handler updateRecorderDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if(animationDrawable != null){
					if(audioCapture != null){
						int db = 0;
						int gain = audioCapture.getMaxAmplitude() / 600;
						if (gain > 1)
							db = (int) (20.0 * Math.log10(gain));
						animationDrawable.selectDrawable(db / 5
								> 5 ? 5 : db / 5);
					}
				}
				// The loop reposts itself even when no capture is active, so only removeMessages
				// in message 1 ends it.
				updateRecorderDialogHandler.sendEmptyMessageDelayed(0, 50);
				break;
			}
		}
	};

	/**
	 * Reusing the dialog keeps its checked items between openings, until resetAtList drops it for
	 * a new column.
	 */
	private void showAtList() {
		if(atListDialog == null){
			atListDialog = new AtListDialog(getActivity());
			atListDialog.show();
		}else{
			atListDialog.show();
		}
	}
	
	/**
	 * Changing the column discards earlier mention picks and the dialog built for the old names,
	 * so the next showAtList builds a fresh one from atList.
	 */
	private void resetAtList(List<ColumnBean.Teacher> principalInfo){
		this.principalInfo = principalInfo;
		atList.clear();
		atedList = null;
		atListDialog = null;
		if (principalInfo != null && principalInfo.size() > 0) {
			for (ColumnBean.Teacher teacher : principalInfo) {
				atList.add(teacher.name);
			}
		}
	}
	
	/**
	 * Lists atList names with multiple choice. Closing the dialog turns the checked rows into
	 * principalInfo ids in atedList, which sendPost passes along.
	 */
	class AtListDialog extends Dialog{

		public AtListDialog(Context context) {
			super(context, R.style.MyTransparent);
			setCanceledOnTouchOutside(true);
			setContentView(R.layout.activity_dialog2);
			getLayoutInflater().inflate(R.layout.dialog_content_list,
					(ViewGroup) findViewById(R.id.content), true);
			TextView title = (TextView) findViewById(R.id.dialog_title);
			title.setText("选择@的人");
			findViewById(R.id.dialog_top_cance).setOnClickListener(onClickListener);
			findViewById(R.id.dialog_top_cance).setVisibility(View.INVISIBLE);
			findViewById(R.id.llyt_panel).setVisibility(View.GONE);
			ListView listView = (ListView) findViewById(com.valteza.api.R.id.listView);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			AtAdapter adapter = new AtAdapter(getActivity());
			adapter.setTitles(atList);
			listView.setAdapter(adapter);
		}
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_top_cance:
					dismiss();
					break;
				default:
					break;
				}
			}
		};
		
		@Override
		public void dismiss() {
			ListView listView = (ListView) findViewById(com.valteza.api.R.id.listView);
			// The checked-positions array can also hold entries with value false, so a first pass
			// counts the true ones to size atedList and a second pass fills it. Example: {0: true,
			// 2: true, 3: false} gives atedList = [id of 0, id of 2]. With nothing checked,
			// atedList becomes null.
			int count = 0;
			SparseBooleanArray positions = listView
					.getCheckedItemPositions();
			if (positions != null) {
				int len = positions.size();
				for (int i = 0; i < len; i++) {
					if (positions.valueAt(i)) {
						count++;
					}
				}
				if (count > 0) {
					atedList = new int[count];
					count = 0;
					for (int i = 0; i < len; i++) {
						if (positions.valueAt(i)) {
							// the key is the list position of the checked item
							atedList[count] = principalInfo.get(positions.keyAt(i)).id;
							count++;
						}
					}
				} else {
					atedList = null;
				}
			} else {
				atedList = null;
			}
			super.dismiss();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Each selection, including the programmatic one from initView, replaces the mention
		// candidates with the chosen column's principalInfo.
		resetAtList(columnListResult.data.get(position).principalInfo);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
