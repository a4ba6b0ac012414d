/*
 * Screen that reacts to device shakes by vibrating briefly and logging a message, with a back
 * button to close it. The ShakeDetector is created with this activity as its listener and started
 * in onCreate, started again in onResume, and stopped in onPause and on back, so detection runs
 * only while the screen is in front.
 */
package com.dorberel.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dorberel.app.R;
import com.dorberel.func.ShakeDetector;

public class YaoYiYaoActivity extends Activity implements ShakeDetector.OnShakeListener, View.OnClickListener {
	private Vibrator mVibrator;
	private ShakeDetector mShakeDetector;
	private boolean mVibrateOnShake = true;
	/**
	 * Vibration length in milliseconds for each detected shake.
	 */
	private static final int VIBRATE_MILLISECOND = 40;
	private Button btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.yaoyiyao);
		btn_back=(Button) findViewById(R.id.yaoyao_back);
		btn_back.setOnClickListener(this);

		mShakeDetector = new ShakeDetector(this);
		mShakeDetector.registerOnShakeListener(this);
		mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		mShakeDetector.start();
	}

	@Override
	public void onShake() {

		// mVibrateOnShake starts true and nothing here changes it.
		if (mVibrateOnShake) {
			mVibrator.vibrate(VIBRATE_MILLISECOND);
			Log.e("shake---", "true");
		}

		try{
			Log.e("opert---", "访问网络。记录数据，并返回同一时刻摇一摇操作的用户。");
		}catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show() ;
		}
	}

	@Override
	public void onResume() {
		// onResume follows onCreate, so start is called twice on first launch.
		mShakeDetector.start();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		mShakeDetector.stop();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if(v == this.btn_back) {
			mShakeDetector.stop();
			finish();
		}
	}

}
