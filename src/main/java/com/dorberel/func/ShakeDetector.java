/*
 * Watches the accelerometer and calls a listener whenever a reading's overall magnitude passes a
 * fixed threshold. Callers register a listener, then pair start with stop.
 */
package com.dorberel.func;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
	private static final float SHAKE_THRESHOLD = 14f;
	private SensorManager mSensorManager;
	private OnShakeListener mListener;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeDetector(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void registerOnShakeListener(OnShakeListener listener) {
		mListener = listener;
	}

	public void start() {
		// With no accelerometer nothing is registered, so start does nothing and no shake is ever
		// reported.
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// The magnitude includes gravity: a phone lying still reads about 9.8, below 14, while a
		// reading of (10, 8, 9) gives about 15.6 and fires. Each reading above the threshold fires
		// again, so one shake can call onShake several times.
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD && mListener != null) {
			mListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
