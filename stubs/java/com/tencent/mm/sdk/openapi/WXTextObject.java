// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXTextObject (the SDK is not served by any registry here).
package com.tencent.mm.sdk.openapi;

public class WXTextObject {
	public String text;
}
