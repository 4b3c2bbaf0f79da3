/*
 * Hosts one fragment chosen at runtime and serves as its title bar, camera and audio recorder:
 * fragments ask getSystemService for the three service names and receive this activity. A photo
 * request stores its target path and two callbacks in fields and starts another activity.
 * onActivityResult then copies the returned image to that path and runs one of the two callbacks.
 * Crop and compress decode a file, transform it and write a JPEG, also ending in one callback.
 * Each getAudioCapture call returns a separate object holding its own recorder, bound to one path.
 */
package com.valteza.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteza.comm.test.activity.i.AudioCaptureManager;
import com.valteza.comm.test.activity.i.Camera;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.machine.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hosts the fragment named by the "className" extra with the "bundleExtra1" arguments under a
 * title bar ("title", a back button when "showHomeBtn"). It serves the title bar, the camera and
 * sound recording to its fragments through getSystemService.
 */
public class ContainerActivity extends FragmentActivity implements TitleBar, TitleBar.TitleBarView, Camera, AudioCaptureManager {
	/**
	 * These request codes tell the two photo sources apart in onActivityResult, and any other code
	 * is passed over.
	 */
	private static final int REQUEST_CAMERA = 3001;
	private static final int REQUEST_ALBUM = 3002;
	/**
	 * The pending photo request is set by pickPhoto and read by onActivityResult, so a second
	 * request before the first answers overwrites it.
	 */
	private String photoPath;
	private Uri cameraUri;
	private Runnable photoSuccess;
	private Runnable photoFailure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container);
		String title = getIntent().getStringExtra("title");
		setTitle(title == null ? getString(R.string.app_name) : title);
		View back = findViewById(R.id.tv_back);
		back.setVisibility(getIntent().getBooleanExtra("showHomeBtn", false) ? View.VISIBLE : View.GONE);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String className = getIntent().getStringExtra("className");
		// A restored activity already has its fragment back from the fragment manager, so only a
		// first creation instantiates one, and without a className nothing is shown.
		if (savedInstanceState == null && className != null) {
			showFragment(Fragment.instantiate(this, className, getIntent().getBundleExtra("bundleExtra1")));
		}
	}

	protected void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	@Override
	public Object getSystemService(String name) {
		// These three names return this activity, which implements the matching interfaces, and
		// every other name goes to the platform.
		if ("titlebar_service".equals(name) || "camera_service".equals(name) || "audiocapture_service".equals(name)) {
			return this;
		}
		return super.getSystemService(name);
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		((TextView) findViewById(R.id.tv_title)).setText(title);
	}

	@Override
	public void addRightMenu(View view) {
		((ViewGroup) findViewById(R.id.llyt_right_menu)).addView(view);
	}

	@Override
	public void removeRightMenu(View view) {
		((ViewGroup) findViewById(R.id.llyt_right_menu)).removeView(view);
	}

	@Override
	public TitleBarView getTitleBarView() {
		return this;
	}

	@Override
	public View getView() {
		return findViewById(R.id.titlebar);
	}

	@Override
	public void getPhotoFromCamera(String path, Runnable success, Runnable failure) {
		// An empty MediaStore row gives the camera a content Uri to write the full picture into,
		// which onActivityResult reads back through cameraUri.
		cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		pickPhoto(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri), REQUEST_CAMERA, path, success, failure);
	}

	@Override
	public void choosePhotoFromAlbum(String path, Runnable success, Runnable failure) {
		pickPhoto(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_ALBUM, path, success, failure);
	}

	private void pickPhoto(Intent intent, int requestCode, String path, Runnable success, Runnable failure) {
		photoPath = path;
		photoSuccess = success;
		photoFailure = failure;
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The camera writes its picture to the content Uri it was handed; the album answers with a
	 * content Uri. Either is copied to the path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) {
			return;
		}
		boolean done = false;
		// The camera returns no data because its picture went to cameraUri, so data is required
		// only for the album.
		if (resultCode == RESULT_OK && (requestCode == REQUEST_CAMERA || data != null)) {
			try {
				// The copy streams through an 8192-byte buffer until read stops returning bytes,
				// and any exception leaves done false so the failure callback runs.
				new File(photoPath).getParentFile().mkdirs();
				InputStream in = getContentResolver().openInputStream(requestCode == REQUEST_CAMERA ? cameraUri : data.getData());
				OutputStream out = new FileOutputStream(photoPath);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				in.close();
				out.close();
				done = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		runResult(done, photoSuccess, photoFailure);
	}

	/**
	 * Runs success when done and failure otherwise, skipping a null callback.
	 */
	private static void runResult(boolean done, Runnable success, Runnable failure) {
		Runnable runnable = done ? success : failure;
		if (runnable != null) {
			runnable.run();
		}
	}

	/**
	 * Returns false for a null bitmap, which is what decodeFile gives for an unreadable source;
	 * otherwise it returns compress's own result and closes the file either way.
	 */
	private static boolean save(Bitmap bitmap, String path, int quality) throws Exception {
		if (bitmap == null) {
			return false;
		}
		OutputStream out = new FileOutputStream(path);
		try {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
	}

	@Override
	public void crop(String source, String target, int x, int y, int width, int height, Runnable success, Runnable failure) {
		boolean done = false;
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(source);
			// With a zero or negative width or height, the whole decoded picture is saved
			// uncropped.
			if (bitmap != null && width > 0 && height > 0) {
				bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
			}
			done = save(bitmap, target, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		runResult(done, success, failure);
	}

	@Override
	public void compress(String source, String target, int quality, Runnable success, Runnable failure) {
		boolean done = false;
		try {
			done = save(BitmapFactory.decodeFile(source), target, quality);
		} catch (Exception e) {
			e.printStackTrace();
		}
		runResult(done, success, failure);
	}

	@Override
	public AudioCapture getAudioCapture(final String path) {
		return new AudioCapture() {
			MediaRecorder recorder;

			@Override
			public void start() {
				File folder = new File(path).getParentFile();
				// mkdirs returns false when the folder already exists, so isDirectory keeps that
				// case going. If the folder can't be made, start does nothing and recorder stays
				// null.
				if (!folder.mkdirs() && !folder.isDirectory()) {
					return;
				}
				try {
					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					recorder.setOutputFile(path);
					recorder.prepare();
					recorder.start();
				} catch (Exception e) {
					e.printStackTrace();
					recorder.release();
					recorder = null;
				}
			}

			@Override
			public String stop() {
				// Stopping a capture that never started, or whose start failed, returns an empty
				// string. Otherwise the recorder is always released, and the path is returned only
				// if stop succeeded.
				if (recorder == null) {
					return "";
				}
				try {
					recorder.stop();
					return path;
				} catch (Exception e) {
					e.printStackTrace();
					return "";
				} finally {
					recorder.release();
					recorder = null;
				}
			}

			@Override
			public int getMaxAmplitude() {
				// Gives 0 while there is no recorder.
				return recorder == null ? 0 : recorder.getMaxAmplitude();
			}
		};
	}
}
