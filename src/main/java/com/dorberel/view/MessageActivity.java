/*
 * Shows the logged-in user's messages in a pull-to-refresh XListView, fetched page by page from
 * the server using the uid in Utils.SESSION. getData appends each page to messageList, which backs
 * the adapter, and sets isEnd once a page comes back empty or null. onRefresh resets page, isEnd
 * and the list and starts again, while onLoadMore fetches the next page unless isEnd is set. Both
 * run after a one-second delay on the main Handler.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorberel.app.R;
import com.dorberel.data.MessageAdapter;
import com.dorberel.data.MessageEntity;
import com.dorberel.func.Utils;
import com.dorberel.func.view.XListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity implements XListView.IXListViewListener {
    private XListView listView;
    private Handler mHandler;
    private MessageAdapter adapter;
    private ArrayList<MessageEntity> messageList;
    private List<MessageEntity> messages;
    /**
     * Set when a page returns no messages, after which onLoadMore shows a toast instead of
     * fetching; only onRefresh clears it.
     */
    private boolean isEnd = false;
    /**
     * Number of the last page requested. 0 means none yet, since getData increments before
     * building the URL.
     */
    private int page = 0;
    private static String msgURL = "http://www.api-host.example/inter/cstmana/messlist/uid/";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message);
        listView = (XListView) findViewById(R.id.message_view);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        mHandler = new Handler();
        messageList = new ArrayList<MessageEntity>();
        adapter = new MessageAdapter(this, messageList);
        listView.setAdapter(adapter);
        getData();
    }

    public void messageBack(View v) {
        finish();
    }

    public void messageIndex(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("whichone", 0);
        startActivity(intent);
        finish();
    }

    public void getData() {
        // Incrementing first turns page 0 into 1 on the first load. onFailure undoes it: after
        // pages 1 and 2 load, a failed third request leaves page at 2, so the next call asks for 3
        // again.
        page++;
        AsyncHttpClient client = new AsyncHttpClient();
        // Requires Utils.SESSION to be set, as LoginActivity does after a successful login; the
        // URL ends in the uid, "/p/" and the page number.
        client.get(msgURL + Utils.SESSION.getUid() + "/p/" + page, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, JSONObject arg1) {
                super.onSuccess(arg0, arg1);
                try {
                    if (arg0 == 200) {
                        // An empty error string marks success; any other value shows a toast with
                        // errno instead.
                        if (arg1.getString("error").equals("")) {
                            String data = arg1.getString("data");
                            Gson gson = new Gson();
                            // TypeToken keeps the generic List<MessageEntity> type so Gson builds
                            // MessageEntity items.
                            Type type = new TypeToken<List<MessageEntity>>() {
                            }.getType();
                            messages = gson.fromJson(data, type);
                            if (messages != null) {
                                for (int i = 0; i < messages.size(); i++) {
                                    messageList.add(messages.get(i));
                                }
                                // An empty page ends paging. On page 1 it also means the user has
                                // no messages at all, so a notice is shown.
                                if (messages.size() == 0) {
                                    isEnd = true;
                                    if (page == 1) {
                                        Utils.showToast(MessageActivity.this, "暂无消息！");
                                    }
                                }
                            } else {
                                isEnd = true;
                                if (page == 1) {
                                    Utils.showToast(MessageActivity.this, "暂无消息！");
                                }
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            Utils.showToast(MessageActivity.this, "出现错误:" + arg1.getString("errno"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToast(MessageActivity.this, "没有得到数据，出现问题了^0^");
                }
            }

            @Override
            public void onFailure(Throwable error, JSONObject errorResponse) {
                super.onFailure(error, errorResponse);
                page--;
                Utils.showToast(MessageActivity.this, "没有得到数据，出现问题了^0^");
            }
        });
    }

    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("最近更新:" + new Date().toLocaleString());
    }

    @Override
    public void onRefresh() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs before any response arrives: the list is cleared and page reset to 0, so
                // getData asks for page 1.
                messageList.clear();
                isEnd = false;
                page = 0;
                getData();
                // A new adapter is set over the same messageList. onLoad then stops the refresh
                // indicator without waiting, and the response fills the list later.
                adapter = new MessageAdapter(MessageActivity.this, messageList);
                listView.setAdapter(adapter);
                onLoad();
            }
        }, 1000);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isEnd) {
                    getData();
                    // This notify runs before the new page arrives; the success handler notifies
                    // again once the items are added.
                    adapter.notifyDataSetChanged();
                } else {
                    Utils.showToast(MessageActivity.this, "已显示全部！");
                }
                onLoad();
            }
        }, 1000);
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
