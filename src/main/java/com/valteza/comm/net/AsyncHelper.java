package com.valteza.comm.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a Callable on a background thread and hands its result to a UIRunnable on the main thread.
 * An exception in the Callable gives run(null).
 */
public class AsyncHelper {
	private static final AsyncHelper instance = new AsyncHelper();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static AsyncHelper getInstance() {
		return instance;
	}

	public <T> void async(final Callable<T> callable, final UIRunnable<T> uiRunnable) {
		uiRunnable.onPreExecute();
		executor.execute(new Runnable() {

			@Override
			public void run() {
				T result = null;
				try {
					result = callable.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final T t = result;
				handler.post(new Runnable() {

					@Override
					public void run() {
						uiRunnable.run(t);
					}
				});
			}
		});
	}

	public interface UIRunnable<T> {
		void onPreExecute();

		void run(T t);
	}
}
