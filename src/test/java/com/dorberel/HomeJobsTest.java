/*
 * Checks the user homes from the user's side: the logged-in user's PersonalHome, another user's
 * OtherHome, the post stream both show, and the OtherInfo, OtherHistory and PersonFan screens
 * reached from them. open builds a screen and makes it the one all the helpers read. post waits
 * for a stream row by its leading text and hands back the whole row. Tests that need a login call
 * Jobs.loginAs before opening. Starts a tap causes are read with started() and checked by
 * component and extras.
 */
package com.dorberel;

import static com.dorberel.Jobs.dialog;
import static com.dorberel.Jobs.pick;
import static com.dorberel.Jobs.started;
import static com.dorberel.Jobs.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.dorberel.app.R;
import com.dorberel.func.JingquScrollView;
import com.dorberel.func.view.XListView;
import com.dorberel.view.ImageShow;
import com.dorberel.view.JingquIndex;
import com.dorberel.view.JingquPinglunActivity;
import com.dorberel.view.MainActivity;
import com.dorberel.view.MyTicketsActivity;
import com.dorberel.view.OtherHistory;
import com.dorberel.view.OtherHome;
import com.dorberel.view.OtherInfo;
import com.dorberel.view.PersonFan;
import com.dorberel.view.PersonInfo;
import com.dorberel.view.PersonalHome;
import com.dorberel.view.TicketApply;

