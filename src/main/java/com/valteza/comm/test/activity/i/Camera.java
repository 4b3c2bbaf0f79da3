package com.valteza.comm.test.activity.i;

/**
 * Pictures from the device, served as "camera_service". Each call runs success or failure (either
 * may be null) on the main thread.
 */
public interface Camera {

	void getPhotoFromCamera(String path, Runnable success, Runnable failure);

	void choosePhotoFromAlbum(String path, Runnable success, Runnable failure);

	/** Crops the rectangle x, y, width, height of the source; a 0 size keeps the whole picture. */
	void crop(String source, String target, int x, int y, int width, int height, Runnable success, Runnable failure);

	/** Writes the source as JPEG at the quality (0-100). */
	void compress(String source, String target, int quality, Runnable success, Runnable failure);
}
