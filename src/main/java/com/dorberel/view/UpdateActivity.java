/*
 * Shows the installed version name; the static version helper also supplies it to AboutUsActivity.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.dorberel.app.R;

/**
 * 版本更新：显示已安装的版本
 */
public class UpdateActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.text_page);
		((TextView) findViewById(R.id.text_page_text)).setText("当前版本：" + version(this));
	}

	/**
	 * Looks up this package's own PackageInfo; NameNotFoundException gives an empty string, so
	 * callers get text rather than an exception.
	 */
	static String version(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}
}
