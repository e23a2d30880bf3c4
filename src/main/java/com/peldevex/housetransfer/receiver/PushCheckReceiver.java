/*
 * Runs the new-house check on a worker thread each time its broadcast arrives. onReceive takes a
 * PendingResult from goAsync so the broadcast stays open until the thread calls finish.
 * checkNewHouse reads the stored user, points the shared server address at that user's city and
 * asks for the push state; on a positive count it sets the hasNewPushHouse preference, sends the
 * havenewhouse broadcast and posts a notification.
 */
package com.peldevex.housetransfer.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.activity.AC_HouseTransfer_pushHouseList;
import com.peldevex.housetransfer.bean.HousePushStateRequestBean;
import com.peldevex.housetransfer.bean.HousePushStateResponseBean;
import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.factory.BusinessFactory;
import com.peldevex.housetransfer.util.HouseUtil;
import com.peldevex.housetransfer.util.TransferConfig;

/**
 * 新房源推送检查, run by the alarm of HouseUtil.setPushAlarm: for a logged-in user it asks the
 * server (type 9) for houses newer than "leavetime", off the main thread.
 */
public class PushCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context appContext = context.getApplicationContext();
		// finish sits in a finally block so it runs even when the check throws, which releases the
		// broadcast.
		final PendingResult pendingResult = goAsync();
		new Thread() {
			@Override
			public void run() {
				try {
					checkNewHouse(appContext);
				} finally {
					pendingResult.finish();
				}
			}
		}.start();
	}

	private void checkNewHouse(Context context) {
		UserBean user = HouseUtil.getLastLoginUserBean(context);
		// A user logged out by LogOut keeps its record with an empty userid, so both cases skip
		// the check.
		if (user == null || user.userid.equals("")) {
			return;
		}
		// The check asks the user's city; the shared address is put back once its request is done.
		String serverUrl = TransferConfig.SERVER_URL;
		HouseUtil.setServerUrl(user.cityId);
		HousePushStateRequestBean request = new HousePushStateRequestBean(context);
		// Empty when leavetime was never stored.
		request.leavetime = HouseUtil.getPreferences(context, "leavetime");
		try {
			HousePushStateResponseBean resp = BusinessFactory.getTransferNetImpl(context).getPushHouseState(request);
			if (resp.result.equals("1") && resp.newFocusHouse > 0) {
				HouseUtil.setPreferences(context, "hasNewPushHouse", "1");
				context.sendBroadcast(new Intent("com.peldevex.housetransfer.havenewhouse"));
				notifyNewHouse(context, resp.newFocusHouse);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			TransferConfig.SERVER_URL = serverUrl;
		}
	}

	private void notifyNewHouse(Context context, int count) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android 8.0 and later need a channel; creating one whose id exists already leaves that
		// channel as it is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel("push", "新房源推送", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "push");
		} else {
			builder = new Notification.Builder(context);
		}
		Intent open = new Intent(context, AC_HouseTransfer_pushHouseList.class);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getString(R.string.app_name))
				.setContentText("有" + count + "套新房源").setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		// Sound is on unless isSound is "0", so an unset preference plays it; vibration needs
		// isVibrate "1" and follows no wait, 300 ms on, 200 ms off, 300 ms on.
		if (!HouseUtil.getPreferences(context, "isSound").equals("0")) {
			builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notificationsound));
		}
		if (HouseUtil.getPreferences(context, "isVibrate").equals("1")) {
			builder.setVibrate(new long[] { 0, 300, 200, 300 });
		}
		// The id is fixed, so a newer notification replaces the one still showing.
		nm.notify(R.layout.ac_house_pushlist, builder.build());
	}
}
