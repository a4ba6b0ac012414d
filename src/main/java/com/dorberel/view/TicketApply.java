/*
 * Shows one free ticket's details and lets a logged-in user go on to redeem it. onCreate fills the
 * labels straight from the launching intent's extras when a name extra is present; otherwise it
 * shows a progress dialog and getData posts to the ticket-info URL with the id, filling the same
 * labels from the JSON reply. Both paths start a TaskImageLoad on the cover image. The apply
 * button checks Utils.SESSION: with no session it offers a login prompt, and with one it opens
 * DuiHuanTicket carrying the same id.
 */
package com.dorberel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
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

public class TicketApply extends Activity implements View.OnClickListener {

	/**
	 * Base of the info endpoint; getData appends the ticket id directly, so id 15 posts to
	 * .../tid/15.
	 */
	private static String mURL = "http://www.travelshow.example/inter/ticket/info/tid/";
	private ImageView img;
	private TextView title;
	private TextView money;
	private TextView price;
	private TextView need;
	private TextView changed;
	private TextView num;
	private TextView type;
	private TextView address;
	private ImageButton apply;
	private ImageButton info;
	/**
	 * Taken from the id extra in onCreate and used for both the info request and the redeem
	 * screen.
	 */
	private String ticketId;

	/**
	 * Only created on the fetch path in onCreate, so it stays null when the labels come from
	 * extras.
	 */
	private MyProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_tickets_apply);
		findView();
		Intent intent = getIntent();
		ticketId=intent.getStringExtra("id");
		// The name extra decides the source: when it is present every field is read from extras
		// and no request is made, and the money label comes from the money extra rather than the
		// session.
		if (intent.getStringExtra("name") != null) {
			this.title.setText(intent.getStringExtra("name"));
			this.price.setText(intent.getStringExtra("price"));
			this.type.setText(intent.getStringExtra("type"));
			this.need.setText(intent.getStringExtra("gold"));
			this.num.setText(intent.getStringExtra("num"));
			this.changed.setText(intent.getStringExtra("chg_num"));
			this.money.setText(intent.getStringExtra("money"));
			this.address.setText(intent.getStringExtra("address"));
			String t_cover = intent.getStringExtra("t_cover");
			TaskParamImage firstparam = new TaskParamImage();
			firstparam.setUrl(t_cover);
			// The image view is tagged with the cover URL before the load starts, the same as in
			// getData.
			img.setTag(t_cover);
			TaskImageLoad firsttask = new TaskImageLoad(img, firstparam);
			firsttask.execute();
		} else {
			// The dialog must exist before getData runs, because getData shows it first.
			dialog = MyProgressDialog.createDialog(this);
			getData();
		}
	}

	private void findView() {
		img = (ImageView) findViewById(R.id.free_tickets_apply_image);
		title = (TextView) findViewById(R.id.free_tickets_apply_title);
		money = (TextView) findViewById(R.id.free_tickets_apply_coin_num);
		price = (TextView) findViewById(R.id.free_tickets_apply_price_num);
		need = (TextView) findViewById(R.id.free_tickets_apply_consumption_num);
		changed = (TextView) findViewById(R.id.free_tickets_apply_change_num);
		num = (TextView) findViewById(R.id.free_tickets_apply_people_num);
		type = (TextView) findViewById(R.id.free_tickets_apply_type);
		address = (TextView) findViewById(R.id.free_tickets_apply_address);
		apply = (ImageButton) findViewById(R.id.free_tickets_apply_apply);
		apply.setOnClickListener(this);
		info = (ImageButton) findViewById(R.id.free_tickets_apply_viewshow);
		info.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the apply button is handled here; the session check decides between the login
		// prompt and the redeem screen.
		if (v == apply) {
			if (Utils.SESSION == null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						TicketApply.this);
				builder.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						builder.create().dismiss();
						Intent intent = new Intent(TicketApply.this,
								LoginActivity.class);
						startActivity(intent);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						builder.create().dismiss();
					}
				}).setTitle("提示").setMessage("还未登录")
						.setIcon(android.R.drawable.ic_dialog_alert).show();

			} else {
				Intent intent = new Intent(this, DuiHuanTicket.class);
				intent.putExtra("id", ticketId);
				startActivity(intent);
			}
		}
	}

	private void getData() {

		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		// A ticketId of null is concatenated as the text null, as Java string concatenation does.
		client.post(mURL+ticketId,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						// Any other status leaves the labels as laid out but still falls through
						// to dismiss the dialog.
						if (statusCode == 200) {
							try {
								if (response.getInt("errno") == 0) {
									JSONObject data = response
											.getJSONObject("data");

									title.setText(data.getString("name"));
									price.setText(data.getString("price"));
									// Type codes 0, 1 and 2 map to paper, electronic, and both;
									// any other code keeps the unknown label.
									String typestr = "未知";
									switch (data.getInt("type")) {
									case 0:
										typestr = "纸质";
										break;
									case 1:
										typestr = "电子门票";
										break;
									case 2:
										typestr = "电子+纸质";
										break;
									default:
										break;
									}
									type.setText(typestr);
									need.setText(data.getString("gold"));
									num.setText(data.getString("num"));
									changed.setText(data.getString("chg_num"));
									// Coins shown are the logged-in user's gold; without a session
									// the label is left unchanged.
									if (Utils.SESSION != null) {
										money.setText(Utils.SESSION.getGold());
									}
									address.setText(data.getString("province")
											+ "  " + data.getString("city"));
									TaskParamImage firstparam = new TaskParamImage();
									firstparam.setUrl(data
											.getString("t_cover"));
									img.setTag(data.getString("t_cover"));
									TaskImageLoad firsttask = new TaskImageLoad(
											img, firstparam);
									firsttask.execute();
								} else {
									Utils.showToast(TicketApply.this,
											response.getString("error"));
									TicketApply.this.finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Outside the try, so a JSONException still hides the dialog.
						dialog.dismiss();
					}

					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						dialog.dismiss();
						Utils.showToast(TicketApply.this, "没有得到数据，出现问题了^0^");
					}

				});
	}

	/**
	 * Public with a View parameter, the form a layout onClick attribute calls.
	 */
	public void freeTicketsApplyBack(View view) {
		this.finish();
	}

	public void freeTicketsApplyIndex(View view) {
		Intent intent = new Intent(this, MainActivity.class);
		// whichone 0 is passed to MainActivity, and this screen finishes so it does not stay
		// beneath it.
		intent.putExtra("whichone", 0);
		startActivity(intent);
		this.finish();
	}

	public void onResume() {
		super.onResume();
		// Analytics resume and pause are reported in pairs around each visit.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
