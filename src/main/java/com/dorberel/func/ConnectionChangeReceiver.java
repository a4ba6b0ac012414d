/*
 * On each broadcast it receives, checks for an active, connected network and shows a short toast
 * when there is none.
 */
package com.dorberel.func;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Utils.checkNewWork(context)) {
			Utils.showToast(context, "网络连接已断开");
		}
	}
}
