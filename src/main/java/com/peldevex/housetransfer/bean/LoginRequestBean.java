/*
 * Login request of type 1 that sends password, loginName and cityId on top of the base fields
 * taken from the last login.
 */
package com.peldevex.housetransfer.bean;

import android.content.Context;

public class LoginRequestBean extends RequestBaseBean {
	public String password;
	public String loginName;
	public String cityId;

	public LoginRequestBean(Context context) {
		super(context);
	}

	@Override
	protected void createParams() {
		addParam("password", password);
		addParam("loginName", loginName);
		addParam("cityId", cityId);
	}

	@Override
	protected int getType() {
		return 1;
	}
}
