/*
 * Shows one post, whose id comes from the postId argument, inside the ProgressFragment states. The
 * fragment_post layout becomes the content, and refresh loads the post through AsyncHelper and
 * fills its text views. A failed load shows the empty view, and a tap on it calls refresh again.
 */
package com.valteza.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteza.api.bean.bbs.AttachBean;
import com.valteza.api.bean.bbs.PostResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.machine.R;
import com.valteza.service.impl.AbstractBBSService;

import java.util.concurrent.Callable;

/**
 * One post: title, poster, content, attachments and the @ names.
 */
public class PostFragment extends ProgressFragment {
	private static final String POSTID = "postId";

	public static Bundle getBundle(int postId) {
		Bundle bundle = new Bundle();
		bundle.putInt(POSTID, postId);
		return bundle;
	}

	private AbstractBBSService bbsService;
	/**
	 * Kept so that setText can find the layout's text views after the content has been set.
	 */
	private View contentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		bbsService = AbstractBBSService.newInstance(getActivity());
		View view = super.onCreateView(inflater, container, savedInstanceState);
		contentView = inflater.inflate(R.layout.fragment_post, container, false);
		setContentView(contentView);
		refresh();
		return view;
	}

	@Override
	public void refresh() {
		setContentShown(false);
		AsyncHelper.getInstance().async(new Callable<PostResult>() {

			@Override
			public PostResult call() throws Exception {
				return bbsService.getPost(getArguments().getInt(POSTID));
			}
		}, new AsyncHelper.UIRunnable<PostResult>() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(PostResult t) {
				// A post counts as loaded only if it is non-null and its resultCode is 0.
				boolean loaded = t != null && t.resultCode == 0;
				if (loaded) {
					setText(R.id.tv_title, t.title);
					setText(R.id.tv_userName, t.userName);
					setText(R.id.tv_content, t.content);
					StringBuilder attachs = new StringBuilder();
					for (AttachBean attach : t.attachs) {
						// An attachment of type "3gp" gets the first label and every other type
						// gets the second, one attachment per line.
						attachs.append("3gp".equals(attach.type) ? "[录音] " : "[图片] ").append(attach.name).append("\n");
					}
					// trim drops the final newline; with no attachments the text becomes empty.
					setText(R.id.tv_attachs, attachs.toString().trim());
					StringBuilder atNames = new StringBuilder();
					for (String name : t.atNames) {
						// For example, the names li and wang become "@li @wang" once the trailing
						// space is trimmed.
						atNames.append("@").append(name).append(" ");
					}
					setText(R.id.tv_atNames, atNames.toString().trim());
				}
				// A failed reload shows the empty view even after an earlier success, and the old
				// texts stay hidden beneath it.
				setContentEmpty(!loaded);
				setContentShown(true);
			}
		});
	}

	/**
	 * id must name a TextView in fragment_post.
	 */
	private void setText(int id, String text) {
		((TextView) contentView.findViewById(id)).setText(text);
	}
}
