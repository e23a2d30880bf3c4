/*
 * List request of type 4. Numeric fields are sent as decimal strings, so the defaults produce
 * pageNo "0", limit "0", rentorsale "2" and both area codes "-1".
 */
package com.peldevex.housetransfer.bean;

import android.content.Context;

public class HouseListRequestBean extends RequestBaseBean {
	public int pageNo = 0;
	public String bigAreaCode = "-1";
	public String smallAreaCode = "-1";
	/**
	 * * SaleList=1和RentList=2.
	 */
	public int rentorsale = 2;
	/**
	 * 查询时间段的结束时间.
	 */
	public String endDate;

	/**
	 * 查询时间段的开始时间.
	 */
	public String startDate;
	public int limit;
	/**
	 * 上一页面的最后一个房源ID.
	 */
	public String lasthouseId = "";

	public HouseListRequestBean(Context context) {
		super(context);
	}

	@Override
	protected void createParams() {
		addParam("lasthouseId", lasthouseId);
		addParam("endDate", endDate);
		addParam("startDate", startDate);
		addParam("smallAreaCode", smallAreaCode);
		addParam("bigAreaCode", bigAreaCode);
		addParam("pageNo", pageNo + "");
		addParam("limit", limit + "");
		addParam("rentorsale", rentorsale + "");
	}

	@Override
	protected int getType() {
		return 4;
	}
}
