/*
 * Robolectric tests of push checking. They cover the red dot and the title button that opens the
 * pushed-house list, paging and refreshing in that list, and the alarm-driven check that may post
 * a notification. fireAlarm checks the next scheduled alarm's type and target receiver, then sends
 * its PendingIntent itself. Notifications are looked up under the id R.layout.ac_house_pushlist,
 * and type-9 and type-10 requests are read from the server log.
 */
package com.peldevex.housetransfer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.peldevex.housetransfer.AppTestBase;
import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.receiver.PushCheckReceiver;
import com.peldevex.housetransfer.util.HouseUtil;
import com.peldevex.housetransfer.util.TransferConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

public class PushTest extends AppTestBase {

	private AC_HouseTransfer_houseList startList() {
		// The list's page counter is static, so it is reset before each start.
		AC_HouseTransfer_houseList.page = 0;
		AC_HouseTransfer_houseList list = Robolectric.buildActivity(AC_HouseTransfer_houseList.class).setup().get();
		waitFor(() -> list.adapter.getCount() > 0);
		return list;
	}

	private Notification pushNotification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns the notification posted under the layout id, or null when none is posted.
		return shadowOf(nm).getNotification(R.layout.ac_house_pushlist);
	}

	/** Runs the check the way the alarm that setPushAlarm schedules runs it. */
	private void fireAlarm() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		PendingIntent operation = alarm.operation;
		assertEquals(PushCheckReceiver.class.getName(),
				shadowOf(operation).getSavedIntent().getComponent().getClassName());
		operation.send();
	}

	@Test
	public void pushedListFromTheTitleButtonRefreshesLoadsMoreAndOpensDetails() throws Exception {
		// A saved hasNewPushHouse of "1" lights the red dot at start. Clicking the settings button
		// clears it to "0" and starts the pushed list.
		HouseUtil.setPreferences(app, "hasNewPushHouse", "1");
		loginAs("zhangsan", "123456", "1");
		AC_HouseTransfer_houseList list = startList();
		assertEquals(View.VISIBLE, list.findViewById(R.id.redpoint).getVisibility());
		list.findViewById(R.id.btn_setting).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.redpoint).getVisibility());
		assertEquals("0", HouseUtil.getPreferences(app, "hasNewPushHouse"));
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(AC_HouseTransfer_pushHouseList.class.getName(), next.getComponent().getClassName());

		AC_HouseTransfer_pushHouseList push = Robolectric.buildActivity(AC_HouseTransfer_pushHouseList.class, next).setup().get();
		// The first load fills 10 rows with an empty lasthouseId and saves the first row's
		// createTime as lasthousetime.
		waitFor(() -> push.adapter.getCount() == 10);
		assertEquals("", lastRequest("10").get("lasthouseId"));
		assertEquals(push.adapter.list.get(0).createTime, HouseUtil.getPreferences(app, "lasthousetime"));

		server.requests.clear();
		pullDown(push.lvHouseMain);
		waitFor(() -> lastRequest("10") != null);
		waitFor(() -> push.adapter.getCount() == 10);

		// Scrolling to row 10 shows the footer. Clicking it sends the last shown id and grows the
		// list to 20.
		push.lvHouseMain.setSelection(10);
		waitFor(() -> push.lvHouseMain.getFooterViewsCount() == 1);
		String lastId = push.lasthouseId;
		push.layout_footer.performClick();
		waitFor(() -> push.adapter.getCount() == 20);
		assertEquals(lastId, lastRequest("10").get("lasthouseId"));

		// The click position is one ahead of the adapter list index, so position 1 opens the
		// detail for list item 0.
		push.lvHouseMain.performItemClick(null, 1, 0);
		Intent detail = shadowOf(push).getNextStartedActivity();
		assertEquals(AC_HouseTransfer_info.class.getName(), detail.getComponent().getClassName());
		assertEquals(push.adapter.list.get(0).housed, detail.getStringArrayExtra("strs")[0]);
	}

	@Test
	public void newHousesSinceLeavingPostTheNotificationAndLightTheRedDot() throws Exception {
		loginAs("zhangsan", "123456", "1");
		HouseUtil.setPreferences(app, "isVibrate", "1");
		// A leave time one day in the past is sent unchanged as leavetime in the check. Vibration
		// is turned on, and sound keeps its default.
		HouseUtil.setPreferences(app, "leavetime", HouseUtil.getDateTime(new Date(System.currentTimeMillis() - 24L * 3600 * 1000)));
		AC_HouseTransfer_houseList list = startList();
		assertEquals(View.GONE, list.findViewById(R.id.redpoint).getVisibility());
		HouseUtil.setServerUrl("3");// the list has switched to 广州 since the login
		fireAlarm();
		waitFor(() -> pushNotification() != null);
		// The check asks for city "1" from the logged-in user. The test then waits for SERVER_URL
		// to point at city 3 again.
		assertEquals("1", lastRequest("9").get("city"));
		waitFor(() -> TransferConfig.SERVER_URL.equals(TransferConfig.SERVER_HOST + "house/3/"));
		assertEquals(HouseUtil.getPreferences(app, "leavetime"), lastRequest("9").get("leavetime"));
		Notification n = pushNotification();
		// With sound left at its default, the raw notification sound is set; "1" for vibrate adds
		// a pattern. Tapping the notification opens the pushed list.
		assertTrue(n.sound.toString().endsWith("/" + R.raw.notificationsound));
		assertNotNull(n.vibrate);
		assertEquals(AC_HouseTransfer_pushHouseList.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("1", HouseUtil.getPreferences(app, "hasNewPushHouse"));
		waitFor(() -> list.findViewById(R.id.redpoint).getVisibility() == View.VISIBLE);

		// Opening the pushed list from the title button also cancels the notification.
		list.findViewById(R.id.btn_setting).performClick();
		assertNull(pushNotification());
	}

	@Test
	public void nothingNewOrLoggedOutPostsNothing() throws Exception {
		// Sound is set to off. While logged out, firing the alarm sends no type-9 request; the
		// pause and idle give any late work time to show.
		HouseUtil.setPreferences(app, "isSound", "0");
		startList();
		fireAlarm();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(lastRequest("9"));

		loginAs("zhangsan", "123456", "1");
		// With leavetime set to now, the check runs, but nothing is posted and hasNewPushHouse
		// stays empty.
		HouseUtil.setPreferences(app, "leavetime", HouseUtil.getCurrentDateTime());
		fireAlarm();
		waitFor(() -> lastRequest("9") != null);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(pushNotification());
		assertEquals("", HouseUtil.getPreferences(app, "hasNewPushHouse"));
	}
}
