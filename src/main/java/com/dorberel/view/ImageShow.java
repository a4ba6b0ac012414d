/*
 * Full-screen viewer for a single image: it reads the URL from the imgUrl extra, loads it
 * asynchronously into the image view through TaskImageLoad, and closes when the image is tapped.
 */
package com.dorberel.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.dorberel.app.R;
import com.dorberel.data.TaskParamImage;
import com.dorberel.func.TaskImageLoad;
import com.umeng.analytics.MobclickAgent;

public class ImageShow extends Activity {
	private ImageView img;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示程序的标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_show);
		img = (ImageView) findViewById(R.id.image_show_img);
		String imgUrl = getIntent().getStringExtra("imgUrl");
		// 异步加载图片
		TaskParamImage tp = new TaskParamImage();
		tp.setUrl(imgUrl);
		// The view is tagged with the URL it should show before the load starts.
		img.setTag(imgUrl);
		TaskImageLoad loader = new TaskImageLoad(img, tp);
		loader.execute();
		img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ImageShow.this.finish();
			}
		});

	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so the analytics session matches this screen's
		// visible time.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
