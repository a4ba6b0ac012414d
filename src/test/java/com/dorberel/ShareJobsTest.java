package com.dorberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;

import com.dorberel.app.R;
import com.dorberel.func.Utils;
import com.dorberel.sina_weibo.StatusesAPI;
import com.dorberel.view.FenxiangActivity;
import com.dorberel.view.LoginActivity;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sina and QQ sign-in and sharing. Each test starts from Jobs.begin() with no session.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
	private FenxiangActivity share;

	@Before
	public void setUp() {
		Jobs.begin();
	}

	/**
	 * Logs in first. Without a session the share screen ignores every tap (see
	 * noSessionTapsDoNothing).
	 */
	private void openShare() {
		Jobs.loginAs("zhangsan", "123456");
		share = Robolectric.buildActivity(FenxiangActivity.class,
				new Intent().putExtra("sms_body", "来看看景区通")).setup().get();
	}

	// Sina sign-in ends in a session from lgbysina holding the Sina token, and the screen closes.
	@Test
	public void logInWithSina() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_sina_button).performClick();
		// The session is set before the screen finishes, so both are waited for together.
		Jobs.until(() -> Utils.SESSION != null && login.isFinishing());
		assertEquals("微博用户", Utils.SESSION.getNickname());
		assertTrue(Utils.SESSION.getAccess_token() != null);
	}

	// QQ sign-in ends in a session from lgbyqq holding the QQ token, and prefs "qq" keep the openid.
	@Test
	public void logInWithQq() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_qq_button).performClick();
		Jobs.until(() -> Utils.SESSION != null && login.isFinishing());
		assertEquals("QQ用户", Utils.SESSION.getNickname());
		assertTrue(Utils.SESSION.getQq_access_token() != null);
		assertEquals("qq-openid-1", login.getSharedPreferences("qq", 0).getString("openid", null));
	}

	private void tap(int id) {
		share.findViewById(id).performClick();
	}

	/**
	 * The resource the icon was built from, so it can be compared to R.drawable ids.
	 */
	private int icon(int id) {
		return shadowOf(((ImageView) share.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String qqPref(String key) {
		return share.getSharedPreferences("qq", 0).getString(key, null);
	}

	/**
	 * Only the latest dialog counts, and only while it is showing with exactly this message.
	 */
	private boolean shown(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
	}

	// Nothing authorised asks for a channel; QQ shares when it is the only token; Sina wins once authorised.
	@Test
	public void shareText() {
		openShare();
		tap(R.id.fenxiang_layout_btn);
		assertEquals("请选择分享方式", ShadowToast.getTextOfLatestToast());
		tap(R.id.fenxiang_layout_2);
		// expires_in in prefs "qq" marks QQ as authorised.
		Jobs.until(() -> qqPref("expires_in") != null);
		tap(R.id.fenxiang_layout_btn);
		Jobs.until(() -> shown("分享成功！"));
		assertEquals("来看看景区通", Tencent.posts.get(Tencent.posts.size() - 1));
		// Dismissed so the next shown() has to see a new success dialog, not this one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tap(R.id.fenxiang_layout_4);
		Jobs.until(() -> icon(R.id.fenxiang_layout_4) == R.drawable.share_525);
		// Counts are taken before the share, so the new Sina update sits at index sina and QQ gets
		// no post.
		int sina = StatusesAPI.updates.size(), qq = Tencent.posts.size();
		tap(R.id.fenxiang_layout_btn);
		Jobs.until(() -> shown("分享成功！"));
		assertEquals("来看看景区通", StatusesAPI.updates.get(sina));
		assertEquals(qq, Tencent.posts.size());
	}

	// With no session (the post menus open FenxiangActivity without a login check), the icons and share do nothing.
	@Test
	public void noSessionTapsDoNothing() {
		share = Robolectric.buildActivity(FenxiangActivity.class,
				new Intent().putExtra("sms_body", "来看看景区通")).setup().get();
		tap(R.id.fenxiang_layout_2);
		tap(R.id.fenxiang_layout_4);
		tap(R.id.fenxiang_layout_btn);
		assertTrue(Utils.SESSION == null && !share.isFinishing());
	}

	// Authorising Sina puts its token into the session and swaps the icon.
	@Test
	public void authoriseSina() {
		openShare();
		assertEquals(R.drawable.huisharekaisinawei, icon(R.id.fenxiang_layout_4));
		tap(R.id.fenxiang_layout_4);
		Jobs.until(() -> icon(R.id.fenxiang_layout_4) == R.drawable.share_525);
		assertTrue(Utils.SESSION.getAccess_token() != null);
	}

	// Authorising QQ puts its token into the session and prefs "qq", and swaps the icon.
	@Test
	public void authoriseQq() {
		openShare();
		assertEquals(R.drawable.huisharekaiqqwei, icon(R.id.fenxiang_layout_2));
		tap(R.id.fenxiang_layout_2);
		Jobs.until(() -> icon(R.id.fenxiang_layout_2) == R.drawable.share_526 && qqPref("expires_in") != null);
		assertEquals("qq-openid-1", qqPref("openid"));
		assertTrue(Utils.SESSION.getQq_access_token() != null);
	}
}
