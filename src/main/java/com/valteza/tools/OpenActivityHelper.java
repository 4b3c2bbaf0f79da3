/*
 * Starts ContainerActivity with extras that name LoginFragment, a title and a home button, so the
 * container shows the login screen.
 */
package com.valteza.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valteza.activity.ContainerActivity;
import com.valteza.fragment.LoginFragment;
import com.valteza.machine.R;

public class OpenActivityHelper {

	/** Opens the login screen. */
	public static void login(Context context) {
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtra("title", context.getString(R.string.login));
		intent.putExtra("className", LoginFragment.class.getName());
		intent.putExtra("showHomeBtn", true);
		// A context that is not an activity has no task to join, so the new activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
