/*
 * Shows an event's title, description and cover image, fetched by the event id passed in the "id"
 * extra. onCreate wires the back button, shows a progress dialog and starts one asynchronous GET.
 * The JSON handler fills the views on success and then closes the dialog; a network failure closes
 * it and shows an error toast.
 */
package com.dorberel.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.data.TaskParamImage;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.TaskImageLoad;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBreifIntroduce extends Activity {
	/**
	 * The event id is appended directly to this path to form the request URL.
	 */
	private static String mURL = "http://www.tripguide.example/inter/event/detail/etid/";
	private ImageView cover;
	private TextView title, info;
	private MyProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.events_acty_brief);
		title = (TextView) findViewById(R.id.events_acty_brief_title);
		info = (TextView) findViewById(R.id.events_acty_brief_info);
		cover = (ImageView) findViewById(R.id.events_acty_brief_cover);
		findViewById(R.id.events_acty_brief_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// Kept in a field so both response callbacks can dismiss it.
		dialog = MyProgressDialog.createDialog(this);
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL + getIntent().getStringExtra("id"),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						try {
							// A reply other than 200 fills nothing and shows no toast; only the
							// dialog is closed below.
							if (statusCode == 200) {
								if (response.getInt("errno") == 0) {
									JSONObject data = response.getJSONObject("data");
									title.setText(data.getString("title"));
									info.setText(data.getString("info"));
									String url = data.getString("e_cover");
									TaskParamImage param = new TaskParamImage();
									param.setUrl(url);
									cover.setTag(url);
									new TaskImageLoad(cover, param).execute();
								} else {
									Utils.showToast(ActivityBreifIntroduce.this, "获得活动介绍出错");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Placed after the catch so that a missing JSON field still closes the
						// dialog.
						dialog.dismiss();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						dialog.dismiss();
						Utils.showToast(ActivityBreifIntroduce.this, "没有得到数据，出现问题了^0^");
					}
				});
	}
}
