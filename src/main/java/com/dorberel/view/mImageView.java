/*
 * ImageView that fetches its own picture: setImage downloads the bytes from a URL with
 * AsyncHttpClient and, on a 200 response, shows them through GetBitmapFunc.getDrawable. Only the
 * single-argument constructor stores the Context that setImage passes to the request.
 */
package com.dorberel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dorberel.func.GetBitmapFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

public class mImageView extends ImageView {
	Context context;
	public mImageView(Context context) {
		super(context);
		this.context = context;
	}
	
	public mImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setImage(String url){
		// A null URL is ignored and the current image stays.
		if(url != null) {
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(context, url, new BinaryHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, byte[] binaryData) {
					super.onSuccess(statusCode, binaryData);
					// Any other status leaves the image unchanged; no failure handler is
					// overridden, so failed downloads are silent.
					if (statusCode == 200) {
						mImageView.this.setImageDrawable(GetBitmapFunc.getDrawable(binaryData));
					}
				}		
			});
		}
	}
}
