/*
 * Tests TransferNetImpl against a com.sun HttpServer bound to a free loopback port. Before each
 * call, a test sets status and reply. The handler saves the request body in sentBody, so the test
 * can check the form fields the client sent. Because TransferConfig.SERVER_URL is static, start()
 * repoints it at this test's server. The tests cover parsing of root attributes and child
 * elements, refusals with r="0", token refusals with r="-1" that log the user out, empty or
 * malformed replies, and connection failure.
 */
package com.peldevex.housetransfer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.peldevex.housetransfer.activity.AC_HouseTransfer_Login;
import com.peldevex.housetransfer.bean.AreaRequestBean;
import com.peldevex.housetransfer.bean.AreaResponseBean;
import com.peldevex.housetransfer.bean.HouseListRequestBean;
import com.peldevex.housetransfer.bean.HouseListResponseBean;
import com.peldevex.housetransfer.bean.HousePushStateRequestBean;
import com.peldevex.housetransfer.bean.HousePushStateResponseBean;
import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.util.HouseUtil;
import com.peldevex.housetransfer.util.TransferConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * How TransferNetImpl reads the server's replies; each test's server answers with one fixed reply.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferNetImplTest {
	private HttpServer server;
	private int status;
	private String reply;
	private String sentBody;
	private Application app;
	/**
	 * One instance serves every call in a test. Only the server's status and reply change between
	 * calls.
	 */
	private final TransferNetImpl impl = new TransferNetImpl();

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port. The chosen port is read back for SERVER_URL
		// at 174.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// The body is read before replying, so sentBody always holds the latest request's
			// form.
			sentBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body. The empty 500 reply in the
			// maintenance test relies on this.
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		// Without this, the static URL would still point at the previous test's stopped server.
		TransferConfig.SERVER_URL = "http://localhost:" + server.getAddress().getPort() + "/house/1/";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void answer(String xml) {
		status = 200;
		// Every successful reply gets the XML declaration in front and status 200.
		reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml;
	}

	private HouseListResponseBean houseList() throws Exception {
		// The request is built from the Application so it can take the stored user's token and
		// userid. A test without storeUser sends none.
		HouseListRequestBean request = new HouseListRequestBean(app);
		request.limit = 20;
		request.startDate = "2026-01-01 00:00:00";
		return impl.getHouseList(request);
	}

	private void storeUser() {
		UserBean user = new UserBean();
		user.userid = "zhangsan";
		user.token = "tk";
		user.auth = "au";
		user.cityId = "2";
		HouseUtil.setLastLoginUserBean(app, user);
	}

	@Test
	public void aSuccessfulListIsReadFromTheAttributesAndChildren() throws Exception {
		storeUser();
		// The root attributes r, tl, e and ld map to result, totalcount, end and lasthoseId. Each
		// h child becomes one list entry: tt maps to title, a to area, and s to stype. The text
		// "ok" before the children does not break parsing.
		answer("<root r=\"1\" t=\"4\" tl=\"31\" e=\"0\" ld=\"7\">ok<h id=\"9\" s=\"1\" tt=\"望京\" p=\"300\" r=\"2\" h=\"1\" a=\"90\" fl=\"4\" f=\"18\" pf=\"3\" ct=\"2026-12-01 10:00:00\"/><h id=\"7\" s=\"3\"/></root>");
		HouseListResponseBean resp = houseList();
		assertEquals("1", resp.result);
		assertEquals("31", resp.totalcount);
		assertEquals("0", resp.end);
		assertEquals("7", resp.lasthoseId);
		assertEquals(2, resp.houseList.size());
		assertEquals("望京", resp.houseList.get(0).title);
		assertEquals("90", resp.houseList.get(0).area);
		assertEquals("3", resp.houseList.get(1).stype);
		assertTrue(sentBody.contains("type=4"));
		assertTrue(sentBody.contains("limit=20"));
		// The form is URL-encoded: the space becomes + and each colon becomes %3A.
		assertTrue(sentBody.contains("startDate=2026-01-01+00%3A00%3A00"));
		assertTrue(sentBody.contains("token=tk"));
		assertTrue(sentBody.contains("userid=zhangsan"));
	}

	@Test
	public void aRefusalCarriesTheServersMessage() throws Exception {
		// With r="0", the root's text becomes error and houseList stays null.
		answer("<root r=\"0\" t=\"4\">暂无数据</root>");
		HouseListResponseBean resp = houseList();
		assertEquals("0", resp.result);
		assertEquals("暂无数据", resp.error);
		assertNull(resp.houseList);
	}

	@Test
	public void aRefusedTokenLogsOutTellsTheUserAndOpensLogin() throws Exception {
		storeUser();
		answer("<root r=\"-1\" t=\"4\">token失效</root>");
		HouseListResponseBean resp = houseList();
		assertEquals("-1", resp.result);
		// After r="-1", a user bean is still stored, but its userid is the empty string.
		assertEquals("", HouseUtil.getLastLoginUserBean(app).userid);
		// The toast and the activity start are posted to the main looper, so it must be idled
		// before they can be seen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(AC_HouseTransfer_Login.class.getName(), login.getComponent().getClassName());
		// The login screen gets the stored user's cityId, "2" from storeUser, as an extra.
		assertEquals("2", login.getStringExtra("cityId"));
	}

	@Test
	public void aMissingOrBrokenReplyIsTheMaintenanceMessage() throws Exception {
		// An empty 500 reply gives the maintenance message as error. The same happens for a root
		// without r (253). Truncated XML instead gives result "0".
		status = 500;
		reply = "";
		assertEquals("服务器维护中，稍候再试！", houseList().error);
		answer("<root r=\"1\"");
		assertEquals("0", houseList().result);
		answer("<root t=\"4\"/>");
		assertEquals("服务器维护中，稍候再试！", houseList().error);
	}

	@Test
	public void areasAreReadAsDistrictsAndPlatesWithPinyinAndNetworkErrorsAreThrown() throws Exception {
		// b elements become districts with bigAreaCode -1. s elements become plates whose b is
		// their district code. Pinyin initials are built from each name, and cityId is copied from
		// the request.
		answer("<root r=\"1\" t=\"3\" e=\"1\" tm=\"x\"><b c=\"101\" n=\"朝阳\"/><s c=\"1011\" n=\"国贸\" b=\"101\"/></root>");
		AreaRequestBean request = new AreaRequestBean(app);
		request.cityId = "1";
		AreaResponseBean resp = impl.getAreaList(request);
		assertEquals(-1, resp.bigArea.get(0).bigAreaCode);
		assertEquals("CY", resp.bigArea.get(0).pinyin);
		assertEquals(101, resp.smallArea.get(0).bigAreaCode);
		assertEquals("GM", resp.smallArea.get(0).pinyin);
		assertEquals("1", resp.smallArea.get(0).cityId);
		assertEquals("1", resp.end);
		// Once the server is gone, getAreaList throws IOException instead of returning a response.
		server.stop(0);
		try {
			impl.getAreaList(request);
			fail();
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void pushStateReadsTheNewHouseCountAndARefusedTokenOnlyLogsOut() throws Exception {
		storeUser();
		answer("<root r=\"1\" t=\"9\" fh=\"3\" lt=\"now\"/>");
		HousePushStateRequestBean request = new HousePushStateRequestBean(app);
		request.leavetime = "2026-12-01 00:00:00";
		HousePushStateResponseBean resp = impl.getPushHouseState(request);
		// fh is read as the number newFocusHouse.
		assertEquals(3, resp.newFocusHouse);
		assertTrue(sentBody.contains("leavetime=2026-12-01+00%3A00%3A00"));
		// A non-numeric fh gives 0. Unlike the house list, a refused token here clears the userid
		// but starts no login activity.
		answer("<root r=\"-1\" t=\"9\" fh=\"x\"/>");
		resp = impl.getPushHouseState(request);
		assertEquals(0, resp.newFocusHouse);
		assertEquals("", HouseUtil.getLastLoginUserBean(app).userid);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
