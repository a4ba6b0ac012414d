/*
 * Robolectric tests for the post stream on the spot page and for the JingquPinglunActivity
 * composer. Opening activities, capturing started Intents, reading text and waiting for toasts go
 * through helpers shared with ScenicJobsTest and Jobs. Writes are confirmed either by reopening
 * the spot page or by fetching the stub server's listings over HTTP with get. Spot 1 shows its
 * newest post in a first-post block and the remaining three as rows, so row i holds the post at
 * position i + 1 in the newest-first order.
 */
package com.dorberel;

import static com.dorberel.Jobs.dialog;
import static com.dorberel.ScenicJobsTest.next;
import static com.dorberel.ScenicJobsTest.open;
import static com.dorberel.ScenicJobsTest.sent;
import static com.dorberel.ScenicJobsTest.spot;
import static com.dorberel.ScenicJobsTest.text;
import static com.dorberel.ScenicJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.dorberel.app.R;
import com.dorberel.view.ImageShow;
import com.dorberel.view.JingquIndex;
import com.dorberel.view.JingquPinglunActivity;
import com.dorberel.view.OtherHome;
import com.dorberel.view.PersonalHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The post stream on the spot page and the composer. Spot 1's posts, newest first: 4, 3, 2, 1. */
@RunWith(RobolectricTestRunner.class)
public class PostStreamJobsTest {
	/**
	 * Resets login and server state before each test, so posts written by one test are not visible
	 * in another.
	 */
	@Before
	public void setUp() {
		Jobs.begin();
	}

	/**
	 * Four posts, with the newest in the first-post block, leave three rows; waiting for 3 rows
	 * means the stream has loaded.
	 */
	static JingquIndex stream() {
		JingquIndex s = spot("1");
		Jobs.until(() -> rows(s).getChildCount() == 3);
		return s;
	}

	static LinearLayout rows(Activity s) {
		return (LinearLayout) s.findViewById(R.id.senery_layout_comment_layout);
	}

	/**
	 * With posts 4, 3, 2, 1 and post 4 in the block, row 0 is post 3 and row 2 is post 1.
	 */
	static View row(Activity s, int i) {
		return rows(s).getChildAt(i);
	}

	/**
	 * Reads a listing from the stub server as UTF-8 text, and the try block closes the stream.
	 * Tests check it for the text they posted.
	 */
	static String get(String path) throws Exception {
		try (InputStream in = new URL("http://www.scenicguide.example/inter/" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Searches depth first in child order and returns the first TextView whose text matches
	 * exactly, or null when none matches.
	 */
	static View byText(View v, String t) {
		if (v instanceof TextView && t.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = byText(((ViewGroup) v).getChildAt(i), t);
			if (r != null) return r;
		}
		return null;
	}

	static JingquPinglunActivity compose(String... extras) {
		return open(JingquPinglunActivity.class, extras);
	}

	static void send(JingquPinglunActivity p, String t) {
		((EditText) p.findViewById(R.id.pinglun_layout_txt)).setText(t);
		// The send button is found by its label in the window's view tree; if no such view exists
		// the click throws on null.
		byText(p.getWindow().getDecorView(), "发送").performClick();
	}

	static void menu(int item) {
		// Clicks the menu item at that index in the dialog Jobs.dialog returns. The spot's post
		// menu orders them 转发 0, 评论 1, 收藏 2, 分享 3.
		shadowOf(dialog()).clickOnItem(item);
	}

	// The newest post fills the first-post block, the others follow as rows.
	@Test
	public void read() {
		JingquIndex s = stream();
		assertEquals("李四：一起来参加夜游", text(s, R.id.senerylayout_first_name) + text(s, R.id.senerylayout_first_content));
		// Row 2 is post 1, by 张三, with 0 forwards, 2 comments and 3 likes.
		View r = row(s, 2);
		assertEquals("张三：", text(r, R.id.senery_list_item_uname));
		assertEquals("转发    0 评论    2 +3", text(r, R.id.senery_list_item_zf) + " " + text(r, R.id.senery_list_item_pl)
				+ " " + text(r, R.id.senery_list_item_btn_ding));
		assertEquals(View.GONE, r.findViewById(R.id.senery_list_item_weibo_layout).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.senery_list_item_pinglun_img).getVisibility());
	}

	// A spot without posts says 无评论 and hides the block; its first post, once written, shows there.
	@Test
	public void firstPostShownOnceWritten() {
		Jobs.loginAs("lisi", "123456");
		ActivityController<JingquIndex> c = Robolectric.buildActivity(JingquIndex.class,
				new Intent().putExtra("id", "2")).setup();
		// Spot 2 has no posts yet.
		toast("无评论");
		assertEquals(View.GONE, c.get().findViewById(R.id.senerylayout_firstcomment).getVisibility());
		send(compose("id", "2", "title", "评论"), "豫园第一帖");
		toast("获得积分：2  视币：1");
		// After pause and resume the spot page shows the new post in the first-post block.
		c.pause().resume();
		Jobs.until(() -> text(c.get(), R.id.senerylayout_first_content).equals("豫园第一帖"));
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.senerylayout_firstcomment).getVisibility());
	}

