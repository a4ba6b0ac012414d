/*
 * Robolectric tests that drive the scenic-spot screens: the city list, a spot's page with its
 * buttons, the introduction, the users list, the map, the picture view and the share and video
 * intents. Static helpers open an activity with string extras, read TextViews, take the next
 * started intent and check its target, and wait for toasts. Each test clicks views or feeds
 * listener calls, then asserts on texts, row counts or started intents. setUp calls Jobs.begin
 * before every test, and mark expects no login at its start.
 */
package com.dorberel;

import static com.dorberel.Jobs.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorberel.app.R;
import com.dorberel.view.BaiduMap;
import com.dorberel.view.ImageShow;
import com.dorberel.view.JingquHuodonglist;
import com.dorberel.view.JingquIndex;
import com.dorberel.view.JingquPinglunActivity;
import com.dorberel.view.ListScenicSpotUserActivity;
import com.dorberel.view.OtherHome;
import com.dorberel.view.PersonalHome;
import com.dorberel.view.ScenicIntroduction;
import com.dorberel.view.ScenicList;
import com.dorberel.view.ScenicManagement;
import com.dorberel.view.TicketApply;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScenicJobsTest {
	@Before
	public void setUp() {
		Jobs.begin();
	}

	/**
	 * Builds the activity through Robolectric's setup(), which runs it through create, start and
	 * resume, so views and listeners exist once it returns.
	 */
	static <T extends Activity> T open(Class<T> c, String... extras) {
		Intent it = new Intent();
		// Extras are read as key and value pairs: open(c, "id", "1") puts id=1. An odd count
		// throws ArrayIndexOutOfBoundsException on extras[i + 1].
		for (int i = 0; i < extras.length; i += 2) it.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(c, it).setup().get();
	}

	/**
	 * Throws ClassCastException if the id is not a TextView and NullPointerException if it is
	 * absent.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Same read for a row view built by an adapter rather than for a whole activity.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * getNextStartedActivity removes the intent from the shadow's queue, so two calls check two
	 * successive starts. If nothing was started, it returns null and the next line fails with
	 * NullPointerException. The same happens with an intent that has no component.
	 */
	static Intent next(Activity a, Class<?> c) {
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return it;
	}

	/**
	 * The reset clears recorded toasts, so a later toast(...) with the same text cannot pass on
	 * this one.
	 */
	static void toast(String t) {
		Jobs.until(() -> ShadowToast.showedToast(t));
		ShadowToast.reset();
	}

	/**
	 * A non-empty title is taken as the sign that the spot's data has arrived.
	 */
	static JingquIndex spot(String cid) {
		JingquIndex s = open(JingquIndex.class, "id", cid);
		Jobs.until(() -> text(s, R.id.seneryTitle).length() > 0);
		return s;
	}

	/**
	 * This is for implicit intents: it returns the data and the MIME type joined by a space, such
	 * as the media address followed by video/3gpp.
	 */
	static String sent(Activity a, String action) {
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(action, it.getAction());
		return it.getData() + " " + it.getType();
	}

	// 上海's spots come 5 a page as the list rests at its end, each page once even when the list rests
	// there twice; the footer goes after the last page.
	@Test
	public void browse() {
		ScenicList l = open(ScenicList.class, "city", "上海");
		ListView lv = (ListView) l.findViewById(R.id.list_scenic_lv);
		// Robolectric does no real scrolling, so the listener that ScenicList set is read from the
		// ListView's private field and driven by hand.
		AbsListView.OnScrollListener sl = ReflectionHelpers.getField(lv, "mOnScrollListener");
		// These are the expected data rows after each page: 5, then 5+5=10, then 10+4=14, the last
		// page being short. A page loaded twice would jump from 5 to 15, so the wait for 10 would
		// never hold.
		for (int rows : new int[] { 5, 10, 14 }) {
			// Footer rows are subtracted so that only data rows are compared.
			Jobs.until(() -> lv.getCount() - lv.getFooterViewsCount() == rows);
			// first=0 and visible=total tell the listener that the last row is on screen.
			sl.onScroll(lv, 0, lv.getCount(), lv.getCount());
			sl.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			sl.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // again, before the page has come
		}
		// After the short last page, no loading footer remains.
		assertEquals(0, lv.getFooterViewsCount());
		// Appended pages leave the first row in place.
		assertEquals("东方明珠", text(lv.getAdapter().getView(0, null, lv), R.id.item_index_name));
	}

	// A row opens its spot.
	@Test
	public void openSpot() {
		ScenicList l = open(ScenicList.class, "city", "上海");
		ListView lv = (ListView) l.findViewById(R.id.list_scenic_lv);
		// Waits for more than one item so that position 1 exists.
		Jobs.until(() -> lv.getCount() > 1);
		// Clicks position 1 with id 1; the spot it opens carries id "9".
		lv.performItemClick(null, 1, 1);
		assertEquals("9", next(l, JingquIndex.class).getStringExtra("id"));
	}

	// Title, banner, counts and participants; rows hide where the spot has none.
	@Test
	public void seeSpot() {
		JingquIndex s = spot("1");
		assertEquals("东方明珠", text(s, R.id.seneryTitle));
		assertEquals("参加活动，我们一起去东方明珠旅游！", text(s, R.id.senery_attend));
		// The three count bars are joined with spaces so that one assertion checks all three.
		assertEquals("1 1 1", text(s, R.id.wannagoforseneryimagebar) + " " + text(s, R.id.goneforseneryimagebar) + " "
				+ text(s, R.id.onwayforseneryimagebar));
		// The second participant image carries a non-empty tag once loaded.
		assertTrue(s.findViewById(R.id.senery_img2).getTag().toString().length() > 0);
		JingquIndex s2 = spot("2");
		// Spot 2 hides senery_layout3.
		assertEquals(View.GONE, s2.findViewById(R.id.senery_layout3).getVisibility());
		// An unknown id gives an error toast instead of a page.
		open(JingquIndex.class, "id", "99");
		toast("获得景区基本信息出错");
	}

	// Marks need a login; a mark pays gold and score once, and the counts then show it.
	@Test
	public void mark() {
		spot("2").findViewById(R.id.senery_but_xiangqu).performClick();
		// The not-logged-in dialog comes from Jobs.dialog.
		assertEquals("还未登录", shadowOf(dialog()).getMessage().toString());
		Jobs.loginAs("zhangsan", "123456");
		// A fresh page is opened after logging in.
		JingquIndex s = spot("2");
		s.findViewById(R.id.senery_but_xiangqu).performClick();
		toast("视币 +1  积分 +2");
		// Marking one way leaves the quguo button unclickable.
		assertTrue(!s.findViewById(R.id.senery_but_quguo).isClickable());
		s.findViewById(R.id.senery_but_xiangqu).performClick();
		// A second click on the same mark pays nothing.
		toast("您已经标记过了");
		// The tuzhong mark is still allowed and pays; its toast text has two spaces before +2.
		s.findViewById(R.id.senery_but_tuzhong).performClick();
		toast("视币 +1  积分  +2");
		// A fresh page reloads the counts: both marks show as 1, and the disabled middle stays 0.
		JingquIndex again = spot("2");
		assertEquals("1 0 1", text(again, R.id.wannagoforseneryimagebar) + " " + text(again, R.id.goneforseneryimagebar)
				+ " " + text(again, R.id.onwayforseneryimagebar));
	}

	// The write button opens the spot form of the composer.
	@Test
	public void writePost() {
		Jobs.loginAs("zhangsan", "123456");
		JingquIndex s = spot("1");
		s.findViewById(R.id.senery_but_pinglun).performClick();
		Intent it = next(s, JingquPinglunActivity.class);
		// The composer receives the spot id and the fixed title 评论 as extras.
		assertEquals("1 评论", it.getStringExtra("id") + " " + it.getStringExtra("title"));
	}

	// The ticket button fetches the spot's ticket into the apply screen; a spot without one says so.
	@Test
	public void ticket() {
		JingquIndex s = spot("1");
		s.findViewById(R.id.senery_but_menpiao).performClick();
		// The ticket is fetched first, so this waits with the non-consuming peek until a start is
		// queued, then lets next() take it.
		Jobs.until(() -> shadowOf(s).peekNextStartedActivity() != null);
		Intent it = next(s, TicketApply.class);
		// Checks name, money and id in one string.
		assertEquals("东方明珠门票 0 1", it.getStringExtra("name") + " " + it.getStringExtra("money") + " "
				+ it.getStringExtra("id"));
		JingquIndex s5 = spot("5");
		s5.findViewById(R.id.senery_but_menpiao).performClick();
		// The toast is read right after the click with no wait.
		assertEquals("门票不存在", ShadowToast.getTextOfLatestToast());
	}

	// The spot's introduction, events, users and management.
	@Test
	public void introduction() {
		JingquIndex s = spot("1");
		s.findViewById(R.id.senery_layout1).performClick();
		assertEquals("1", next(s, ScenicIntroduction.class).getStringExtra("id"));
	}

	@Test
	public void events() {
		JingquIndex s = spot("1");
		s.findViewById(R.id.senery_layout2).performClick();
		assertEquals("1", next(s, JingquHuodonglist.class).getStringExtra("cid"));
	}

	@Test
	public void usersButton() {
		JingquIndex s = spot("1");
		s.findViewById(R.id.senerylayout_next_right).performClick();
		Intent it = next(s, ListScenicSpotUserActivity.class);
		// The users list opens with type "0".
		assertEquals("1 0", it.getStringExtra("id") + " " + it.getStringExtra("type"));
	}

	// A participant's avatar opens their home, or one's own.
	@Test
	public void participant() {
		Jobs.loginAs("zhangsan", "123456");
		JingquIndex s = spot("1");
		// The first avatar leads to PersonalHome here; the second leads to another user's home
		// with id 2.
		s.findViewById(R.id.senery_img1).performClick();
		next(s, PersonalHome.class);
		s.findViewById(R.id.senery_img2).performClick();
		assertEquals("2", next(s, OtherHome.class).getStringExtra("id"));
	}

	@Test
	public void manage() {
		JingquIndex s = spot("1");
		s.findViewById(R.id.senery_layout_root).performClick();
		assertEquals("1", next(s, ScenicManagement.class).getStringExtra("cid"));
	}

	// The map shows 上海's spots with their counts; a spot opens its page.
	@Test
	public void spotsMap() {
		JingquIndex s = spot("1");
		// The map button needs the spot list, so this waits, by reflection, for the private
		// cstlist field to be filled. offlineMapAndUsers shows the button doing nothing without
		// it.
		Jobs.until(() -> ReflectionHelpers.getField(s, "cstlist") != null);
		s.findViewById(R.id.senerylayout_search).performClick();
		// Builds the map from the exact intent the spot page started, so its extras carry over.
		BaiduMap m = Robolectric.buildActivity(BaiduMap.class, next(s, BaiduMap.class)).setup().get();
		ViewGroup map = (ViewGroup) m.findViewById(R.id.scenic_map_view);
		// There are 14 children, as many as the spots browse pages through (5+5+4).
		assertEquals(14, map.getChildCount());
		View yuyuan = null;
		for (int i = 0; i < map.getChildCount(); i++) {
			String t = ((TextView) map.getChildAt(i)).getText().toString();
			// A label is the name, a newline, then the three counts.
			if (t.startsWith("东方明珠")) assertEquals("东方明珠\n想去 1  去过 1  途中 1", t);
			if (t.startsWith("豫园")) yuyuan = map.getChildAt(i);
		}
		// Checks that children are placed by their coordinates, not by their order.
		assertTrue(yuyuan.getLeft() < map.getChildAt(0).getLeft());
		yuyuan.performClick();
		assertEquals("2", next(m, JingquIndex.class).getStringExtra("id"));
	}

	// Without a network: the map button and the users list's end wait for their data.
	@Test
	public void offlineMapAndUsers() {
		Jobs.serverDown();
		JingquIndex s = open(JingquIndex.class, "id", "1");
		s.findViewById(R.id.senerylayout_search).performClick();
		// No data means no map is started.
		assertEquals(null, shadowOf(s).getNextStartedActivity());
		ListScenicSpotUserActivity u = open(ListScenicSpotUserActivity.class, "id", "1", "type", "0");
		ListView lv = (ListView) u.findViewById(R.id.list_scenic_spot_user_view);
		AbsListView.OnScrollListener sl = ReflectionHelpers.getField(lv, "mOnScrollListener");
		// Scrolls to the end and goes idle, as browse does.
		sl.onScroll(lv, 0, lv.getCount(), lv.getCount());
		sl.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Offline, the end of the list adds neither rows nor a footer.
		assertEquals(0, lv.getCount());
	}

	// The spot's video plays through the device's player.
	@Test
	public void video() {
		JingquIndex s = spot("1");
		s.findViewById(R.id.playvedio).performClick();
		assertEquals("http://www.scenicguide.example/media/c1.3gp video/3gpp", sent(s, Intent.ACTION_VIEW));
	}

	// 分享 offers the channels; 发送短信 hands the text to the messaging app.
	@Test
	public void share() {
		JingquIndex s = spot("1");
		s.findViewById(R.id.senerylayout_share).performClick();
		// Item 0 of the share dialog is the SMS channel.
		shadowOf(dialog()).clickOnItem(0);
		Intent it = shadowOf(s).getNextStartedActivity();
		// The SMS intent has "smsto:" as its data and carries the text in sms_body.
		assertEquals("smsto:", it.getData().toString());
		assertTrue(it.getStringExtra("sms_body").contains("免费门票"));
	}

	// The introduction shows name and text; an unknown spot says so.
	@Test
	public void readIntroduction() {
		ScenicIntroduction i = open(ScenicIntroduction.class, "id", "1");
		Jobs.until(() -> text(i, R.id.scenic_spot_introduction_name).length() > 0);
		assertEquals("东方明珠 东方明珠位于上海。",
				text(i, R.id.scenic_spot_introduction_name) + " " + text(i, R.id.scenic_spot_introdution_info));
		// An unknown id gives a toast instead of content.
		open(ScenicIntroduction.class, "id", "99");
		toast("获得数据错误");
	}

	// The map shows the one spot, and it leads back to the spot page.
	@Test
	public void introductionMap() {
		ScenicIntroduction i = open(ScenicIntroduction.class, "id", "1");
		Jobs.until(() -> text(i, R.id.scenic_spot_introduction_name).length() > 0);
		i.findViewById(R.id.scenic_spot_introdution_locate).performClick();
		Intent it = next(i, BaiduMap.class);
		// The coordinates travel as the jd and wd string extras.
		assertEquals("121.4998 31.2397", it.getStringExtra("jd") + " " + it.getStringExtra("wd"));
		BaiduMap m = Robolectric.buildActivity(BaiduMap.class, it).setup().get();
		ViewGroup map = (ViewGroup) m.findViewById(R.id.scenic_map_view);
		// Opened from the introduction, the map holds only this spot.
		assertEquals(1, map.getChildCount());
		map.getChildAt(0).performClick();
		assertEquals("1", next(m, JingquIndex.class).getStringExtra("id"));
	}

	/**
	 * Compares the full count with no header or footer taken off, so a finished list has neither.
	 */
	static ListView users(ListScenicSpotUserActivity u, int rows) {
		ListView lv = (ListView) u.findViewById(R.id.list_scenic_spot_user_view);
		Jobs.until(() -> lv.getCount() == rows);
		return lv;
	}

	// Everyone who marked the spot, newest first.
	@Test
	public void usersList() {
		ListScenicSpotUserActivity u = open(ListScenicSpotUserActivity.class, "id", "1", "type", "0");
		ListView lv = users(u, 2);
		// Type "0" labels the filter button 全部.
		assertEquals("全部", text(u, R.id.list_scenic_spot_user_change));
		// Newest first puts 李四 at the top.
		assertEquals("李四", text(lv.getAdapter().getView(0, null, lv), R.id.item_scenic_user_nickname));
	}

	// Choosing 去过 relabels the button and replaces the rows.
	@Test
	public void filter() {
		ListScenicSpotUserActivity u = open(ListScenicSpotUserActivity.class, "id", "1", "type", "0");
		users(u, 2);
		u.findViewById(R.id.list_scenic_spot_user_change).performClick();
		// The popup is read from the activity's private allSelectPop field.
		PopupWindow pop = ReflectionHelpers.getField(u, "allSelectPop");
		ListView menu = (ListView) pop.getContentView().findViewById(R.id.search_change_tanchu_view);
		// the popup's rows renumber their views' ids by position
		((ViewGroup) menu.getAdapter().getView(1, null, menu)).getChildAt(0).performClick();
		// The filter replaces the two rows with one instead of appending.
		ListView lv = users(u, 1);
		assertEquals("去过", text(u, R.id.list_scenic_spot_user_change));
		assertEquals("张三", text(lv.getAdapter().getView(0, null, lv), R.id.item_scenic_user_nickname));
	}

	// A row opens that user's home.
	@Test
	public void openUser() {
		ListScenicSpotUserActivity u = open(ListScenicSpotUserActivity.class, "id", "1", "type", "0");
		// Position 1 opens OtherHome with id "1".
		users(u, 2).performItemClick(null, 1, 1);
		assertEquals("1", next(u, OtherHome.class).getStringExtra("id"));
	}

	// The picture loads full screen; a tap closes it.
	@Test
	public void picture() {
		ImageShow i = open(ImageShow.class, "imgUrl", "http://www.scenicguide.example/media/p1.png");
		ImageView img = (ImageView) i.findViewById(R.id.image_show_img);
		// The picture loads off the main path, so this waits for the drawable.
		Jobs.until(() -> img.getDrawable() != null);
		img.performClick();
		assertTrue(i.isFinishing());
	}
}
