/*
 * Shows and edits the signed-in user's profile. onCreate fetches the profile for Utils.SESSION's
 * uid and fills the avatar, nickname, sex, address and summary views. Tapping a row opens an
 * editing screen or a sex picker, and both the sex choice and a city returned from
 * CityListActivity are posted to the server and shown on screen at once. HeadChange and
 * CityListActivity both use request code 0, so onActivityResult tells their results apart by
 * whether a "cityname" or a "path" extra is present. Several URLs and extras read
 * Utils.SESSION.getUid().
 */
package com.dorberel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfo extends Activity implements View.OnClickListener {

	private ImageView person_info_img;
	private TextView name, sex, address, content;
	private RelativeLayout edit_name, my_ticket,headLayout,sexLayout,addressLayout;
	private Button change;
	private MyProgressDialog dialog;

	/**
	 * Sex shown on screen: 0 for 女 and 1 for 男, matching the index order of the picker items.
	 */
	private int selectedSexIndex = 0;
	/**
	 * Choice made in the open picker dialog; chageSex sends this value to the server.
	 */
	private int selectedWhich = 0;

	private static String sexURL = "http://www.appserver.example/inter/user/changesex";
	private static String pcURL = "http://www.appserver.example/inter/user/changecity";
	private static String headURL = "http://www.appserver.example/inter/user/avatar";
	private static String mURL = "http://www.appserver.example/inter/user/ziliao/uid/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature runs before setContentView, because Android requires window
		// features to be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_info);
		findView();
		// The dialog must exist before getData, which shows it.
		dialog = MyProgressDialog.createDialog(this);
		getData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void findView() {
		person_info_img = (ImageView) findViewById(R.id.person_info_img);
		name = (TextView) findViewById(R.id.person_info_name);

		sex = (TextView) findViewById(R.id.person_info_sex);

		address = (TextView) findViewById(R.id.person_info_address);

		content = (TextView) findViewById(R.id.person_info_content);

		edit_name = (RelativeLayout) findViewById(R.id.person_info_editname_layout);
		edit_name.setOnClickListener(this);
		my_ticket = (RelativeLayout) findViewById(R.id.person_info_my_ticket_layout);
		my_ticket.setOnClickListener(this);
		
		headLayout = (RelativeLayout) findViewById(R.id.person_info_head_layout);
		headLayout.setOnClickListener(this);
		
		sexLayout = (RelativeLayout) findViewById(R.id.person_info_sex_layout);
		sexLayout.setOnClickListener(this);
		addressLayout = (RelativeLayout) findViewById(R.id.person_info_address_layout);
		addressLayout.setOnClickListener(this);
	}

	private void getData() {
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL+ Utils.SESSION.getUid(), new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject json) {
				super.onSuccess(statusCode, json);
				if (statusCode == 200) {
					try {
						if (json.getInt("errno") == 0) {
							JSONObject jo = json.getJSONObject("data");
							
							String url = jo.getString("u_cover");
							TaskParamImage param = new TaskParamImage();
							param.setUrl(url);
							person_info_img.setTag(url);
							TaskImageLoad task_img = new TaskImageLoad(
									person_info_img,param);
							task_img.execute();
							
							name.setText(jo.getString("nickname"));
							// Any sex value other than "1" is shown as 女 with index 0.
							if ("1".equals(jo.getString("sex"))) {
								sex.setText("男");
								selectedSexIndex = 1;
							} else {
								sex.setText("女");
								selectedSexIndex = 0;
							}
							// The address is filled only when province is not the text "null";
							// otherwise the layout's own text stays.
							if(!jo.getString("province").equals("null") && jo.getString("province")!= null)
								address.setText(jo.getString("province")+"  "+jo.getString("city"));
							content.setText(jo.getString("summary"));

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs after every success callback, including non-200 codes and parse errors;
				// when errno is not 0, the fields keep their layout text.
				dialog.dismiss();
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				super.onFailure(error, response);
				dialog.dismiss();
				Utils.showToast(PersonInfo.this, "没有得到数据，出现问题了^0^");
			}

		});

	}

	@Override
	public void onClick(View v) {
		if (v == edit_name) {
			Intent i = new Intent(this, PersonEdit.class);
			startActivity(i);
		} else if (v == my_ticket) {
			Intent i = new Intent(this, MyTicketsActivity.class);
			i.putExtra("id", Utils.SESSION.getUid());
			i.putExtra("title", "我的门票");
			startActivity(i);
		}else if(v == headLayout){
			Intent i = new Intent(this,HeadChange.class);
			// Request code 0 is also used for the city picker, so results are told apart by their
			// extras.
			startActivityForResult(i, 0);
		}else if(v == sexLayout){
			// start from the currently shown choice so confirming without a tap keeps it
			selectedWhich = selectedSexIndex;
			new AlertDialog.Builder(this)  
			.setTitle("请选择：")  
			.setSingleChoiceItems(new String[] { "女","男" },  
					selectedSexIndex, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,  
								int which) {  
							selectedWhich = which;
						}})  
						.setPositiveButton("确认", new DialogInterface.OnClickListener() {  
							public void onClick(DialogInterface dialog, int which) {  
								// chageSex reads selectedWhich, so it posts the value just picked;
								// the label and selectedSexIndex are updated right away instead of
								// waiting for the server reply.
								chageSex();
								if(selectedWhich == 0){
									sex.setText("女");
									selectedSexIndex = 0;
								}else{
									sex.setText("男");
									selectedSexIndex = 1;
								}
							}}).setNegativeButton("取消", new DialogInterface.OnClickListener() {  
								public void onClick(DialogInterface dialog, int which) {  
								}  
							}).show();
		}else if(v == addressLayout){
			Intent i = new Intent(this,CityListActivity.class);
			startActivityForResult(i, 0);
		}
	}

	private void chageSex(){
		AsyncHttpClient client = new AsyncHttpClient();
		// For example, choosing 男 posts .../uid/<uid>/sex/1, because the value sent is the picker
		// index.
		client.post(sexURL+"/uid/"+Utils.SESSION.getUid()+"/sex/"+selectedWhich, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, JSONObject jo) {
				super.onSuccess(statusCode, jo);
				if(statusCode == 200){
					try {
						// Success is judged by an empty error string; the failure toast shows
						// errno.
						if(jo.getString("error").equals(""))
							Utils.showToast(PersonInfo.this, "性别修改成功！");
						else
							Utils.showToast(PersonInfo.this, "性别修改失败:"+jo.getString("errno"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(Throwable error, JSONObject response) {
				super.onFailure(error, response);
				Utils.showToast(PersonInfo.this, "没有得到数据，出现问题了^0^");
			}
			
		});
	}

	private void changeAddress(String pc){
		AsyncHttpClient client = new AsyncHttpClient();
		// Posts the chosen city name as the cname path segment; the caller updates the address
		// label without waiting for this reply.
		client.post(pcURL+"/uid/"+Utils.SESSION.getUid()+"/cname/"+pc, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, JSONObject jo) {
				super.onSuccess(statusCode, jo);
				if(statusCode == 200){
					try {
						if(jo.getString("error").equals(""))
							Utils.showToast(PersonInfo.this, "地址修改成功！");
						else
							Utils.showToast(PersonInfo.this, "地址修改失败:"+jo.getString("errno"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFailure(Throwable error, JSONObject response) {
				super.onFailure(error, response);
				Utils.showToast(PersonInfo.this, "没有得到数据，出现问题了^0^");
			}
			
		});
	}
	@Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // A cityname extra means the city picker answered; otherwise a path extra means a new
	    // avatar file, which is decoded from disk and shown directly.
	    if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
	      if(data.getStringExtra("cityname") != null){
	    	  changeAddress(data.getStringExtra("cityname"));
	    	  address.setText(data.getStringExtra("cityname"));
	      }
	      else if(data.getStringExtra("path") != null){
	    	  person_info_img.setImageBitmap(BitmapFactory.decodeFile(data.getStringExtra("path")));
	      }
	    }
	  }
	
	public void personalInfoBack(View v){
		finish();
	}
}
