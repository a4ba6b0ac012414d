// Stand-in for the Sina Weibo SDK's StatusesAPI, in the package the app imports it from (the SDK is not served by any
// registry here): update keeps the status in `updates` instead of posting it, and answers on a worker thread.
package com.dorberel.sina_weibo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class StatusesAPI {
	/** 发到新浪微博的内容 */
	public static final List<String> updates = new CopyOnWriteArrayList<String>();

	private Oauth2AccessToken token;

	public StatusesAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	public void update(final String content, String lat, String lon, final RequestListener listener) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				if (token == null || token.getToken() == null) {
					listener.onError(new WeiboException("auth faild!"));
				} else {
					updates.add(content);
					listener.onComplete("{\"id\":" + updates.size() + ",\"text\":" + JSONObject.quote(content) + "}");
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
