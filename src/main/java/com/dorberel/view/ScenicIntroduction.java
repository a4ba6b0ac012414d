/*
 * Shows one scenic spot chosen by the "id" extra. Its name, description, coordinates and cover
 * image URL are fetched from the info endpoint keyed by that id. The text fields are filled from
 * the reply, and the cover is handed to a TaskImageLoad to load. The locate button passes the
 * saved coordinates and id to the BaiduMap activity. A progress dialog covers the fetch.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorberel.app.R;
import com.dorberel.data.TaskParamImage;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.TaskImageLoad;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ScenicIntroduction extends Activity implements View.OnClickListener{
	private ImageView cover;
	private TextView title;
	private TextView introduction;
	private ImageButton back;
	private String id;
	private ImageView locate;
	private MyProgressDialog dialog;
	private static String mURL = "http://www.travelguide.example/inter/custom/info/cid/";
	/**
	 * Coordinate strings from the reply's "jd" and "wd" keys. They stay null until a fetch
	 * succeeds, so a locate tap before then passes nulls.
	 */
	private String jd;
	private String wd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getStringExtra("id");
		this.setContentView(R.layout.scenic_spot_introduction);
		title = (TextView) findViewById(R.id.scenic_spot_introduction_name);
		introduction = (TextView) findViewById(R.id.scenic_spot_introdution_info);
		cover = (ImageView) findViewById(R.id.scenic_spot_introduction_image);
		back  = (ImageButton) findViewById(R.id.scenic_spot_introduction_back);
		back.setOnClickListener(this);
		cover = (ImageView) findViewById(R.id.scenic_spot_introduction_image);
		locate = (ImageView)findViewById(R.id.scenic_spot_introdution_locate);
		locate.setOnClickListener(this);
		dialog = MyProgressDialog.createDialog(this);
		getData();
	}

	private void getData() {
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(
				mURL+id,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						try {
							if (statusCode == 200) {
								if (response.getInt("errno") == 0) {
									JSONObject object = response.getJSONObject("data");
									title.setText(object.getString("name"));
									introduction.setText(object.getString("info"));
									jd = object.getString("jd");
									wd = object.getString("wd");
									String url = object.getString("c_cover");
									TaskParamImage param = new TaskParamImage();
									param.setUrl(url);
									// The view is tagged with the URL it was given before the
									// image task is started with the same URL.
									cover.setTag(url);
									TaskImageLoad task = new TaskImageLoad(cover,param);
									task.execute();
								} else {
									Toast.makeText(ScenicIntroduction.this, "获得数据错误", Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							// Fields set before a missing key keep their values. For example, if
							// "jd" is absent, the title and description are already shown but the
							// cover is never requested.
							e.printStackTrace();
							Toast.makeText(ScenicIntroduction.this, "获得数据错误", Toast.LENGTH_SHORT).show();
						}
						// Dismissed on every success path, including a non-200 status and a JSON
						// error.
						dialog.dismiss();
					}
					
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						dialog.dismiss();
						Utils.showToast(ScenicIntroduction.this, "没有得到数据，出现问题了^0^");
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v  ==back) {
			finish();
		}else if (v == locate) {
			// Passes the stored coordinates and this spot's id, sent under the "cid" key.
			Intent intent = new Intent(this,BaiduMap.class);
			intent.putExtra("jd", jd);
			intent.putExtra("wd", wd);
			intent.putExtra("cid", id);
			startActivity(intent);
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
