package com.valteza.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteza.ValtezaConfig;
import com.valteza.api.bean.resource.ResourceResult;
import com.valteza.callback.ProgressCallBack;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.machine.R;
import com.valteza.service.impl.AbstractResourceService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * The detail screens' list header: the book's name and download button. It runs the download and
 * reports it to the detail fragment (the activity's R.id.container fragment).
 */
public class BookInfoFragment extends Fragment implements ProgressCallBack {

	/** A detail fragment that loads its tabs once the info has loaded. */
	public interface RefreshActivity {
		void refreshActivity();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AbstractResourceService resourceService;
	private ResourceResult resourceResult;
	/** The running download, null when none; a thread stops after its current read once this is no longer it. */
	private volatile Thread thread;
	/** The last download started; the next one waits for it to end. */
	private Thread last;

	public static Fragment newInstance(int resId) {
		return withId(new BookInfoFragment(), resId);
	}

	protected static Fragment withId(Fragment fragment, int resId) {
		Bundle bundle = new Bundle();
		bundle.putInt("coursewareId", resId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/** 2 is a book, 1 courseware. */
	protected int getType() {
		return 2;
	}

	private int getResId() {
		return getArguments().getInt("coursewareId");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceService = AbstractResourceService.newInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_book_info, container, false);
		final TextView name = (TextView) view.findViewById(R.id.tv_book_name);
		view.findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadStart();
			}
		});
		final int resId = getResId();
		AsyncHelper.getInstance().async(new Callable<ResourceResult>() {
			@Override
			public ResourceResult call() throws Exception {
				return resourceService.getResource(resId, getType());
			}
		}, new AsyncHelper.UIRunnable<ResourceResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ResourceResult result) {
				resourceResult = result;
				if (result != null && result.data != null) {
					name.setText(result.data.name);
				}
				if (detail() instanceof RefreshActivity) {
					((RefreshActivity) detail()).refreshActivity();
				}
			}
		});
		return view;
	}

	private Fragment detail() {
		return isAdded() ? getActivity().getSupportFragmentManager().findFragmentById(R.id.container) : null;
	}

	/** The downloaded file in the cache folder: the resource's fileName, or res_<id> when not loaded. */
	private File file() {
		boolean named = resourceResult != null && resourceResult.data != null;
		return new File(ValtezaConfig.getInstance().getCachePath(), named ? resourceResult.data.fileName : "res_" + getResId());
	}

	@Override
	public void downloadStart() {
		thread = null;
		file().delete();
		if (detail() instanceof ProgressCallBack) {
			((ProgressCallBack) detail()).downloadStart();
		}
		download();
	}

	@Override
	public void downloadStop() {
		// A finished or stopped download has no thread: its button keeps its state.
		if (thread != null && detail() instanceof ProgressCallBack) {
			((ProgressCallBack) detail()).downloadStop();
		}
		thread = null;
	}

	@Override
	public void downloadContinue() {
		// Told after the tap: the detail's onClick reads the tag again after calling this.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (detail() instanceof ProgressCallBack) {
					((ProgressCallBack) detail()).downloadContinue();
				}
			}
		});
		download();
	}

	@Override
	public void downloadDelete() {
		thread = null;
		file().delete();
		if (detail() instanceof ProgressCallBack) {
			((ProgressCallBack) detail()).downloadDelete();
		}
	}

	/** Downloads from the file's current length on (a Range request when it is not 0). */
	private void download() {
		final File file = file();
		final String url = resourceService.getDownloadUrl(getResId());
		final Thread previous = last;
		thread = last = new Thread() {
			@Override
			public void run() {
				try {
					if (previous != null) {
						previous.join();
					}
					long done = file.length();
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (done > 0) {
						connection.setRequestProperty("Range", "bytes=" + done + "-");
					}
					long total = done + connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file, true);
					byte[] buffer = new byte[8192];
					int percent = -1;
					for (int n; thread == this && (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						done += n;
						if (percent != (int) (done * 100 / total)) {
							percent = (int) (done * 100 / total);
							report(percent, null);
						}
					}
					in.close();
					out.close();
					if (thread == this) {
						thread = null;
						report(100, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (thread == this) {
						report(0, false);
					}
				}
			}
		};
		thread.start();
	}

	/** Tells the detail fragment on the main thread: the percent while done is null, else success or failure. */
	private void report(final int percent, final Boolean done) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (detail() instanceof ProgressCallBack.DownloadStateCallBack) {
					ProgressCallBack.DownloadStateCallBack state = (ProgressCallBack.DownloadStateCallBack) detail();
					if (done == null) {
						state.downloading(percent);
					} else if (done) {
						state.downloadSuccess();
					} else {
						state.downloadFailure();
					}
				}
			}
		});
	}
}
