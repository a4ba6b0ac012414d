/*
 * Wraps the QQ SDK for two jobs. Login chains the authorization result into a profile request
 * before reporting anything. Posting sends a text tweet using a given openid and token. Every SDK
 * request goes through ApiListener, so each kind of request exception reaches the single fail
 * hook.
 */
package com.dorberel.func;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/**
 * QQ授权登录（回调qqBack）和发微博（回调func("success")或func("error")），回调在SDK的工作线程上。
 */
public class TencentFunc {
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	private Tencent mTencent;
	private CallBack callBack;
	private Activity activity;

	public TencentFunc(Activity activity, CallBack callBack) {
		this.activity = activity;
		this.callBack = callBack;
		mTencent = Tencent.createInstance(APP_ID, activity.getApplicationContext());
	}

	public void doLogin() {
		mTencent.login(activity, "all", new IUiListener() {
			@Override
			public void onComplete(JSONObject values) {
				// optString returns an empty string for a missing key, so a partial authorization
				// result still goes on to the profile request.
				final String token = values.optString("access_token");
				final String openid = values.optString("openid");
				final String expires_in = values.optString("expires_in");
				// The profile request is sent only after authorization completes, and its values
				// are captured as finals for the inner listener, so qqBack fires at most once,
				// after both steps. This listener keeps the empty fail, so a failed profile
				// request ends without calling qqBack.
				mTencent.requestAsync("user/get_simple_userinfo", null, "GET", new ApiListener() {
					@Override
					public void onComplete(JSONObject response, Object state) {
						Bundle bundle = new Bundle();
						bundle.putString("openid", openid);
						bundle.putString("nickname", response.optString("nickname"));
						// Gender becomes "1" only for the profile value 男, and anything else, a
						// missing value included, becomes "0", the same 1/0 encoding SinaFunc
						// uses.
						bundle.putString("gender", "男".equals(response.optString("gender")) ? "1" : "0");
						bundle.putString("access_token", token);
						bundle.putString("expires_in", expires_in);
						callBack.qqBack(bundle);
					}
				}, null);
			}

			// Both an error and a cancellation end the login without any callback.
			@Override
			public void onError(UiError e) {
			}

			@Override
			public void onCancel() {
			}
		});
	}

	// 发一条QQ微博
	public void onClickAddTweet(String content, String openid, String accessToken, String expires) {
		// openid and token are set on the shared SDK instance before the request, so they also
		// apply to any later request made through it.
		mTencent.setOpenId(openid);
		mTencent.setAccessToken(accessToken, expires);
		Bundle params = new Bundle();
		params.putString("content", content);
		mTencent.requestAsync("t/add_t", params, "POST", new ApiListener() {
			@Override
			public void onComplete(JSONObject response, Object state) {
				// A ret of 0 reports success. Any other value, or a response without ret (read as
				// -1), reports error.
				callBack.func(response.optInt("ret", -1) == 0 ? "success" : "error");
			}

			@Override
			void fail() {
				callBack.func("error");
			}
		}, null);
	}

	// 出错时统一走fail()
	private abstract static class ApiListener implements IRequestListener {
		/**
		 * Empty by default, so a listener that does not override it reports nothing when a request
		 * fails.
		 */
		void fail() {
		}

		@Override
		public void onIOException(IOException e, Object state) {
			fail();
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {
			fail();
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e, Object state) {
			fail();
		}

		@Override
		public void onUnknowException(Exception e, Object state) {
			fail();
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
			fail();
		}

		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {
			fail();
		}
	}
}
