/*
 * Push-list request of type 10. limit and rentorsale are sent as decimal strings, while
 * lasthouseId and lasthousetime are passed as set and stay null if never assigned.
 */
package com.peldevex.housetransfer.bean;

import android.content.Context;

public class HousePushListReqeustBean extends RequestBaseBean {
	public int limit;
	public String lasthouseId;
	public int rentorsale;
	public String lasthousetime;

	public HousePushListReqeustBean(Context context) {
		super(context);
	}

	@Override
	protected void createParams() {
		addParam("limit", limit + "");
		addParam("lasthouseId", lasthouseId);
		addParam("rentorsale", rentorsale + "");
		addParam("lasthousetime", lasthousetime);
	}

	@Override
	protected int getType() {
		return 10;
	}
}
