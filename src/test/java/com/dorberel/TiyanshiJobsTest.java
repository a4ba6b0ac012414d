package com.dorberel;

import static com.dorberel.Jobs.dialog;
import static com.dorberel.Jobs.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dorberel.app.R;
import com.dorberel.view.TiyanshiActivity;
import com.dorberel.view.TiyanshiInfo;

/** Jobs of the experiencers' works: the list (TiyanshiActivity) and a work's page (TiyanshiInfo). */
@RunWith(RobolectricTestRunner.class)
public class TiyanshiJobsTest {
	private Activity a;

	@Before
	public void setUp() {
		Jobs.begin();
	}

	/** The works list (from the home screen's first entry) with its first page. */
	private void works() {
		// Three works come in the first page, so rows() == 3 means the first page has loaded.
		a = Robolectric.buildActivity(TiyanshiActivity.class).setup().get();
		Jobs.until(() -> rows() == 3);
	}

	/** A work's page, opened by tapping its row in the list (newest first: 西湖骑行, 故宫雪景, 外滩漫步). */
	private void work(int row) {
		// The list is rebuilt each time, so work(3) after work(2) starts again from a fresh list.
		works();
		ListView l = list();
		// The position is a list position, where the works start at 1 (titles() reads from 1), so
		// row 1 is the newest work.
		l.performItemClick(null, row, row);
		Intent i = shadowOf(a).getNextStartedActivity();
		a = Robolectric.buildActivity(TiyanshiInfo.class, i).setup().get();
		// setup() returns before the page has its data; a non-empty title shows that the data has
		// arrived.
		Jobs.until(() -> text(R.id.tys_info_title).length() > 0);
	}

	private ListView list() {
		return (ListView) a.findViewById(R.id.list_tiyanshi_view);
	}

	/**
	 * getCount() counts two rows that are not works, one before them and one after; a count of 5
	 * means 3 works.
	 */
	private int rows() {
		return list().getCount() - 2;
	}

	/** Titles of the rows, as shown. */
	private String titles() {
		String s = "";
		for (int i = 1; i <= rows(); i++) {
			s += texts(list().getAdapter().getView(i, null, list()));
		}
		return s;
	}

