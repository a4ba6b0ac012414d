/*
 * Scans QR codes from the camera preview and hands the first decoded text to a result screen. The
 * camera is opened in onResume and released in onPause, while the preview surface arrives through
 * the SurfaceHolder callbacks. showPreview starts the preview only once both exist, so it is
 * called from both sides. Each preview frame is decoded until one yields a QR code.
 */
package com.dorberel.view;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.dorberel.app.R;
import com.dorberel.func.Utils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 二维码扫描：从相机预览帧中识别二维码。opert 为 "saoyisao" 时交给 SignResult（签到、关注），否则交给 CaptureResult 验票。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private SurfaceHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manager_capture);
		((SurfaceView) findViewById(R.id.manager_capture_preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open throws a RuntimeException when the camera is in use or unavailable; the
		// screen then closes.
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Utils.showToast(this, "无法打开相机");
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		showPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// Cleared first so onPreviewFrame stops receiving frames before the camera is
			// released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void showPreview() {
		if (camera == null || holder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		showPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		holder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		Result result;
		try {
			// The whole preview frame is read as luminance from its leading plane. A frame with no
			// readable QR code throws ReaderException, and the next frame is tried.
			result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false))));
		} catch (ReaderException e) {
			return;
		}
		// Stops further frames, so one code opens only one result screen.
		cam.setPreviewCallback(null);
		Intent intent;
		if ("saoyisao".equals(getIntent().getStringExtra("opert"))) {
			intent = new Intent(this, SignResult.class);
		} else {
			intent = new Intent(this, CaptureResult.class);
			intent.putExtra("type", "auto");
		}
		intent.putExtra("result", result.getText());
		startActivity(intent);
		finish();
	}
}
