/*
 * Robolectric tests for the free-ticket flows: the ticket tab of the main screen with its filters,
 * search and paging, a user's ticket list, a ticket's details and QR code, the apply screen, and
 * the exchange for coins. Every helper reads the activity held in field a, so each open or
 * ticketTab call changes which screen later helpers see. The ticket lists carry one header row, so
 * helpers turn row 0 into list position 1. Tests that need a user call Jobs.loginAs first;
 * loginPrompt checks the dialog that appears otherwise.
 */
package com.dorberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.dorberel.app.R;
import com.dorberel.data.MyTicketEntity;
import com.dorberel.data.TicketEntity;
import com.dorberel.func.Utils;
import com.dorberel.func.view.XListView;
import com.dorberel.view.DuiHuanTicket;
import com.dorberel.view.LoginActivity;
import com.dorberel.view.MainActivity;
import com.dorberel.view.MyTicketInfo;
import com.dorberel.view.MyTicketsActivity;
import com.dorberel.view.TicketApply;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/** Jobs of the free tickets: the ticket tab, MyTicketsActivity, MyTicketInfo, TicketApply and the exchange (DuiHuanTicket). */
@RunWith(RobolectricTestRunner.class)
public class TicketJobsTest {
	/**
	 * This is the screen under test. open and ticketTab replace it, and text, rows, ticket, mine,
	 * status, tap and next all read it.
	 */
	private Activity a;

	@Before
	public void setUp() {
		Jobs.begin();
	}

