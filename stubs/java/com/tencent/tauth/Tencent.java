// Stand-in for the QQ Open SDK's com.tencent.tauth.Tencent (the SDK is not served by any registry here):
// login always signs in one fixed QQ user, and the posts made through it are kept in `posts` instead of being sent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	/** 发到QQ的微博内容 */
	public static final List<String> posts = new CopyOnWriteArrayList<String>();

	private String appId, openId, token;

	public static Tencent createInstance(String appId, Context context) {
		Tencent t = new Tencent();
		t.appId = appId;
		return t;
	}

	public boolean isSessionValid() {
		return token != null;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	/**
	 * The expiry is ignored here, so a set token never lapses, unlike the SDK, which also checks
	 * it.
	 */
	public void setAccessToken(String token, String expires) {
		this.token = token;
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		async(new Runnable() {
			public void run() {
				openId = "qq-openid-1";
				token = "qq-token-" + appId;
				listener.onComplete(json("access_token", token, "openid", openId, "expires_in", "7776000"));
			}
		});
	}

	public void logout(Context context) {
		token = null;
		openId = null;
	}

	public void requestAsync(final String graphPath, final Bundle params, String httpMethod,
			final IRequestListener listener, final Object state) {
		async(new Runnable() {
			public void run() {
				if (graphPath.equals("user/get_simple_userinfo")) {
					listener.onComplete(json("ret", 0, "nickname", "QQ用户", "gender", "男"), state);
				} else if (!("qq-token-" + appId).equals(token) || openId == null) {
					listener.onComplete(json("ret", 100016, "msg", "access token check failed"), state);
				} else {
					posts.add(params.getString("content"));
					listener.onComplete(json("ret", 0, "msg", "ok"), state);
				}
			}
		});
	}

	/**
	 * Empty in this stub; in the SDK this call hands a login result on to the listener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return o;
	}

	// SDK的回调在工作线程上
	private static void async(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
}
