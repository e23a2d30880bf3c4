/*
 * Robolectric tests of the login and register screen, which is opened with a cityId extra. Field
 * checks are read from the latest toast and from the absence of type-1 or type-2 requests in the
 * server log. Refusals from the server leave the activity open and store no user. One test runs
 * register, a restart through the type-0 token check, logout and login again, checking the stored
 * user's city at each step. The last test covers logout from the menu and a token the server has
 * expired.
 */
package com.peldevex.housetransfer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.peldevex.housetransfer.AppTestBase;
import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.util.HouseUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	private AC_HouseTransfer_Login open(String cityId) {
		return Robolectric.buildActivity(AC_HouseTransfer_Login.class,
				new Intent(app, AC_HouseTransfer_Login.class).putExtra("cityId", cityId)).setup().get();
	}

	/**
	 * Sets the text of the field directly, without any key events.
	 */
	private static void type(AC_HouseTransfer_Login activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void loginFieldChecksStopBeforeAnyRequest() {
		AC_HouseTransfer_Login activity = open("1");
		// Checks run in order and stop at the first failure: an empty name, a name under two
		// characters, then a password under six. A five-character password is the longest that
		// still fails.
		activity.findViewById(R.id.btn_login).performClick();
		assertEquals("请填入用户名", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.et_loginUser, "z");
		activity.findViewById(R.id.btn_login).performClick();
		assertEquals("用户名长度不能少于2位", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.et_loginUser, "zhangsan");
		type(activity, R.id.et_loginPwd, "12345");
		activity.findViewById(R.id.btn_login).performClick();
		assertEquals("密码长度不能少于6位", ShadowToast.getTextOfLatestToast());
		assertEquals(null, lastRequest("1"));
	}

	@Test
	public void registerFieldChecksTheMobileNumber() {
		AC_HouseTransfer_Login activity = open("1");
		((RadioButton) activity.findViewById(R.id.rb_register)).setChecked(true);
		type(activity, R.id.et_registerUser, "lisi");
		activity.findViewById(R.id.btn_register).performClick();
		assertEquals("请填入手机号", ShadowToast.getTextOfLatestToast());
		// An eleven-digit number that starts with 12 is refused as malformed, so the mobile check
		// looks at more than length.
		type(activity, R.id.et_registerPhone, "12012345678");
		activity.findViewById(R.id.btn_register).performClick();
		assertEquals("手机号码格式不合法", ShadowToast.getTextOfLatestToast());
		assertEquals(null, lastRequest("2"));
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheServersMessage() {
		AC_HouseTransfer_Login activity = open("1");
		type(activity, R.id.et_loginUser, "zhangsan");
		type(activity, R.id.et_loginPwd, "654321");
		activity.findViewById(R.id.btn_login).performClick();
		// The refusal text comes from the server's reply, so the test polls until the toast shows
		// it.
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertEquals(null, HouseUtil.getLastLoginUserBean(app));
	}

	@Test
	public void registerThenLoginStoresTheUserWithItsCityThroughTheTokenCheck() throws Exception {
		// Opening with city "2" makes both the result intent and the stored user carry city "2".
		AC_HouseTransfer_Login activity = open("2");
		((RadioButton) activity.findViewById(R.id.rb_register)).setChecked(true);
		type(activity, R.id.et_registerUser, "lisi");
		type(activity, R.id.et_registerPhone, "17712345678");
		type(activity, R.id.et_registerPwd, "abcdef");
		activity.findViewById(R.id.btn_register).performClick();
		waitFor(activity::isFinishing);
		assertEquals("2", shadowOf(activity).getResultIntent().getStringExtra("cityId"));
		UserBean user = HouseUtil.getLastLoginUserBean(app);
		assertEquals("lisi", user.userid);
		assertEquals("2", user.cityId);

		// the next start checks the token (type 0), whose reply has no city
		AC_HouseTransfer_houseList list = Robolectric.buildActivity(AC_HouseTransfer_houseList.class).setup().get();
		waitFor(() -> lastRequest("0") != null && list.adapter.getCount() > 0);
		// The pause and idle give the token reply time to be handled after the list loads. The
		// following check can then see that the reply, which has no city, leaves the stored city
		// unchanged.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("2", HouseUtil.getLastLoginUserBean(app).cityId);
		assertEquals("2", lastRequest("4").get("city"));

		// After logout, logging in again stores the user and saves the name under
		// login_form_userName for the form.
		HouseUtil.LogOut(app);
		AC_HouseTransfer_Login again = open("2");
		type(again, R.id.et_loginUser, "lisi");
		type(again, R.id.et_loginPwd, "abcdef");
		again.findViewById(R.id.btn_login).performClick();
		waitFor(again::isFinishing);
		assertEquals("lisi", HouseUtil.getLastLoginUserBean(app).userid);
		assertEquals("lisi", HouseUtil.getPreferences(app, "login_form_userName"));
	}

	@Test
	public void aTakenNameIsRefused() {
		AC_HouseTransfer_Login activity = open("1");
		((RadioButton) activity.findViewById(R.id.rb_register)).setChecked(true);
		type(activity, R.id.et_registerUser, "zhangsan");
		type(activity, R.id.et_registerPhone, "13912345678");
		type(activity, R.id.et_registerPwd, "abcdef");
		activity.findViewById(R.id.btn_register).performClick();
		waitFor(() -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void logoutFromTheMenuAndARefusedTokenAtStartBothLogOut() throws Exception {
		loginAs("zhangsan", "123456", "1");
		AC_HouseTransfer_houseList list = Robolectric.buildActivity(AC_HouseTransfer_houseList.class).setup().get();
		waitFor(() -> list.adapter.getCount() > 0);
		// Menu item 0 logs out. A user is still stored afterwards, but with an empty userid and
		// token.
		list.onOptionsItemSelected(new RoboMenuItem(0));
		assertEquals("用户已注销", ShadowToast.getTextOfLatestToast());
		assertEquals("", HouseUtil.getLastLoginUserBean(app).userid);
		assertEquals("", HouseUtil.getLastLoginUserBean(app).token);

		loginAs("zhangsan", "123456", "1");
		// With the token expired on the server, the start-up check is refused. The app then clears
		// the user but keeps its city, and shows the expired-login toast.
		server.expireToken("zhangsan");
		Robolectric.buildActivity(AC_HouseTransfer_houseList.class).setup();
		waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", HouseUtil.getLastLoginUserBean(app).userid);
		assertEquals("1", HouseUtil.getLastLoginUserBean(app).cityId);
		assertTrue(lastRequest("0") != null);
	}
}