	private Activity open(Class<? extends Activity> c, String... extras) {
		// The component is set explicitly from the application context and the class.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		for (int k = 0; k < extras.length; k += 2) {
			// Extras are read in key and value pairs; an odd count throws
			// ArrayIndexOutOfBoundsException.
			i.putExtra(extras[k], extras[k + 1]);
		}
		return a = Robolectric.buildActivity(c, i).setup().get();
	}

	/** The ticket tab of the main screen, once its first page shows. */
	private void ticketTab() {
		// Tab index 5 selects the ticket tab.
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		((android.widget.TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(5);
		// Waits for the first page to show data rows.
		Jobs.until(() -> rows(R.id.list_free_tickets_view) > 0);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int rows(int list) {
		ListView lv = (ListView) a.findViewById(list);
		// Counts data rows only: a count of 8 with one header and one footer gives 6.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private String ticket(int row) {
		// row + 1 skips the header, so ticket(0) is the first ticket.
		return ((TicketEntity) ((ListView) a.findViewById(R.id.list_free_tickets_view)).getItemAtPosition(row + 1)).getName();
	}

	private MyTicketEntity mine(int row) {
		return (MyTicketEntity) ((ListView) a.findViewById(R.id.list_my_tickets_view)).getItemAtPosition(row + 1);
	}

	private String status(int row) {
		ListView lv = (ListView) a.findViewById(R.id.list_my_tickets_view);
		// With a header present, ListView.getAdapter returns a wrapping adapter whose positions
		// include the header, hence row + 1 here too.
		return ((TextView) lv.getAdapter().getView(row + 1, null, lv).findViewById(R.id.item_my_ticket_status)).getText().toString();
	}

	/**
	 * Uses row + 1 as both position and id, for the same header offset.
	 */
	private void tap(int list, int row) {
		((ListView) a.findViewById(list)).performItemClick(null, row + 1, row + 1);
	}

	/** Opens the filter popup of the bar item and picks the entry. */
	private void filter(int bar, int entry) {
		// The bar click opens the popup; it is then found as the application's latest popup
		// window. Its entries have no header, so entry is used as is.
		a.findViewById(bar).performClick();
		ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_group);
		lv.performItemClick(null, entry, entry);
	}

	private Intent next() {
		// This consumes the started intent, so a second call looks at the next start.
		return shadowOf(a).getNextStartedActivity();
	}

	private void toast(String t) {
		// Only the latest toast is compared, and nothing is reset afterwards.
		Jobs.until(() -> t.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The 提示/还未登录 prompt: its 登录 opens the login screen. */
	private void loginPrompt() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("还未登录", shadowOf(d).getMessage().toString());
		// 登录 is the positive button.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
	}

	private void later() {
		// Advances the main looper's clock by one second, running the tasks due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void browseTickets() {
		ticketTab();
		// The first page holds 6 tickets.
		assertEquals(6, rows(R.id.list_free_tickets_view));
		assertEquals("城隍庙庙会", ticket(0));
		// The fragment in main_ticket handles pull-up paging.
		XListView.IXListViewListener tab = (XListView.IXListViewListener) ((MainActivity) a).getSupportFragmentManager()
				.findFragmentById(R.id.main_ticket);
		// pull up until the empty page 2 has come back and the next pull only tells the end
		Jobs.until(() -> { tab.onLoadMore(); later(); return "已显示全部！".equals(ShadowToast.getTextOfLatestToast()); });
		// The empty page added no rows.
		assertEquals(6, rows(R.id.list_free_tickets_view));
	}

	@Test
	public void newFilterAfterTheEndLoadsMore() {
		ticketTab();
		XListView.IXListViewListener tab = (XListView.IXListViewListener) ((MainActivity) a).getSupportFragmentManager()
				.findFragmentById(R.id.main_ticket);
		Jobs.until(() -> { tab.onLoadMore(); later(); return "已显示全部！".equals(ShadowToast.getTextOfLatestToast()); });
		// Region entry 0 gives 4 rows.
		filter(R.id.qbdq, 0);
		Jobs.until(() -> rows(R.id.list_free_tickets_view) == 4);
		// Reset, so a null latest toast means no toast at all.
		ShadowToast.reset();
		tab.onLoadMore();
		later();
		assertNull(ShadowToast.getTextOfLatestToast()); // asks for page 2 of 上海, not "all shown"
	}

	@Test
	public void searchSendsTheWholeName() { // A slash belongs to the name, not to the path
		ticketTab();
		((EditText) a.findViewById(R.id.shtkt)).setText("故宫/西湖");
		a.findViewById(R.id.btn_img_ssuo).performClick();
		// Waits for any change from the first page, then expects nothing to match the whole
		// string.
		Jobs.until(() -> rows(R.id.list_free_tickets_view) != 6);
		assertEquals(0, rows(R.id.list_free_tickets_view));
	}

	@Test
	public void filterByRegion() {
		ticketTab();
		// Region entry 1 is 北京, which has one ticket; the category label stays 最新分类.
		filter(R.id.qbdq, 1);
		Jobs.until(() -> rows(R.id.list_free_tickets_view) == 1);
		assertEquals("故宫门票", ticket(0));
		assertEquals("北京", text(R.id.tv_qubdq));
		assertEquals("最新分类", text(R.id.tv_zxfl));
	}

	@Test
	public void filterByCategory() {
		ticketTab();
		// Category entry 5 is 美食.
		filter(R.id.zxfl, 5);
		Jobs.until(() -> rows(R.id.list_free_tickets_view) == 1);
		assertEquals("锦江饭店自助餐", ticket(0));
		assertEquals("美食", text(R.id.tv_zxfl));
	}

	@Test
	public void sortTickets() {
		ticketTab();
		// Sort entry 1 puts 故宫门票 first. Entry 0 then puts 锦江饭店自助餐 first, labels the bar 按距离 and
		// keeps all 6 rows.
		filter(R.id.qtfl, 1);
		Jobs.until(() -> "故宫门票".equals(ticket(0)));
		filter(R.id.qtfl, 0);
		Jobs.until(() -> "锦江饭店自助餐".equals(ticket(0)));
		assertEquals("按距离", text(R.id.tv_qtpx));
		assertEquals(6, rows(R.id.list_free_tickets_view));
	}

	@Test
	public void searchByName() {
		ticketTab();
		((EditText) a.findViewById(R.id.shtkt)).setText("西湖");
		a.findViewById(R.id.btn_img_ssuo).performClick();
		Jobs.until(() -> rows(R.id.list_free_tickets_view) == 1);
		assertEquals("西湖游船票", ticket(0));
		((EditText) a.findViewById(R.id.shtkt)).setText("没有这种票");
		a.findViewById(R.id.btn_img_ssuo).performClick();
		// A search with no match toasts and empties the list.
		toast("暂无门票！");
		assertEquals(0, rows(R.id.list_free_tickets_view));
	}

	@Test
	public void myTicketsFromTab() {
		ticketTab();
		a.findViewById(R.id.btn_img_mytk).performClick();
		// Without a login this button goes straight to LoginActivity, with no prompt dialog.
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
		Jobs.loginAs("zhangsan", "123456");
		a.findViewById(R.id.btn_img_mytk).performClick();
		Intent i = next();
		assertEquals(MyTicketsActivity.class.getName(), i.getComponent().getClassName());
		// The list opens with id "1" and the title 我的门票.
		assertEquals("1", i.getStringExtra("id"));
		assertEquals("我的门票", i.getStringExtra("title"));
	}

	@Test
	public void openTicket() {
		ticketTab();
		tap(R.id.list_free_tickets_view, 0);
		// Tapping a ticket without a login shows the prompt.
		loginPrompt();
		Jobs.loginAs("zhangsan", "123456");
		tap(R.id.list_free_tickets_view, 0);
		Intent i = next();
		assertEquals(TicketApply.class.getName(), i.getComponent().getClassName());
		// Row 0, 城隍庙庙会, carries id "6", the same id applyFromSomeonesList gets for that name.
		assertEquals("6", i.getStringExtra("id"));
	}

	@Test
	public void seeTicketsOfUser() {
		open(MyTicketsActivity.class, "id", "1", "title", "我的门票");
		// User 1 has two tickets.
		Jobs.until(() -> rows(R.id.list_my_tickets_view) == 2);
		assertEquals("我的门票", text(R.id.list_my_tickets_title));
		assertEquals("故宫门票", mine(0).getName());
		assertEquals("还不可用 可使用", status(0) + " " + status(1));
		((MyTicketsActivity) a).onLoadMore();
		later();
		// There is no second page, so it toasts that everything is loaded.
		assertEquals("已加载全部", ShadowToast.getTextOfLatestToast());
		open(MyTicketsActivity.class, "id", "2", "title", "TA的门票");
		Jobs.until(() -> rows(R.id.list_my_tickets_view) == 1);
		assertEquals("已使用", status(0));
		open(MyTicketsActivity.class, "id", "3", "title", "TA的门票");
		// A user with no tickets gets a toast.
		toast("您还没有门票~~~");
	}

	@Test
	public void openMyTicket() {
		Jobs.loginAs("zhangsan", "123456");
		open(MyTicketsActivity.class, "id", "1", "title", "我的门票");
		Jobs.until(() -> rows(R.id.list_my_tickets_view) == 2);
		tap(R.id.list_my_tickets_view, 0);
		// A ticket not yet usable toasts and starts nothing.
		assertEquals("此门票还不可用", ShadowToast.getTextOfLatestToast());
		tap(R.id.list_my_tickets_view, 1);
		// The usable row opens MyTicketInfo with the ticket's id.
		Intent i = next();
		assertEquals(MyTicketInfo.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("id"));
	}

	@Test
	public void applyFromSomeonesList() {
		open(MyTicketsActivity.class, "id", "2", "title", "TA的门票");
		Jobs.until(() -> rows(R.id.list_my_tickets_view) == 1);
		tap(R.id.list_my_tickets_view, 0);
		loginPrompt();
		Jobs.loginAs("zhangsan", "123456");
		tap(R.id.list_my_tickets_view, 0);
		// The ticket is fetched before TicketApply starts, so this waits with the non-consuming
		// peek.
		Jobs.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = next();
		assertEquals(TicketApply.class.getName(), i.getComponent().getClassName());
		assertEquals("城隍庙庙会", i.getStringExtra("name"));
		assertEquals("500", i.getStringExtra("money"));
		assertEquals("6", i.getStringExtra("id"));
	}

	@Test
	public void showMyTicketWithQrCode() throws Exception {
		Jobs.loginAs("zhangsan", "123456");
		open(MyTicketInfo.class, "id", "1");
		Jobs.until(() -> "东方明珠门票".equals(text(R.id.my_ticket_title)));
		assertEquals("已审核已发货", text(R.id.state));
		assertEquals("DFMZ0001", text(R.id.codeforticket));
		assertEquals("2099-12-31", text(R.id.ticket_time));
		// This ticket has no state image.
		assertNull(((ImageView) a.findViewById(R.id.myticketinfo_state)).getDrawable());
		// Reads the QR bitmap's pixels and decodes them with ZXing: RGBLuminanceSource,
		// HybridBinarizer, then MultiFormatReader. The decoded text ends with the code shown in
		// codeforticket.
		Bitmap qr = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.my_ticket_erweima)).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals("1#1#DFMZ0001", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());
		// A ticket still under review has no exchange code.
		open(MyTicketInfo.class, "id", "3");
		Jobs.until(() -> "成功申请,审核中".equals(text(R.id.state)));
		assertEquals("无兑换码", text(R.id.codeforticket));
		// Clears the static session before switching the user to lisi.
		Utils.SESSION = null;
		Jobs.loginAs("lisi", "123456");
		open(MyTicketInfo.class, "id", "6");
		Jobs.until(() -> "已使用".equals(text(R.id.state)));
		// A used ticket shows a state image.
		assertNotNull(((ImageView) a.findViewById(R.id.myticketinfo_state)).getDrawable());
	}

	@Test
	public void seeTicketDetails() {
		Jobs.loginAs("zhangsan", "123456");
		open(TicketApply.class, "id", "1");
		Jobs.until(() -> "东方明珠门票".equals(text(R.id.free_tickets_apply_title)));
		assertEquals("160", text(R.id.free_tickets_apply_price_num));
		assertEquals("电子门票", text(R.id.free_tickets_apply_type));
		assertEquals("10", text(R.id.free_tickets_apply_consumption_num));
		assertEquals("20", text(R.id.free_tickets_apply_people_num));
		assertEquals("5", text(R.id.free_tickets_apply_change_num));
		assertEquals("500", text(R.id.free_tickets_apply_coin_num));
		open(TicketApply.class, "id", "99");
		// An unknown ticket toasts and closes the screen.
		toast("门票不存在");
		assertTrue(a.isFinishing());
	}

	@Test
	public void exchangeFromApply() {
		open(TicketApply.class, "id", "4");
		// Without a login, apply shows the prompt.
		a.findViewById(R.id.free_tickets_apply_apply).performClick();
		loginPrompt();
		Jobs.loginAs("zhangsan", "123456");
		a.findViewById(R.id.free_tickets_apply_apply).performClick();
		// After login, it opens the exchange for the same id.
		Intent i = next();
		assertEquals(DuiHuanTicket.class.getName(), i.getComponent().getClassName());
		assertEquals("4", i.getStringExtra("id"));
	}

	/** DuiHuanTicket for the ticket: what it costs and what the user has, then the confirmed exchange. */
	private void exchange(String user, String id, String need, String have) {
		Jobs.loginAs(user, "123456");
		open(DuiHuanTicket.class, "id", id);
		// The label 所需视币 is taken as the sign that both the cost and the balance have loaded.
		Jobs.until(() -> ("所需视币：" + need).equals(text(R.id.duihuan_ticket_need)));
		assertEquals("我的视币：" + have, text(R.id.duihuan_ticket_have));
		a.findViewById(R.id.duihuan_ticket_ok).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认兑换？", shadowOf(d).getMessage().toString());
		// Confirms the exchange by pressing the positive button of 确认兑换？.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void exchangeDone() {
		exchange("zhangsan", "4", "100", "500");
		toast("兑换成功");
		// 500 - 100 = 400 coins are left.
		assertEquals("我的视币：400", text(R.id.duihuan_ticket_have));
		open(MyTicketsActivity.class, "id", "1", "title", "我的门票");
		// The new ticket adds a third row at the top, with status "9".
		Jobs.until(() -> rows(R.id.list_my_tickets_view) == 3);
		assertEquals("西湖游船票", mine(0).getName());
		assertEquals("9", mine(0).getStatus());
	}

	@Test
	public void exchangeRefusedForTooLittleGold() {
		exchange("lisi", "4", "100", "10");
		toast("金币不足");
		// 10 coins are less than the 100 needed, so the balance stays 10.
		assertEquals("我的视币：10", text(R.id.duihuan_ticket_have));
	}
}
