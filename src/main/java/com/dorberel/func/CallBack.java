/*
 * Receives results: func gets a status string, and sinaBack and qqBack get login bundles.
 */
package com.dorberel.func;

import android.os.Bundle;

public interface CallBack {
	void func(String result);

	void sinaBack(Bundle bundle);

	void qqBack(Bundle bundle);
}
