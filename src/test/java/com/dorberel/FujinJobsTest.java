/*
 * Checks the nearby tab, the MainActivity opened with whichone 4, at a fixed location: its area
 * and distance labels, the places listed under each filter, search by name, refresh, and the map
 * start. setUp loads the first page before every test. The helpers read the list through its
 * adapter. choose and reload treat a change in the joined names as the sign that a new page has
 * arrived.
 */
package com.dorberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dorberel.app.R;
import com.dorberel.data.FujinEntity;
import com.dorberel.view.BaiduMap;
import com.dorberel.view.MainActivity;

/** The nearby tab: places around the device, filtered by area, distance, category and name, and their map. */
@RunWith(RobolectricTestRunner.class)
public class FujinJobsTest {

	/**
	 * Shared by every helper; each test gets a fresh activity from setUp.
	 */
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() {
		Jobs.begin();
		// The fix is given before the activity is built; listsPlacesWithinFiveKilometres expects
		// 上海 and the 5 km list from this first load.
		Jobs.at(31.2304, 121.4737);
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("whichone", 4)).setup().get();
		list = (ListView) main.findViewById(R.id.list_fujin);
		// Every test starts from a filled list, so reload has a first set of names to compare
		// against.
		Jobs.until(() -> list.getAdapter().getCount() > 0);
	}

	private String label(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Joins each adapter item's name with a trailing space, so one result 豫园 reads "豫园 " and an
	 * empty list reads "", as the assertions expect.
	 */
	private String names() {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(((FujinEntity) list.getAdapter().getItem(i)).getName()).append(' ');
		}
		return names.toString();
	}

	/** Picks a row of the filter popup that the tapped label opened, then waits for the new list. */
	private void choose(int filter, int row) {
		main.findViewById(filter).performClick();
		// The label's click opens a popup; the latest popup the application recorded is that one,
		// and its fujin_lv_group list holds the choices.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ListView) popup.findViewById(R.id.fujin_lv_group)).performItemClick(null, row, row);
		reload();
	}

	/**
	 * The wait ends only once the names differ from the snapshot, so it suits only actions
	 * expected to change the list; one giving the same places would keep it waiting.
	 */
	private void reload() {
		String before = names();
		Jobs.until(() -> !names().equals(before));
	}

	@Test
	public void listsPlacesWithinFiveKilometres() {
		assertEquals("上海", label(R.id.fujin_tvqbdq));
		assertEquals("附近5KM", label(R.id.fujin_tvzxfl));
		assertTrue(names().contains("豫园"));
		assertTrue(!names().contains("世纪公园"));
		Jobs.at(31.2304, 121.4737);
		assertEquals("上海", label(R.id.fujin_area_txt)); // the next fix, even in the same place
	}

	@Test
	public void searchByNameResetsTheFilters() {
		((EditText) main.findViewById(R.id.fujin_shurukuang_layout)).setText("豫园/外滩");
		main.findViewById(R.id.fujin_sousuo_img).performClick();
		reload();
		assertEquals("", names()); // the slash belongs to the name, not to the path
		((EditText) main.findViewById(R.id.fujin_shurukuang_layout)).setText("豫园");
		main.findViewById(R.id.fujin_sousuo_img).performClick();
		reload();
		assertEquals("豫园 ", names());
		assertEquals("全部地区", label(R.id.fujin_tvqbdq));
		assertEquals("相对距离", label(R.id.fujin_tvzxfl));
	}

	@Test
	public void refreshLoadsAgainWithTheTypedName() {
		((EditText) main.findViewById(R.id.fujin_shurukuang_layout)).setText("东方明珠");
		main.findViewById(R.id.fujin_area_shuaxin).performClick();
		reload();
		assertEquals("东方明珠 ", names());
	}

	@Test
	public void categoryDistanceAndAreaFilter() {
		// Row 2 of the category popup is 旅游纪念品, which leaves only 城隍庙商城; row 0 brings back the
		// wider list.
		choose(R.id.fujin_qtfl, 2);
		assertEquals("旅游纪念品", label(R.id.fujin_tvqtfl));
		assertEquals("城隍庙商城 ", names());
		choose(R.id.fujin_qtfl, 0);
		assertTrue(names().contains("东方明珠"));
		main.findViewById(R.id.fujin_zxfl).performClick();
		// The distance popup is not a list: its fujin_dian1 view is clicked directly, giving
		// 附近1KM.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.fujin_dian1).performClick();
		reload();
		assertEquals("附近1KM", label(R.id.fujin_tvzxfl));
		assertEquals("上海博物馆 ", names());
		choose(R.id.fujin_qbdq, 1);
		assertEquals("北京", label(R.id.fujin_tvqbdq));
		assertEquals("故宫 ", names());
	}

	@Test
	public void mapShowsEverySpotOfTheCity() {
		// The map's spots arrive by their own request, once the city is known.
		Jobs.until(() -> main.findViewById(R.id.allmap).performClick() && shadowOf(main).peekNextStartedActivity() != null);
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(BaiduMap.class.getName(), map.getComponent().getClassName());
		String[] spots = map.getBundleExtra("data").getStringArray("cstname");
		assertEquals(14, spots.length);
		// Names and the wd coordinates come as parallel arrays of the same length, 14 here.
		assertEquals(spots.length, map.getBundleExtra("data").getIntArray("wd").length);
		assertTrue(java.util.Arrays.asList(spots).contains("东方明珠"));
	}

	@Test
	public void mapAndListWithoutTheServer() {
		Jobs.serverDown();
		// A second activity built with the server down; its first load ends in the failure toast
		// instead of rows.
		MainActivity off = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("whichone", 4)).setup().get();
		Jobs.toast("没有得到数据，出现问题了^0^");
		off.findViewById(R.id.allmap).performClick();
		assertEquals("无数据", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(off).getNextStartedActivity());
		ListView empty = (ListView) off.findViewById(R.id.list_fujin);
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(empty, "mOnScrollListener"))
				.onScrollStateChanged(empty, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // a swipe on the empty list
		assertEquals(0, empty.getAdapter().getCount());
	}
}
