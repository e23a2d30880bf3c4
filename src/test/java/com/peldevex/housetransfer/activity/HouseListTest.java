/*
 * Robolectric tests of the house list screen. They cover the first start and a restart from cache,
 * pull-to-refresh and footer paging, the rent/sale, time and district/plate filters and their
 * per-city storage, city switching from the menu, and back handling. Each test resets the static
 * page counter before building the activity and polls until the adapter has rows, because loading
 * is reported to the main looper. Request checks read the type-4 list requests in the server log.
 */
package com.peldevex.housetransfer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldevex.housetransfer.AppTestBase;
import com.peldevex.housetransfer.HouseAplication;
import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.activity.custom.SectionListItem;
import com.peldevex.housetransfer.bean.AreaBean;
import com.peldevex.housetransfer.factory.DaoFactory;
import com.peldevex.housetransfer.util.HouseUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

public class HouseListTest extends AppTestBase {

	private AC_HouseTransfer_houseList start() {
		// The page counter is static and outlives activities and tests, so it is reset to make the
		// first request ask for page 0.
		AC_HouseTransfer_houseList.page = 0;
		ActivityController<AC_HouseTransfer_houseList> controller = Robolectric
				.buildActivity(AC_HouseTransfer_houseList.class, new Intent(Intent.ACTION_MAIN)).setup();
		final AC_HouseTransfer_houseList activity = controller.get();
		waitFor(() -> activity.adapter != null && activity.adapter.getCount() > 0);
		return activity;
	}

	/**
	 * Inflates a fresh row view for the position, with no recycled view, and reads one text field
	 * from it.
	 */
	private static String rowText(AC_HouseTransfer_houseList activity, int position, int id) {
		return text(activity.adapter.getView(position, null, activity.lvHouseMain), id);
	}

	/**
	 * Builds the row's view and performs an item click with it, so item listeners run as with a
	 * tap; the position doubles as the id.
	 */
	private static void pick(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void firstStartListsPageZeroCachesItAndTheNextStartRestoresIt() {
		AC_HouseTransfer_houseList activity = start();
		assertEquals("房管家", ((HouseAplication) app).appName);
		assertEquals("1", HouseUtil.getPreferences(app, "shortcut"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())));
		// With no filter chosen, the first list request asks for page 0 with rentorsale "2" and
		// bigAreaCode "-1".
		Map<String, String> request = lastRequest("4");
		assertEquals("2", request.get("rentorsale"));
		assertEquals("0", request.get("pageNo"));
		assertEquals("-1", request.get("bigAreaCode"));
		assertEquals("望京出租2室", rowText(activity, 0, R.id.txt_title));
		assertEquals("2300元/月", rowText(activity, 0, R.id.txt_price));
		assertEquals("2室1厅", rowText(activity, 0, R.id.txt_roomType));
		assertEquals("45平米", rowText(activity, 0, R.id.txt_area));
		assertEquals("2小时前", rowText(activity, 0, R.id.txt_time));
		// The fifth row shows a negotiable-price text instead of an amount.
		assertEquals("面议", rowText(activity, 4, R.id.txt_price));
		assertTrue(text(activity.getWindow().getDecorView(), R.id.txt_hint).matches("共有\\d+ 套房源符合条件"));
		// Area sync finishes separately from the list load, so the test waits for the city's big
		// areas to be stored before counting them.
		waitFor(() -> DaoFactory.getAreaDao(app).getBigArea("1") != null);
		assertEquals(4, DaoFactory.getAreaDao(app).getBigArea("1").length);

		// Advancing the clock two seconds lets a delayed popup appear; while logged out, it shows
		// the not-logged-in message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertEquals(app.getString(R.string.pop_msg_notlogin), ((TextView) popup.getContentView()).getText().toString());

		// After the list is cached, a second start with a cleared log shows the same row count and
		// sends no list request, so the rows come from the cache.
		waitFor(() -> HouseUtil.getHouseCache(app) != null);
		int shown = activity.adapter.getCount();
		server.requests.clear();
		AC_HouseTransfer_houseList.page = 0;
		AC_HouseTransfer_houseList again = Robolectric.buildActivity(AC_HouseTransfer_houseList.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, again.adapter.getCount());
		assertEquals(null, lastRequest("4"));
	}

	@Test
	public void pullingDownReloadsAndTheFooterLoadsTheNextPage() {
		AC_HouseTransfer_houseList activity = start();
		// The first page holds 20 rows, the count the paging checks below compare against.
		assertEquals(20, activity.adapter.getCount());
		server.requests.clear();
		// A pull refresh asks for page 0 again, not the next page.
		pullDown(activity.lvHouseMain);
		waitFor(() -> lastRequest("4") != null);
		assertEquals("0", lastRequest("4").get("pageNo"));

		// Scrolling to the end adds one footer offering more rows. Clicking it sends page 1 with
		// the last shown house id. Once isEnd is "1", scrolling to the end leaves no footer.
		activity.lvHouseMain.setSelection(activity.adapter.getCount());
		waitFor(() -> activity.lvHouseMain.getFooterViewsCount() == 1);
		assertEquals("点击加载更多", activity.txt_progressName.getText().toString());
		String lastId = activity.lastHouseId;
		activity.layoutFooter.findViewById(R.id.layout_footer).performClick();
		waitFor(() -> activity.adapter.getCount() > 20);
		Map<String, String> next = lastRequest("4");
		assertEquals("1", next.get("pageNo"));
		assertEquals(lastId, next.get("lasthouseId"));
		assertEquals("1", activity.isEnd);
		activity.lvHouseMain.setSelection(activity.adapter.getCount());
		waitFor(() -> activity.lvHouseMain.getFooterViewsCount() == 0);
	}

