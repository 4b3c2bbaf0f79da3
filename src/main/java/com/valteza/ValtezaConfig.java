package com.valteza;

import android.content.Context;

import java.io.File;

/**
 * App-wide settings: the cache folder and the API server's address (system property
 * valteza.server, by default this machine's loopback).
 */
public class ValtezaConfig {
	private static final ValtezaConfig instance = new ValtezaConfig();
	private String cachePath;

	public static ValtezaConfig getInstance() {
		return instance;
	}

	public void init(Context context) {
		File dir = context.getExternalCacheDir();
		cachePath = (dir != null ? dir : context.getCacheDir()).getPath();
	}

	public String getCachePath() {
		new File(cachePath).mkdirs();
		return cachePath;
	}

	public String getServer() {
		return System.getProperty("valteza.server", "http://127.0.0.1:8080");
	}
}
