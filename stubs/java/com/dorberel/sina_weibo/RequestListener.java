// Stand-in for the Sina Weibo SDK's RequestListener, in the package the app imports it from (the SDK is not served by any registry here).
package com.dorberel.sina_weibo;

import java.io.IOException;

public interface RequestListener {
	void onComplete(String response);

	void onIOException(IOException e);

	void onError(WeiboException e);
}
