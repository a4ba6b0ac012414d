package com.dorberel;

import static com.dorberel.Jobs.dialog;
import static com.dorberel.Jobs.pick;
import static com.dorberel.Jobs.started;
import static com.dorberel.Jobs.texts;
import static com.dorberel.Jobs.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorberel.app.R;
import com.dorberel.view.ActivityBreifIntroduce;
import com.dorberel.view.ActyInfo;
import com.dorberel.view.ActyUserActivity;
import com.dorberel.view.ImageShow;
import com.dorberel.view.JingquHuodonglist;
import com.dorberel.view.JingquIndex;
import com.dorberel.view.JingquPinglunActivity;
import com.dorberel.view.MainActivity;
import com.dorberel.view.OtherHome;
import com.dorberel.view.PersonalActy;
import com.dorberel.view.PersonalHome;
import com.dorberel.view.SearchActyActivity;

import stubserver.StubServer;

/** Jobs of the event screens: JingquHuodonglist, ActyInfo with its post stream, PersonalActy, SearchActyActivity. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {
	/**
	 * Kept apart from the screen so a test can pause and resume this controller after open() has
	 * moved on to another screen.
	 */
	private ActivityController<? extends Activity> ctl;
	/**
	 * The screen every helper reads from; each open() replaces it.
	 */
	private Activity a;

	@Before
	public void setUp() {
		Jobs.begin();
	}

	// ---- starting screens the way their starters do

	private void open(Class<? extends Activity> c, Intent i) {
		// setup() takes the screen through create, start and resume, so the screen's first
		// requests are already under way.
		ctl = Robolectric.buildActivity(c, i).setup();
		a = ctl.get();
		// Takes what the screen started while opening, so the next started() answers for the
		// test's own tap.
		started();
	}

	/**
	 * An intent aimed at c with a single string extra, as the starters send it.
	 */
	private static Intent with(Class<?> c, String key, String value) {
		return new Intent(RuntimeEnvironment.getApplication(), c).putExtra(key, value);
	}

	/** The spot's event list (from the spot screen's 活动) once its first page has arrived. */
	private void evlist(String cid) {
		open(JingquHuodonglist.class, with(JingquHuodonglist.class, "cid", cid));
		// A spot without events brings no rows, only the toast, so waiting on rows alone would
		// never end for such a spot.
		Jobs.until(() -> rows() > 0 || ShadowToast.showedToast("该景区暂无活动！"));
	}

	/** The event screen once its detail has arrived. */
	private void event(String id) {
		open(ActyInfo.class, with(ActyInfo.class, "id", id));
		// The title, and the posts or their absence, so that no reply reaches the next test.
		Jobs.until(() -> text(R.id.acty_info_title).length() > 0 && (text(R.id.acty_info_first_name).length() > 0
				|| a.findViewById(R.id.acty_info_firstcomment).getVisibility() == View.GONE));
	}

	/** Event 1 with its posts: first the newest (李四's, with a picture), then 张三's (a video, one reply). */
	private void event1() {
		event("1");
		// The first post's name alone does not show that the later posts are laid out; this also
		// waits for the one later post block.
		Jobs.until(() -> "李四".equals(text(R.id.acty_info_first_name)) && comments().getChildCount() == 1);
	}

	/** What MainActivity starts for a tab. */
	private static Intent tab(int n) {
		// A whole MainActivity is built so that the tab's own intent, with its extras, is what
		// gets opened.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(n);
		// The intent MainActivity started for that tab.
		return started();
	}

	// ---- what the user sees and taps

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private ListView list() {
		// Each list screen keeps its list under its own id; JingquHuodonglist and PersonalActy
		// share list_activity_view.
		return (ListView) a.findViewById(a instanceof SearchActyActivity ? R.id.search_list
				: a instanceof ActyUserActivity ? R.id.events_acty_user_list : R.id.list_activity_view);
	}

	private int rows() {
		ListView l = list();
		// Header and footer are not events: an XListView with one header, one footer and 3 events
		// counts 5 and gives 3.
		return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** Row n as the user sees it, counted as the list's positions (after the header of an XListView). */
	private View row(int n) {
		// A fresh view from the adapter rather than a laid-out child, so a row shows even when it
		// is off screen.
		return list().getAdapter().getView(n, null, list());
	}

	private Intent tapRow(int n) {
		// The position is also passed as the id, so a listener that reads either one gets the same
		// row.
		list().performItemClick(row(n), n, n);
		return started();
	}

	/** Picks entry n of the list screens' filter popup. */
	private void choose(int n) {
		tap(R.id.allSelectBtn);
		// The popup is read from the screen's field allSelectPop; renaming that field breaks every
		// filter test.
		PopupWindow pop = ReflectionHelpers.getField(a, "allSelectPop");
		ListView l = (ListView) pop.getContentView().findViewById(R.id.search_change_tanchu_view);
		((ViewGroup) l.getAdapter().getView(n, null, l)).getChildAt(0).performClick();
		// Runs what the choice posted, such as the button label and the cleared rows, before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int id) {
		tap(a.findViewById(id));
	}

	private static void tap(View v) {
		// Idling after the click lets posted work, toasts and dialogs appear before the next
		// assert.
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ViewGroup comments() {
		// Holds only the later posts; the newest post has its own block above it.
		return (ViewGroup) a.findViewById(R.id.acty_info_layout_comment_layout);
	}

	private static void assertStarts(Class<?> c, String id, Intent i) {
		// A screen is identified by its class name and its "id" extra.
		assertEquals(c.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getStringExtra("id"));
	}

	private static void assertLoginAsked() {
		assertEquals("还未登录", shadowOf(dialog()).getMessage().toString());
		// Dismissed before the test logs in and taps again.
		dialog().dismiss();
	}

	// ==== JingquHuodonglist

	// The spot's events; a spot without events says so.
	@Test
	public void browseEvents() {
		evlist("1");
		// Positions start at 1 because position 0 is the list's header.
		assertEquals(3, rows());
		assertTrue(texts(row(1)).contains("东方明珠夜游"));
		assertTrue(texts(row(3)).contains("新春登塔"));
		// A second screen for a spot without events ends with 0 rows.
		evlist("2");
		assertEquals(0, rows());
	}

	// 全部/未开始/进行中/已结束 send st 0/2/1/3; the button shows the state.
	@Test
	public void filterByState() {
		evlist("1");
		// Entry 1 is 未开始.
		choose(1);
		Jobs.until(() -> rows() == 1);
		assertEquals("未开始", text(R.id.allSelectBtn));
		assertTrue(texts(row(1)).contains("明珠摄影大赛"));
		choose(3);
		// Entry 3 is 已结束.
		Jobs.until(() -> rows() == 1 && texts(row(1)).contains("新春登塔"));
		choose(0);
		Jobs.until(() -> rows() == 3);
		// the rows go at once, before the state's page has come (here it never comes)
		Jobs.serverDown();
		// Entry 2 is 进行中. With the server down, only the clearing done at the moment of choosing
		// can empty the list.
		choose(2);
		// No wait: the rows must be gone right after the tap.
		assertEquals(0, rows());
	}

	// A row opens its event.
	@Test
	public void openEventFromList() {
		evlist("1");
		// Position 2 is the second event, after the header.
		assertStarts(ActyInfo.class, "2", tapRow(2));
	}

	// ==== ActyInfo

	// Cover, title, spot and participants; none hides the strip; an unknown event says so.
	@Test
	public void seeEvent() {
		event("1");
		assertEquals("东方明珠", text(R.id.acty_info_name));
		// An image slot gets a tag once it is given a picture. Event 1 has two participants, so
		// img2 is filled and img3 is not.
		assertNotNull(a.findViewById(R.id.acty_info_cover).getTag());
		assertNotNull(a.findViewById(R.id.acty_info_img2).getTag());
		assertNull(a.findViewById(R.id.acty_info_img3).getTag());
		event("2");
		// Event 2 has no participants, so the whole strip is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.acty_info_layout3).getVisibility());
		// Opened without a wait, because an unknown event never shows a title.
		open(ActyInfo.class, with(ActyInfo.class, "id", "99"));
		toast("获得活动基本信息出错");
	}

	// A participant's home; one's own home when logged in as that participant.
	@Test
	public void participantHome() {
		event("1");
		tap(R.id.acty_info_img2);
		// The second participant is uid 2.
		assertStarts(OtherHome.class, "2", started());
		Jobs.loginAs("lisi", "123456");
		// The same avatar now belongs to the logged-in user.
		tap(R.id.acty_info_img2);
		assertEquals(PersonalHome.class.getName(), started().getComponent().getClassName());
	}

	// Joining needs a login, then the server lists the new participant.
	@Test
	public void join() {
		event("2");
		tap(R.id.acty_info_but_canjia);
		// The first tap, made while logged out, only asks for a login.
		assertLoginAsked();
		Jobs.loginAs("lisi", "123456");
		tap(R.id.acty_info_but_canjia);
		toast("参加成功");
		tap(R.id.acty_info_but_canjia);
		// The server refuses a second join by the same user.
		toast("参加失败您已经参加过了");
		// Reopened so the participant strip is read from the server again.
		event("2");
		assertEquals(View.VISIBLE, a.findViewById(R.id.acty_info_layout3).getVisibility());
		assertNotNull(a.findViewById(R.id.acty_info_img1).getTag());
	}

	// Favouriting needs a login; the server keeps it.
	@Test
	public void favourite() {
		event("1");
		tap(R.id.acty_info_but_shoucang);
		assertLoginAsked();
		Jobs.loginAs("lisi", "123456");
		tap(R.id.acty_info_but_shoucang);
		toast("收藏成功");
		tap(R.id.acty_info_but_shoucang);
		toast("收藏失败您已经收藏过了");
	}

	// The share text names the event.
	@Test
	public void share() {
		event("1");
		tap(R.id.acty_info_share);
		// Entry 0 of the share menu sends an SMS.
		pick("发给好友", 0);
		Intent i = started();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertTrue(i.getStringExtra("sms_body").startsWith("我在“免费门票”参加“东方明珠夜游”活动"));
	}

	// The introduction screen shows the event's introduction.
	@Test
	public void introduction() {
		event("1");
		tap(R.id.acty_info_layout1);
		Intent i = started();
		assertStarts(ActivityBreifIntroduce.class, "1", i);
		// The started intent itself is opened, so the introduction screen gets exactly the extras
		// ActyInfo gave it.
		open(ActivityBreifIntroduce.class, i);
		Jobs.until(() -> text(R.id.events_acty_brief_info).length() > 0);
		assertEquals("东方明珠夜游", text(R.id.events_acty_brief_title));
	}

	// The event's spot.
	@Test
	public void openSpot() {
		event("1");
		tap(R.id.acty_info_layout2);
		assertStarts(JingquIndex.class, "1", started());
	}

	// All participants; a row opens that user's home, one's own for oneself.
	@Test
	public void participants() {
		event("1");
		tap(R.id.senerylayout_next_right);
		Intent i = started();
		assertStarts(ActyUserActivity.class, "1", i);
		assertEquals("1", i.getStringExtra("type"));
		// Logged in before opening so that 张三's own row leads to PersonalHome.
		Jobs.loginAs("zhangsan", "123456");
		open(ActyUserActivity.class, i);
		Jobs.until(() -> rows() == 2);
		// This list has no header, so its rows count from 0.
		assertTrue(texts(row(0)).contains("张三"));
		assertTrue(texts(row(1)).contains("李四"));
		assertEquals(PersonalHome.class.getName(), tapRow(0).getComponent().getClassName());
		assertStarts(OtherHome.class, "2", tapRow(1));
	}

	// Writing about the event needs a login and opens the event form.
	@Test
	public void writePost() {
		event("1");
		tap(R.id.acty_info_but_pinglun);
		assertLoginAsked();
		Jobs.loginAs("zhangsan", "123456");
		tap(R.id.acty_info_but_pinglun);
		Intent i = started();
		assertStarts(JingquPinglunActivity.class, "1", i);
		// The form also gets the event id as objid.
		assertEquals("1", i.getStringExtra("objid"));
		assertEquals("评论", i.getStringExtra("title"));
	}

	// Search goes to the main screen's search tab.
	@Test
	public void search() {
		event("1");
		tap(R.id.acty_info_but_sousuo);
		Intent i = started();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		// Tab 1 of MainActivity is the search tab.
		assertEquals(1, i.getIntExtra("whichone", 0));
	}

	// ==== post stream on ActyInfo: what differs from the spot screen

	// Posts newest first, the first in its own block; an event without posts hides that
	// block, and shows it again once its first post is written.
	@Test
	public void readPosts() {
		event1();
		assertEquals("一起来参加夜游", text(R.id.acty_info_first_content));
		assertTrue(texts(comments().getChildAt(0)).contains("张三："));
		assertTrue(texts(comments().getChildAt(0)).contains("夜游太美了"));
		// Writing the first post of event 2 needs a login, so it comes before the screen opens.
		Jobs.loginAs("zhangsan", "123456");
		event("2");
		toast("无评论");
		View first = a.findViewById(R.id.acty_info_firstcomment);
		assertEquals(View.GONE, first.getVisibility());
		// open() below replaces ctl and a, so the event screen's controller is kept here.
		ActivityController<? extends Activity> eventCtl = ctl;
		tap(R.id.acty_info_but_pinglun);
		// Paused as when the form covers it; its resume is what brings the new post in.
		eventCtl.pause();
		open(JingquPinglunActivity.class, started());
		((EditText) a.findViewById(R.id.pinglun_layout_txt)).setText("摄影大赛见");
		((JingquPinglunActivity) a).pinglunSure(null);
		// The form finishes once the post has been accepted.
		Jobs.until(() -> a.isFinishing());
		eventCtl.resume();
		// a still points at the form; the helpers must read the event screen again.
		a = eventCtl.get();
		Jobs.until(() -> "摄影大赛见".equals(text(R.id.acty_info_first_content)));
		// The same block that was hidden is shown again once it holds the first post.
		assertEquals(View.VISIBLE, first.getVisibility());
	}

	// The first post's picture opens full size.
	@Test
	public void picture() {
		event1();
		tap(R.id.acty_info_first_pinglun_img);
		Intent i = started();
		assertEquals(ImageShow.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("imgUrl").endsWith("/p4.png"));
	}

	// A post's video plays.
	@Test
	public void video() {
		event1();
		// The first post has a picture and no video, so its video button stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.acty_info_first_pinglun_video).getVisibility());
		// The later post (张三's) carries the video.
		tap(comments().getChildAt(0).findViewById(R.id.senery_list_item_pinglun_video));
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("video/3gpp", i.getType());
		assertTrue(i.getDataString().endsWith("/v3.3gp"));
	}

	// 评论 n shows and hides the replies; with none it does nothing.
	@Test
	public void replies() {
		event1();
		View post = comments().getChildAt(0);
		View replies = post.findViewById(R.id.senery_list_item_huifu_layout);
		assertEquals(View.GONE, replies.getVisibility());
		tap(post.findViewById(R.id.senery_list_item_pl));
		assertEquals(View.VISIBLE, replies.getVisibility());
		// The reply line is matched exactly, spaces included.
		assertEquals("@李四:   视频不错 ", texts(post.findViewById(R.id.senery_list_item_huifu_list)));
		tap(post.findViewById(R.id.senery_list_item_pl));
		assertEquals(View.GONE, replies.getVisibility());
		tap(R.id.acty_info_first_pl);
		// The first post has no replies, so its 评论 leaves the reply block hidden.
		assertEquals(View.GONE, a.findViewById(R.id.acty_info_first_huifu_layout).getVisibility());
	}

	// Liking the first post needs a login; the count comes from the server.
	@Test
	public void like() {
		event1();
		tap(R.id.acty_info_first_btn_ding);
		assertLoginAsked();
		Jobs.loginAs("zhangsan", "123456");
		tap(R.id.acty_info_first_btn_ding);
		// The count comes from the server's reply, not from the tap.
		Jobs.until(() -> "+1".equals(text(R.id.acty_info_first_btn_ding)));
		tap(R.id.acty_info_first_btn_ding);
		toast("您已经顶过了");
	}

	// The first-post block's menu (活动点评功能) forwards it.
	@Test
	public void forward() {
		event1();
		tap(R.id.acty_info_firstcomment);
		// Entry 0 of the post menu forwards the post.
		pick("活动点评功能", 0);
		assertLoginAsked();
		Jobs.loginAs("zhangsan", "123456");
		tap(R.id.acty_info_firstcomment);
		pick("活动点评功能", 0);
		Intent i = started();
		// pid 4 is the first post's id; whos is "||" followed by the forwarded text.
		assertEquals("4", i.getStringExtra("pid"));
		assertEquals("||一起来参加夜游", i.getStringExtra("whos"));
		assertEquals("转发", i.getStringExtra("title"));
	}

	// A later post's menu comments on it.
	@Test
	public void comment() {
		Jobs.loginAs("zhangsan", "123456");
		event1();
		tap(comments().getChildAt(0));
		// Entry 1 comments; pid 3 is 张三's post.
		pick("活动点评功能", 1);
		Intent i = started();
		assertEquals("3", i.getStringExtra("pid"));
		assertEquals("评论", i.getStringExtra("title"));
	}

	// A reply line answers that reply.
	@Test
	public void replyToReply() {
		Jobs.loginAs("zhangsan", "123456");
		event1();
		// The first line of the later post's reply list.
		tap(((ViewGroup) comments().getChildAt(0).findViewById(R.id.senery_list_item_huifu_list)).getChildAt(0));
		pick("微博点评功能", 0);
		Intent i = started();
		assertEquals("3", i.getStringExtra("pid"));
		// A reply to a reply carries the post as pid and the reply as tpid; here both are 3.
		assertEquals("3", i.getStringExtra("tpid"));
		assertEquals("回复@李四: ", i.getStringExtra("whos"));
	}

	// Favourite a post after confirming; the server keeps it.
	@Test
	public void favouritePost() {
		Jobs.loginAs("zhangsan", "123456");
		event1();
		// The first pass saves the post; the second is refused as a duplicate.
		for (String result : new String[] { "收藏成功!", "收藏失败：已经收藏过了" }) {
			tap(R.id.acty_info_firstcomment);
			pick("活动点评功能", 2);
			assertEquals("收藏微博", shadowOf(dialog()).getTitle().toString());
			tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
			toast(result);
		}
	}

	// A post's text is shared without a login.
	@Test
	public void sharePost() {
		event1();
		tap(R.id.acty_info_firstcomment);
		// Entry 3 is share, which then opens the share menu.
		pick("活动点评功能", 3);
		pick("发给好友", 0);
		assertEquals("一起来参加夜游", started().getStringExtra("sms_body"));
	}

	// The first post's avatar opens the poster's home (one's own when it is oneself);
	// a later post's avatar always opens OtherHome.
	@Test
	public void posterHome() {
		event1();
		tap(R.id.acty_info_head_Pic);
		assertStarts(OtherHome.class, "2", started());
		Jobs.loginAs("lisi", "123456");
		tap(R.id.acty_info_head_Pic);
		assertEquals(PersonalHome.class.getName(), started().getComponent().getClassName());
		Jobs.loginAs("zhangsan", "123456");
		// 张三's own later post still opens OtherHome, even for 张三.
		tap(comments().getChildAt(0).findViewById(R.id.senery_list_item_head_Pic));
		assertStarts(OtherHome.class, "1", started());
	}

	// ==== PersonalActy, MainActivity's tab 3

	// My events, all / joined / favourited; logged out there are none.
	@Test
	public void myEvents() {
		open(PersonalActy.class, tab(3));
		// A logged-out user has no events.
		toast("该用户暂无活动！");
		Jobs.loginAs("zhangsan", "123456");
		open(PersonalActy.class, tab(3));
		Jobs.until(() -> rows() == 2);
		// Entries 1 and 2 keep the events joined and the events favourited, one each here.
		choose(1);
		Jobs.until(() -> rows() == 1 && texts(row(1)).contains("东方明珠夜游"));
		choose(2);
		Jobs.until(() -> rows() == 1 && texts(row(1)).contains("明珠摄影大赛"));
	}

	// A row opens its event.
	@Test
	public void openMyEvent() {
		Jobs.loginAs("zhangsan", "123456");
		open(PersonalActy.class, tab(3));
		Jobs.until(() -> rows() == 2);
		// Position 2 is the second event, after the header.
		assertStarts(ActyInfo.class, "2", tapRow(2));
	}

	// A filter whose events can't be fetched empties the list.
	@Test
	public void filterOffline() {
		Jobs.loginAs("zhangsan", "123456");
		open(PersonalActy.class, tab(3));
		Jobs.until(() -> rows() == 2);
		Jobs.serverDown();
		choose(1);
		toast("没有得到数据，出现问题了^0^");
		// It is told its rows are gone: a stale count can crash its next layout, or a tap on a row still shown.
		assertEquals(0, rows());
	}

	// ==== SearchActyActivity, MainActivity's tab 1

	// Events by name; an empty search is refused.
	@Test
	public void searchEvents() {
		open(SearchActyActivity.class, tab(1));
		tap(R.id.button_search);
		// An empty search shows this toast at once, without waiting for the server.
		assertEquals("请输入活动信息！", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.editText_search)).setText(" 明珠 ");
		tap(R.id.button_search);
		Jobs.until(() -> rows() == 2);
		assertTrue(texts(row(0)).contains("东方明珠夜游"));
		assertTrue(texts(row(1)).contains("明珠摄影大赛"));
	}

	// A result opens its event.
	@Test
	public void openFoundEvent() {
		open(SearchActyActivity.class, tab(1));
		((EditText) a.findViewById(R.id.editText_search)).setText("故宫");
		tap(R.id.button_search);
		Jobs.until(() -> rows() == 1);
		assertStarts(ActyInfo.class, "4", tapRow(0));
	}

	// Reserved characters in the text reach the server as typed.
	@Test
	public void reservedCharacters() {
		// The stub server's data lives in its static field db; an event added here is served to
		// this test.
		JsonObject db = ReflectionHelpers.getStaticField(StubServer.class, "db");
		db.getAsJsonArray("events").add(JsonParser.parseString("{\"event_id\":\"5\",\"cid\":\"3\",\"uid\":\"2\","
				+ "\"title\":\"国庆出游 100%好评\",\"stime\":\"2020-01-01\",\"etime\":\"2099-12-31\"}"));
		open(SearchActyActivity.class, tab(1));
		((EditText) a.findViewById(R.id.editText_search)).setText("100%好评");
		tap(R.id.button_search);
		Jobs.until(() -> rows() == 1);
		assertTrue(texts(row(0)).contains("国庆出游 100%好评"));
	}
}
