/*
 * Exercises SendPostTest's target, SendPostFragment, opened for 12 after a login, through its
 * controls. It covers the column spinner, the blank-field check, the @ dialog and how a column
 * change clears it, photos from camera and album, press-to-record audio, and the face grid. It
 * also covers answers that arrive after the screen is left. A post is sent through fill and send,
 * which read the post shown on the next screen. The click, answer, select and touch helpers each
 * call idle after their action.
 */
package com.valteza.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.valteza.AppTestBase;
import com.valteza.activity.ContainerActivity;
import com.valteza.machine.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.Callable;

/** Sending a post: columns, @ dialog, images, audio, faces. */
public class SendPostTest extends AppTestBase {
	private ContainerActivity a;

	/**
	 * Every test reads or selects columns, so the form is used only once the column spinner has an
	 * adapter.
	 */
	private void openForm() {
		login("zhangsan", "123456");
		a = open(SendPostFragment.class, SendPostFragment.getBundle(12));
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return ((Spinner) a.findViewById(R.id.sp_column)).getAdapter() != null;
			}
		});
	}

	private void click(View v) {
		v.performClick();
		idle();
	}

	private void click(int id) {
		click(a.findViewById(id));
	}

	/**
	 * Builds each row's view through getView and joins the texts with spaces. Items that are not
	 * on screen are read too, and each row must be a TextView.
	 */
	private static String rows(AdapterView<?> v) {
		String s = "";
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			s += ((TextView) v.getAdapter().getView(i, null, v)).getText() + " ";
		}
		return s.trim();
	}

	private String attachs() {
		return rows((ListView) a.findViewById(R.id.listView));
	}

	/**
	 * Clicks each given position, passing it as the id as well. The dialog is left open for the
	 * caller to read and dismiss.
	 */
	private ListView atDialog(int... checks) {
		click(R.id.iv_at);
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		for (int i : checks) {
			l.performItemClick(null, i, i);
		}
		return l;
	}

	private void fill(String title, String content) {
		((EditText) a.findViewById(R.id.et_title)).setText(title);
		((EditText) a.findViewById(R.id.et_content)).setText(content);
		click(R.id.tv_sendPost);
	}

	/**
	 * A valid send finishes the form's activity and opens the next one. The wait on the title lets
	 * the post's text appear there. The returned text comes from the container only.
	 */
	private String send(final String title) {
		fill(title, "内容");
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return a.isFinishing();
			}
		});
		final ContainerActivity p = next(a);
		waitFor(new Callable<Boolean>() {

			@Override
			public Boolean call() {
				return texts(p).contains(title);
			}
		});
		return texts(p.findViewById(R.id.container));
	}

	/**
	 * Returns the Intent started for a result, so that answer replies to that same request.
	 */
	private Intent photo(int source) {
		click(R.id.iv_image);
		click(ShadowDialog.getLatestDialog().findViewById(source));
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private void answer(Intent request, int result, Intent data) {
		shadowOf(a).receiveResult(request, result, data);
		idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fullPostIsSentWithImagesAndAts() throws Exception {
		openForm();
		Spinner sp = (Spinner) a.findViewById(R.id.sp_column);
		assertEquals("校园生活 语文 数学 公开课", rows(sp));
		assertEquals("数学", sp.getSelectedItem());
		for (String[] c : new String[][] { { "", "c" }, { "t", "" } }) {
			ShadowToast.reset();
			fill(c[0], c[1]);
			assertEquals("标题或者内容不能为空", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("陈老师 刘老师 赵老师", rows(atDialog(0, 2)));
		ShadowDialog.getLatestDialog().dismiss();
		// Random opaque pixels from seed 1 make a 640x640 image that JPEG cannot compress much,
		// unlike the flat 200x200 album image made below.
		int[] px = new int[640 * 640];
		Random r = new Random(1);
		for (int i = 0; i < px.length; i++) {
			px[i] = r.nextInt() | 0xFF000000;
		}
		answer(photo(R.id.tv_takePicture), Activity.RESULT_CANCELED, null);
		assertEquals("", attachs());
		// The camera writes the photo to the Uri it was handed and answers with no data.
		Intent take = photo(R.id.tv_takePicture);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(px, 640, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		// registerInputStream makes the content resolver return these JPEG bytes when that Uri is
		// opened.
		shadowOf(a.getContentResolver()).registerInputStream((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new ByteArrayInputStream(jpeg.toByteArray()));
		answer(take, Activity.RESULT_OK, null);
		File f = new File(a.getCacheDir(), "flat.jpg");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		answer(photo(R.id.tv_photoAlbum), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// The first attachment must match ys and the second ws, in the order the photos were
		// added. \d+ stands for the numbers in each generated name.
		String ys = "IMG_WS_YS_\\d+_\\d+\\.jpg", ws = "IMG_WS_\\d+_\\d+\\.jpg";
		assertTrue(attachs().matches("图片：" + ys + " 图片：" + ws));
		assertTrue(send("标题").matches("标题\n张三\n内容\n\\[图片\\] " + ys + "\n\\[图片\\] " + ws + "\n@陈老师 @赵老师\n"));
	}

	/**
	 * Nothing is asserted, so the test fails only if something throws. A post is sent and the
	 * screen left at once. A form with no bundle then opens against a bound ServerSocket that
	 * never accepts, so its request gets no answer until the socket closes. settle runs whatever
	 * arrives after each screen is gone.
	 */
	@Test
	public void answersAfterLeavingAreDropped() throws Exception {
		openForm();
		((EditText) a.findViewById(R.id.et_title)).setText("T");
		((EditText) a.findViewById(R.id.et_content)).setText("内容");
		a.findViewById(R.id.tv_sendPost).performClick();
		leave(a);
		settle();
		// The column list is still loading when the screen is left.
		ServerSocket s = new ServerSocket(0);
		System.setProperty("valteza.server", "http://127.0.0.1:" + s.getLocalPort());
		leave(open(SendPostFragment.class, null));
		s.close();
		settle();
	}

	private void select(int i) {
		((Spinner) a.findViewById(R.id.sp_column)).setSelection(i);
		idle();
	}

	/**
	 * Row 1 is checked, then spinner item 1 is chosen. The @ list then shows that column's two
	 * teachers with nothing checked. The check made there is dropped in turn by the switch to item
	 * 2, so the sent post has no @.
	 */
	@Test
	public void columnChangeClearsAts() {
		openForm();
		atDialog(1);
		ShadowDialog.getLatestDialog().dismiss();
		select(1);
		ListView l = atDialog();
		assertEquals("王老师 李老师", rows(l));
		assertEquals(0, l.getCheckedItemCount());
		l.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().dismiss();
		select(2);
		assertFalse(send("T").contains("@"));
	}

	/**
	 * Sends one event of the given action at (1, 1), timed now, then idles. Down, up and cancel
	 * can therefore be sent as separate steps.
	 */
	private void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
		idle();
	}

	/**
	 * Down shows a popup with a six-frame animation, and up hides it and adds one .3gp attachment.
	 * Replacing the audioCapture directory with a plain file makes the next recording fail with
	 * the failure toast, leaving still one attachment. A cancel after down also hides the popup.
	 */
	@Test
	public void audioPressRecordsAndFailureToasts() throws Exception {
		openForm();
		View v = a.findViewById(R.id.iv_audio);
		touch(v, MotionEvent.ACTION_DOWN);
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(w.isShowing());
		assertEquals(6, ((AnimationDrawable) ((ImageView) w.getContentView().findViewById(R.id.commu_speaking)).getDrawable()).getNumberOfFrames());
		touch(v, MotionEvent.ACTION_UP);
		assertFalse(w.isShowing());
		assertTrue(attachs().matches("录音：\\d+\\.3gp"));
		File d = new File(a.getExternalCacheDir(), "audioCapture");
		assertTrue(d.delete() && d.createNewFile());
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
		assertEquals("录音失败", ShadowToast.getTextOfLatestToast());
		assertTrue(attachs().matches("录音：\\d+\\.3gp"));
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_CANCEL);
		assertFalse(w.isShowing());
	}

	/**
	 * The face grid is the view right after the content field in the same parent. With the caret
	 * at 1 in "ab", a tap on grid item 1 inserts its face between a and b. Each smile tap flips
	 * the grid's visibility.
	 */
	@Test
	public void smileShowsAndHidesFacesAndTapInserts() {
		openForm();
		EditText c = (EditText) a.findViewById(R.id.et_content);
		c.setText("ab");
		c.setSelection(1);
		click(R.id.iv_smile);
		ViewGroup p = (ViewGroup) c.getParent();
		AdapterView<?> g = (AdapterView<?>) p.getChildAt(p.indexOfChild(c) + 1);
		assertTrue(g.isShown());
		g.performItemClick(null, 1, 1);
		assertEquals("a\uD83D\uDE01b", c.getText().toString());
		click(R.id.iv_smile);
		assertFalse(g.isShown());
		click(R.id.iv_smile);
		assertTrue(g.isShown());
	}
}
