/*
 * Prepares process-wide state at startup: the settings singleton learns its cache folder, and the
 * image loader gets a default configuration.
 */
package com.valteza;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ValtezaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ValtezaConfig.getInstance().init(this);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
