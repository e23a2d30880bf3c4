/*
 * Robolectric tests of SoftView's app list and popup, and of DownAppService, built on
 * AppTestBase's app, server and waitFor. start() opens DemoActivity and waits for the list to
 * load. The tests then read the apklist table with raw SQL and read popup texts by view id. They
 * drive the state button through installed packages and files already on disk. They run the
 * download service from the intent the button sends and follow its notification and its install
 * intent.
 */
package com.sybenix.softtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldevex.housetransfer.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;

public class SoftViewTest extends AppTestBase {

	/**
	 * Loading runs off the main thread, so the list is polled until it is visible with its two
	 * entries.
	 */
	private SoftView start() {
		DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
		SoftView view = activity.sfView;
		waitFor(() -> view.soft_lv.getVisibility() == View.VISIBLE && view.soft_lv.getAdapter().getCount() == 2);
		return view;
	}

	/**
	 * Reads column 0 of the first row. It gives null while that column is NULL, which the icon
	 * wait at 457 relies on.
	 */
	private String column(String sql) {
		Cursor c = SoftDBAdapter.getDBAdapter(app).rawQuery(sql, null);
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	private static String popupText(SoftView view, int id) {
		return ((TextView) view.popupWindow.getContentView().findViewById(id)).getText().toString();
	}

	private void installed(String packageName, String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = versionName;
		// Registers the package with Robolectric's package manager, so SoftView treats it as
		// installed with that versionName.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void appListIsStoredAndShownWithoutTheAppItselfAndIconsAreKept() {
		SoftView view = start();
		// Three rows are stored but only two are shown, because the list leaves out the app
		// itself.
		assertEquals("3", column("select count(*) from apklist"));
		assertEquals("记账本", ((ApkBean) view.soft_lv.getAdapter().getItem(0)).appName);
		assertEquals("天气通", ((ApkBean) view.soft_lv.getAdapter().getItem(1)).appName);
		// Icon paths are written after the list appears, so the test waits for the path to be
		// filled in.
		waitFor(() -> column("select iconPath from apklist where appId = 2") != null);
		File icon = new File(column("select iconPath from apklist where appId = 2"));
		assertTrue(icon.exists());
		assertTrue(icon.getPath().startsWith(Environment.getExternalStorageDirectory() + "/dcphoneEnterprise/photo/"));
		// A one-element array lets the anonymous observer change the count.
		int[] changes = { 0 };
		view.soft_lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		view.soft_lv.getAdapter().getView(0, null, view.soft_lv);
		// Binding a row again must not fire onChanged on the adapter.
		assertEquals(0, changes[0]);

		String url = server.softUrl() + "icon/1.png";
		// The URL is app 1's icon URL. Storing an image for it must write the file and put its
		// path in the row with appId 1.
		String path = SoftUtils.storeImageToSdcard(SoftDBAdapter.getDBAdapter(app), url, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertTrue(new File(path).exists());
		assertEquals(path, column("select iconPath from apklist where appId = 1"));
	}

	@Test
	public void popupShowsTheAppAndTheStateButtonFollowsWhatIsInstalledOrDownloaded() throws Exception {
		SoftView view = start();
		// Position 0 is the first shown app, "记账本", appId 2.
		view.soft_lv.performItemClick(null, 0, 0);
		assertEquals("记账本", popupText(view, R.id.soft_name));
		assertEquals("每天记一笔，花钱心里有数", popupText(view, R.id.soft_discrip));
		assertEquals("版本:3", popupText(view, R.id.version));
		// The gallery holds two images, and the dots layout has one child per image.
		assertEquals(2, ((Gallery) view.popupWindow.getContentView().findViewById(R.id.glimg)).getAdapter().getCount());
		LinearLayout dots = (LinearLayout) view.popupWindow.getContentView().findViewById(R.id.signlayout);
		assertEquals(2, dots.getChildCount());
		// When the app is not installed and no APK is on disk, the button reads "下载".
		assertEquals("下载", popupText(view, R.id.soft_state_btn));

		installed("com.sybenix.weather", "5");
		view.soft_lv.performItemClick(null, 1, 1);
		// An installed versionName equal to the listed version gives "已安装", and clicking then
		// starts no service. An older one gives "升级" (496).
		assertEquals("已安装", popupText(view, R.id.soft_state_btn));
		view.popupWindow.getContentView().findViewById(R.id.soft_state_btn).performClick();
		assertNull(shadowOf(app).getNextStartedService());
		installed("com.sybenix.weather", "4");
		view.soft_lv.performItemClick(null, 1, 1);
		assertEquals("升级", popupText(view, R.id.soft_state_btn));

		File apk = new File(new SoftUtils().getApkPath("com.sybenix.ledger.apk", "3"));
		apk.getParentFile().mkdirs();
		// A file of 20481 bytes at the expected APK path makes the button read "安装". That is one
		// byte over the 20480 checked at 520.
		java.nio.file.Files.write(apk.toPath(), new byte[20481]);
		view.soft_lv.performItemClick(null, 0, 0);
		assertEquals("安装", popupText(view, R.id.soft_state_btn));
	}

	@Test
	public void downloadFetchesTheApkReportsStateFiftySevenAndOpensTheInstaller() {
		SoftView view = start();
		view.soft_lv.performItemClick(null, 0, 0);
		Button state = (Button) view.popupWindow.getContentView().findViewById(R.id.soft_state_btn);
		state.performClick();
		// The button is disabled as soon as the download starts.
		assertFalse(state.isEnabled());
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownAppService.class.getName(), download.getComponent().getClassName());

		// The service is not run on its own, so it is built from the captured intent and given one
		// start command.
		ServiceController<DownAppService> service = Robolectric.buildService(DownAppService.class, download).create()
				.startCommand(0, 1);
		int notification = DownAppService.NOTIFICATION - 1;
		File apk = new File(new SoftUtils().getApkPath("com.sybenix.ledger.apk", "3"));
		// The wait ends when app 2's state is recorded as "0" and an activity start is queued.
		waitFor(() -> "0".equals(server.appStates.get("2")) && shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(apk.length() > 20480);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk.getPath(), install.getDataString());
		// After the download, app 2's currentVersion is 3 in the table.
		assertEquals("3", column("select currentVersion from apklist where appId = 2"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The test reads the notification under id NOTIFICATION - 1. It is present after 600 ms
		// and gone after another 600 ms, so it is removed on a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotNull(shadowOf(nm).getNotification(notification));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNull(shadowOf(nm).getNotification(notification));
		service.destroy();
	}

	@Test
	public void aBrokenDownloadLeavesNoFileAndStopsTheService() {
		start();
		// The server is stopped before the service starts, so the download must fail.
		server.stop();
		Intent download = new Intent(app, DownAppService.class).putExtra("appUrl", server.softUrl() + "apk/x.apk")
				.putExtra("appId", "2").putExtra("appVersionCode", "3").putExtra("apkName", "x.apk");
		DownAppService service = Robolectric.buildService(DownAppService.class, download).create().startCommand(0, 1).get();
		waitFor(() -> {
			// The looper is idled on each poll so that work posted to the main thread, such as the
			// service stopping itself, can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return shadowOf(service).isStoppedBySelf();
		});
		assertFalse(new File(new SoftUtils().getApkPath("x.apk", "3")).exists());
		// After a failed download, no APK file remains and no app state is reported for appId 2.
		assertNull(server.appStates.get("2"));
	}
}
