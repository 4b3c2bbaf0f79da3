package com.valteza.service.impl;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.valteza.ValtezaConfig;
import com.valteza.api.bean.Result;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.service.bean.user.UserBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the three services share: the current user, login and logout with their observers,
 * saveUserOperate and the HTTP+JSON call to the API server.
 */
public abstract class AbstractService {
	private static volatile UserBean currentUser;
	private static final List<DataSetObserver> loginObservers = new CopyOnWriteArrayList<DataSetObserver>();
	protected static final Gson gson = new Gson();

	public UserBean getCurrentUser() {
		return currentUser;
	}

	public void registerLoginObserver(DataSetObserver observer) {
		if (!loginObservers.contains(observer)) {
			loginObservers.add(observer);
		}
	}

	public void unregisterLoginObserver(DataSetObserver observer) {
		loginObservers.remove(observer);
	}

	/**
	 * Fires the login observers on the main thread.
	 */
	private void notifyLoginChanged() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				for (DataSetObserver observer : loginObservers) {
					observer.onChanged();
				}
			}
		});
	}

	/**
	 * Blocking: call it off the main thread. On success the user becomes the current one.
	 */
	public Result login(String userName, String password) {
		String json = request("login", "userName", userName, "password", password);
		Result result = json == null ? null : gson.fromJson(json, Result.class);
		if (result != null && result.resultCode == 0) {
			currentUser = gson.fromJson(json, UserBean.class);
			notifyLoginChanged();
		}
		return result;
	}

	public void logout() {
		currentUser = null;
		notifyLoginChanged();
	}

	/**
	 * Records what the user did; sent in the background, since screens call it on the main thread.
	 */
	public void saveUserOperate(final String operate) {
		AsyncHelper.getInstance().async(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return request("userOperate", "operate", operate);
			}
		}, new AsyncHelper.UIRunnable<String>() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(String t) {
			}
		});
	}

	/**
	 * The server's URL of a path, with the current user's token.
	 */
	protected String url(String path) {
		UserBean user = currentUser;
		String url = ValtezaConfig.getInstance().getServer() + "/" + path;
		return user == null ? url : url + (path.contains("?") ? "&" : "?") + "token=" + user.token;
	}

	/**
	 * POSTs the name/value pairs as a form and parses the JSON reply; null when the server can't be
	 * reached.
	 */
	protected <T> T call(Type type, String path, Object... params) {
		String json = request(path, params);
		return json == null ? null : gson.<T> fromJson(json, type);
	}

	private String request(String path, Object... params) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (params[i + 1] != null) {
					form.append(form.length() > 0 ? "&" : "").append(params[i]).append('=')
							.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
