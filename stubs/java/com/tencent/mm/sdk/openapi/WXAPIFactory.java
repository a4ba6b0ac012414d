// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (the SDK is not served by any registry here):
// the API it makes hands each request to "WeChat" by keeping it in `sent`.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WXAPIFactory {
	/** 发给微信的请求 */
	public static final List<SendMessageToWX.Req> sent = new CopyOnWriteArrayList<SendMessageToWX.Req>();

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				sent.add(req);
				return true;
			}
		};
	}
}
