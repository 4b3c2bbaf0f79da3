package com.valteza.comm.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Avatar drawing: round crop, transparent margin, border overlay.
 */
public class BitmapUtils {

	/** The centred circle of the bitmap, outside it transparent. */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return out;
	}

	/** padding is {left, top, right, bottom} in pixels. */
	public static Bitmap addPadding(Bitmap bitmap, int[] padding) {
		Bitmap out = Bitmap.createBitmap(bitmap.getWidth() + padding[0] + padding[2], bitmap.getHeight() + padding[1] + padding[3], Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(bitmap, padding[0], padding[1], null);
		return out;
	}

	/** The picture with the border scaled to its size drawn over it. */
	public static Bitmap createBitmap(Bitmap picture, Bitmap border) {
		Bitmap out = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(picture, 0, 0, null);
		canvas.drawBitmap(border, null, new Rect(0, 0, out.getWidth(), out.getHeight()), null);
		return out;
	}
}
