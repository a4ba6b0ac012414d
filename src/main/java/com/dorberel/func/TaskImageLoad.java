/*
 * Downloads an image off the UI thread and puts it in an image view, unless the view has been
 * retagged in the meantime.
 */
package com.dorberel.func;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dorberel.data.TaskParamImage;

public class TaskImageLoad extends AsyncTask<Void, Void, Bitmap> {
	private ImageView imageView;
	private String url;

	public TaskImageLoad(ImageView imageView, TaskParamImage param) {
		this.imageView = imageView;
		this.url = param.getUrl();
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connecting and reading each give up after 10 seconds. Any failure, including a null
			// or malformed url, yields null, and the view is left unchanged.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed and the connection released even when decoding throws.
				in.close();
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// The tag check skips stale results: if the view was rebound to another address while
		// loading, its tag no longer equals url.
		if (bitmap != null && url != null && url.equals(imageView.getTag())) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
