/*
 * Robolectric tests for the area and phone-number DAOs, each test starting from a newly built
 * database adapter. The area test syncs rows for two cities and checks that a later sync replaces
 * only the named city's tree. The phone test shows rows are bound to the stored last-login user
 * and city. The last test checks that replaceDangerSignl output, placed inside a single-quoted SQL
 * literal, stores the original text exactly.
 */
package com.peldevex.housetransfer.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.peldevex.housetransfer.bean.AreaBean;
import com.peldevex.housetransfer.bean.PhoneNumberBean;
import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.db.DBAdapter;
import com.peldevex.housetransfer.util.HouseUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
	private Application app;

	@Before
	public void freshDatabase() {
		// Clears the static adapter so the DAOs open a new one on this test's Application instead
		// of reusing one built in an earlier test.
		DBAdapter.dbAdapter = null;
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The parent value -1 marks a district. Any other parent value is the code of the district
	 * that a plate belongs to.
	 */
	private static AreaBean area(int code, String name, String pinyin, int parent, String cityId) {
		AreaBean a = new AreaBean();
		a.areaCode = code;
		a.areaName = name;
		a.pinyin = pinyin;
		a.bigAreaCode = parent;
		a.cityId = cityId;
		return a;
	}

	@Test
	public void syncReplacesOneCitysAreaTreeOnly() {
		AreaDao dao = new AreaDao(app);
		// Before any sync, getBigArea gives null for an unknown city, not an empty array.
		assertNull(dao.getBigArea("1"));
		// This one call carries rows for cities "1" and "2". The checks at 60 show that city 2's
		// rows are stored too.
		assertTrue(dao.savaSyncData(Arrays.asList(area(101, "朝阳", "CY", -1, "1"), area(1012, "望京", "WJ", 101, "1"),
				area(1011, "国贸", "GM", 101, "1"), area(201, "浦东", "PD", -1, "2"), area(2011, "陆家嘴", "LJZ", 201, "2")), "1"));
		AreaBean[] big = dao.getBigArea("1");
		// Index 0 is always a leading entry, with code -1 and the name "全部". The real districts
		// follow it.
		assertEquals(2, big.length);
		assertEquals("全部", big[0].areaName);
		assertEquals(-1, big[0].areaCode);
		assertEquals("朝阳", big[1].areaName);
		// Plates come back after a leading "全" + district-name entry. They are not in insertion
		// order: 1011/GM comes before 1012/WJ.
		AreaBean[] small = dao.getSmallArea("101", "朝阳", "1");
		assertEquals("全朝阳", small[0].areaName);
		assertEquals("国贸", small[1].areaName);
		assertEquals("望京", small[2].areaName);
		assertEquals(1, dao.getBigArea("2").length - 1);
		// The one-argument form gives 3 entries for city 1, which holds two stored plates.
		assertEquals(3, dao.getSmallArea("1").length);

		// Resyncing city 1 with one district drops its old districts and plates. City 2's rows
		// stay as they were.
		assertTrue(dao.savaSyncData(Arrays.asList(area(102, "海淀", "HD", -1, "1")), "1"));
		assertEquals("海淀", dao.getBigArea("1")[1].areaName);
		assertNull(dao.getSmallArea("101", "朝阳", "1"));
		assertEquals("浦东", dao.getBigArea("2")[1].areaName);

		// A null list still returns true and leaves the stored tree unchanged.
		assertTrue(dao.savaSyncData(null, "1"));
		assertEquals("海淀", dao.getBigArea("1")[1].areaName);
	}

	@Test
	public void phonesAreKeptPerUserAndCity() throws Exception {
		PhoneNumberDao dao = new PhoneNumberDao(app);
		PhoneNumberBean phone = new PhoneNumberBean();
		phone.houseId = "1002";
		phone.customerName = "王先生";
		phone.phone = "13812341002";
		assertNull(HouseUtil.getLastLoginUserBean(app));
		// With no stored user, add refuses the row and returns false.
		assertFalse(dao.add(phone));

		UserBean user = new UserBean();
		user.userid = "zhangsan";
		user.cityId = "1";
		HouseUtil.setLastLoginUserBean(app, user);
		assertTrue(dao.add(phone));
		PhoneNumberBean stored = dao.get("1002");
		assertEquals("王先生", stored.customerName);
		assertEquals("1002", stored.houseId);
		// get accepts either the houseId or the row's _id.
		assertEquals("13812341002", dao.get(stored._id).phone);

		user.userid = "lisi";
		HouseUtil.setLastLoginUserBean(app, user);
		// After the userid changes, neither key finds the row. delete by the bean still succeeds
		// once, and the second call returns false.
		assertNull(dao.get("1002"));
		assertNull(dao.get(stored._id));
		assertTrue(dao.delete(stored));
		assertFalse(dao.delete(stored));
	}

	@Test
	public void quotedValuesGoIntoSqlUnchanged() {
		AreaDao dao = new AreaDao(app);
		String name = "O'Brien \\ \"北\"";
		// cityId '9' keeps this row apart from any synced area data.
		dao.db.execSQL("insert into area (name,cityId) values ('" + dao.replaceDangerSignl(name) + "','9')");
		android.database.Cursor c = dao.db.rawQuery("select name from area where cityId='9'", null);
		assertTrue(c.moveToFirst());
		assertEquals(name, c.getString(0));
		c.close();
	}
}
