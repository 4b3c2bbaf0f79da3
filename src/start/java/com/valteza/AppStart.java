/*
 * Runs one JUnit test under Robolectric. It starts the local ApiServer, points the app at it
 * through the valteza.server property, and optionally logs in. It then builds either MainActivity
 * or a ContainerActivity hosting the named fragment. After letting the main looper run, it prints
 * the text of every shown, non-empty TextView, depth first, and draws the decor view into a bitmap
 * saved as a PNG.
 */
package com.valteza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteza.activity.ContainerActivity;
import com.valteza.activity.MainActivity;
import com.valteza.service.impl.AbstractBBSService;
import com.valteza.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric against the API server stand-in, prints the texts on screen and
 * saves the window as a PNG. System properties: app.class (a fragment shown in ContainerActivity;
 * none: MainActivity), app.bundle (its bundle, "key=value,..."; numbers as ints), app.login
 * ("user:password", logs in before the screen opens), app.png (default target/app.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Port 0 asks for any free port; the port actually chosen is read back with getPort.
		ApiServer server = ApiServer.start(0);
		System.setProperty("valteza.server", "http://127.0.0.1:" + server.getPort());
		String login = System.getProperty("app.login", "");
		if (login.contains(":")) {
			// Splits at the first colon, so "u:p:q" logs in as u with password "p:q". The call
			// blocks on HTTP, so the user is current before any activity starts.
			AbstractBBSService.newInstance(RuntimeEnvironment.getApplication()).login(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
		}
		String className = System.getProperty("app.class", "");
		Activity activity;
		if (className.isEmpty()) {
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		} else {
			Bundle bundle = new Bundle();
			// Pairs without "=" are skipped, and split with limit 2 keeps any later "=" in the
			// value; for example, "id=3,name=a=b" puts int 3 and string "a=b".
			for (String pair : System.getProperty("app.bundle", "").split(",")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					// Only a whole run of digits, optionally negative, becomes an int; a number
					// beyond int range makes parseInt throw.
					if (kv[1].matches("-?\\d+")) {
						bundle.putInt(kv[0], Integer.parseInt(kv[1]));
					} else {
						bundle.putString(kv[0], kv[1]);
					}
				}
			}
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class);
			// The title is the simple class name; for example, "a.b.LoginFragment" gives
			// "LoginFragment".
			intent.putExtra("title", className.substring(className.lastIndexOf('.') + 1));
			intent.putExtra("className", className);
			intent.putExtra("bundleExtra1", bundle);
			activity = Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
		}
		settle();
		View window = activity.getWindow().getDecorView();
		print(window);
		// The bitmap takes the size the decor view was given when setup laid it out.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		String png = System.getProperty("app.png", "target/app.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("window saved to " + png);
		server.stop();
	}

	/** Lets the background calls answer and the main looper run for a while. */
	private static void settle() throws InterruptedException {
		// Waits a fixed time of about two seconds: 100 rounds that each run the queued main-thread
		// work and then sleep 20 ms, so background calls can post their results.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void print(View view) {
		// A hidden view is skipped together with its whole subtree, since isShown is false under
		// any invisible ancestor.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