	@Test
	public void filtersReloadWithTheirValuesAndAreKeptPerCity() {
		AC_HouseTransfer_houseList activity = start();
		// The second rent/sale option sends rentorsale "1" and saves it under a key prefixed with
		// the city id, here "1_rentorsale".
		activity.findViewById(R.id.btnRentorsale).performClick();
		pick(activity.lv_screening, 1);
		waitFor(() -> "1".equals(lastRequest("4").get("rentorsale")));
		assertEquals("1", HouseUtil.getPreferences(app, "1_rentorsale"));

		activity.findViewById(R.id.btnTime).performClick();
		// The third time option, shown as within a week, must move startDate later than eight days
		// ago. Both sides are strings from HouseUtil.getDateTime and are compared as strings.
		pick(activity.lv_screening, 2);
		waitFor(() -> lastRequest("4").get("startDate").compareTo(HouseUtil.getDateTime(
				new java.util.Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000))) > 0);
		assertEquals("一周内", HouseUtil.getPreferences(app, "1_time"));

		// The district panel lists the synced areas, so the test waits for them to be stored
		// before opening it.
		waitFor(() -> DaoFactory.getAreaDao(app).getBigArea("1") != null);
		activity.findViewById(R.id.btnDistrict).performClick();
		assertEquals(View.VISIBLE, activity.lv_district.getVisibility());
		pick(activity.lv_district, 1);
		assertEquals(View.VISIBLE, activity.lv_plate.getVisibility());
		ListView plates = activity.lv_plate;
		// The plate list begins with a disabled "#" section header and then an all-district row.
		// Letters head groups of plates, so the 国贸 item directly follows its "G" header.
		assertEquals("#", plates.getAdapter().getItem(0));
		assertFalse(plates.getAdapter().isEnabled(0));
		assertEquals("全朝阳", text(plates.getAdapter().getView(1, null, plates), R.id.txt_name));
		int guomao = -1;
		for (int i = 0; i < plates.getAdapter().getCount(); i++) {
			Object item = plates.getAdapter().getItem(i);
			if (item instanceof SectionListItem && ((AreaBean) ((SectionListItem) item).item).areaName.equals("国贸")) {
				guomao = i;
				assertEquals("G", plates.getAdapter().getItem(i - 1));
			}
		}
		// Picking a plate sends its own small area code together with its district's big area
		// code, and the plate button then shows the plate's name.
		pick(plates, guomao);
		waitFor(() -> "1011".equals(lastRequest("4").get("smallAreaCode")));
		assertEquals("101", lastRequest("4").get("bigAreaCode"));
		assertEquals("国贸", ((TextView) activity.findViewById(R.id.btnPlate)).getText().toString());

		// A new activity for the same city restores the saved time and rent/sale labels from the
		// per-city preferences.
		AC_HouseTransfer_houseList again = Robolectric.buildActivity(AC_HouseTransfer_houseList.class).setup().get();
		assertEquals("一周内", ((TextView) again.findViewById(R.id.btnTime)).getText().toString());
		assertEquals("出售", ((TextView) again.findViewById(R.id.btnRentorsale)).getText().toString());
	}

	@Test
	public void switchCityFromTheMenuSyncsTheNewCityAndReloads() {
		AC_HouseTransfer_houseList activity = start();
		// The menu item with id 2 is the city switch. Selecting it opens a dialog whose header
		// shows the current city.
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertEquals("切换城市", menu.findItem(2).getTitle().toString());
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView cities = dialog.findViewById(R.id.citylist);
		assertEquals("北京", text(dialog.findViewById(android.R.id.content), R.id.seletedcity));
		server.requests.clear();
		// Picking the second city sends a type-3 and a list request with city "2", stores cityId
		// "2", and refills the list with that city's rows.
		pick(cities, 1);
		waitFor(() -> lastRequest("4") != null && "2".equals(lastRequest("4").get("city")));
		assertEquals("2", lastRequest("3").get("city"));
		assertEquals("2", HouseUtil.getPreferences(app, "cityId"));
		waitFor(() -> activity.adapter.getCount() > 0 && rowText(activity, 0, R.id.txt_title).startsWith("张江"));

		// While logged out, the settings button starts login for a result, using the login layout
		// id as the request code and passing the new city.
		activity.findViewById(R.id.btn_setting).performClick();
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(R.layout.ac_login, login.requestCode);
		assertEquals("2", login.intent.getStringExtra("cityId"));
	}

	@Test
	public void backClosesAnOpenPanelFirstThenAsksBeforeLeaving() {
		AC_HouseTransfer_houseList activity = start();
		// The first back press only hides the open filter panel. The second asks for confirmation,
		// and confirming finishes the activity.
		activity.findViewById(R.id.btnTime).performClick();
		activity.onBackPressed();
		assertEquals(View.GONE, activity.lv_screening.getVisibility());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您是否确认离开?", shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
