// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (the SDK is not served by any registry here).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean sendReq(SendMessageToWX.Req req);
}
