/*
 * Shows a management dashboard for one scenic area, identified by the cid extra, and routes taps
 * on its sections to other screens. onCreate reads cid, binds every view in getView and then calls
 * getDate. getDate's callback writes the response fields into those views, starts image loads for
 * the cover and up to five fan avatars, and gives each avatar a click handler. The progress dialog
 * is shown when the request starts and dismissed on both success and failure. onClick compares the
 * tapped view against the stored fields to choose the target screen.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.data.TaskParamImage;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.TaskImageLoad;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScenicManagement extends Activity implements View.OnClickListener {
	private Button back, index, dataStatistics, applyTickets;
	/**
	 * head1 to head5 are avatar slots filled in response order; headRight opens the full user list
	 * for this area.
	 */
	private ImageView scenicBg, head1, head2, head3, head4, head5,headRight;
	private TextView numTxt, titleTxt, scenicName, hisNum, hasNum, useNum,
			comNum, dayNum, phoNum;
	private RelativeLayout effectLayout, commentsLayout;
	private LinearLayout msgLayout;
	/**
	 * Shown by getDate and dismissed in both response callbacks.
	 */
	private MyProgressDialog dialog;
	
	/**
	 * Base path; getDate appends the cid and then /uid/ with the session user's id.
	 */
	private String url = "http://www.scenicguide.example/inter/cstmana/index/cid/";
	private String cid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede setContentView; Android rejects window features requested after the content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scenic_area_management);
		cid = this.getIntent().getStringExtra("cid");
		dialog = MyProgressDialog.createDialog(this);
		// Views are bound before the request starts, since its callback writes into these fields.
		getView();
		getDate();
	}

	private void getView() {
		back = (Button) findViewById(R.id.scenic_area_management_back);
		back.setOnClickListener(this);
		index = (Button) findViewById(R.id.scenic_area_management_index);
		index.setOnClickListener(this);
		dataStatistics = (Button) findViewById(R.id.scenic_area_management_data_statistics);
		dataStatistics.setOnClickListener(this);
		applyTickets = (Button) findViewById(R.id.scenic_area_management_apply_tickets);
		applyTickets.setOnClickListener(this);
		scenicBg = (ImageView) findViewById(R.id.scenic_area_management_image);
		numTxt = (TextView) findViewById(R.id.scenic_area_management_msg_num);
		titleTxt = (TextView) findViewById(R.id.scenic_area_management_title);
		head1 = (ImageView) findViewById(R.id.scenic_area_management_head1);
		head2 = (ImageView) findViewById(R.id.scenic_area_management_head2);
		head3 = (ImageView) findViewById(R.id.scenic_area_management_head3);
		head4 = (ImageView) findViewById(R.id.scenic_area_management_head4);
		head5 = (ImageView) findViewById(R.id.scenic_area_management_head5);
		headRight=(ImageView)findViewById(R.id.scenic_area_management_head_right);
		headRight.setOnClickListener(this);
		effectLayout = (RelativeLayout) findViewById(R.id.scenic_area_management_effect_layout);
		effectLayout.setOnClickListener(this);
		commentsLayout = (RelativeLayout) findViewById(R.id.scenic_area_management_comments_layout);
		commentsLayout.setOnClickListener(this);
		msgLayout = (LinearLayout) findViewById(R.id.scenic_area_management_msg_layout);
		msgLayout.setOnClickListener(this);
		scenicName = (TextView) findViewById(R.id.scenic_area_management_effect_name);
		hisNum = (TextView) findViewById(R.id.scenic_area_management_effect_name_num);
		hasNum = (TextView) findViewById(R.id.scenic_area_management_effect_yue_num);
		useNum = (TextView) findViewById(R.id.scenic_area_management_effect_yong_num);
		comNum = (TextView) findViewById(R.id.scenic_area_management_comments_name_num);
		dayNum = (TextView) findViewById(R.id.scenic_area_management_comments_yue_num);
		phoNum = (TextView) findViewById(R.id.scenic_area_management_comments_yong_num);

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// The target is chosen by identity against the stored views; the effect section and the
		// statistics button both open the same screen.
		if (v == effectLayout) {
			// 看下效果
			intent = new Intent(ScenicManagement.this, DataStatistics.class);
			startActivity(intent);
		} else if (v == commentsLayout) {
			intent = new Intent(ScenicManagement.this, JingquIndex.class);
			// cid travels under the key id, the same key the list screen uses when it opens this
			// detail screen.
			intent.putExtra("id", cid);
			startActivity(intent);
		}  else if (v == headRight) {
			intent = new Intent(ScenicManagement.this, ListScenicSpotUserActivity.class);
			intent.putExtra("id", cid);
			// type is sent as the string 0 together with the area id.
			intent.putExtra("type", "0");
			startActivity(intent);
		}   else if (v == back) {
			finish();
		} else if (v == index) {
			intent = new Intent(ScenicManagement.this, MainActivity.class);
			// whichone is passed to the main screen as the int 0.
			intent.putExtra("whichone", 0);
			startActivity(intent);
		} else if (v == dataStatistics) {
			intent = new Intent(ScenicManagement.this, DataStatistics.class);
			startActivity(intent);
		} else if (v == applyTickets) {
			intent = new Intent(ScenicManagement.this, CaptureActivity.class);
			startActivity(intent);
		}else if (v == msgLayout) {
			intent = new Intent(ScenicManagement.this, MessageActivity.class);
			startActivity(intent);
		}
	}

	private void getDate() {
		dialog.show();
		final AsyncHttpClient client = new AsyncHttpClient();
		// For cid 12 the request is the base path followed by 12/uid/ and the session user's uid.
		client.get(url + cid + "/uid/" + Utils.SESSION.getUid(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int arg0, JSONObject arg1) {
						super.onSuccess(arg0, arg1);
						try {
							// Any other status only shows an error toast; the dialog is still
							// dismissed after the try block.
							if (arg0 == 200) {
								JSONObject objJson = arg1.getJSONObject("data");
								String c_cover = objJson.getString("c_cover");
								TaskParamImage p1 = new TaskParamImage();
								p1.setUrl(c_cover);
								// The view's tag is set to the same URL given to the loader task.
								scenicBg.setTag(c_cover);
								TaskImageLoad t1 = new TaskImageLoad(scenicBg,
										p1);
								t1.execute();
								numTxt.setText(objJson
										.getString("mess_system"));
								titleTxt.setText(objJson.getString("cstName")
										+ "景区管理(后台)");
								scenicName.setText(objJson.getString("cstName")
										+ "企业历史已充值");
								hisNum.setText(objJson
										.getString("history_recharge"));
								hasNum.setText(objJson.getString("lavemoney"));
								useNum.setText(objJson.getString("cost"));
								comNum.setText(objJson.getString("weiboNum"));
								dayNum.setText(objJson.getString("blogNum"));
								phoNum.setText(objJson.getString("photoNum"));

								JSONArray array = (JSONArray) objJson
										.get("fans");
								// Fans fill the avatar slots in response order; the switch maps
								// index 0 to 4 onto head1 to head5 and yields null from the sixth
								// fan on.
								for (int i = 0; i < array.length(); i++) {
									final JSONObject user = (JSONObject) array
											.get(i);
									final ImageView headIV;
									switch (i) {
									case 0:
										headIV = head1;
										break;
									case 1:
										headIV = head2;
										break;
									case 2:
										headIV = head3;
										break;
									case 3:
										headIV = head4;
										break;
									case 4:
										headIV = head5;
										break;
									default:
										headIV = null;
									}
									// 只有五个头像位置
									if (headIV == null) {
										// This break sits outside the switch, so it ends the for
										// loop: with 7 fans only the first five are bound and the
										// rest are ignored.
										break;
									}
									
									// user is final and captured per iteration, so each avatar's
									// listener reads its own fan's uid when tapped, not the last
									// fan's.
									headIV.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											try {
												// A fan whose uid matches the session user opens the
												// personal home with no extras; every other fan, or
												// any fan when there is no session, opens the
												// other-user home with that fan's uid.
												if(Utils.SESSION!=null){
													if(Utils.SESSION.getUid().equals(user.getString("uid"))){
														Intent intent = new Intent(ScenicManagement.this,PersonalHome.class);
														startActivity(intent);
													}else{
														// 进入他人的主页
														Intent intent = new Intent(ScenicManagement.this,OtherHome.class);
														intent.putExtra("id", user.getString("uid"));
														startActivity(intent);
													}
												}else{
													// 进入他人的主页
													Intent intent = new Intent(ScenicManagement.this,OtherHome.class);
													intent.putExtra("id", user.getString("uid"));
													startActivity(intent);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
											
										}
										
									});

									TaskParamImage p = new TaskParamImage();
									p.setUrl(user.getString("u_cover"));
									headIV.setTag(user.getString("u_cover"));
									TaskImageLoad t = new TaskImageLoad(headIV,
											p);
									t.execute();
								}
							} else {
								Utils.showToast(ScenicManagement.this,
										"获得景区后台信息出错");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Reached after both the parse path and a caught JSONException, so the
						// dialog closes either way.
						dialog.dismiss();
					}

					@Override
					public void onFailure(Throwable error, JSONObject content) {
						super.onFailure(error, content);
						dialog.dismiss();
						Utils.showToast(ScenicManagement.this, "没有得到数据，出现问题了^0^");
					}

				});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so analytics tracks only the time this screen is in front.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
