/*
 * Robolectric tests that drive the account screens through their click handlers and started
 * intents: login, registration, profile display and edits, tickets, avatar, sex, city and
 * feedback. Jobs.begin runs before each test, Jobs.until waits for asynchronous replies, and
 * Jobs.loginAs logs a user in. Checks read toasts, dialogs, result codes and extras. Many tests
 * reopen PersonInfo through profile() to confirm the server kept a change.
 */
package com.dorberel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.func.Utils;
import com.dorberel.view.CityListActivity;
import com.dorberel.view.FeedbackActivity;
import com.dorberel.view.HeadChange;
import com.dorberel.view.LoginActivity;
import com.dorberel.view.MyTicketsActivity;
import com.dorberel.view.PersonEdit;
import com.dorberel.view.PersonInfo;
import com.dorberel.view.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() {
		Jobs.begin();
	}

	/**
	 * Text of the newest toast Robolectric recorded.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for the toast, then forgets it so the next wait needs a new one. */
	private static void toastIs(String text) {
		Jobs.until(() -> text.equals(toast()));
		// Without the reset, a repeated message would match at once: changeSex waits for 性别修改成功！
		// twice, and the second wait must see a new toast.
		ShadowToast.reset();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The view showing this word: the controls whose layout only names an android:onClick. */
	private static View labelled(Activity a, String word) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view whose text contains the word; if none is found this throws
		// IndexOutOfBoundsException.
		return found.get(0);
	}

	private static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// The activity is built with the very intent that was started, so its extras reach it as
		// they would in the app.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** PersonInfo as Setting starts it, once the profile reply has arrived. */
	private static PersonInfo profile() {
		PersonInfo p = Robolectric.buildActivity(PersonInfo.class).setup().get();
		// The profile loads asynchronously; an empty name means the reply has not arrived yet.
		Jobs.until(() -> text(p, R.id.person_info_name).length() > 0);
		return p;
	}

	// The code's checks, the server's refusal, then the session the server's reply describes.
	@Test
	public void logIn() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View login = a.findViewById(R.id.login_button);
		login.performClick();
		// Checked directly, not waited for, because the empty-field checks toast before any
		// request is made.
		assertEquals("请输入用户名！", toast());
		type(a, R.id.login_username, "zhangsan");
		login.performClick();
		assertEquals("请输入密码！", toast());
		type(a, R.id.login_password, "654321");
		login.performClick();
		// A wrong password reaches the server, whose error text follows 登录出错：.
		toastIs("登录出错：密码错误");
		type(a, R.id.login_password, "123456");
		login.performClick();
		Jobs.until(() -> Utils.SESSION != null);
		assertEquals("登录成功！", toast());
		// The logged-in user has uid 1 and gold 500; myTickets expects the same uid.
		assertEquals("1 500", Utils.SESSION.getUid() + " " + Utils.SESSION.getGold());
		assertTrue(a.isFinishing());
		// The caller sees result code 2013 and the extra success set to "1". The saved name is
		// what MainActivity reads for its automatic login.
		assertEquals(2013, shadowOf(a).getResultCode());
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("success"));
		assertEquals("zhangsan", a.getSharedPreferences("lvtv", 0).getString("name", null));
	}

	// 注册 on the login screen; the checks, a taken name, then a new user who can log in.
	@Test
	public void register() {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		labelled(l, "注册").performClick();
		RegisterActivity r = next(l, RegisterActivity.class);
		View reg = r.findViewById(R.id.register_button);
		reg.performClick();
		assertEquals("请输入用户名！", toast());
		type(r, R.id.register_username, "zhangsan");
		reg.performClick();
		assertEquals("请输入密码！", toast());
		type(r, R.id.register_set_password, "abc123");
		reg.performClick();
		// The checks run in order: username, password, confirmation, then equality.
		assertEquals("请输入确认密码！", toast());
		type(r, R.id.register_repeat_password, "abc124");
		reg.performClick();
		assertEquals("确认密码和密码不一致！", toast());
		type(r, R.id.register_repeat_password, "abc123");
		reg.performClick();
		// This username already exists, so only the server refuses it.
		toastIs("失败：用户名已存在");
		type(r, R.id.register_username, "wangwu");
		reg.performClick();
		toastIs("注册成功了，请重新登录");
		assertTrue(r.isFinishing());
		// A newly registered account must be able to log in with the password just set.
		Jobs.loginAs("wangwu", "abc123");
		PersonInfo p = profile();
		// a new user has the province "null": the address stays blank
		assertEquals("wangwu|", text(p, R.id.person_info_name) + "|" + text(p, R.id.person_info_address));
	}

	// The profile as the server holds it.
	@Test
	public void seeProfile() {
		Jobs.loginAs("zhangsan", "123456");
		PersonInfo p = profile();
		// The address is province and city joined by two spaces.
		assertEquals("张三|男|上海  上海|爱旅行的上海人", text(p, R.id.person_info_name) + "|"
				+ text(p, R.id.person_info_sex) + "|" + text(p, R.id.person_info_address) + "|"
				+ text(p, R.id.person_info_content));
	}

	// The nickname row opens PersonEdit; empty is refused; a name with / ? # and a space is kept whole.
	@Test
	public void changeNickname() {
		Jobs.loginAs("zhangsan", "123456");
		PersonInfo p = profile();
		p.findViewById(R.id.person_info_editname_layout).performClick();
		PersonEdit e = next(p, PersonEdit.class);
		View save = e.findViewById(R.id.change_nickname_save);
		save.performClick();
		assertEquals("请输入昵称！", toast());
		// Space, #, ? and / carry meaning in a URL; the name must still come back unchanged.
		type(e, R.id.change_nickname_editname, "小 明#1?/2");
		save.performClick();
		toastIs("更改昵称成功");
		assertTrue(e.isFinishing());
		// Read from a new PersonInfo, so the value comes from the server and not from the edited
		// screen.
		assertEquals("小 明#1?/2", text(profile(), R.id.person_info_name));
	}

	// My tickets, for my uid.
	@Test
	public void myTickets() {
		Jobs.loginAs("zhangsan", "123456");
		PersonInfo p = profile();
		p.findViewById(R.id.person_info_my_ticket_layout).performClick();
		Intent i = shadowOf(p).getNextStartedActivity();
		assertEquals(MyTicketsActivity.class.getName(), i.getComponent().getClassName());
		// The id extra is uid 1 from the login, and the title is fixed.
		assertEquals("1 我的门票", i.getStringExtra("id") + " " + i.getStringExtra("title"));
	}

	// No picture does nothing; a camera shot is uploaded as Filedata, shown, and served after.
	@Test
	public void changeAvatar() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Jobs.loginAs("zhangsan", "123456");
		PersonInfo p = profile();
		ImageView img = (ImageView) p.findViewById(R.id.person_info_img);
		// The existing avatar must be drawn first, so the later height check sees the new picture
		// rather than a pending load.
		Jobs.until(() -> img.getDrawable() != null);
		p.findViewById(R.id.person_info_head_layout).performClick();
		IntentForResult toHead = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(HeadChange.class.getName(), toHead.intent.getComponent().getClassName());
		HeadChange h = Robolectric.buildActivity(HeadChange.class, toHead.intent).setup().get();
		ShadowToast.reset();
		h.findViewById(R.id.head_change_sure).performClick();
		// With no picture chosen, the sure button shows no toast and leaves the screen open.
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(h.isFinishing());
		h.findViewById(R.id.head_change_takePhoto).performClick();
		Intent camera = shadowOf(h).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test plays the camera: it writes a 300 by 800 PNG to the path HeadChange asked the
		// camera to fill.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(300, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Delivers the camera result as if the capture succeeded.
		shadowOf(h).receiveResult(camera, Activity.RESULT_OK, new Intent());
		h.findViewById(R.id.head_change_sure).performClick();
		toastIs("头像修改成功！");
		assertTrue(h.isFinishing());
		// Forwards HeadChange's own result to PersonInfo, as the platform would.
		shadowOf(p).receiveResult(toHead.intent, shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
		// The 800-pixel-high shot is shown 200 pixels high, a quarter of its height.
		assertEquals(200, ((BitmapDrawable) img.getDrawable()).getBitmap().getHeight());
		String saved = shadowOf(h).getResultIntent().getStringExtra("path");
		String url = (String) profile().findViewById(R.id.person_info_img).getTag();
		// The file HeadChange reports as path must match, byte for byte, what the new avatar URL
		// serves.
		assertArrayEquals(Files.readAllBytes(new File(saved).toPath()), new URL(url).openStream().readAllBytes());
	}

	// The sex dialog; confirming without a choice keeps the shown sex, choosing 女 changes it.
	@Test
	public void changeSex() {
		Jobs.loginAs("zhangsan", "123456");
		PersonInfo p = profile();
		View row = p.findViewById(R.id.person_info_sex_layout);
		row.performClick();
		// Confirming with nothing selected still reports success and keeps 男.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toastIs("性别修改成功！");
		assertEquals("男", text(p, R.id.person_info_sex));
		row.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请选择：", shadowOf(d).getTitle().toString());
		// Item 0 of the dialog is 女.
		shadowOf(d).clickOnItem(0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toastIs("性别修改成功！");
		assertEquals("女", text(p, R.id.person_info_sex));
		// The fresh profile confirms the server stored 女.
		assertEquals("女", text(profile(), R.id.person_info_sex));
	}

	// The city chosen on CityListActivity is shown and kept by the server.
	@Test
	public void changeCity() {
		Jobs.loginAs("zhangsan", "123456");
		PersonInfo p = profile();
		p.findViewById(R.id.person_info_address_layout).performClick();
		IntentForResult city = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(CityListActivity.class.getName(), city.intent.getComponent().getClassName());
		// PersonInfo uses request code 0 for the city list.
		assertEquals(0, city.requestCode);
		shadowOf(p).receiveResult(city.intent, Activity.RESULT_OK, new Intent().putExtra("cityname", "杭州"));
		// The returned city is shown at once, before the server's toast.
		assertEquals("杭州", text(p, R.id.person_info_address));
		toastIs("地址修改成功！");
		// Read back from the server, the address also carries the province: 浙江  杭州.
		assertEquals("浙江  杭州", text(profile(), R.id.person_info_address));
	}

	// Logged out it asks to log in; empty text is refused by the server; a text with / ? # is sent.
	@Test
	public void sendFeedback() {
		FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		View send = labelled(f, "发送");
		send.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("还未登录", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The start of LoginActivity is waited for rather than expected immediately.
		Jobs.until(() -> shadowOf(f).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
		Jobs.loginAs("zhangsan", "123456");
		send.performClick();
		// Empty text gets past the screen and is refused by the server.
		toastIs("发送失败，请稍后重试！");
		// Uses the same URL-significant characters as the nickname test.
		type(f, R.id.feedback_edit, "门票 很好#1?/2");
		send.performClick();
		toastIs("发送成功！");
		// A successful send closes the feedback screen.
		assertTrue(f.isFinishing());
	}
}
