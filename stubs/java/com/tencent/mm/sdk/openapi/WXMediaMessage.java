// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXMediaMessage (the SDK is not served by any registry here).
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public WXTextObject mediaObject;
	public String description;
}
