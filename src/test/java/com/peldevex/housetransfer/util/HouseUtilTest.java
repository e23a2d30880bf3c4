/*
 * Robolectric tests of HouseUtil's static helpers and DateUtil.relativeToNow. They cover the
 * mobile and e-mail checks, storage of the last-login user in preferences and what LogOut leaves
 * behind, and the city, time-span, orientation, building-type and payment lookups. They also check
 * relative-time text for several ages and for unparseable input.
 */
package com.peldevex.housetransfer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.peldevex.housetransfer.bean.UserBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HouseUtilTest {
	/**
	 * The field is set for each test instance. The empty-preference checks at 332 and 333 depend
	 * on each test starting with no stored user.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void phoneAndEmailChecks() {
		assertTrue(HouseUtil.isMobile("13800000000"));
		assertTrue(HouseUtil.isMobile("18912345678"));
		// An 11-digit number starting with 128 is rejected. So is a 10-digit number, at 324.
		assertFalse(HouseUtil.isMobile("12800000000"));
		assertFalse(HouseUtil.isMobile("1380000000"));
		assertTrue(HouseUtil.isEmail("user.name@mail.example.cn"));
		assertFalse(HouseUtil.isEmail("user@"));
		assertFalse(HouseUtil.isEmail("user mail.cn"));
	}

	@Test
	public void storedUserKeepsItsCityAndLogOutEmptiesTheCredentials() {
		assertNull(HouseUtil.getLastLoginUserBean(app));
		// A preference key that was never set reads back as "", not null.
		assertEquals("", HouseUtil.getPreferences(app, "anything"));
		UserBean user = new UserBean();
		user.userid = "zhangsan";
		user.token = "tk";
		user.auth = "au";
		user.cityId = "3";
		HouseUtil.setLastLoginUserBean(app, user);
		// This bean has no cityId. After it is saved, the stored city stays "3", so saving keeps
		// the earlier city when the new bean lacks one.
		UserBean refreshed = new UserBean();
		refreshed.userid = "zhangsan";
		refreshed.token = "tk2";
		HouseUtil.setLastLoginUserBean(app, refreshed);
		assertEquals("3", HouseUtil.getLastLoginUserBean(app).cityId);
		// The overload without a Context reads the same stored user, including the refreshed
		// token.
		assertEquals("tk2", HouseUtil.getLastLoginUserBean().token);
		// LogOut sets userid, token and auth to "" and keeps cityId. The login screen can still
		// use that city.
		HouseUtil.LogOut(app);
		UserBean out = HouseUtil.getLastLoginUserBean(app);
		assertEquals("", out.userid);
		assertEquals("", out.token);
		assertEquals("", out.auth);
		assertEquals("3", out.cityId);
	}

	@Test
	public void textsForCitiesTimesOrientationsTypesAndTerms() {
		assertEquals("1", HouseUtil.getCityData().get(0).get("id"));
		assertEquals("上海", HouseUtil.getCityData().get(1).get("cn"));
		assertEquals("上海", HouseUtil.getCityName("2"));
		// The per-city URL is SERVER_HOST + "house/" + id + "/".
		HouseUtil.setServerUrl("2");
		assertEquals(TransferConfig.SERVER_HOST + "house/2/", TransferConfig.SERVER_URL);
		// getScreeningTime gives epoch millis for now minus the span. A one-minute tolerance
		// covers the time between the two clock reads.
		long week = System.currentTimeMillis() - HouseUtil.getScreeningTime("一周内");
		assertTrue(Math.abs(week - 7L * 24 * 3600 * 1000) < 60000);
		assertTrue(HouseUtil.getScreeningTime("半年内") < HouseUtil.getScreeningTime(HouseUtil.strTimes[3]));
		assertEquals("SLT", HouseUtil.getFirstChars("三里屯"));
		// Orientation code 5 and build type 4 have names. Codes 0 and -1 fall back to "未知".
		assertEquals("东南", HouseUtil.getOri(5));
		assertEquals("未知", HouseUtil.getOri(0));
		assertEquals("别墅", HouseUtil.getBuildType(4));
		assertEquals("未知", HouseUtil.getBuildType(-1));
		assertEquals("年付", HouseUtil.getPaymentterm("4"));
		// An empty payment term gives "面议".
		assertEquals("面议", HouseUtil.getPaymentterm(""));
		// The default Robolectric density gives a factor of 1, so 2 dip becomes 2 px.
		assertEquals(2, HouseUtil.dip2px(app, 2));
	}

	@Test
	public void relativeTimes() throws Exception {
		long now = System.currentTimeMillis();
		assertEquals("刚刚", DateUtil.relativeToNow(HouseUtil.getDateTime(new Date(now))));
		// The extra second keeps the age just over 5 minutes, so the minute count does not drop to
		// 4.
		assertEquals("5分钟前", DateUtil.relativeToNow(HouseUtil.getDateTime(new Date(now - 5 * 60000 - 1000))));
		assertEquals("3小时前", DateUtil.relativeToNow(HouseUtil.getDateTime(new Date(now - 3 * 3600000 - 1000))));
		// 50 hours shows as 2 days, so whole days are counted downward.
		assertEquals("2天前", DateUtil.relativeToNow(HouseUtil.getDateTime(new Date(now - 50 * 3600000L))));
		// An old timestamp shows as just its date part. Text that is not a timestamp throws
		// ParseException (383).
		assertEquals("2020-01-02", DateUtil.relativeToNow("2020-01-02 03:04:05"));
		try {
			DateUtil.relativeToNow("昨天");
			fail();
		} catch (ParseException expected) {
		}
	}
}
