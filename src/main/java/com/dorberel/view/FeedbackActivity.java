/*
 * Lets a logged-in user send a text comment. feedbackSend trims the entry and POSTs it as a URL
 * path segment along with the session uid and "/type/1". The reply's integer data then decides
 * between a failure toast and a success toast that closes the screen. Without a session, it shows
 * a dialog offering the login screen instead.
 */
package com.dorberel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dorberel.app.R;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity{
	
	private EditText feedTxt;
	private String fUrl = "http://www.scenic-app.example/inter/set/addcmt/uid/";
	/**
	 * Holds the trimmed text of the most recent send and is overwritten on every tap.
	 */
	private String txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.feedback);
		feedTxt = (EditText)findViewById(R.id.feedback_edit);
	}
	
	public void feedbackBack(View v){
		finish();
	}
	
	public void feedbackSend(View view){
		// A null SESSION means no one is logged in, so the request is built only when a uid is
		// available.
		if(Utils.SESSION != null){
			txt = feedTxt.getText().toString().trim();
			AsyncHttpClient client =new AsyncHttpClient();
			// 反馈内容作为路径的一段，需要编码
			client.post(fUrl+Utils.SESSION.getUid()+"/cmt/"+Uri.encode(txt)+"/type/1",new JsonHttpResponseHandler(){
				public void onSuccess(int statusCode, JSONObject response) {
					super.onSuccess(statusCode, response);
					if(statusCode == 200){
						try {
							int errno = response.getInt("errno");
							if(errno == 0){
								int data = response.getInt("data");
								// A data value of 0 means the comment was not stored, and the
								// screen stays open for a retry; any other value counts as success
								// and finishes. A non-zero errno falls through with no message.
								if(0 == data){
									Utils.showToast(FeedbackActivity.this, "发送失败，请稍后重试！");
								}else{
									Utils.showToast(FeedbackActivity.this, "发送成功！");
									FeedbackActivity.this.finish();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Utils.showToast(FeedbackActivity.this, "没有得到数据，出现问题了^0^");
						}
					}
				};
				
				public void onFailure(Throwable e, JSONObject errorResponse) {
					super.onFailure(e, errorResponse);
					Utils.showToast(FeedbackActivity.this, "没有得到数据，出现问题了^0^");

				};
			});
			
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// "Login" opens LoginActivity on top of this screen without finishing it.
			builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							builder.create().dismiss();
							Intent intent = new Intent(FeedbackActivity.this,LoginActivity.class);
							startActivity(intent);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							builder.create().dismiss();
						}
					}).setTitle("提示").setMessage("还未登录").setIcon(android.R.drawable.ic_dialog_alert).show();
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
