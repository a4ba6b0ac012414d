// Stand-in for the Sina Weibo SDK's WeiboAuthListener, in the package the app uses for the SDK (the SDK is not served by any registry here).
package com.dorberel.sina_weibo;

import android.os.Bundle;

public interface WeiboAuthListener {
	void onComplete(Bundle values);
}
