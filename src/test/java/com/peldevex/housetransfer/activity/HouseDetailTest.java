/*
 * Robolectric tests of the house detail screen, which is opened with a two-item "strs" extra
 * holding a house id and an stype. They cover the separate sale and rent layouts, a reply that
 * arrives while the activity is paused, and the phone-number button for logged-out and logged-in
 * users. Each test polls the main looper through waitFor until the screen is filled. Request
 * fields are then checked in the server's request log.
 */
package com.peldevex.housetransfer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.peldevex.housetransfer.AppTestBase;
import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.factory.DaoFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HouseDetailTest extends AppTestBase {

	/**
	 * Builds and fully sets up the activity, then polls until the house title is non-empty. A
	 * non-empty title is the sign that the detail reply has been shown.
	 */
	private AC_HouseTransfer_info open(String houseId, String stype) {
		AC_HouseTransfer_info activity = Robolectric.buildActivity(AC_HouseTransfer_info.class,
				new Intent(app, AC_HouseTransfer_info.class).putExtra("strs", new String[] { houseId, stype })).setup().get();
		waitFor(() -> text(activity.getWindow().getDecorView(), R.id.houseTitle).length() > 0);
		return activity;
	}

	@Test
	public void saleAndRentDetailsShowTheirOwnFields() {
		AC_HouseTransfer_info sale = open("1000", "1");
		View root = sale.getWindow().getDecorView();
		assertEquals("出售详情", text(root, R.id.title));
		assertEquals("国贸出售1室", text(root, R.id.houseTitle));
		// For a sale, the price shows in 万元 and the rent-info field holds the unit price per
		// square metre in parentheses, to two decimals.
		assertEquals("80万元", text(root, R.id.house_price));
		assertEquals("(20000.00 元/平米)", text(root, R.id.house_rent_info));
		assertEquals("东", text(root, R.id.houseori));
		assertEquals("多层", text(root, R.id.house_buildType));
		assertEquals(View.GONE, root.findViewById(R.id.snqk_Layout).getVisibility());
		// Checking both type and stype of the last type-5 request shows that the detail request
		// carries the stype taken from the extra.
		assertEquals("5", lastRequest("5").get("type"));
		assertEquals("1", lastRequest("5").get("stype"));

		// Stype "3" gives the rent layout. It reuses the price and rent-info fields for the
		// monthly rent and the rent terms, and hides the orientation row.
		AC_HouseTransfer_info rent = open("1001", "3");
		root = rent.getWindow().getDecorView();
		assertEquals("出租详情", text(root, R.id.title));
		assertEquals("2300/月", text(root, R.id.house_price));
		assertEquals("(整租/季付)", text(root, R.id.house_rent_info));
		assertEquals("2室1厅", text(root, R.id.house_type));
		assertEquals(View.GONE, root.findViewById(R.id.oriLayout).getVisibility());
	}

	@Test
	public void aDetailThatArrivesWhilePausedShowsOnResume() {
		ActivityController<AC_HouseTransfer_info> paused;
		synchronized (server.requests) { // the server's log, and so its reply, waits for the pause
			paused = Robolectric.buildActivity(AC_HouseTransfer_info.class,
					new Intent(app, AC_HouseTransfer_info.class).putExtra("strs", new String[] { "1000", "1" })).setup().pause();
		}
		// Once the progress dialog has closed, the reply has been handled during the pause.
		// Resuming must still show the title rather than lose the update.
		waitFor(() -> !paused.get().pd.isShowing());
		paused.resume();
		assertEquals("国贸出售1室", text(paused.get().getWindow().getDecorView(), R.id.houseTitle));
	}

	@Test
	public void watchPhoneLoggedOutOpensLogin() {
		AC_HouseTransfer_info activity = open("1000", "1");
		activity.findViewById(R.id.watch_phone).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AC_HouseTransfer_Login.class.getName(), next.getComponent().getClassName());
		// Logged out, the button opens the login screen with cityable set to false and sends no
		// type-6 request.
		assertFalse(next.getBooleanExtra("cityable", true));
		assertNull(lastRequest("6"));
	}

	@Test
	public void watchPhoneLoggedInFetchesStoresAndCallsIt() throws Exception {
		// The user is stored first, so the phone button fetches the number instead of redirecting
		// to login.
		loginAs("zhangsan", "123456", "1");
		AC_HouseTransfer_info activity = open("1002", "1");
		activity.findViewById(R.id.watch_phone).performClick();
		waitFor(() -> text(activity.getWindow().getDecorView(), R.id.phone_phone).length() > 0);
		assertEquals("13812341002", text(activity.getWindow().getDecorView(), R.id.phone_phone));
		assertEquals("王先生", text(activity.getWindow().getDecorView(), R.id.phone_customerName));
		assertEquals("13812341002", DaoFactory.getPhoneNumberDao(app).get("1002").phone);

		// Clearing the log lets the later null check prove that the second open reads the phone
		// from the local store, not from the server.
		server.requests.clear();
		AC_HouseTransfer_info again = open("1002", "1");
		assertEquals(View.VISIBLE, again.findViewById(R.id.phonelinear).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.watch_phone).getVisibility());
		assertNull(lastRequest("6"));
		// Once a number is stored, the phone row replaces the button, and clicking it places an
		// ACTION_CALL with a tel: URI.
		again.findViewById(R.id.phonelinear).performClick();
		Intent call = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13812341002", call.getDataString());
	}
}
