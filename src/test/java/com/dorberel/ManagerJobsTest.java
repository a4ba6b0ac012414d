/*
 * Robolectric tests that drive the spot manager's screens in turn: log in through Jobs, build an
 * activity from an Intent, capture the Intent it starts next, then replay that Intent to open the
 * following screen. Text checks go through Jobs.until because the screens fill in from server
 * replies after they open. setUp calls Jobs.begin before every test, so no test depends on the one
 * before it. The ticket and sign-in scans are driven by building a camera preview frame that holds
 * a generated QR code and handing it to the scanner's camera callback.
 */
package com.dorberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dorberel.app.R;
import com.dorberel.data.DataStatisticsEntity;
import com.dorberel.data.MessageEntity;
import com.dorberel.erweima.encoding.EncodingHandler;
import com.dorberel.func.Utils;
import com.dorberel.view.*;

import stubserver.StubServer;

/** The spot manager's back office, statistics, messages, ticket checks, and QR scans of sign-in and follow codes. */
@RunWith(RobolectricTestRunner.class)
public class ManagerJobsTest {

	/**
	 * Runs before each test so that each starts from the login and server state it sets up itself.
	 */
	@Before
	public void setUp() {
		Jobs.begin();
	}

	/** Logs in and opens the main screen, whose settings tab asks the server whether the user manages a spot. */
	private static MainActivity main(String uname) {
		// The main screen is built with "whichone" set to 7. Only the "manager" login waits for
		// the businesses row to become visible; for any other user the screen is returned without
		// waiting on that row.
		Jobs.loginAs(uname, "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("whichone", 7)).setup().get();
		View busnes = main.findViewById(R.id.setting_businesses_login);
		if (uname.equals("manager")) {
			Jobs.until(() -> busnes.getVisibility() == View.VISIBLE);
		}
		return main;
	}

	/**
	 * Opens an activity from a ready Intent, usually one captured with next(), so the test follows
	 * the exact extras the previous screen sent.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent it) {
		return Robolectric.buildActivity(c, it).setup().get();
	}

	private static <T extends Activity> T open(Class<T> c, String... extras) {
		Intent it = new Intent();
		// Extras are read as key, value pairs: ("cid", "1") becomes putExtra("cid", "1"). An odd
		// count makes extras[i + 1] run past the array and throw.
		for (int i = 0; i < extras.length; i += 2) it.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(c, it).setup().get();
	}

	private static Intent next(Activity a, Class<?> c) {
		// getNextStartedActivity removes the Intent it returns, so a second call sees the next
		// start. When nothing was started it returns null, and getComponent then throws, which
		// fails the test.
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), it.getComponent().getClassName());
		return it;
	}

	private static String text(Activity a, int id) {
		// The view must be a TextView; any other type fails here with a ClassCastException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void shows(Activity a, int id, String t) {
		// Waits for an exact match, so a partly filled or padded text keeps the wait going.
		Jobs.until(() -> t.equals(text(a, id)));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The manager's back office as Setting's 商家登录 row opens it. */
	private static ScenicManagement backOffice() {
		Jobs.loginAs("manager", "123456");
		// The "cid" extra selects spot 1, and the title check below confirms that the spot's data
		// has arrived before the caller clicks anything.
		ScenicManagement m = open(ScenicManagement.class, "cid", "1");
		shows(m, R.id.scenic_area_management_title, "东方明珠景区管理(后台)");
		return m;
	}

	/** Hands the scanner's camera a preview frame (NV21) showing the QR code of text. */
	private static void scan(CaptureActivity c, String text) throws Exception {
		// The camera sits in a private field, so it is read by reflection, and its preview size
		// fixes the frame layout.
		Camera camera = ReflectionHelpers.getField(c, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code's side is the shorter edge minus 20, which leaves a 10-pixel margin on each
		// side. For a 640×480 preview the code is 460 pixels wide and covers rows 10 to 469.
		Bitmap qr = EncodingHandler.createQRCode(text, Math.min(size.width, size.height) - 20);
		// An NV21 frame holds width×height luma bytes followed by half as many chroma bytes. For
		// 640×480 that is 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Filling with 255 makes the luma plane white around the code.
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < qr.getHeight(); y++)
			for (int x = 0; x < qr.getWidth(); x++)
				frame[(y + 10) * size.width + x + 10] = (byte) (qr.getPixel(x, y) & 0xff);
		// Delivers the frame to the preview callback the scanner registered, as a real camera
		// would.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void manageMySpot() {
		MainActivity main = main("manager");
		click(main, R.id.setting_businesses_login);
		assertEquals("1", next(main, ScenicManagement.class).getStringExtra("cid"));
	}

	/** The spot page's 自由行管理 entry, once the page's data is in. */
	private static int entry(JingquIndex s) {
		// Waits for the spot's title first, so the visibility is read after the page's data has
		// arrived and not before.
		Jobs.until(() -> text(s, R.id.seneryTitle).length() > 0);
		return s.findViewById(R.id.senery_layout_root).getVisibility();
	}

	// The spot page opens the back office for its manager only, which shows the spot's figures.
	@Test
	public void dashboard() {
		// No one is logged in yet, so the entry stays hidden.
		assertEquals(View.GONE, entry(open(JingquIndex.class, "id", "1")));
		Jobs.loginAs("zhangsan", "123456");
		assertEquals(View.GONE, entry(open(JingquIndex.class, "id", "1")));
		// Clears the session left by the zhangsan login before logging in as manager.
		Utils.SESSION = null;
		Jobs.loginAs("manager", "123456");
		JingquIndex s = open(JingquIndex.class, "id", "1");
		assertEquals(View.VISIBLE, entry(s));
		click(s, R.id.senery_layout_root);
		// Replays the captured Intent, so the back office opens with the extras the spot page
		// sent.
		ScenicManagement m = open(ScenicManagement.class, next(s, ScenicManagement.class));
		shows(m, R.id.scenic_area_management_title, "东方明珠景区管理(后台)");
		assertEquals("东方明珠企业历史已充值", text(m, R.id.scenic_area_management_effect_name));
		String[] got = { text(m, R.id.scenic_area_management_msg_num), text(m, R.id.scenic_area_management_effect_name_num),
				text(m, R.id.scenic_area_management_effect_yue_num), text(m, R.id.scenic_area_management_effect_yong_num),
				text(m, R.id.scenic_area_management_comments_name_num), text(m, R.id.scenic_area_management_comments_yue_num),
				text(m, R.id.scenic_area_management_comments_yong_num) };
		// The seven values are in the order of the array above: message count, recharged total,
		// balance, amount used, then the three comment figures.
		assertEquals("[2, 5000, 4690, 310, 4, 1, 2]", Arrays.toString(got));
	}

	@Test
	public void fanHome() {
		ScenicManagement m = backOffice();
		click(m, R.id.scenic_area_management_head2);
		// The head image opens the home of user 2.
		assertEquals("2", next(m, OtherHome.class).getStringExtra("id"));
	}

	@Test
	public void spotUsers() {
		ScenicManagement m = backOffice();
		click(m, R.id.scenic_area_management_head_right);
		Intent it = next(m, ListScenicSpotUserActivity.class);
		// The user list opens for spot 1 with type "0".
		assertEquals("1", it.getStringExtra("id"));
		assertEquals("0", it.getStringExtra("type"));
	}

	@Test
	public void spotPage() {
		ScenicManagement m = backOffice();
		click(m, R.id.scenic_area_management_comments_layout);
		assertEquals("1", next(m, JingquIndex.class).getStringExtra("id"));
	}

	@Test
	public void statistics() {
		ScenicManagement m = backOffice();
		click(m, R.id.scenic_area_management_effect_layout);
		next(m, DataStatistics.class);
	}

	@Test
	public void messagesFromManagement() {
		ScenicManagement m = backOffice();
		click(m, R.id.scenic_area_management_msg_layout);
		next(m, MessageActivity.class);
	}

	@Test
	public void ticketScannerFromTheBars() {
		Jobs.loginAs("manager", "123456");
		// Three screens carry the same ticket-scan button, each under its own id, matched by
		// position with the ids array.
		Activity[] bars = { open(ScenicManagement.class, "cid", "1"), open(DataStatistics.class),
				open(ListDataStatistics.class, "where", "1") };
		int[] ids = { R.id.scenic_area_management_apply_tickets, R.id.data_statistics_apply_tickets,
				R.id.list_data_statistics_apply_tickets };
		for (int i = 0; i < bars.length; i++) {
			click(bars[i], ids[i]);
			// No extras at all, so the scanner opens in its default mode, unlike the settings
			// scan, which sets "opert".
			assertNull(next(bars[i], CaptureActivity.class).getExtras());
		}
		ManualForTicketsActivity manual = open(ManualForTicketsActivity.class);
		// Called directly with a null View; the manual-entry screen starts the scanner and
		// finishes itself.
		manual.automaticTickets(null);
		next(manual, CaptureActivity.class);
		assertTrue(manual.isFinishing());
	}

	@Test
	public void statisticsFromTheBars() {
		ScenicManagement m = backOffice();
		click(m, R.id.scenic_area_management_data_statistics);
		DataStatistics stats = open(DataStatistics.class, next(m, DataStatistics.class));
		// On the statistics screen its own button starts a fresh DataStatistics and finishes the
		// current one.
		click(stats, R.id.data_statistics_data_statistics);
		next(stats, DataStatistics.class);
		assertTrue(stats.isFinishing());
		ListDataStatistics list = open(ListDataStatistics.class, "where", "1");
		// On the list screen the same button only finishes the screen; no started activity is
		// checked.
		click(list, R.id.list_data_statistics_data_statistics);
		assertTrue(list.isFinishing());
	}

	@Test
	public void figures() {
		Jobs.loginAs("manager", "123456");
		DataStatistics s = open(DataStatistics.class);
		// 20 unused tickets against 0 used.
		shows(s, R.id.data_statistics_ticket_statistics_wei, "20");
		assertEquals("0", text(s, R.id.data_statistics_ticket_statistics_yi));
		ImageView month = (ImageView) s.findViewById(R.id.month_consumption_qifutu);
		// The chart's tag holds the image address it loads. String.valueOf turns a null tag into
		// "null", so the wait continues until the tag is set.
		Jobs.until(() -> String.valueOf(month.getTag()).endsWith("chart_cost.png"));
		assertEquals("310", text(s, R.id.month_consumption_num));
		ImageView video = (ImageView) s.findViewById(R.id.video_playback_qifutu);
		Jobs.until(() -> String.valueOf(video.getTag()).endsWith("chart_video.png"));
		assertEquals("2", text(s, R.id.video_playback_num));
	}

	@Test
	public void expandAndCollapse() {
		Jobs.loginAs("manager", "123456");
		DataStatistics s = open(DataStatistics.class);
		View tickets = s.findViewById(R.id.data_statistics_ticket_statistics);
		View month = s.findViewById(R.id.data_statistics_month_consumption);
		assertEquals(View.VISIBLE, tickets.getVisibility());
		assertEquals(View.GONE, month.getVisibility());
		// The ticket section starts open and the month section starts closed; one click on each
		// header swaps them.
		click(s, R.id.data_statistics_ticket_statistics_layout);
		click(s, R.id.data_statistics_month_consumption_layout);
		assertEquals(View.GONE, tickets.getVisibility());
		assertEquals(View.VISIBLE, month.getVisibility());
		ImageView arrow = (ImageView) s.findViewById(R.id.data_statistics_month_consumption_img);
		// An open section's arrow shows R.drawable.show.
		assertEquals(R.drawable.show, shadowOf(arrow.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void detailLists() {
		Jobs.loginAs("manager", "123456");
		DataStatistics s = open(DataStatistics.class);
		int[] ids = { R.id.data_statistics_details, R.id.month_consumption_details, R.id.video_playback_details };
		// Detail buttons 0 to 2 open the list with "where" 1 to 3, i + 1 each time.
		for (int i = 0; i < 3; i++) {
			click(s, ids[i]);
			assertEquals(String.valueOf(i + 1), next(s, ListDataStatistics.class).getStringExtra("where"));
		}
	}

	private static ListView rows(ListDataStatistics l, int n) {
		ListView list = (ListView) l.findViewById(R.id.list_data_statistics_view);
		// The adapter counts two entries besides the n data rows, and the rows sit at positions 1
		// to n. For n = 2 the wait ends at a count of 4.
		Jobs.until(() -> list.getAdapter().getCount() == n + 2);
		return list;
	}

	@Test
	public void costRows() {
		Jobs.loginAs("manager", "123456");
		ListView list = rows(open(ListDataStatistics.class, "where", "2"), 2);
		// The two cost rows add up to 310, the monthly figure shown on the statistics screen.
		assertEquals("门票补贴 10元", ((DataStatisticsEntity) list.getAdapter().getItem(1)).getContent());
		assertEquals("视频推广 300元", ((DataStatisticsEntity) list.getAdapter().getItem(2)).getContent());
	}

	@Test
	public void rowUser() {
		Jobs.loginAs("manager", "123456");
		ListDataStatistics l = open(ListDataStatistics.class, "where", "3");
		ListView list = rows(l, 2);
		// Position 1 starts nothing, while position 2 opens the home of user 1.
		list.performItemClick(null, 1, 0);
		assertNull(shadowOf(l).getNextStartedActivity());
		list.performItemClick(null, 2, 0);
		assertEquals("1", next(l, OtherHome.class).getStringExtra("id"));
	}

	@Test
	public void messages() {
		Jobs.loginAs("manager", "123456");
		ListView list = (ListView) open(MessageActivity.class).findViewById(R.id.message_view);
		// Two messages, matching the back office's count of 2, plus the two extra adapter entries
		// give 4.
		Jobs.until(() -> list.getAdapter().getCount() == 4);
		assertEquals("门票库存不足20张", ((MessageEntity) list.getAdapter().getItem(1)).getContent());
	}

	// A page that failed on a lost network is asked for again when the user loads more.
	@Test
	public void failedPageLoadsAgain() {
		Jobs.loginAs("manager", "123456");
		// With the server down, the first page fails and shows the error toast.
		Jobs.serverDown();
		MessageActivity m = open(MessageActivity.class);
		Jobs.toast("没有得到数据，出现问题了^0^");
		StubServer.start();
		m.onLoadMore();
		// Advances the main looper by a second so that delayed work after onLoadMore runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = (ListView) m.findViewById(R.id.message_view);
		Jobs.until(() -> list.getAdapter().getCount() == 4);
	}

	// The back office lists refuse a user who manages no spot, each with its own message.
	@Test
	public void listsOfANonManagerShowTheirErrors() {
		Jobs.loginAs("zhangsan", "123456");
		// A user who manages no spot gets one toast from the statistics list and a different one
		// from the messages.
		open(ListDataStatistics.class, "where", "1");
		Jobs.until(() -> "获得数据出现错误".equals(ShadowToast.getTextOfLatestToast()));
		open(MessageActivity.class);
		Jobs.until(() -> "出现错误:1".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void scanASignInCode() throws Exception {
		MainActivity main = main("zhangsan");
		click(main, R.id.setting_saosao);
		Intent it = next(main, CaptureActivity.class);
		// The settings scan marks its scanner with "opert" set to "saoyisao".
		assertEquals("saoyisao", it.getStringExtra("opert"));
		CaptureActivity c = open(CaptureActivity.class, it);
		scan(c, "0#2#1700000000#3");
		// The decoded text is forwarded unchanged as "result" to SignResult, and the scanner
		// finishes.
		assertEquals("0#2#1700000000#3", next(c, SignResult.class).getStringExtra("result"));
		assertTrue(c.isFinishing());
	}

	@Test
	public void checkIn() {
		Jobs.loginAs("zhangsan", "123456");
		SignResult s = open(SignResult.class, "result", "0#2#1700000000#3");
		shows(s, R.id.sign_result_jieguo_txt, "签到成功，视币 +1");
		assertEquals("您正在  豫园  景区", text(s, R.id.sign_result_txt));
		// The same code scanned a second time reports that the user has already signed in.
		SignResult again = open(SignResult.class, "result", "0#2#1700000000#3");
		shows(again, R.id.sign_result_jieguo_txt, "您已经签到过了");
	}

	@Test
	public void followAndMalformedCodes() {
		Jobs.loginAs("lisi", "123456");
		// A "-2#-2#" code followed by a user id follows that user, here user 1, shown as 张三.
		SignResult s = open(SignResult.class, "result", "-2#-2#1");
		shows(s, R.id.sign_result_txt, "您成功关注了游景用户：张三");
		click(s, R.id.sign_result_cstimg);
		assertEquals("1", next(s, OtherHome.class).getStringExtra("id"));
		// The bad codes are text without "#", a "-2#-2" code missing its id, and a three-part code
		// that fails; each gets the format message and the shibai image.
		for (String bad : new String[] { "hello", "-2#-2", "1#2#3" }) {
			SignResult b = open(SignResult.class, "result", bad);
			assertEquals("二维码格式不正确", text(b, R.id.sign_result_jieguo_txt));
			ImageView img = (ImageView) b.findViewById(R.id.sign_result_cstimg);
			assertEquals(R.drawable.shibai, shadowOf(img.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void scanATicketOnlyOnce() throws Exception {
		// Ensures the manager session and waits for the businesses row; the scanner opened without
		// extras passes the result on as type "auto".
		main("manager");
		// The same ticket is scanned twice; the first scan redeems it and the second reports it as
		// used.
		for (String want : new String[] { "一张     门票兑换    成功", "该门票已使用" }) {
			CaptureActivity c = open(CaptureActivity.class);
			scan(c, "1#1#DFMZ0001");
			Intent it = next(c, CaptureResult.class);
			assertEquals("auto", it.getStringExtra("type"));
			assertEquals("1#1#DFMZ0001", it.getStringExtra("result"));
			shows(open(CaptureResult.class, it), R.id.erweima_saomiao_jieguo_txt, want);
		}
		// A two-part code gets the format message, read at once without waiting.
		assertEquals("二维码格式不正确", text(open(CaptureResult.class, "type", "auto", "result", "1#1"),
				R.id.erweima_saomiao_jieguo_txt));
	}

	@Test
	public void typedCode() {
		Jobs.loginAs("manager", "123456");
		// Type "man" checks the typed "code" extra; an unknown code is reported as invalid.
		CaptureResult r = open(CaptureResult.class, "type", "man", "code", "NOPE");
		shows(r, R.id.erweima_saomiao_jieguo_txt, "兑换码无效");
	}

	@Test
	public void typeInstead() {
		Jobs.loginAs("manager", "123456");
		CaptureResult r = open(CaptureResult.class, "type", "man", "code", "NOPE");
		// Switches to manual entry and finishes the result screen.
		r.manualTickets(null);
		next(r, ManualForTicketsActivity.class);
		assertTrue(r.isFinishing());
	}

	@Test
	public void checkByCodeOnlyOnce() {
		main("manager");
		ManualForTicketsActivity m = open(ManualForTicketsActivity.class);
		// With the field empty, the toast asks for a code.
		m.duihuan(null);
		assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast());
		((TextView) m.findViewById(R.id.manual_for_tickets_txt)).setText(" DFMZ0001 ");
		// The padded code is accepted, as the first round's success shows; the second round finds
		// the ticket already used.
		for (String want : new String[] { "验证成功：东方明珠门票", "该门票已使用" }) {
			m.duihuan(null);
			Intent it = next(m, CaptureResult.class);
			assertEquals("man", it.getStringExtra("type"));
			shows(open(CaptureResult.class, it), R.id.erweima_saomiao_jieguo_txt, want);
		}
	}
}
