/*
 * Push-state request of type 9 whose only own parameter is leavetime, added next to the base user
 * fields.
 */
package com.peldevex.housetransfer.bean;

import android.content.Context;

public class HousePushStateRequestBean extends RequestBaseBean {
	public String leavetime;

	public HousePushStateRequestBean(Context context) {
		super(context);
	}

	@Override
	protected void createParams() {
		addParam("leavetime", leavetime);
	}

	@Override
	protected int getType() {
		return 9;
	}
}
