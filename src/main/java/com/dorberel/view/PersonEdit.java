/*
 * Lets the signed-in user change their nickname. The save button checks the trimmed input, then
 * getData posts it to the server, and on confirmed success stores it in Utils.SESSION and closes
 * the screen. The uid comes from the session, not from the intent.
 */
package com.dorberel.view;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dorberel.app.R;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonEdit extends Activity implements View.OnClickListener {
	private static String mURL = "http://www.travelguide.example/inter/user/changenick/";
	private Button save;
	private EditText name;
	private MyProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested after super.onCreate but still before setContentView, which is the order the
		// window needs.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_nickname);
		dialog = MyProgressDialog.createDialog(this);
		findView();
	}

	private void findView() {
		this.name = (EditText) findViewById(R.id.change_nickname_editname);
		this.save = (Button) findViewById(R.id.change_nickname_save);
		this.save.setOnClickListener(this);
	}
//修改昵称
	private void getData(String newNickname) {
		// Final copy so the response callback can store the value in the session.
		final String nickname=newNickname;
		this.dialog.setMessage("正在更新用户名...");		
		this.dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		// The nickname goes URL-encoded into the path with no request body; a space becomes %20
		// and non-ASCII characters become percent-encoded UTF-8 bytes.
		client.post(mURL + "uid/" + Utils.SESSION.getUid() + "/nkname/"
				+ Uri.encode(newNickname), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if (statusCode == 200) {
					try {
						if (response.getInt("errno") == 0) {
							JSONObject data = response.getJSONObject("data");
							String result = data.getString("rst");
							// Only rst "1" counts as success; any other value closes the dialog
							// with no message and keeps the screen open.
							if ("1".equals(result)) {
								Utils.showToast(PersonEdit.this, "更改昵称成功");
								// The session changes only after the server confirms, so a failed
								// request leaves the old nickname in place.
								Utils.SESSION.setNickname(nickname);
								back();
							}
						} else {
							// If the response has no "error" key, getString throws and the catch
							// below shows the generic toast instead.
							Utils.showToast(PersonEdit.this, "更改昵称失败："
									+ response.getString("error"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showToast(PersonEdit.this, "没有得到数据，出现问题了^0^");
					}
				}
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(PersonEdit.this, "没有得到数据，出现问题了^0^");
			}

		});
	}

	private void back() {
		this.finish();
	}

	@Override
	public void onClick(View view) {
		if (view == this.save) {
			String nameStr = this.name.getText().toString().trim();
			// Trimmed first, so input made only of spaces is rejected too.
			if (nameStr.equals("")) {
				Utils.showToast(this, "请输入昵称！");
			} else {
				getData(nameStr);
			}
		}
	}
	
	public void changeNicknameBack(View view){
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
