package com.peldevex.housetransfer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.db.DBAdapter;
import com.peldevex.housetransfer.util.HouseUtil;
import com.peldevex.housetransfer.util.TransferConfig;
import com.sybenix.softtools.SoftDBAdapter;
import com.sybenix.softtools.SoftUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stand-in server on a free port for each test and points the app at it, as the start
 * command does; the database singletons are dropped, as a new process starts without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(0);
		TransferConfig.SERVER_HOST = server.houseHost();
		HouseUtil.setServerUrl("1");
		SoftUtils.SERVER_URL = server.softUrl();
		DBAdapter.dbAdapter = null;
		SoftDBAdapter.dbAdapter = null;
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, as the app's worker threads report to it, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The last house-API request of the given type, or null. */
	protected Map<String, String> lastRequest(String type) {
		List<Map<String, String>> requests = server.requests;
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (type.equals(requests.get(i).get("type"))) {
				return requests.get(i);
			}
		}
		return null;
	}

	/** Logs the server's registered user in, as the login screen stores it. */
	protected UserBean loginAs(String name, String password, String cityId) throws Exception {
		com.peldevex.housetransfer.bean.LoginRequestBean request = new com.peldevex.housetransfer.bean.LoginRequestBean(app);
		request.loginName = name;
		request.password = HouseUtil.encodeUseXORS(password);
		request.cityId = cityId;
		UserBean user = com.peldevex.housetransfer.factory.BusinessFactory.getTransferNetImpl(app).login(request).userInfo;
		HouseUtil.setLastLoginUserBean(app, user);
		return user;
	}

	/** Pulls the list down past its header and lets go, as a user's finger does. */
	protected static void pullDown(View list) {
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 50, 300, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 50, 300, 0));
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
