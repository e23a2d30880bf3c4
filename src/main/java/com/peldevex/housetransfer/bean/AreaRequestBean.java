/*
 * Area sync request of type 3. Only lastsynctime and pageNo become its own parameters, and pageNo
 * is sent as a decimal string.
 */
package com.peldevex.housetransfer.bean;

import android.content.Context;

public class AreaRequestBean extends RequestBaseBean {
	/**
	 * 最近更新时间.
	 */
	public String lastsynctime;

	public String cityId;

	public int pageNo;

	public AreaRequestBean(Context context) {
		super(context);
	}

	@Override
	protected void createParams() {
		addParam("lastsynctime", lastsynctime);
		addParam("pageNo", String.valueOf(pageNo));
	}

	@Override
	protected int getType() {
		return 3;
	}
}
