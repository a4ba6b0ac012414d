/*
 * Hosts the main tab bar and the login button, and silently logs in again with saved credentials.
 * Tabs 0 and 4 to 7 switch content views. Tabs 1 to 3 share an empty view and instead start their
 * own screens, after which the listener switches back to the tab held in shownTab. The login
 * button shows the session nickname, refreshed in onResume and after the background login
 * succeeds.
 */
package com.dorberel.view;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;

import com.dorberel.app.R;
import com.dorberel.data.UserSession;
import com.dorberel.func.Utils;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 主界面：首页、附近、门票、我、设置等标签页。标签 1、2、3 打开活动搜索、周边景区和我的活动。
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Static: it holds the button from the most recent onCreate.
	 */
	public static Button login_btn;
	private static final String mURL = "http://www.api-host.example/inter/user/login";
	private static final String[] tabNames = { "首页", "活动", "周边", "我的活动", "附近", "门票", "我", "设置" };
	private static final int[] tabViews = { R.id.main_index, R.id.main_empty, R.id.main_empty,
			R.id.main_empty, R.id.main_fujin, R.id.main_ticket, R.id.main_me, R.id.main_setting };
	private TabHost tabHost;
	/**
	 * Index of the last tab whose content is actually shown; starts at 0.
	 */
	private int shownTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		login_btn = (Button) findViewById(R.id.main_login_btn);
		login_btn.setOnClickListener(this);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		for (int i = 0; i < tabNames.length; i++) {
			// Each tab's id is its index as text, which the listener parses back with
			// Integer.parseInt.
			tabHost.addTab(tabHost.newTabSpec(String.valueOf(i)).setIndicator(tabNames[i]).setContent(tabViews[i]));
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				int tab = Integer.parseInt(tabId);
				Intent intent = new Intent();
				if (tab == 1) {
					intent.setClass(MainActivity.this, SearchActyActivity.class);
				} else if (tab == 2) {
					intent.setClass(MainActivity.this, NindexNewActivity.class);
				} else if (tab == 3) {
					intent.setClass(MainActivity.this, PersonalActy.class);
					if (Utils.SESSION != null) {
						intent.putExtra("cid", Utils.SESSION.getUid());
					}
				} else {
					shownTab = tab;
					return;
				}
				// 这些标签打开各自的界面，标签栏回到原来的标签
				startActivity(intent);
				// This triggers the listener again with the previous tab, which takes the else
				// branch. Example: on tab 0, tapping 周边 (2) starts NindexNewActivity, then tab 0
				// is selected again and shownTab stays 0.
				tabHost.setCurrentTab(shownTab);
			}
		});
		// A whichone of 1 to 3 starts that screen at once through the listener.
		tabHost.setCurrentTab(getIntent().getIntExtra("whichone", 0));
		SharedPreferences sharedPreferences = getSharedPreferences("lvtv", Activity.MODE_PRIVATE);
		String uname = sharedPreferences.getString("name", null);
		String upwd = sharedPreferences.getString("pwd", null);
		// Reads the name and password saved under lvtv; no request is made when a session already
		// exists.
		if (Utils.SESSION == null && uname != null && upwd != null) {
			login(uname, upwd);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showLogin();
	}

	private void showLogin() {
		login_btn.setText(Utils.SESSION == null ? "登录" : Utils.SESSION.getNickname());
	}

	/**
	 * 用保存的用户名和密码重新登录
	 */
	private void login(String uname, String pwd) {
		RequestParams params = new RequestParams();
		params.put("uname", uname);
		params.put("pwd", pwd);
		new AsyncHttpClient().post(mURL, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					// Any other reply, or a network failure, leaves SESSION null and the button
					// still reading 登录.
					if (statusCode == 200 && response.getInt("errno") == 0
							&& response.getJSONObject("data").getBoolean("success")) {
						Utils.SESSION = new Gson().fromJson(response.getJSONObject("data").toString(),
								UserSession.class);
						showLogin();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// When already logged in, the button does nothing.
		if (Utils.SESSION == null) {
			startActivityForResult(new Intent(this, LoginActivity.class), 0);
		}
	}
}
