/*
 * Phone lookup request of type 6 for one house, sending houseid and stype with the same meanings
 * as in the detail request.
 */
package com.peldevex.housetransfer.bean;

import android.content.Context;

public class UserPhoneRequestBean extends RequestBaseBean {
	/**
	 * 房源ID.
	 */
	public String houseid;
	/**
	 * 1是出售，2是求购，3是出租，4是求租.
	 */
	public String stype;

	public UserPhoneRequestBean(Context context) {
		super(context);
	}

	@Override
	protected void createParams() {
		addParam("houseid", houseid);
		addParam("stype", stype);

	}

	@Override
	protected int getType() {
		return 6;
	}
}
