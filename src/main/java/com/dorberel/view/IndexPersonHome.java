/*
 * Shows the logged-in user's profile tab. Once the activity exists, it hides the back control,
 * creates a progress dialog, looks up the profile views through the activity and registers itself
 * as the click listener of the edit and ticket rows. On each resume with a session, it fetches the
 * profile by the session uid unless the shown name already equals the session nickname. A
 * successful response fills the avatar (loaded by TaskImageLoad), name, sex, address and summary.
 * Row clicks open the edit or tickets screen, or the login screen when there is no session.
 */
package com.dorberel.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONException;
import org.json.JSONObject;

public class IndexPersonHome extends Fragment implements View.OnClickListener {
	private FragmentActivity mCurrentActivity;
	private ImageView person_info_img;
	private TextView name;
	private TextView sex;
	private TextView address;
	private TextView content;
	private MyProgressDialog dialog;
	/**
	 * The session uid is appended directly to this base to form the profile request.
	 */
	private static String mURL = "http://www.scenic-app.example/inter/user/ziliao/uid/";
	private RelativeLayout edit_name;
	private RelativeLayout my_ticket;
	private Button change;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCurrentActivity = getActivity();
		
		mCurrentActivity.findViewById(R.id.person_info_back).setVisibility(View.GONE);
		dialog = MyProgressDialog.createDialog(mCurrentActivity);
		/**
		 * 显示的主要内容
		 */
		findView();
	}

	/**
	 * 主界面创建
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated unattached to container; findView later resolves the fields through the activity.
		return inflater.inflate(R.layout.person_info, container, false);

	}

	/**
	 * 进行整体view的初始化
	 */
	private void findView() {
		person_info_img = (ImageView) mCurrentActivity
				.findViewById(R.id.person_info_img);
		name = (TextView) mCurrentActivity.findViewById(R.id.person_info_name);
		sex = (TextView) mCurrentActivity.findViewById(R.id.person_info_sex);
		address = (TextView) mCurrentActivity
				.findViewById(R.id.person_info_address);
		content = (TextView) mCurrentActivity
				.findViewById(R.id.person_info_content);
		edit_name = (RelativeLayout) mCurrentActivity
				.findViewById(R.id.person_info_editname_layout);
		edit_name.setOnClickListener(this);
		my_ticket = (RelativeLayout) mCurrentActivity
				.findViewById(R.id.person_info_my_ticket_layout);
		my_ticket.setOnClickListener(this);
	}

	/**
	 * 进行resume的时候，进行数据的处理
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Data loads only when logged in and the shown name is not the session's nickname, so returning
		// to this tab refetches after a change of user or nickname only.
		if (Utils.SESSION != null) {
			// The name view starts empty, so the first resume with a session always fetches. For
			// example, empty text against the nickname "x" triggers getData.
			if (!name.getText().toString().equals(Utils.SESSION.getNickname())) {
				getData();
			}
		}
	}

	/**
	 * 进行个人信息的获取
	 */
	private void getData() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL + Utils.SESSION.getUid(), new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					if (statusCode == 200) {
						// Only errno 0 fills the views; any other value leaves them as they were,
						// with no message.
						if (response.getInt("errno") == 0) {
							JSONObject jo = response.getJSONObject("data");
							String url = jo.getString("u_cover");
							TaskParamImage para = new TaskParamImage();
							para.setUrl(url);
							// The URL is stored as the view's tag before the load task starts, and
							// the task receives both the view and the URL parameter.
							person_info_img.setTag(url);
							TaskImageLoad task = new TaskImageLoad(
									person_info_img, para);
							task.execute();
							name.setText(jo.getString("nickname"));
							// Sex "1" shows male and any other value shows female.
							if ("1".equals(jo.getString("sex"))) {
								sex.setText("男");
							} else {
								sex.setText("女");
							}
							// org.json returns a JSON null as the text "null", so such a province
							// is skipped and the address keeps its previous text. Otherwise it
							// shows province and city separated by two spaces.
							if (!jo.getString("province").equals("null")
									&& jo.getString("province") != null)
								address.setText(jo.getString("province")
										+ "  " + jo.getString("city"));
							content.setText(jo.getString("summary"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable arg0, org.json.JSONObject arg1) {
				super.onFailure(arg0, arg1);
				// The name is unchanged on failure, so the next onResume tries again.
				Utils.showToast(mCurrentActivity, "加载数据出现问题");
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == edit_name) {
			// As the ticket row below: the nickname belongs to the session's user.
			Intent intent = new Intent(mCurrentActivity, Utils.SESSION != null ? PersonEdit.class : LoginActivity.class);
			startActivity(intent);
		} else if (v == my_ticket) {
			// As the ticket tab's button: the user's tickets need a session, which gives the uid as "id".
			Intent intent = new Intent(mCurrentActivity, LoginActivity.class);
			// Without a session the intent stays on the login screen; with one, it is replaced by
			// the tickets screen carrying the uid and a title.
			if (Utils.SESSION != null) {
				intent = new Intent(mCurrentActivity, MyTicketsActivity.class);
				intent.putExtra("id", Utils.SESSION.getUid());
				intent.putExtra("title", "我的门票");
			}
			startActivity(intent);
		}

	}
	
}