	/** Opens a filter popup and picks its entry n. */
	private void filter(int button, int n) {
		tap(a.findViewById(button));
		// The popup's list is read from the activity's field listView1, so that field name must
		// stay as it is.
		ListView popup = ReflectionHelpers.getField(a, "listView1");
		popup.performItemClick(null, n, n);
		// Runs the main-thread work that the pick posted, so that the new request has started
		// before anyone waits on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void tap(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertLoginAsked() {
		assertEquals("还未登录", shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();
	}

	// ==== TiyanshiActivity

	// All works, newest first; a filter with none says so.
	@Test
	public void browseWorks() {
		works();
		// Each title is followed by a space and maybe more of the row's text, so the pattern also
		// checks the order.
		assertTrue(titles().matches("西湖骑行 .*故宫雪景 .*外滩漫步 .*"));
		filter(R.id.qbdq, 2);
		Jobs.until(() -> rows() == 1);
		filter(R.id.zxfl, 0);
		Jobs.until(() -> ShadowToast.showedToast("暂无作品！"));
		assertEquals(0, rows());
	}

	// Works of one region.
	@Test
	public void filterByRegion() {
		works();
		filter(R.id.qbdq, 1);
		Jobs.until(() -> rows() == 1);
		assertEquals("北京", text(R.id.tv_qubdq));
		assertTrue(titles().contains("故宫雪景"));
	}

	// Works of one type, within the chosen region.
	@Test
	public void filterByType() {
		works();
		filter(R.id.zxfl, 1);
		Jobs.until(() -> rows() == 2);
		assertEquals("视频", text(R.id.tv_zxfl));
		filter(R.id.qbdq, 2);
		Jobs.until(() -> rows() == 1 && titles().contains("西湖骑行"));
	}

	// Most liked first, or newest first; my liked works need a login.
	@Test
	public void sortOrLiked() {
		works();
		filter(R.id.qtpx, 0);
		Jobs.until(() -> titles().matches("故宫雪景 .*外滩漫步 .*西湖骑行 .*"));
		assertEquals("人气最高", text(R.id.tv_qtpx));
		filter(R.id.qtpx, 1);
		Jobs.until(() -> titles().matches("西湖骑行 .*外滩漫步 .*故宫雪景 .*"));
		filter(R.id.qtpx, 2);
		// Without a login, the liked entry only opens the login dialog; it does not load any
		// works.
		assertLoginAsked();
		Jobs.loginAs("lisi", "123456");
		filter(R.id.qtpx, 2);
		Jobs.until(() -> rows() == 1 && titles().contains("外滩漫步"));
	}

	/** Pulls the list up once, as the user does for more, and waits for what that brings. */
	private void more() {
		((TiyanshiActivity) a).onLoadMore();
		// Runs the main-thread tasks due within the next second, then waits for the load's
		// progress dialog to close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Jobs.until(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	// Once one filter's works are all shown, another filter still asks for its further pages.
	@Test
	public void moreAfterNewFilter() {
		works();
		// Pulls again and again until the whole first filter is shown.
		Jobs.until(() -> { more(); return ShadowToast.showedToast("已显示全部！"); });
		filter(R.id.qbdq, 1);
		Jobs.until(() -> rows() == 1);
		// Clears the earlier "all shown" toast so that the assert below sees only toasts from the
		// new filter.
		ShadowToast.reset();
		more();
		assertFalse(ShadowToast.showedToast("已显示全部！"));
	}

	// ==== TiyanshiInfo, opened from a row of the list

	// A work's page; the play button only for a video.
	@Test
	public void readWork() {
		work(2);
		assertEquals("故宫雪景", text(R.id.tys_info_title));
		assertEquals("30", text(R.id.tys_likenum));
		assertEquals("雪后的故宫", text(R.id.tys_info_intro).trim());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tys_playvideo).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tys_btnlike).getVisibility());
		work(3);
		assertEquals(View.GONE, a.findViewById(R.id.tys_playvideo).getVisibility());
	}

	// A vote needs a login, adds one like and counts on the server.
	@Test
	public void vote() {
		work(2);
		tap(a.findViewById(R.id.tys_btnlike));
		assertLoginAsked();
		Jobs.loginAs("zhangsan", "123456");
		// After the login, a tap on the count casts the vote.
		tap(a.findViewById(R.id.tys_likenum));
		Jobs.until(() -> "31".equals(text(R.id.tys_likenum)));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("视币 +"));
		// Reopening the page loads the count again from the server, so 31 here shows that the vote
		// was stored.
		work(2);
		assertEquals("31", text(R.id.tys_likenum));
		tap(a.findViewById(R.id.tys_btnlike));
		Jobs.until(() -> ShadowToast.showedToast("您已经投过票了"));
	}

	// The work's video plays.
	@Test
	public void playVideo() {
		work(2);
		tap(a.findViewById(R.id.tys_playvideo));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("video/3gpp", i.getType());
		assertTrue(i.getDataString().length() > 0);
	}

	// The share menu sends the app's text.
	@Test
	public void share() {
		work(1);
		tap(a.findViewById(R.id.tys_share));
		assertEquals("发给好友", shadowOf(dialog()).getTitle().toString());
		shadowOf(dialog()).clickOnItem(0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertTrue(i.getStringExtra("sms_body").contains("免费门票"));
	}

	// With the network lost, the page says so and its progress dialog closes.
	@Test
	public void networkLost() {
		works();
		list().performItemClick(null, 2, 2);
		Intent i = shadowOf(a).getNextStartedActivity();
		// The server goes down after the row's intent is taken but before the page is built, so
		// only the page's own request fails.
		Jobs.serverDown();
		a = Robolectric.buildActivity(TiyanshiInfo.class, i).setup().get();
		Jobs.toast("没有得到数据，出现问题了^0^");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
