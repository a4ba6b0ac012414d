/*
 * Loads another user's public profile, using the uid passed in the "id" extra, and fills the
 * avatar, nickname, sex, location and summary views. onCreate must call findView before getData
 * because the response callback writes into those views. The avatar URL goes to TaskImageLoad,
 * which runs separately, while the text fields are set directly from the JSON.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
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
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherInfo extends Activity implements View.OnClickListener {
	private static String mURL = "http://www.travelguide.example/inter/user/ziliao/uid/";
	private ImageView person_info_img, edit_name;
	private TextView name, sex, address, content;
	private MyProgressDialog dialog;
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.other_info);

		uid = getIntent().getStringExtra("id");
		findView();
		
		dialog = MyProgressDialog.createDialog(this);
		// One request per creation; a failure only shows a toast and does not retry.
		getData();

	}

	private void findView() {
		person_info_img = (ImageView) findViewById(R.id.other_info_img);
		name = (TextView) findViewById(R.id.other_info_name);
		sex = (TextView) findViewById(R.id.other_info_sex);
		address = (TextView) findViewById(R.id.other_info_address);
		content = (TextView) findViewById(R.id.other_info_content);
	}

	private void getData() {

		//正在加载数据...
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL + uid, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (statusCode == 200) {
					try {
						if (response.getInt("errno") == 0) {
							JSONObject data = response.getJSONObject("data");
							String url = data.getString("u_cover");
							TaskParamImage param = new TaskParamImage();
							param.setUrl(url);
							// The URL is kept as the image view's tag and also handed to the
							// loading task.
							person_info_img.setTag(url);
							TaskImageLoad task = new TaskImageLoad(
									person_info_img, param);
							task.execute();
							// Each getString throws JSONException for a missing key, which stops
							// filling at that point; fields set before it keep their values.
							name.setText(data.getString("nickname"));
							// Only "1" shows male; any other value, including an empty one, shows
							// female.
							if ("1".equals(data.getString("sex"))) {
								sex.setText("男");
							} else {
								sex.setText("女");
							}
							// Province and city are joined by two spaces, giving "province  city".
							address.setText(data.getString("province") + "  "
									+ data.getString("city"));
							content.setText(data.getString("summary"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A non-zero errno leaves the fields blank and shows no message, but the dialog is
				// still closed.
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(OtherInfo.this, "没有得到数据，出现问题了^0^");
			}

		});
	}

	@Override
	public void onClick(View view) {

		if (view == edit_name) {
			Intent intent = new Intent(OtherInfo.this, PersonEdit.class);
			startActivity(intent);
		}
	}

	public void otherInfoBack(View view) {
		finish();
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
