/*
 * Lists the users of one event, read from the event detail reply's ulist array, and opens a user's
 * home page when a row is tapped. The userList ArrayList is shared with ScenicUserAdapter. The
 * response handler fills that list in place and notifies the adapter, and onItemClick indexes the
 * same list by row position. A progress dialog covers the single request and is closed on success
 * or failure.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.ScenicUserAdapter;
import com.dorberel.data.ScenicUserEntity;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event's participants, from the event detail's user list; a row opens that user's home.
 */
public class ActyUserActivity extends Activity implements AdapterView.OnItemClickListener {
	private static String mURL = "http://www.tripguide.example/inter/event/detail/etid/";
	/**
	 * Created empty so the adapter can be attached before any data arrives; it only grows, through
	 * addAll.
	 */
	private ArrayList<ScenicUserEntity> userList = new ArrayList<ScenicUserEntity>();
	private ScenicUserAdapter adapter;
	private MyProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.events_acty_user);
		findViewById(R.id.events_acty_user_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		ListView listView = (ListView) findViewById(R.id.events_acty_user_list);
		adapter = new ScenicUserAdapter(this, userList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		dialog = MyProgressDialog.createDialog(this);
		dialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(mURL + getIntent().getStringExtra("id"),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						try {
							if (statusCode == 200) {
								if (response.getInt("errno") == 0) {
									// getString hands back the ulist array as JSON text, which
									// Gson parses into ScenicUserEntity objects using the
									// TypeToken's generic list type.
									List<ScenicUserEntity> users = new Gson().fromJson(
											response.getJSONObject("data").getString("ulist"),
											new TypeToken<List<ScenicUserEntity>>() {
											}.getType());
									userList.addAll(users);
									// Without this call the ListView would not redraw the rows
									// added to the shared list.
									adapter.notifyDataSetChanged();
								} else {
									Utils.showToast(ActyUserActivity.this, "获得活动参与者出错");
								}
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
						Utils.showToast(ActyUserActivity.this, "没有得到数据，出现问题了^0^");
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String uid = userList.get(position).getUid();
		Intent intent;
		// If the tapped uid equals the logged-in user's uid, the user's own PersonalHome opens;
		// when logged out, or for anyone else, OtherHome opens.
		if (Utils.SESSION != null && Utils.SESSION.getUid().equals(uid)) {
			intent = new Intent(this, PersonalHome.class);
		} else {
			intent = new Intent(this, OtherHome.class);
		}
		intent.putExtra("id", uid);
		startActivity(intent);
	}
}
