/*
 * Builds a dialog whose whole content is one padded text view, created only through createDialog.
 * setMessage and show both go through onMain.
 */
package com.dorberel.func;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * 进度框。登录回调在 SDK 的线程上调用它，所以界面操作都交给主线程。
 */
public class MyProgressDialog extends Dialog {
	private TextView tvMsg;
	/**
	 * Bound to the main looper, so posted work always runs on the UI thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private MyProgressDialog(Context context) {
		super(context);
		tvMsg = new TextView(context);
		tvMsg.setPadding(30, 30, 30, 30);
		tvMsg.setText("加载中...");
		setContentView(tvMsg);
	}

	public static MyProgressDialog createDialog(Context context) {
		return new MyProgressDialog(context);
	}

	public MyProgressDialog setMessage(final String msg) {
		onMain(new Runnable() {
			public void run() {
				tvMsg.setText(msg);
			}
		});
		// Returns this, so setMessage can be chained before show.
		return this;
	}

	@Override
	public void show() {
		onMain(new Runnable() {
			public void run() {
				MyProgressDialog.super.show();
			}
		});
	}

	/**
	 * On the main thread the work runs at once and stays synchronous. From any other thread it is
	 * posted, so it happens later, in the order it was posted.
	 */
	private void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler.post(r);
		}
	}
}
