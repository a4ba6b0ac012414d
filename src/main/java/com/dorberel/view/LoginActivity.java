/*
 * Signs a user in with a name and password, a Sina Weibo account or a QQ account, by posting the
 * credentials or third-party token to the matching server login endpoint. Every path ends in the
 * same JSON check: status 200, errno 0 and data.success true. On that result a UserSession is
 * built from the data object, stored in Utils.SESSION, and the activity finishes with a "success"
 * extra of "1". The QQ path runs in stages that share the token, openid and expires_in fields: SDK
 * login, then a user-info request, then qqBack and qqLogin. The Sina path enters through the
 * CallBack method sinaBack.
 */
package com.dorberel.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorberel.app.R;
import com.dorberel.data.UserSession;
import com.dorberel.func.CallBack;
import com.dorberel.func.MyProgressDialog;
import com.dorberel.func.SinaFunc;
import com.dorberel.func.Utils;
import com.dorberel.sina_weibo.Oauth2AccessToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CallBack so that sinaBack and qqBack can carry third-party login results into
 * sinaLogin and qqLogin; func is left empty.
 */
public class LoginActivity extends Activity implements View.OnClickListener,CallBack {

    private EditText name, pwd;
    private ImageView login_btn;
    private SharedPreferences sharedPreferences;
    private ImageView sina_btn;
    private ImageView qq_btn;
    private MyProgressDialog dialog;
    /**
     * Password login endpoint. mURL, sinaURL and qqURL each receive form parameters by POST and
     * are parsed as the same errno/data JSON shape.
     */
    private final static String mURL = "http://www.api-host.example/inter/user/login";

    private static final String sinaURL = "http://www.api-host.example/inter/user/lgbysina/";

    private static final String qqURL = "http://www.api-host.example/inter/user/lgbyqq/";

    /**
     * token, expires_in and openid are written by the QQ login listener and read later by
     * BaseApiListener when it builds the Bundle for qqBack, so they must be set before getUserInfo
     * runs.
     */
    private String token;

    private String expires_in;

    private String openid;

    private Tencent mTencent;

    private static final String APP_ID = "YOUR_QQ_APP_ID";


