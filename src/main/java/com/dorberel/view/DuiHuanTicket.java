/*
 * Exchanges the logged-in user's coins for a ticket. onCreate shows the balance from Utils.SESSION
 * and posts for the ticket's name and price. The OK button asks for confirmation, and exchange
 * then calls the exchange endpoint with the ticket id and uid. A successful exchange stores the
 * new balance in the session and redraws it. One progress dialog is reused for both requests.
 */
package com.dorberel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用视币兑换门票：显示所需视币和我的视币，确认后兑换
 */
public class DuiHuanTicket extends Activity implements View.OnClickListener {
	private static final String infoURL = "http://www.travelshow.example/inter/ticket/info/tid/";
	private static final String mURL = "http://www.travelshow.example/inter/ticket/exchange/id/";
	private TextView name, need, have;
	/**
	 * Read once from the id extra and used in both request URLs.
	 */
	private String ticketId;
	private MyProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.duihuan_ticket);
		name = (TextView) findViewById(R.id.duihuan_ticket_name);
		need = (TextView) findViewById(R.id.duihuan_ticket_need);
		have = (TextView) findViewById(R.id.duihuan_ticket_have);
		// Needs a non-null Utils.SESSION; this screen expects the user to be logged in already.
		have.setText("我的视币：" + Utils.SESSION.getGold());
		findViewById(R.id.duihuan_ticket_back).setOnClickListener(this);
		findViewById(R.id.duihuan_ticket_ok).setOnClickListener(this);
		ticketId = getIntent().getStringExtra("id");
		dialog = MyProgressDialog.createDialog(this);
		dialog.show();
		new AsyncHttpClient().post(infoURL + ticketId, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					if (statusCode == 200 && response.getInt("errno") == 0) {
						JSONObject data = response.getJSONObject("data");
						name.setText(data.getString("name"));
						need.setText("所需视币：" + data.getString("gold"));
					} else {
						// Also reached for a non-200 status, where the reply's error text is still
						// read and shown.
						Utils.showToast(DuiHuanTicket.this, response.getString("error"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(DuiHuanTicket.this, "没有得到数据，出现问题了^0^");
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the back and OK buttons use this listener, so every other id is the OK button.
		if (v.getId() == R.id.duihuan_ticket_back) {
			finish();
			return;
		}
		// Choosing 取消 only closes the dialog; nothing is sent.
		new AlertDialog.Builder(this).setTitle("提示").setMessage("确认兑换？")
				.setPositiveButton("兑换", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						exchange();
					}
				}).setNegativeButton("取消", null).show();
	}

	private void exchange() {
		// The same dialog object from onCreate is shown again for this request.
		dialog.show();
		new AsyncHttpClient().get(mURL + ticketId + "/uid/" + Utils.SESSION.getUid(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					if (statusCode == 200 && response.getInt("errno") == 0) {
						// The server's gold replaces the session value, so other screens that read
						// Utils.SESSION see the new balance.
						Utils.SESSION.setGold(response.getJSONObject("data").getString("gold"));
						have.setText("我的视币：" + Utils.SESSION.getGold());
						Utils.showToast(DuiHuanTicket.this, "兑换成功");
					} else {
						Utils.showToast(DuiHuanTicket.this, response.getString("error"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				dialog.dismiss();
				Utils.showToast(DuiHuanTicket.this, "没有得到数据，出现问题了^0^");
			}
		});
	}
}
