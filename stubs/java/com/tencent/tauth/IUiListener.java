// Stand-in for the QQ Open SDK's com.tencent.tauth.IUiListener (the SDK is not served by any registry here).
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
