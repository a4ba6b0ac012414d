/*
 * Decodes an image byte array into a drawable. data must not be null, because its length is read.
 */
package com.dorberel.func;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class GetBitmapFunc {
	public static Drawable getDrawable(byte[] data) {
		return new BitmapDrawable(BitmapFactory.decodeByteArray(data, 0, data.length));
	}
}
