/*
 * Shows the details of one of the user's tickets. onCreate binds the views and reads the ticket id
 * from the "id" extra, then getData requests that ticket for the current session uid. The response
 * callback fills in the name, status text, exchange code, exchanged stamp and validity time. For
 * tickets that carry a code, it also draws a QR code built from the uid, log id and code. A
 * progress dialog is shown before the request and is dismissed in the callbacks, so findView must
 * run before getData.
 */
package com.dorberel.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.dorberel.app.R;
import com.dorberel.erweima.encoding.EncodingHandler;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的门票详细信息页面
 *
 *  返回的门票状态含义：
 *	1			成功申请,审核中
 *	2			缺货中,已记录
 *	3			审核未通过
 *	5			秒杀的门票感兴趣
 *	9			已审核已发货
 *	10			已使用
 *	11			已过期
 */
public class MyTicketInfo extends Activity implements View.OnClickListener {
	private ImageView cover, stamp;
	private TextView title, time, code, state;
	private Button info;
	/**
	 * getData appends the ticket id, then "/uid/", then the session uid to this base.
	 */
	private static String mURL = "http://www.ticketsite.example/inter/user/mytkdetail/tid/";
	private String ticketId;
	private MyProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.myticketinfo);
		findView();
		// A missing extra is concatenated into the URL as the text "null".
		ticketId = getIntent().getStringExtra("id");
		dialog = MyProgressDialog.createDialog(MyTicketInfo.this);
		getData();
	}

	private void findView() {
		title = (TextView) findViewById(R.id.my_ticket_title);
		cover = (ImageView) findViewById(R.id.my_ticket_erweima);
		time = (TextView) findViewById(R.id.ticket_time);
		code = (TextView) findViewById(R.id.codeforticket);
		state = (TextView) findViewById(R.id.state);
		info = (Button) findViewById(R.id.my_ticket_btn);
		info.setOnClickListener(this);
		stamp = (ImageView) findViewById(R.id.myticketinfo_state);
	}

	// 制作二维码
	private void shengchengErweima(String ticketLogId, String ticketCode) {
		// 显示二维码
		try {
			// 获得图片
			String str = Utils.SESSION.getUid() + "#" + ticketLogId + "#" + ticketCode;
			// The encoded text joins uid, log id and code with '#'; for example, uid 7, log 12 and
			// code AB give "7#12#AB". The result is passed to createQRCode with a size argument of
			// 350.
			Bitmap mImg = EncodingHandler.createQRCode(str, 350);
			cover.setImageBitmap(mImg);
		} catch (WriterException e) {
			// If encoding fails, the image view keeps whatever it showed before.
			e.printStackTrace();
		}
	}

	private void getData() {
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL+ticketId+"/uid/"+Utils.SESSION.getUid(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject json) {
				super.onSuccess(statusCode, json);
				if (statusCode == 200) {
					try {
						// A nonzero errno leaves every view unchanged and shows no message.
						if (json.getInt("errno") == 0) {
							JSONObject data = json.optJSONObject("data");
							if(data != null){
								String getLogId = data.getString("ticket_log_id");
								title.setText(data.getString("ticket_name"));
								time.setText(data.getString("ctime"));
								// The status is mapped to the texts listed in the class comment;
								// an unlisted value such as 4 keeps "未知".
								int statu = data.getInt("status");
								String stauStr = "未知";
								switch (statu) {
								case 1:
									stauStr = "成功申请,审核中";
									break;
								case 2:
									stauStr = "缺货中,已记录";
									break;
								case 3:
									stauStr = "审核未通过";
									break;
	
								case 5:
									stauStr = "秒杀的门票感兴趣";
									break;
								case 9:
									stauStr = "已审核已发货";
									break;
								case 10:
									stauStr = "已使用";
									break;
								case 11:
									stauStr = "已过期";
									break;
								}
								state.setText(stauStr);
								
								// Only statuses 9, 10 and 11 display a code. Status 11 shows the
								// code but skips the QR image, and every other status shows the
								// placeholder text.
								if (statu==9||statu==10||statu==11) {
									
									String getCode = data.getString("ticket_code");
									code.setText(data.getString("ticket_code"));
									// 已过期的门票不生成二维码
									if (statu != 11) {
										shengchengErweima(getLogId, getCode);
									}
									
								} else {
									code.setText("无兑换码");
								}
								// The stamp is cleared explicitly when the flag is anything but 1.
								if (data.getInt("exchanged") == 1) {
									stamp.setImageResource(R.drawable.yiduihuan);
								} else {
									stamp.setImageDrawable(null);
								}
								// This overwrites the ctime text set earlier. optString returns ""
								// when the key is absent, which selects the placeholder.
								String getTime = data.optString("valid_time");
								if ("".equals(getTime)) {
									time.setText("未获得数据");
								} else {
									time.setText(getTime);
								}
							} else {
								Utils.showToast(MyTicketInfo.this, "无此门票信息");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached after both a parsed response and a JSONException.
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(MyTicketInfo.this, "没有得到数据，出现问题了^0^");
			}
		});
	}

	@Override
	public void onClick(View v) {
		
	}
	
	public void myTicketInfoBack(View view) {
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
