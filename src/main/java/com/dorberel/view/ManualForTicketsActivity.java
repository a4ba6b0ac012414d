/*
 * Takes a redemption code typed by the user and opens CaptureResult with type "man" and that code,
 * or switches to the CaptureActivity scanner instead. The entry field is emptied each time the
 * screen resumes.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dorberel.app.R;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.Utils;
import com.umeng.analytics.MobclickAgent;

public class ManualForTicketsActivity extends Activity {
	private EditText code;
	private MyProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manual_for_tickets);
		code = (EditText) findViewById(R.id.manual_for_tickets_txt);
		dialog = MyProgressDialog.createDialog(this);
	}
	
	/**
	 * 兑换函数
	 * @param v
	 */
	public void duihuan(View v) {
		String str = code.getText().toString().trim();
		// The text was trimmed first, so a blank or space-only entry only shows a prompt.
		if (str.equals("")) {
			Utils.showToast(this, "请输入兑换码");
		} else {
			Intent i = new Intent(this,CaptureResult.class);
			i.putExtra("type", "man");
			i.putExtra("code", str);
			startActivity(i);
		}
	}
	
	
    @Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Clearing on resume means a code already sent to CaptureResult is gone when the user
		// returns here.
		code.setText("");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
    
    /**
     * 返回函数
     * @param v
     */
    public void manualTicketsBack(View v) {
    	finish();
    }

	/**
	 * 扫描页面
	 * 
	 * @param v
	 */
	public void automaticTickets(View v) {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivity(intent);
		// Finishing means Back from the scanner does not return to manual entry.
		finish();
	}

}
