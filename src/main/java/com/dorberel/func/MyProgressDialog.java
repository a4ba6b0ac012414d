package com.dorberel.func;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class MyProgressDialog extends Dialog {
	private TextView tvMsg;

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

	public MyProgressDialog setMessage(String msg) {
		tvMsg.setText(msg);
		return this;
	}
}
