package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.map.SpotMapView;
import com.umeng.analytics.MobclickAgent;

/**
 * 景区地图: one marker per spot with its name and 想去/去过/途中 counts; a tap on a spot with a cid
 * opens its JingquIndex. Started with the Bundle extra "data" (JingquIndex, Fujin, NearActivity)
 * or with the String extras jd, wd, cid of one spot (ScenicIntroduction).
 */
public class BaiduMap extends Activity {
	private SpotMapView map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scenic_map);
		map = (SpotMapView) findViewById(R.id.scenic_map_view);
		Bundle data = getIntent().getBundleExtra("data");
		if (data != null) {
			int[] wd = data.getIntArray("wd");
			int[] jd = data.getIntArray("jd");
			String[] cstname = data.getStringArray("cstname");
			int[] gone = data.getIntArray("gone");
			int[] wantgo = data.getIntArray("wantgo");
			int[] been = data.getIntArray("been");
			int[] cid = data.getIntArray("cid");
			// "been" carries the 途中 count (getGoing) and "gone" the 去过 count
			for (int i = 0; i < wd.length; i++) {
				addSpot(jd[i], wd[i], cstname[i] + "\n想去 " + wantgo[i] + "  去过 " + gone[i] + "  途中 " + been[i],
						cid != null ? cid[i] + "" : null);
			}
		} else {
			String jd = getIntent().getStringExtra("jd");
			String wd = getIntent().getStringExtra("wd");
			if (jd != null && wd != null) {
				// Both extras must be present. A non-numeric value makes parseDouble throw
				// NumberFormatException.
				addSpot(Double.parseDouble(jd), Double.parseDouble(wd), "景区位置", getIntent().getStringExtra("cid"));
			}
		}
	}

	/**
	 * With a null cid the marker gets no click listener.
	 */
	private void addSpot(double jd, double wd, String text, final String cid) {
		TextView marker = map.addMarker(jd, wd, text);
		if (cid != null) {
			marker.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BaiduMap.this, JingquIndex.class);
					intent.putExtra("id", cid);
					startActivity(intent);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