	// A post's picture opens full size.
	@Test
	public void picture() {
		JingquIndex s = stream();
		s.findViewById(R.id.senerylayout_first_pinglun_img).performClick();
		assertEquals("http://www.scenicguide.example/media/p4.png", next(s, ImageShow.class).getStringExtra("imgUrl"));
	}

	// A post's video plays through the device's player.
	@Test
	public void video() {
		JingquIndex s = stream();
		row(s, 0).findViewById(R.id.senery_list_item_pinglun_video).performClick();
		// The video opens through ACTION_VIEW with its address and the video/3gpp type.
		assertEquals("http://www.scenicguide.example/media/v3.3gp video/3gpp", sent(s, Intent.ACTION_VIEW));
	}

	// 评论 n shows and hides the replies.
	@Test
	public void replies() {
		JingquIndex s = stream();
		// The reply block starts hidden; clicking the comment count shows it and clicking again
		// hides it.
		View r = row(s, 2), block = r.findViewById(R.id.senery_list_item_huifu_layout);
		assertEquals(View.GONE, block.getVisibility());
		r.findViewById(R.id.senery_list_item_pl).performClick();
		assertEquals(View.VISIBLE, block.getVisibility());
		// Three reply lines, the first of them 李四's.
		assertEquals(3, ((ViewGroup) r.findViewById(R.id.senery_list_item_huifu_list)).getChildCount());
		assertEquals("@李四:   同感", text(r, R.id.huifu_view_layout_txt));
		r.findViewById(R.id.senery_list_item_pl).performClick();
		assertEquals(View.GONE, block.getVisibility());
	}

	// 顶 needs a login and counts once per user.
	@Test
	public void like() {
		stream().findViewById(R.id.senerylayout_first_btn_ding).performClick();
		// Without a login, 顶 only brings up the login dialog.
		assertEquals("还未登录", shadowOf(dialog()).getMessage().toString());
		Jobs.loginAs("zhangsan", "123456");
		TextView ding = (TextView) row(stream(), 2).findViewById(R.id.senery_list_item_btn_ding);
		ding.performClick();
		// Post 1's count goes from +3 to +4, and a second click gets a toast instead of another
		// like.
		Jobs.until(() -> ding.getText().toString().equals("+4"));
		ding.performClick();
		toast("您已经顶过了");
	}

	// A post's menu 转发 opens the composer with the quoted text; the forward heads the spot's stream, quoting it.
	@Test
	public void forwardFromMenu() {
		Jobs.loginAs("zhangsan", "123456");
		JingquIndex s = stream();
		row(s, 0).performClick();
		assertEquals("景区点评功能", shadowOf(dialog()).getTitle().toString());
		menu(0);
		Intent it = next(s, JingquPinglunActivity.class);
		// Row 0 is post 3. The composer gets its id, the quoted text after "||" and the title 转发.
		assertEquals("3 ||夜游太美了 转发", it.getStringExtra("pid") + " " + it.getStringExtra("whos") + " " + it.getStringExtra("title"));
		send(Robolectric.buildActivity(JingquPinglunActivity.class, it).setup().get(), "转一下");
		toast("转发成功!");
		JingquIndex again = spot("1");
		Jobs.until(() -> text(again, R.id.senerylayout_first_content).equals("转一下"));
		assertEquals(View.VISIBLE, again.findViewById(R.id.senerylayout_first_weibo_layout).getVisibility());
		// The forward shows in the block together with the quoted post and its author.
		assertEquals("@张三:   夜游太美了", text(again.findViewById(R.id.senerylayout_first_weibo_list), R.id.huifu_view_layout_txt));
	}

	// Menu 评论 opens the composer for a comment on the post (here the first-post block).
	@Test
	public void commentOnPost() {
		Jobs.loginAs("zhangsan", "123456");
		JingquIndex s = stream();
		// The first-post block is post 4, so its comment goes to pid 4.
		s.findViewById(R.id.senerylayout_firstcomment).performClick();
		menu(1);
		Intent it = next(s, JingquPinglunActivity.class);
		assertEquals("4 评论", it.getStringExtra("pid") + " " + it.getStringExtra("title"));
	}

