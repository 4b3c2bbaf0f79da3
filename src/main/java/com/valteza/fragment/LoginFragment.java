/*
 * Login form: a tap on the button reads both fields, rejects an empty one with a toast, and runs
 * the service login on an AsyncHelper background thread. Back on the main thread, resultCode 0
 * closes the hosting activity; any other outcome shows a toast.
 */
package com.valteza.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.valteza.api.bean.Result;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.machine.R;
import com.valteza.service.impl.AbstractBBSService;

import java.util.concurrent.Callable;

/**
 * User name and password; a successful login makes the user current, which fires the login
 * observers, and closes the screen.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {
	private EditText et_username;
	private EditText et_password;
	private AbstractBBSService bbsService;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new service is made each time the view is created.
		bbsService = AbstractBBSService.newInstance(getActivity());
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		et_username = (EditText) view.findViewById(R.id.et_username);
		et_password = (EditText) view.findViewById(R.id.et_password);
		view.findViewById(R.id.btn_login).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		final String userName = et_username.getText().toString();
		final String password = et_password.getText().toString();
		// Only a field that is exactly empty is rejected; whitespace alone passes through.
		if ("".equals(userName) || "".equals(password)) {
			Toast.makeText(getActivity(), R.string.login_can_not_null, Toast.LENGTH_SHORT).show();
			return;
		}
		AsyncHelper.getInstance().async(new Callable<Result>() {

			@Override
			public Result call() throws Exception {
				return bbsService.login(userName, password);
			}
		}, new AsyncHelper.UIRunnable<Result>() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(Result t) {
				// The result can arrive after the fragment has been detached. getActivity is then
				// null, and both finish and Toast would fail on it.
				if (getActivity() == null) {
					return;
				}
				if (t != null && t.resultCode == 0) {
					getActivity().finish();
				} else {
					// A null result means the login call threw, so the message is the generic
					// network error; otherwise it is the server's own message.
					Toast.makeText(getActivity(), t == null ? getString(R.string.network_error) : t.message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
