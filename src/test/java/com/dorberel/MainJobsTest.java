/*
 * Robolectric tests of the main screen and of the screens it opens, each run against the stub
 * server after Jobs.begin. A test builds an activity, clicks its views, and then checks the
 * component and extras of started intents, dialogs, toasts and shown text. It uses Jobs.until
 * wherever the result waits on a server reply. main holds the activity most recently built by
 * start, and homeList, homeLoaded and next all read it, so start must run before them.
 * Utils.SESSION, MainActivity.login_btn and WXAPIFactory.sent are static and carry across
 * activities within a test.
 */
package com.dorberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.dorberel.app.R;
import com.dorberel.data.ImageInfo;
import com.dorberel.func.Utils;
import com.dorberel.view.*;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/** The main screen: its tabs (home, nearby spots, settings, me), the city list and the shake screen. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	private MainActivity main;

	@Before
	public void setUp() {
		Jobs.begin();
	}

	private MainActivity start(Intent intent) {
		// setup runs the activity through create, start and resume. A null intent passes no
		// extras.
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		return main;
	}

	private ListView homeList() {
		return (ListView) main.findViewById(R.id.index_new_lv);
	}

	private boolean homeLoaded() {
		// Loaded means at least one item and a non-null first item.
		return homeList().getAdapter().getCount() > 0 && homeList().getAdapter().getItem(0) != null;
	}

	private Intent next() {
		// Pops one intent from main's queue of started activities, so each call consumes it; null
		// if none is left.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void offlineAsksToGetOnlineAndCancelCloses() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Done before start so the activity's startup check already sees no network.
		shadowOf(cm).setActiveNetworkInfo(null);
		start(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("还未联网，请联网！", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Polls instead of asserting at once, idling the looper until the cancel has finished the
		// activity.
		Jobs.until(() -> main.isFinishing());
	}

	@Test
	public void homeListsTheCitysSpotsAndOpensOne() {
		start(null);
		Jobs.until(this::homeLoaded);
		assertEquals("上海", ((TextView) main.findViewById(R.id.tvcity)).getText().toString());
		assertEquals("东方明珠夜游", ((TextView) main.findViewById(R.id.labainformation_new)).getText().toString());
		// Clicks position 0 with a null view and id 0.
		homeList().performItemClick(null, 0, 0);
		Intent spot = next();
		assertEquals(JingquIndex.class.getName(), spot.getComponent().getClassName());
		assertEquals("1", spot.getStringExtra("id"));
		// Dragging the list at its end brings the next page
		ListView list = homeList();
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t. The finger goes from y=100 to y=40, an upward
		// drag of 60 px over 200 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 40, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 40, 0));
		// More than two rows means a further page was appended to the first.
		Jobs.until(() -> list.getCount() > 2);
		assertEquals("豫园", ((ImageInfo) list.getItemAtPosition(1)).getName());
	}

	@Test
	public void choosingACityReloadsTheHomeList() {
		start(null);
		Jobs.until(this::homeLoaded);
		main.findViewById(R.id.placeListBtn).performClick();
		Intent pick = next();
		assertEquals(CityListActivity.class.getName(), pick.getComponent().getClassName());
		CityListActivity cities = Robolectric.buildActivity(CityListActivity.class, pick).setup().get();
		ListView list = (ListView) cities.findViewById(R.id.city_list);
		// Position 1 in the city list.
		list.performItemClick(null, 1, 1);
		Intent result = shadowOf(cities).getResultIntent();
		assertEquals("北京", result.getStringExtra("cityname"));
		// Hands the picker's result back to main together with the intent that started it.
		shadowOf(main).receiveResult(pick, shadowOf(cities).getResultCode(), result);
		Jobs.until(this::homeLoaded);
		assertEquals("北京", ((TextView) main.findViewById(R.id.tvcity)).getText().toString());
		homeList().performItemClick(null, 0, 0);
		// After the reload, the first spot's id is "3" instead of "1".
		assertEquals("3", next().getStringExtra("id"));
	}

	@Test
	public void homeButtonsOpenWorksSpotsAndTheOtherTabs() {
		// Logged in before start so main is built with a session.
		Jobs.loginAs("zhangsan", "123456");
		start(null);
		main.findViewById(R.id.index_rout0).performClick();
		assertEquals(TiyanshiActivity.class.getName(), next().getComponent().getClassName());
		main.findViewById(R.id.index_rout1).performClick();
		assertEquals("上海", next().getStringExtra("city"));
		main.findViewById(R.id.index_rout2).performClick();
		assertEquals(NindexNewActivity.class.getName(), next().getComponent().getClassName());
		main.findViewById(R.id.index_rout3).performClick();
		assertEquals(SearchActyActivity.class.getName(), next().getComponent().getClassName());
		main.findViewById(R.id.index_rout4).performClick();
		Intent acty = next();
		assertEquals(PersonalActy.class.getName(), acty.getComponent().getClassName());
		assertEquals("1", acty.getStringExtra("cid"));
		// None of the buttons changed the tab.
		assertEquals(0, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void whichoneChoosesTheTab() {
		start(new Intent().putExtra("whichone", 5));
		assertEquals(5, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		// Builds a second MainActivity that replaces main, so next() now reads the new activity's
		// queue.
		start(new Intent().putExtra("whichone", 1));
		assertEquals(SearchActyActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void homeButtonReturnsToTheFirstTab() {
		TicketApply apply = Robolectric.buildActivity(TicketApply.class, new Intent().putExtra("id", "1")).setup().get();
		// A null view is passed directly. The method starts an intent and finishes the screen, and
		// that intent is then used to start main.
		apply.freeTicketsApplyIndex(null);
		Intent home = shadowOf(apply).getNextStartedActivity();
		assertTrue(apply.isFinishing());
		assertEquals(0, ((TabHost) start(home).findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void nearbySpotsListPagesAndOpensTheTappedSpot() {
		// Built on its own, not through main's tabs.
		NindexNewActivity near = Robolectric.buildActivity(NindexNewActivity.class).setup().get();
		ListView list = (ListView) near.findViewById(R.id.nindex_new_lv);
		Jobs.until(() -> list.getAdapter().getCount() > 2);
		assertEquals("上海", ((TextView) near.findViewById(R.id.tvcity)).getText().toString());
		list.performItemClick(null, 1, 1);
		Intent spot = shadowOf(near).getNextStartedActivity();
		assertEquals(JingquIndex.class.getName(), spot.getComponent().getClassName());
		// The id extra is the cid of the clicked row, read from the same adapter.
		assertEquals(((com.dorberel.data.FujinEntity) list.getAdapter().getItem(1)).getCid(), spot.getStringExtra("id"));
		near.findViewById(R.id.placeListBtn).performClick();
		Intent pick = shadowOf(near).getNextStartedActivity();
		// -1 is the value of Activity.RESULT_OK. The extra mimics what the city list returns.
		shadowOf(near).receiveResult(pick, -1, new Intent().putExtra("cityname", "杭州"));
		// Both the city label and a reloaded list are awaited, since the label alone could change
		// before the data arrives.
		Jobs.until(() -> "杭州".equals(((TextView) near.findViewById(R.id.tvcity)).getText().toString())
				&& list.getAdapter().getCount() > 2);
	}

	@Test
	public void logInAgainAtStartWithTheSavedNameAndPassword() {
		// commit writes synchronously, so the saved name and password are in place before main
		// starts and logs in with them.
		RuntimeEnvironment.getApplication().getSharedPreferences("lvtv", 0).edit().putString("name", "manager")
				.putString("pwd", "123456").commit();
		start(null);
		Jobs.until(() -> Utils.SESSION != null);
		assertEquals("3", Utils.SESSION.getUid());
		// login_btn is static, so it belongs to the most recently created MainActivity.
		assertEquals("景区管理员", MainActivity.login_btn.getText().toString());
		Jobs.until(() -> main.findViewById(R.id.setting_businesses_login).getVisibility() == View.VISIBLE);
	}

	@Test
	public void loginButtonOpensLogin() {
		start(null);
		// Logged out, because begin cleared the session.
		assertEquals("登录", MainActivity.login_btn.getText().toString());
		MainActivity.login_btn.performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void settingsNeedALoginForPersonalDataAndScanning() {
		start(null);
		main.findViewById(R.id.setting_personal_data).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("还未登录", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peek waits without consuming; next then consumes it.
		Jobs.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		main.findViewById(R.id.setting_saosao).performClick();
		assertEquals("您还没登录", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.setting_exit).performClick();
		assertEquals("您还没登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsOpenTheirScreens() {
		Jobs.loginAs("zhangsan", "123456");
		start(null);
		// rows[i] is expected to open screens[i]; the two arrays must keep the same length and
		// order.
		int[] rows = { R.id.setting_personal_data, R.id.setting_yaoyao, R.id.setting_version_updating,
				R.id.setting_about_us, R.id.setting_feedback };
		Class<?>[] screens = { PersonInfo.class, YaoYiYaoActivity.class, UpdateActivity.class,
				AboutUsActivity.class, FeedbackActivity.class };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), next().getComponent().getClassName());
		}
		// The version texts are checked on separately built screens, not on those started by the
		// clicks.
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
		assertEquals("当前版本：1.0", ((TextView) update.findViewById(R.id.text_page_text)).getText().toString());
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.text_page_text)).getText().toString().endsWith("1.0"));
	}

	@Test
	public void recommendTheAppToWeChatFriends() {
		start(null);
		main.findViewById(R.id.setting_recommend_friends).performClick();
		// Item 1 of the first dialog, then item 0 of the dialog that follows it; the last message
		// sent is checked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1).message.description.contains("免费门票"));
	}

	@Test
	public void logOutClearsTheSession() {
		Jobs.loginAs("zhangsan", "123456");
		start(null);
		main.findViewById(R.id.setting_exit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.until(() -> Utils.SESSION == null);
		assertEquals("登录", MainActivity.login_btn.getText().toString());
		assertEquals("您已经退出登录", ShadowToast.getTextOfLatestToast());
		// Logging out also removes the saved name from the same preferences file.
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("lvtv", 0).getString("name", null));
	}

	@Test
	public void meShowsTheProfileAndOpensNicknameAndTickets() {
		// The controller is kept so that pause and resume can be driven later.
		ActivityController<MainActivity> tab = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("whichone", 6)).setup();
		main = tab.get();
		// With no session, the nickname row opens login instead of the editor.
		main.findViewById(R.id.person_info_editname_layout).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		Jobs.loginAs("lisi", "123456");
		// Cycles the activity so its resume runs again with the new session.
		tab.pause().resume();
		Jobs.until(() -> "李四".equals(((TextView) main.findViewById(R.id.person_info_name)).getText().toString()));
		// Without this, the second loginAs would return at once, because its wait only needs a
		// non-null session.
		Utils.SESSION = null;
		Jobs.loginAs("zhangsan", "123456");
		tab.pause().resume();
		Jobs.until(() -> "张三".equals(((TextView) main.findViewById(R.id.person_info_name)).getText().toString()));
		main.findViewById(R.id.person_info_editname_layout).performClick();
		assertEquals(PersonEdit.class.getName(), next().getComponent().getClassName());
		main.findViewById(R.id.person_info_my_ticket_layout).performClick();
		Intent tickets = next();
		assertEquals(MyTicketsActivity.class.getName(), tickets.getComponent().getClassName());
		// The id extra is "1" for this account, with the title given below.
		assertEquals("1", tickets.getStringExtra("id"));
		assertEquals("我的门票", tickets.getStringExtra("title"));
	}

	@Test
	public void shakingIsNoticedUntilBack() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the screen is built, so the screen finds it when it
		// registers.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		YaoYiYaoActivity shake = Robolectric.buildActivity(YaoYiYaoActivity.class).setup().get();
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 20, 5, 9 }).build());
		// A single event with these values yields exactly one log under this tag.
		assertEquals(1, ShadowLog.getLogsForTag("opert---").size());
		shake.findViewById(R.id.yaoyao_back).performClick();
		assertTrue(shake.isFinishing());
		// Going back also removes every sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