/** Jobs of the user homes: PersonalHome, OtherHome, their post streams, OtherInfo, OtherHistory, PersonFan. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * Point at the latest screen opened; text, tap, icon and post read through a, and
	 * writeOnMyHome drives ctl to pause and resume the home.
	 */
	private ActivityController<? extends Activity> ctl;
	private Activity a;

	@Before
	public void setUp() {
		Jobs.begin();
	}

	// ---- starting screens the way their starters do

	private void open(Class<? extends Activity> c, String id) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		// A null id adds no extra, which is how PersonalHome is opened.
		if (id != null) {
			i.putExtra("id", id);
		}
		ctl = Robolectric.buildActivity(c, i).setup();
		a = ctl.get();
		// Takes and drops any start made during setup, so the next started() returns only what the
		// test's own tap started.
		started();
	}

	/** zhangsan (uid 1) on his own home, once his name shows. */
	private void myHome() {
		// Login comes first so the screen is built for uid 1; the name 张三 showing marks the
		// profile as arrived.
		Jobs.loginAs("zhangsan", "123456");
		open(PersonalHome.class, null);
		Jobs.until(() -> "张三".equals(text(R.id.personal_name)));
	}

	private void otherHome(String id) {
		open(OtherHome.class, id);
		// Any non-empty name means the profile reply has been applied.
		Jobs.until(() -> text(R.id.others_name).length() > 0);
	}

	// ---- what the user sees

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		ImageView v = (ImageView) a.findViewById(id);
		// The resource the drawable was created from, or 0 when the view has none; seeHome expects
		// 0 for user 2's gender.
		return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private void tap(int id) {
		a.findViewById(id).performClick();
		// Idling the main looper runs work the click posted before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first, in child order: the view itself is checked before its children, and null comes
	 * back when no TextView's text starts with prefix.
	 */
	private static TextView find(View v, String prefix) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The stream row whose content starts with the given text, once it shows. */
	private View post(String content) {
		// Any screen other than PersonalHome is read through OtherHome's stream container.
		View list = a.findViewById(a instanceof PersonalHome ? R.id.personal_home_comment_layout
				: R.id.others_home_comment_layout);
		Jobs.until(() -> find(list, content) != null);
		// find gives the matching TextView deep in a row; childOf climbs to the container's direct
		// child, so buttons inside the same row can be looked up from it.
		return childOf(list, find(list, content));
	}

	private static View childOf(View parent, View v) {
		// v must lie inside parent, or the climb passes the root and fails on a null parent.
		while (v.getParent() != parent) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static void assertStarts(Class<?> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
	}

	private static void assertLoginAsked() {
		// Only the message is checked; the dialog is left showing.
		assertEquals("还未登录", shadowOf(dialog()).getMessage().toString());
	}

	// ==== PersonalHome

	// My profile from /info without follow state.
	@Test
	public void seeMyHome() {
		myHome();
		assertEquals("上海", text(R.id.personal_provice));
		assertEquals("上海", text(R.id.personal_city));
		assertEquals("500", text(R.id.personal_money_num));
		assertEquals("120", text(R.id.personal_score_num));
		assertEquals("3", text(R.id.personal_comment_num));
		// Gender and grade are checked by the drawable resource they were set from.
		assertEquals(R.drawable.man, icon(R.id.personal_gender));
		assertEquals(R.drawable.ta_v2, icon(R.id.personal_grade));
		assertEquals("1", text(R.id.personal_wanttogo));
		assertEquals("1", text(R.id.personal_ed));
		assertEquals("1", text(R.id.personal_ing));
	}

	// Strips open and close; a user with none gets the toasts.
	@Test
	public void myStrips() {
		myHome();
		View strip = a.findViewById(R.id.personal_fan_layout);
		assertEquals(View.GONE, strip.getVisibility());
		// The strip opens from its whole row, but closes from the show icon, whose image swaps
		// between hide and show.
		tap(R.id.personal_fan_show_layout);
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(R.drawable.hide, icon(R.id.personal_fan_show));
		tap(R.id.personal_fan_show);
		assertEquals(View.GONE, strip.getVisibility());
		assertEquals(R.drawable.show, icon(R.id.personal_fan_show));
		tap(R.id.personal_unused_show);
		assertEquals(View.VISIBLE, a.findViewById(R.id.personal_unused_layout).getVisibility());
		// Starts over inside the test so that lisi, who has no tickets, gets the empty-strip
		// toasts.
		Jobs.begin();
		Jobs.loginAs("lisi", "123456");
		open(PersonalHome.class, null);
		Jobs.until(() -> "李四".equals(text(R.id.personal_name)));
		tap(R.id.personal_unused_show_layout);
		assertEquals("您暂时没有未使用的门票！", ShadowToast.getTextOfLatestToast());
		tap(R.id.personalhome_but_ticket);
		assertEquals("您暂时没有门票！", ShadowToast.getTextOfLatestToast());
	}

	// An unused ticket opens the apply screen with the ticket's data.
	@Test
	public void openUnusedTicket() {
		myHome();
		tap(R.id.personal_unused_img1);
		// The apply screen starts only after further work, so the test waits for a queued start
		// first.
		Jobs.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = started();
		assertStarts(TicketApply.class, i);
		assertEquals("500", i.getStringExtra("money"));
		assertTrue(i.getStringExtra("name").endsWith("门票"));
	}

	// A follow's avatar opens that user's home.
	@Test
	public void openMyFollowsHome() {
		myHome();
		tap(R.id.personal_fan_img1);
		Intent i = started();
		assertStarts(OtherHome.class, i);
		// Either follow's id is accepted, as the test does not fix which follow fills the first
		// avatar.
		assertTrue("2".equals(i.getStringExtra("id")) || "3".equals(i.getStringExtra("id")));
	}

	// The pencil, the avatar and 我的 open my profile.
	@Test
	public void editProfile() {
		myHome();
		// Each of the three taps must start PersonInfo on its own.
		for (int id : new int[] { R.id.personal_edit, R.id.personal_img, R.id.personalhome_but_my }) {
			tap(id);
			assertStarts(PersonInfo.class, started());
		}
	}

	// 更多 and 门票 list my tickets.
	@Test
	public void myTickets() {
		myHome();
		for (int id : new int[] { R.id.personal_unused_next, R.id.personalhome_but_ticket }) {
			tap(id);
			Intent i = started();
			assertStarts(MyTicketsActivity.class, i);
			assertEquals("1", i.getStringExtra("id"));
			assertEquals("我的门票", i.getStringExtra("title"));
		}
	}


	@Test
	public void myFootprints() {
		myHome();
		tap(R.id.personalhome_history);
		Intent i = started();
		assertStarts(OtherHistory.class, i);
		assertEquals("1", i.getStringExtra("id"));
	}


	@Test
	public void myFollowsAndFans() {
		myHome();
		tap(R.id.personal_fan_next);
		Intent i = started();
		assertStarts(PersonFan.class, i);
		assertEquals("1", i.getStringExtra("id"));
	}

	// A post written from my home shows in my stream when I return.
	@Test
	public void writeOnMyHome() {
		myHome();
		// Waits for an existing post first, so the first page is in before the form is opened.
		post("今天天气不错");
		tap(R.id.personalhome_but_com);
		Intent i = started();
		assertStarts(JingquPinglunActivity.class, i);
		assertEquals("1", i.getStringExtra("oid"));
		assertEquals("评论", i.getStringExtra("title"));
		// The form is built from the very intent the home started, carrying oid 1.
		JingquPinglunActivity w = Robolectric.buildActivity(JingquPinglunActivity.class, i).setup().get();
		((EditText) w.findViewById(R.id.pinglun_layout_txt)).setText("主页新动态");
		w.pinglunSure(null);
		Jobs.until(w::isFinishing);
		// The home is paused and resumed as on returning from the form; the new post is then
		// expected in the stream.
		ctl.pause().resume();
		post("主页新动态");
	}


	@Test
	public void myEventsTab() {
		myHome();
		tap(R.id.personalhome_but_acty);
		Intent i = started();
		assertStarts(MainActivity.class, i);
		// whichone 3 is the events tab of MainActivity.
		assertEquals(3, i.getIntExtra("whichone", 0));
	}

	// Share offers the four channels; SMS carries the app's text.
	@Test
	public void shareAppFromMyHome() {
		myHome();
		tap(R.id.personalhome_share);
		// Entry 0 of the share menu is SMS, so an ACTION_SENDTO with sms_body follows.
		pick("发给好友", 0);
		Intent i = started();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertTrue(i.getStringExtra("sms_body").startsWith("我在“免费门票”"));
	}

	// ==== OtherHome

	// Another user's profile, with the follow state for the viewer.
	@Test
	public void seeHome() {
		otherHome("2");
		assertEquals("李四", text(R.id.others_name));
		assertEquals("北京", text(R.id.others_city));
		assertEquals("10", text(R.id.others_money_num));
		assertEquals("30", text(R.id.others_score_num));
		// User 2 has no gender icon; icon returns 0 for a missing drawable.
		assertEquals(0, icon(R.id.others_gender));
		assertEquals(R.drawable.ta_v1, icon(R.id.others_grade));
		// Logged out, the follow button stays enabled; once zhangsan follows user 2 it shows
		// yiguanzhu and is disabled.
		assertTrue(a.findViewById(R.id.others_edit).isEnabled());
		Jobs.loginAs("zhangsan", "123456");
		otherHome("2");
		assertEquals(R.drawable.yiguanzhu, icon(R.id.others_edit));
		assertFalse(a.findViewById(R.id.others_edit).isEnabled());
	}

	// Following asks for login, then shows in both users' lists.
	@Test
	public void follow() {
		otherHome("1");
		tap(R.id.others_edit);
		assertLoginAsked();
		Jobs.loginAs("lisi", "123456");
		// The home is reopened after login before following.
		otherHome("1");
		tap(R.id.others_edit);
		toast("关注成功！");
		assertEquals(R.drawable.yiguanzhu, icon(R.id.others_edit));
		assertFalse(a.findViewById(R.id.others_edit).isEnabled());
		open(PersonFan.class, "1");
		// PersonFan opens on the follows tab; this tap switches to fans, where the new follower 李四
		// must appear for user 1.
		tap(R.id.list_my_attention_fan);
		ListView fans = (ListView) a.findViewById(R.id.list_my_fan_listView);
		Jobs.until(() -> find(fans, "李四") != null);
		open(PersonFan.class, "2");
		ListView follows = (ListView) a.findViewById(R.id.list_my_attention_listView);
		// On user 2's PersonFan the default follows tab must now list 张三.
		Jobs.until(() -> find(follows, "张三") != null);
	}

	// The strips of another user; none gives the TA toasts.
	@Test
	public void theirStrips() {
		otherHome("2");
		tap(R.id.others_fan_show_layout);
		assertEquals(View.VISIBLE, a.findViewById(R.id.others_fan_layout).getVisibility());
		tap(R.id.others_fan_show);
		assertEquals(View.GONE, a.findViewById(R.id.others_fan_layout).getVisibility());
		tap(R.id.others_unused_show);
		// Another user's empty strips use the TA wording, unlike the 您 toasts on PersonalHome.
		assertEquals("TA暂时没有未使用的门票！", ShadowToast.getTextOfLatestToast());
		tap(R.id.othershome_but_ticket);
		assertEquals("TA暂时没有门票！", ShadowToast.getTextOfLatestToast());
	}

	// Their ticket needs login, then opens the apply screen.
	@Test
	public void openTheirTicket() {
		otherHome("1");
		tap(R.id.others_unused_img1);
		assertLoginAsked();
		Jobs.loginAs("lisi", "123456");
		otherHome("1");
		tap(R.id.others_unused_img1);
		Jobs.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = started();
		assertStarts(TicketApply.class, i);
		assertEquals("10", i.getStringExtra("money"));
	}

	// My own avatar among their follows opens my home.
	@Test
	public void openTheirFollowsHome() {
		Jobs.loginAs("zhangsan", "123456");
		otherHome("2");
		// The first follow of user 2 is the viewer, whose avatar opens PersonalHome instead of
		// OtherHome.
		tap(R.id.others_fan_img1);
		assertStarts(PersonalHome.class, started());
	}


	@Test
	public void theirTickets() {
		otherHome("1");
		for (int id : new int[] { R.id.others_unused_next, R.id.othershome_but_ticket }) {
			tap(id);
			Intent i = started();
			assertStarts(MyTicketsActivity.class, i);
			assertEquals("1", i.getStringExtra("id"));
			// The id stays the home owner's; only the title changes to TA的门票.
			assertEquals("TA的门票", i.getStringExtra("title"));
		}
	}


	@Test
	public void theirFootprints() {
		otherHome("2");
		tap(R.id.othershome_history);
		Intent i = started();
		assertStarts(OtherHistory.class, i);
		assertEquals("2", i.getStringExtra("id"));
	}


	@Test
	public void theirFollowsAndFans() {
		otherHome("2");
		tap(R.id.others_fan_next);
		Intent i = started();
		assertStarts(PersonFan.class, i);
		assertEquals("2", i.getStringExtra("id"));
	}


	@Test
	public void theirProfileCard() {
		otherHome("2");
		tap(R.id.others_img);
		Intent i = started();
		assertStarts(OtherInfo.class, i);
		assertEquals("2", i.getStringExtra("id"));
	}

	// Writing asks for login first, then opens the home form.
	@Test
	public void writeOnTheirHome() {
		otherHome("2");
		tap(R.id.othershome_but_com);
		assertLoginAsked();
		Jobs.loginAs("zhangsan", "123456");
		otherHome("2");
		tap(R.id.othershome_but_com);
		Intent i = started();
		assertStarts(JingquPinglunActivity.class, i);
		assertEquals("1", i.getStringExtra("oid"));
		assertEquals("评论", i.getStringExtra("title"));
	}

	// 我的 asks for login, then opens my profile.
	@Test
	public void myProfile() {
		otherHome("2");
		tap(R.id.othershome_but_my);
		assertLoginAsked();
		Jobs.loginAs("zhangsan", "123456");
		// Here the same screen is tapped again after login, with no reopen.
		tap(R.id.othershome_but_my);
		assertStarts(PersonInfo.class, started());
	}


	@Test
	public void theirEventsTab() {
		otherHome("2");
		tap(R.id.othershome_but_acty);
		Intent i = started();
		assertStarts(MainActivity.class, i);
		assertEquals(3, i.getIntExtra("whichone", 0));
	}

	// E-mail goes through a chooser.
	@Test
	public void shareAppFromTheirHome() {
		otherHome("2");
		tap(R.id.othershome_share);
		// Entry 3 is e-mail: the start is a chooser, with the app text inside its EXTRA_INTENT.
		pick("发给好友", 3);
		Intent i = started();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		assertTrue(((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				.startsWith("我在“免费门票”"));
	}

	// ==== the post stream on both homes

	// Rows of the first page; the next page after a touch ends; an empty stream says 无评论.
	@Test
	public void readPosts() {
		myHome();
		View row = post("东方明珠真漂亮");
		assertEquals("张三：", ((TextView) row.findViewById(R.id.senery_list_item_uname)).getText().toString());
		// The reply count is part of the button text, after four spaces; the like count reads +3.
		assertEquals("评论    2", ((TextView) row.findViewById(R.id.senery_list_item_pl)).getText().toString());
		assertEquals("+3", ((TextView) row.findViewById(R.id.senery_list_item_btn_ding)).getText().toString());
		JingquScrollView s = (JingquScrollView) a.findViewById(R.id.personalhome_scroll);
		// A bare ACTION_UP at time zero ends a touch on the scroll view before the scroll is
		// driven.
		s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		s.scrollTo(0, 100000);
		// onScrollChanged is protected, so it is called by reflection with the new vertical offset
		// as t, the call that follows scrolling to the bottom.
		ReflectionHelpers.callInstanceMethod(s, "onScrollChanged", ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, s.getScrollY()), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0));
		toast("已显示全部评论");
		otherHome("3");
		// User 3 has no posts.
		toast("无评论");
	}

	// A post's picture and a forwarded picture open full size.
	@Test
	public void picture() {
		myHome();
		post("东方明珠真漂亮").findViewById(R.id.senery_list_item_pinglun_img).performClick();
		Intent i = started();
		assertStarts(ImageShow.class, i);
		// The picture is passed as an http address.
		assertTrue(i.getStringExtra("imgUrl").startsWith("http"));
		otherHome("2");
		View fw = post("转发一下");
		// A forwarded post shows the original, marked @张三, in its weibo list, with its own picture
		// button.
		assertTrue(find(fw.findViewById(R.id.senery_list_item_weibo_list), "@张三") != null);
		fw.findViewById(R.id.senery_list_item_weibo_img).performClick();
		assertStarts(ImageShow.class, started());
	}


	@Test
	public void video() {
		myHome();
		View row = post("夜游太美了");
		row.findViewById(R.id.senery_list_item_pinglun_video).performClick();
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("video/3gpp", i.getType());
	}

	// Replies start hidden; 评论 n toggles them.
	@Test
	public void replies() {
		otherHome("1");
		View row = post("东方明珠真漂亮");
		View replies = row.findViewById(R.id.senery_list_item_huifu_layout);
		assertEquals(View.GONE, replies.getVisibility());
		row.findViewById(R.id.senery_list_item_pl).performClick();
		assertEquals(View.VISIBLE, replies.getVisibility());
		assertTrue(find(replies, "@李四:") != null);
		row.findViewById(R.id.senery_list_item_pl).performClick();
		assertEquals(View.GONE, replies.getVisibility());
	}

	// Liking asks for login on OtherHome, then counts up.
	@Test
	public void like() {
		otherHome("1");
		// On OtherHome a logged-out like asks for login; myHome then logs in, and the server's
		// count moves from +3 to +4.
		post("东方明珠真漂亮").findViewById(R.id.senery_list_item_btn_ding).performClick();
		assertLoginAsked();
		myHome();
		TextView ding = (TextView) post("东方明珠真漂亮").findViewById(R.id.senery_list_item_btn_ding);
		ding.performClick();
		Jobs.until(() -> "+4".equals(ding.getText().toString()));
	}

	// Tap a post → 景区点评功能 → 转发.
	@Test
	public void forward() {
		myHome();
		post("今天天气不错").performClick();
		pick("景区点评功能", 0);
		Intent i = started();
		assertStarts(JingquPinglunActivity.class, i);
		// A forward carries pid 6 and whos built as || followed by the post's text.
		assertEquals("||今天天气不错", i.getStringExtra("whos"));
		assertEquals("转发", i.getStringExtra("title"));
		assertEquals("6", i.getStringExtra("pid"));
	}

	// 评论 needs login on OtherHome.
	@Test
	public void comment() {
		otherHome("2");
		post("排队好久才上去").performClick();
		pick("景区点评功能", 1);
		assertLoginAsked();
		Jobs.loginAs("zhangsan", "123456");
		otherHome("2");
		post("排队好久才上去").performClick();
		pick("景区点评功能", 1);
		Intent i = started();
		assertEquals("2", i.getStringExtra("pid"));
		assertEquals("评论", i.getStringExtra("title"));
	}

	// A reply line → 微博点评功能 → 评论 carries pid, tpid and 回复@.
	@Test
	public void replyToReply() {
		myHome();
		View row = post("东方明珠真漂亮");
		View list = row.findViewById(R.id.senery_list_item_huifu_list);
		// The reply line is the direct child of the reply list; tapping it opens the 微博点评功能 menu,
		// whose entry 0 replies.
		childOf(list, find(list, "@李四:")).performClick();
		pick("微博点评功能", 0);
		Intent i = started();
		assertEquals("1", i.getStringExtra("pid"));
		assertEquals("1", i.getStringExtra("tpid"));
		assertEquals("回复@李四: ", i.getStringExtra("whos"));
	}


	@Test
	public void favourite() {
		Jobs.loginAs("zhangsan", "123456");
		otherHome("2");
		post("排队好久才上去").performClick();
		pick("景区点评功能", 2);
		// Entry 2 asks for confirmation first; the positive button sends the favourite.
		assertEquals("收藏微博", shadowOf(dialog()).getTitle().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("收藏成功!");
	}

	// 分享 needs no login.
	@Test
	public void sharePost() {
		otherHome("2");
		post("排队好久才上去").performClick();
		pick("景区点评功能", 3);
		pick("发给好友", 0);
		assertEquals("排队好久才上去", started().getStringExtra("sms_body"));
	}

	// OtherHome opens my home for my avatar; PersonalHome ignores my own avatar.
	@Test
	public void posterHome() {
		myHome();
		post("今天天气不错").findViewById(R.id.senery_list_item_head_Pic).performClick();
		// On one's own home one's own avatar starts nothing, so started() is null.
		assertNull(started());
		// Still logged in as uid 1 from myHome, so his avatar on OtherHome opens PersonalHome.
		otherHome("1");
		post("今天天气不错").findViewById(R.id.senery_list_item_head_Pic).performClick();
		assertStarts(PersonalHome.class, started());
		otherHome("2");
		post("排队好久才上去").findViewById(R.id.senery_list_item_head_Pic).performClick();
		Intent i = started();
		assertStarts(OtherHome.class, i);
		assertEquals("2", i.getStringExtra("id"));
	}

	// ==== OtherInfo, OtherHistory, PersonFan


	@Test
	public void profileCardScreen() {
		open(OtherInfo.class, "2");
		Jobs.until(() -> "李四".equals(text(R.id.other_info_name)));
		assertEquals("女", text(R.id.other_info_sex));
		// Province and city are joined with two spaces.
		assertEquals("北京  北京", text(R.id.other_info_address));
		assertEquals("周末去爬山", text(R.id.other_info_content));
	}

	private XListView history() {
		return (XListView) a.findViewById(R.id.person_history_listview);
	}

	// Footprints, the end of paging, and an empty page.
	@Test
	public void footprints() {
		open(OtherHistory.class, "1");
		Jobs.until(() -> find(history(), "西湖") != null);
		assertTrue(find(history(), "东方明珠") != null && find(history(), "故宫") != null);
		((OtherHistory) a).onLoadMore();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("已显示全部！", ShadowToast.getTextOfLatestToast());
		open(OtherHistory.class, "3");
		toast("暂无足迹！");
	}

	// 想去 keeps only the spots one wants to go to.
	@Test
	public void filter() {
		open(OtherHistory.class, "1");
		Jobs.until(() -> find(history(), "西湖") != null);
		tap(R.id.allSelectBtn_history);
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView rows = (ListView) menu.findViewById(R.id.search_change_tanchu_view);
		// Row 1 of the filter popup is found by its text and clicked, which relabels the button
		// and reloads the list.
		find(rows.getAdapter().getView(1, null, rows), "想去").performClick();
		assertEquals("想去", text(R.id.allSelectBtn_history));
		Jobs.until(() -> find(history(), "故宫") != null && find(history(), "西湖") == null);
		assertNull(find(history(), "东方明珠"));
	}

	// A row opens its spot.
	@Test
	public void openSpot() {
		open(OtherHistory.class, "1");
		Jobs.until(() -> find(history(), "故宫") != null);
		View row = childOf(history(), find(history(), "故宫"));
		// The position comes from the list itself, so any header is counted as performItemClick
		// expects.
		int pos = history().getPositionForView(row);
		history().performItemClick(row, pos, pos);
		Intent i = started();
		assertStarts(JingquIndex.class, i);
		assertEquals("3", i.getStringExtra("id"));
	}

	private ListView fans(int id) {
		return (ListView) a.findViewById(id);
	}

	// Whom a user follows, the default tab; nobody gives 暂无关注！.
	@Test
	public void follows() {
		open(PersonFan.class, "1");
		// The fans list is hidden while the follows tab is the default.
		assertEquals(View.GONE, a.findViewById(R.id.list_my_fan_listView).getVisibility());
		Jobs.until(() -> find(fans(R.id.list_my_attention_listView), "李四") != null);
		assertTrue(find(fans(R.id.list_my_attention_listView), "景区管理员") != null);
		open(PersonFan.class, "2");
		toast("暂无关注！");
	}

	// The fans tab, and back to the follows tab.
	@Test
	public void fans() {
		open(PersonFan.class, "1");
		tap(R.id.list_my_attention_fan);
		assertEquals(View.GONE, a.findViewById(R.id.list_my_attention_listView).getVisibility());
		Jobs.until(() -> find(fans(R.id.list_my_fan_listView), "景区管理员") != null);
		// 李四 only follows user 1, so he is absent from the fans tab.
		assertNull(find(fans(R.id.list_my_fan_listView), "李四"));
		tap(R.id.list_my_attention_attention);
		assertEquals(View.VISIBLE, a.findViewById(R.id.list_my_attention_listView).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.list_my_fan_listView).getVisibility());
	}

	private Intent tapRow(ListView list, String name) {
		Jobs.until(() -> find(list, name) != null);
		// Climbs to the list's row and clicks it at its real position, returning the start it
		// caused.
		View row = childOf(list, find(list, name));
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, pos);
		return started();
	}

	// A row opens that user's home, or mine for myself.
	@Test
	public void openHome() {
		Jobs.loginAs("zhangsan", "123456");
		open(PersonFan.class, "1");
		Intent i = tapRow(fans(R.id.list_my_attention_listView), "李四");
		assertStarts(OtherHome.class, i);
		assertEquals("2", i.getStringExtra("id"));
		open(PersonFan.class, "3");
		// User 3 follows uid 1; logged in as him, his row opens PersonalHome.
		assertStarts(PersonalHome.class, tapRow(fans(R.id.list_my_attention_listView), "张三"));
	}
}
