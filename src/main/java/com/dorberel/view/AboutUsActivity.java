/*
 * Shows a title-less page with the app name, a space, and the installed version name that
 * UpdateActivity.version looks up.
 */
package com.dorberel.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.dorberel.app.R;

/**
 * 关于我们：应用名称和版本
 */
public class AboutUsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android refuses it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.text_page);
		((TextView) findViewById(R.id.text_page_text)).setText(getString(R.string.app_name) + " "
				+ UpdateActivity.version(this));
	}
}