    /**
     * Public and static, so it is not tied to one activity instance. It is set only when a QQ
     * login completes, from the QQ token and expiry strings.
     */
    public static Oauth2AccessToken accessToken;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        // One dialog instance is shared by all three login paths; each shows it before posting and
        // dismisses it in the response handler.
        dialog = MyProgressDialog.createDialog(this);
        findView();
    }
    /**
     * 查找控件
     */
    private void findView() {
        name = (EditText) findViewById(R.id.login_username);
        pwd = (EditText) findViewById(R.id.login_password);
        login_btn = (ImageView) findViewById(R.id.login_button);
        login_btn.setOnClickListener(this);
        sina_btn = (ImageView) findViewById(R.id.login_sina_button);
        sina_btn.setOnClickListener(this);
        qq_btn = (ImageView)findViewById(R.id.login_qq_button);
        qq_btn.setOnClickListener(this);
        // Created once per activity from the application context; onClickQQLogin, ready,
        // getUserInfo and onActivityResult all use this same instance.
        mTencent = Tencent.createInstance(APP_ID, this.getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        if (v == login_btn) {
            String userName = name.getText().toString().trim();
            String password = pwd.getText().toString().trim();
            // Both fields were trimmed, so input of only spaces counts as empty and shows a prompt
            // instead of sending a request.
            if ("".equals(userName)) {
                Utils.showToast(this, "请输入用户名！");
            } else if ("".equals(password)) {
                Utils.showToast(this, "请输入密码！");
            } else {
                login(userName, password);
            }
        } else if (v == sina_btn) {
            // The activity is passed both as Context and as CallBack; sinaBack is the CallBack
            // method here that hands Sina results to sinaLogin.
            SinaFunc sina = new SinaFunc(this,this);
            sina.login();
        } else if (v == qq_btn){
            onClickQQLogin();
        }
    }

    private void onClickQQLogin(){
        // With a valid session this tap only logs out. The next tap then finds no session and
        // starts a fresh login with the listener below.
        if (!mTencent.isSessionValid()) {
            IUiListener listener = new BaseUiListener() {
                @Override
                protected void doComplete(JSONObject values) {
                    try {
                        // getString throws if any of the three keys is missing, and the catch then
                        // ends the flow before getUserInfo, so a partial login result goes no
                        // further.
                        token = values.getString("access_token");
                        openid = values.getString("openid");
                        expires_in = values.getString("expires_in");
                        accessToken = new Oauth2AccessToken(token,expires_in);
                        // Starts the second stage, the QQ profile request, which ends in qqBack
                        // using the three fields just set.
                        getUserInfo();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            // QQ登录，"all"表示申请全部权限
            mTencent.login(this, "all", listener);
        } else {
            mTencent.logout(this);
        }
    }
    /**
     * 返回按钮处理函数
     *
     * @param v
     */
    public void loginBack(View v) {
        finish();
    }

    /**
     * 注册按钮执行函数
     *
     * @param v
     */
    public void registerLogin(View v) {
        // This screen is not finished here, so Back from registration returns to it.
        Intent i = new Intent(this, RegisterActivity.class);
        startActivity(i);
    }

    /**
     * 登录函数
     */
    private void login(final String uname, final String pwd) {
        // Shown before the request and dismissed in both onSuccess and onFailure.
        dialog.setMessage("正在登录...");
        dialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("uname", uname);
        params.put("pwd", pwd);
        // The callbacks run after this method returns; uname and pwd are final so the success
        // branch can still save them.
        client.post(mURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, JSONObject arg1) {
                super.onSuccess(arg0, arg1);
                // Any other status skips parsing but still reaches the dismiss below.
                if (arg0 == 200) {
                    try {
                        // Two gates: errno 0 at the top level, then data.success. If either fails,
                        // the top-level error text is shown, and a missing error key throws into
                        // the catch.
                        if (arg1.getInt("errno") == 0) {
                            JSONObject object = arg1.getJSONObject("data");
                            if (object.getBoolean("success")) {
                                // The trimmed name and password are written under "name" and "pwd"
                                // in the private "lvtv" preferences, and only after the server
                                // confirms the login.
                                sharedPreferences = getSharedPreferences("lvtv", Activity.MODE_PRIVATE);
                                sharedPreferences.edit().putString("name", uname).putString("pwd", pwd).commit();
                                UserSession session = new UserSession();
                                // optString yields an empty string for a missing key, so absent
                                // profile fields do not abort the login.
                                session.setUid(object.optString("uid"));
                                session.setPasswd(object.optString("passwd"));
                                session.setCity(object.optString("city"));
                                session.setDomain(object.optString("domain"));
                                session.setNickname(object.optString("nickname"));
                                // Unlike the other fields, province uses getString. A data object
                                // without it throws, the catch shows the generic message, and no
                                // session is stored.
                                session.setProvince(object.getString("province"));
                                session.setSex(object.optString("sex"));
                                session.setUsername(object.optString("username"));
                                session.setGold(object.optString("gold"));
                                session.setU_cover(object.optString("u_cover"));
                                // Global session read by other screens; MessageActivity, for one,
                                // builds its request URL from its uid.
                                Utils.SESSION = session;
                                Utils.showToast(LoginActivity.this, "登录成功！");
                                back("1");//登录成功返回1
                            } else {
                                Utils.showToast(LoginActivity.this, "登录出错：" + arg1.getString("error"));
                            }
                        } else {
                            Utils.showToast(LoginActivity.this, "登录出错：" + arg1.getString("error"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showToast(LoginActivity.this, "没有得到数据，出现问题了^0^");
                    }
                }
                // This sits outside the try, so the dialog closes on every onSuccess outcome,
                // including a non-200 status and JSON errors.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Throwable error, JSONObject errorResponse) {
                super.onFailure(error, errorResponse);
                // The dialog is closed before the toast so the message is not hidden behind it.
                dialog.dismiss();
                Utils.showToast(LoginActivity.this, "没有得到数据，出现问题了^0^");
            }
        });
    }

    /**
     * 新浪微博登录
     * @param id
     * @param name
     * @param gender
     * @param access_token
     */
    private void sinaLogin(String id,String name,String gender,final String access_token){
        // Looper.prepare attaches a message queue to the calling thread and throws if one is
        // already attached. The response handler created below binds to that queue, and
        // Looper.loop at the end keeps the thread dispatching it.
        Looper.prepare();
        dialog.setMessage("正在登录...");
        dialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("gender", gender);
        params.put("gender",gender);
        params.put("screen_name",name);
        params.put("access_token",access_token);
        // Utils.IP is sent along with the Weibo profile fields and token.
        params.put("ip",Utils.IP);
        client.post(sinaURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, JSONObject arg1) {
                super.onSuccess(arg0, arg1);
                if (arg0 == 200) {
                    try {
                        if (arg1.getInt("errno") == 0) {
                            JSONObject object = arg1.getJSONObject("data");
                            if (object.getBoolean("success")) {
                                UserSession session = new UserSession();
                                session.setUid(object.optString("uid"));
                                session.setPasswd(object.optString("passwd"));
                                session.setCity(object.optString("city"));
                                session.setDomain(object.optString("domain"));
                                session.setNickname(object.optString("nickname"));
                                session.setProvince(object.getString("province"));
                                session.setSex(object.optString("sex"));
                                session.setUsername(object.optString("username"));
                                session.setGold(object.optString("gold"));
                                session.setU_cover(object.optString("u_cover"));
                                // The Sina path keeps the Weibo token in the session, while the QQ
                                // path uses setQq_access_token. Neither social path writes the
                                // "lvtv" name and password preferences.
                                session.setAccess_token(access_token);
                                Utils.SESSION = session;
                                Utils.showToast(LoginActivity.this, "登录成功！");
                                back("1");//登录成功返回1
                            } else {
                                Utils.showToast(LoginActivity.this, "登录出错：" + arg1.getString("error"));
                            }
                        } else {
                            Utils.showToast(LoginActivity.this, "登录出错：" + arg1.getString("error"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showToast(LoginActivity.this, "没有得到数据，出现问题了^0^");
                    }
                }
                dialog.dismiss();
            }

            @Override
            public void onFailure(Throwable error, JSONObject errorResponse) {
                super.onFailure(error, errorResponse);
                dialog.dismiss();
                Utils.showToast(LoginActivity.this, "没有得到数据，出现问题了^0^");
            }
        });
        // Runs the queue prepared above and blocks, so this call does not return while the loop is
        // running.
        Looper.loop();
    }


    /**
     * QQ登录
     * @param openid
     * @param nickname
     * @param gender
     * @param access_token
     */
    private void qqLogin(String openid,String nickname,String gender,final String access_token,final String expires_in){
        // Same Looper setup as sinaLogin. This method is reached through qqBack, which
        // BaseApiListener calls from the Tencent async request callback.
        Looper.prepare();
        dialog.setMessage("正在登录...");
        dialog.show();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("openid", openid);
        params.put("gender", gender);
        params.put("nickname", nickname);
        params.put("access_token",access_token);
        params.put("ip",Utils.IP);
        client.post(qqURL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, JSONObject arg1) {
                super.onSuccess(arg0, arg1);
                if (arg0 == 200) {
                    try {
                        if (arg1.getInt("errno") == 0) {
                            JSONObject object = arg1.getJSONObject("data");
                            if (object.getBoolean("success")) {
                                UserSession session = new UserSession();
                                session.setUid(object.optString("uid"));
                                session.setPasswd(object.optString("passwd"));
                                session.setCity(object.optString("city"));
                                session.setDomain(object.optString("domain"));
                                session.setNickname(object.optString("nickname"));
                                session.setProvince(object.getString("province"));
                                session.setSex(object.optString("sex"));
                                session.setUsername(object.optString("username"));
                                session.setGold(object.optString("gold"));
                                session.setU_cover(object.optString("u_cover"));
                                session.setQq_access_token(access_token);
                                Utils.SESSION = session;
                                Utils.showToast(LoginActivity.this, "登录成功！");
                                // Only the QQ path persists its credentials: openid, access_token
                                // and expires_in go to the private "qq" preferences once the
                                // session is set.
                                sharedPreferences = getSharedPreferences("qq", Activity.MODE_PRIVATE);
                                sharedPreferences.edit().putString("openid", openid).putString("access_token", access_token)
                                        .putString("expires_in",expires_in).commit();
                                back("1");//登录成功返回1
                            } else {
                                Utils.showToast(LoginActivity.this, "登录出错：" + arg1.getString("error"));
                            }
                        } else {
                            Utils.showToast(LoginActivity.this, "登录出错：" + arg1.getString("error"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showToast(LoginActivity.this, "没有得到数据，出现问题了^0^");
                    }
                }
                dialog.dismiss();
            }

            @Override
            public void onFailure(Throwable error, JSONObject errorResponse) {
                super.onFailure(error, errorResponse);
                dialog.dismiss();
                Utils.showToast(LoginActivity.this, "没有得到数据，出现问题了^0^");
            }
        });
        Looper.loop();
    }
    /**
     * 重写返回键
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reports "0" through back(), which already finishes the activity;
        // super.onKeyDown still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back("0");//登录取消返回0
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 返回信息
     *
     * @param c
     */
    private void back(String c) {
        // The caller reads the outcome from the "success" extra: "1" after a server-confirmed
        // login, "0" when Back is pressed. The result code is 2013 in both cases.
        Intent data = new Intent();
        data.putExtra("success", c);
        setResult(2013, data);
        finish();
    }

    /**
     * Empty: plain string results arriving through CallBack cause no action here.
     */
    @Override
    public void func(String result) {

    }

    @Override
    public void sinaBack(Bundle values) {
        // Unpacks the keys the Sina result carries and hands them straight to sinaLogin, which
        // posts them under the server's parameter names.
        String id = values.getString("id");
        String name = values.getString("name");
        String gender = values.getString("gender");
        String access_token = values.getString("access_token");
        sinaLogin(id,name,gender,access_token);
    }

    @Override
    public void qqBack(Bundle values){
        // Filled by BaseApiListener. expires_in is passed through so that qqLogin can store it
        // with the token after a successful login.
        String openid = values.getString("openid");
        String nickname = values.getString("nickname");
        String gender = values.getString("gender");
        String access_token = values.getString("access_token");
        String expires_in = values.getString("expires_in");
        qqLogin(openid,nickname,gender,access_token,expires_in);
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
    private boolean ready() {
        // Both a valid session and a known openid are required. Otherwise a re-authorise toast is
        // shown and getUserInfo sends nothing.
        boolean ready = mTencent.isSessionValid()
                && mTencent.getOpenId() != null;
        if (!ready)
            Toast.makeText(this, "请重新授权腾讯qq!",
                    Toast.LENGTH_SHORT).show();
        return ready;
    }
    public void getUserInfo() {
        if (ready()) {
            // The response arrives asynchronously in BaseApiListener.onComplete. The scope string
            // given to the listener must match the one doComplete compares against.
            mTencent.requestAsync("user/get_simple_userinfo", null,
                    "GET", new BaseApiListener("get_simple_userinfo",
                            false), null);
        }
    }

    /**
     * Routes Tencent API responses by the scope given at construction; only get_simple_userinfo
     * leads to a further step.
     */
    private class BaseApiListener implements IRequestListener {
        private String mScope = "all";
        public BaseApiListener(String scope, boolean needReAuth) {
            mScope = scope;
        }
        public void onComplete(final JSONObject response, Object state) {
            doComplete(response, state);
        }

        protected void doComplete(JSONObject response, Object state) {
            if (mScope.equals("get_simple_userinfo")) {
                try {
                    Bundle bundle = new Bundle();
                    // openid, token and expires_in come from the activity fields set by the login
                    // listener, not from this response.
                    bundle.putString("openid",openid);
                    bundle.putString("nickname",response.getString("nickname"));
                    // Gender becomes "1" when the profile value equals the literal "男" and "0" for
                    // anything else; for example "女" or an empty value gives "0".
                    bundle.putString("gender",response.getString("gender").equals("男")?"1":"0");
                    bundle.putString("access_token",token);
                    bundle.putString("expires_in",expires_in);
                    // qqBack calls qqLogin, which prepares a Looper on this callback thread and
                    // posts to the QQ login endpoint.
                    LoginActivity.this.qqBack(bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (mScope.equals("add_t")) {

            }
        }

        /**
         * Each error callback here is empty, so a failed profile request ends the QQ flow with no
         * toast and no further step.
         */
        @Override
        public void onIOException(IOException e, Object state) {

        }

        public void onMalformedURLException(MalformedURLException e,
                                            Object state) {
        }

        public void onJSONException(JSONException e, Object state) {
        }

        @Override
        public void onConnectTimeoutException(ConnectTimeoutException arg0,
                                              Object arg1) {

        }

        @Override
        public void onSocketTimeoutException(SocketTimeoutException arg0,
                                             Object arg1) {

        }

        @Override
        public void onUnknowException(Exception arg0, Object arg1) {

        }
        @Override
        public void onHttpStatusException(HttpStatusException arg0,
                                          Object arg1) {

        }
        @Override
        public void onNetworkUnavailableException(
                NetworkUnavailableException arg0, Object arg1) {

        }

    }
    /**
     * Forwards every result to the Tencent SDK so that it can deliver the login outcome to the
     * IUiListener passed in onClickQQLogin.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mTencent != null){
            mTencent.onActivityResult(requestCode,resultCode,data);
        }
    }
    /**
     * onComplete delegates to doComplete, which onClickQQLogin overrides. onError and onCancel do
     * nothing, leaving the token fields unchanged.
     */
    private class BaseUiListener implements IUiListener {

        public void onComplete(JSONObject response) {
            doComplete(response);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {

        }

        @Override
        public void onCancel() {

        }
    }
}