	// A reply line opens 微博点评功能; 评论 answers that reply.
	@Test
	public void replyToReply() {
		Jobs.loginAs("zhangsan", "123456");
		JingquIndex s = stream();
		((ViewGroup) row(s, 2).findViewById(R.id.senery_list_item_huifu_list)).getChildAt(0).performClick();
		assertEquals("微博点评功能", shadowOf(dialog()).getTitle().toString());
		menu(0);
		Intent it = next(s, JingquPinglunActivity.class);
		// Answering a reply passes both the post id and the reply's id in "tpid", and the text
		// starts with 回复@李四: .
		assertEquals("1 1 回复@李四: ", it.getStringExtra("pid") + " " + it.getStringExtra("tpid") + " " + it.getStringExtra("whos"));
	}

	// Menu 收藏, confirmed, keeps the post once.
	@Test
	public void favourite() {
		Jobs.loginAs("zhangsan", "123456");
		JingquIndex s = stream();
		row(s, 1).performClick();
		menu(2);
		// Confirms with the dialog's positive button; the second round shows that the same post is
		// not kept twice.
		dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		toast("收藏成功!");
		row(s, 1).performClick();
		menu(2);
		dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		toast("收藏失败：已经收藏过了");
	}

	// Menu 分享 offers the channels, without a login.
	@Test
	public void share() {
		JingquIndex s = stream();
		row(s, 1).performClick();
		menu(3);
		// The share menu works without a login.
		assertEquals("发给好友", shadowOf(dialog()).getTitle().toString());
	}

	// An avatar opens the poster's home, or one's own.
	@Test
	public void poster() {
		Jobs.loginAs("lisi", "123456");
		JingquIndex s = stream();
		// The block's post is lisi's own, so its avatar opens PersonalHome, while row 0's opens
		// OtherHome for user 1.
		s.findViewById(R.id.senerylayout_first_head_Pic).performClick();
		next(s, PersonalHome.class);
		row(s, 0).findViewById(R.id.senery_list_item_head_Pic).performClick();
		assertEquals("1", next(s, OtherHome.class).getStringExtra("id"));
	}

