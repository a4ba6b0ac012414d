// Stand-in for the Sina Weibo SDK's WeiboException, in the package the app imports it from (the SDK is not served by any registry here).
package com.dorberel.sina_weibo;

public class WeiboException extends Exception {
	public WeiboException(String msg) {
		super(msg);
	}
}
