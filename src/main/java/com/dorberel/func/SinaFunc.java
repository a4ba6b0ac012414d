/*
 * Starts Weibo authorization and reshapes its result into the bundle keys that the login callback
 * expects.
 */
package com.dorberel.func;

import android.content.Context;
import android.os.Bundle;

import com.dorberel.sina_weibo.Oauth2AccessToken;
import com.dorberel.sina_weibo.Weibo;
import com.dorberel.sina_weibo.WeiboAuthListener;

/**
 * 新浪微博授权登录：授权后保存accessToken，并把用户信息交给sinaBack（在SDK的工作线程上）。
 */
public class SinaFunc {
	private static final String APP_KEY = "YOUR_SINA_APP_KEY";
	/**
	 * Static, so the most recently authorized token is shared by every instance and stays after
	 * the object that set it is gone.
	 */
	public static Oauth2AccessToken accessToken;
	private Context context;
	private CallBack callBack;

	public SinaFunc(Context context, CallBack callBack) {
		this.context = context;
		this.callBack = callBack;
	}

	public void login() {
		Weibo.authorize(context, APP_KEY, new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				String token = values.getString("access_token");
				accessToken = new Oauth2AccessToken(token, values.getString("expires_in"));
				Bundle bundle = new Bundle();
				// Keys are renamed for the CallBack side: uid becomes id and screen_name becomes
				// name.
				bundle.putString("id", values.getString("uid"));
				bundle.putString("name", values.getString("screen_name"));
				// Gender becomes "1" only for "m". Any other value, a missing one included,
				// becomes "0".
				bundle.putString("gender", "m".equals(values.getString("gender")) ? "1" : "0");
				bundle.putString("access_token", token);
				callBack.sinaBack(bundle);
			}
		});
	}
}