	// The spot form checks the text, posts, and the post heads the spot's stream; the home form posts to one's home.
	@Test
	public void publish() throws Exception {
		Jobs.loginAs("zhangsan", "123456");
		JingquPinglunActivity p = compose("id", "1", "title", "评论");
		assertEquals("评论", text(p, R.id.pinglun_layout_title));
		send(p, " ");
		assertEquals("请输入评论内容！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Builds 141 characters by replacing each '\0' of a 141-char array with 好, one more than
		// the 140 allowed.
		send(p, new String(new char[141]).replace('\0', '好'));
		assertEquals("评论内容超过140个字符,请重新输入！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		send(p, "塔上看日落");
		toast("获得积分：2  视币：1");
		// After a successful post the composer finishes itself.
		assertTrue(p.isFinishing());
		JingquIndex s = spot("1");
		Jobs.until(() -> text(s, R.id.senerylayout_first_content).equals("塔上看日落"));
		// With "oid" in place of "id", the composer posts to one's home stream, checked in user
		// 1's listing.
		send(compose("oid", "1", "title", "评论"), "在家发帖");
		toast("获得积分：2  视币：1");
		assertTrue(get("user/getwblist/uid/1/mid/1/nm/10/p/1").contains("在家发帖"));
	}

	// A comment on a post; the composer offers no attachments there.
	@Test
	public void composeComment() throws Exception {
		Jobs.loginAs("zhangsan", "123456");
		JingquPinglunActivity p = compose("pid", "2", "title", "评论");
		// Opened for a comment on post 2, the composer hides the photo button.
		assertEquals(View.GONE, p.findViewById(R.id.pinglun_zhappian).getVisibility());
		send(p, "说得对");
		toast("评论成功!");
		assertTrue(get("custom/getweibo/cid/1/p/1").contains("说得对"));
	}

	// A reply starts with 回复@name: and answers that comment.
	@Test
	public void reply() throws Exception {
		Jobs.loginAs("zhangsan", "123456");
		JingquPinglunActivity p = compose("pid", "1", "tpid", "1", "whos", "回复@李四: ", "title", "评论");
		EditText t = (EditText) p.findViewById(R.id.pinglun_layout_txt);
		// The cursor is placed after the prefilled 回复@李四: , so typed text follows it.
		assertEquals(t.length(), t.getSelectionStart());
		send(p, t.getText() + "好的");
		toast("回复成功!");
		assertTrue(get("custom/getweibo/cid/1/p/1").contains("回复@李四: 好的"));
	}

	// A forward quotes the original and lands in one's home stream.
	@Test
	public void composeForward() throws Exception {
		Jobs.loginAs("lisi", "123456");
		// The "whos" extra carries the quoted post after "||", and the sent text keeps it.
		JingquPinglunActivity p = compose("pid", "1", "whos", "||东方明珠真漂亮[微笑]", "title", "转发");
		send(p, "同去||东方明珠真漂亮[微笑]");
		toast("转发成功!");
		assertTrue(get("user/getwblist/uid/2/mid/2/nm/10/p/1").contains("同去||东方明珠真漂亮[微笑]"));
	}

	// A photo from the camera goes up with the post; a video is asked of the camera app.
	@Test
	public void attach() throws Exception {
		// External storage is reported as mounted before the composer takes a photo.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Jobs.loginAs("zhangsan", "123456");
		JingquPinglunActivity p = compose("id", "1", "title", "评论");
		p.findViewById(R.id.pinglun_zhappian).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.pinglun_layout_photo).getVisibility());
		p.findViewById(R.id.pinglun_layout_takePhoto).performClick();
		Intent cam = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// The photo file is written where the composer expects the camera to leave it, before the
		// camera's result is delivered.
		File shot = new File(JingquPinglunActivity.SDCARD_ROOT_PATH + JingquPinglunActivity.SAVE_PATH_IN_SDCARD,
				JingquPinglunActivity.IMAGE_CAPTURE_NAME);
		shot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shot)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(p).receiveResult(cam, Activity.RESULT_OK, new Intent());
		assertTrue(((ImageView) p.findViewById(R.id.pinglun_layout_pic_show)).getDrawable() != null);
		send(p, "带图的帖子");
		// A post with a photo earns 5 points and 2 coins, against 2 and 1 for text alone.
		toast("获得积分：5视币：2");
		// (?s) lets "." match line breaks, so the listing only needs the text followed somewhere
		// by a .jpg name.
		assertTrue(get("custom/getweibo/cid/1/p/1").matches("(?s).*带图的帖子.*\\.jpg.*"));
		p = compose("id", "1", "title", "评论");
		p.findViewById(R.id.pinglun_shiping).performClick();
		p.findViewById(R.id.pinglun_layout_takeVideo).performClick();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(p).getNextStartedActivityForResult().intent.getAction());
	}

	// A picture or video picked from an app that gives no file for it (1, 2: no cursor; 3: no path)
	// attaches nothing; the text still goes.
	@Test
	public void pickedWithoutFile() {
		Jobs.loginAs("zhangsan", "123456");
		JingquPinglunActivity p = compose("id", "1", "title", "评论");
		RoboCursor noPath = new RoboCursor();
		// Only gallery/3 has a cursor, and its single DATA value is null.
		noPath.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		noPath.setResults(new Object[][] { { null } });
		shadowOf(p.getContentResolver()).setCursor(Uri.parse("content://gallery/3"), noPath);
		for (String item : new String[] { "1", "2", "3" }) {
			// Item 1 goes through the photo picker, items 2 and 3 through the video picker.
			p.findViewById(item.equals("1") ? R.id.pinglun_layout_selectPhoto : R.id.pinglun_layout_selectVideo).performClick();
			Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
			shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/" + item)));
		}
		send(p, "只有文字");
		// The text-only reward shows that none of the picks was attached.
		toast("获得积分：2  视币：1");
	}

	// The face panel's grids insert the face's code.
	@Test
	public void faces() {
		JingquPinglunActivity p = compose("id", "1", "title", "评论");
		p.findViewById(R.id.pinglun_biaoqing).performClick();
		assertEquals(View.VISIBLE, p.findViewById(R.id.pinglun_layout_face).getVisibility());
		ViewPager pager = (ViewPager) p.findViewById(R.id.pinglun_layout_viewpager);
		Jobs.until(() -> pager.getChildCount() > 0);
		// The face panel has two pages, and the first grid's first face inserts [呲牙].
		assertEquals(2, pager.getAdapter().getCount());
		((GridView) pager.getChildAt(0)).performItemClick(null, 0, 0);
		assertEquals("[呲牙]", text(p, R.id.pinglun_layout_txt));
	}
}
