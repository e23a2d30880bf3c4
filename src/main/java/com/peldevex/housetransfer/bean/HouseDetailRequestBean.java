/*
 * Detail request of type 5 for one house, sending houseid and stype as strings without any checks.
 */
package com.peldevex.housetransfer.bean;

import android.content.Context;

public class HouseDetailRequestBean extends RequestBaseBean {
	/**
	 * 房源ID.
	 */
	public String houseid;
	/**
	 * 1是出售，2是求购，3是出租，4是求租.
	 */
	public String stype;

	public HouseDetailRequestBean(Context context) {
		super(context);
	}

	@Override
	protected void createParams() {
		addParam("houseid", houseid);
		addParam("stype", stype);
	}

	@Override
	protected int getType() {
		return 5;
	}
}
