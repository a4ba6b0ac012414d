// Stand-in for the Sina Weibo SDK's Weibo (OAuth2 authorisation), in the package the app uses for the SDK (the SDK is not
// served by any registry here): authorize always signs in one fixed Weibo user, answering on a worker thread.
package com.dorberel.sina_weibo;

import android.content.Context;
import android.os.Bundle;

public class Weibo {
	public static void authorize(Context context, final String appKey, final WeiboAuthListener listener) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				Bundle values = new Bundle();
				values.putString("uid", "sina-1");
				values.putString("screen_name", "微博用户");
				values.putString("gender", "m");
				values.putString("access_token", "sina-token-" + appKey);
				values.putString("expires_in", "157679999");
				listener.onComplete(values);
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
