/*
 * Registration request of type 2. Its own userid field shadows the base one, and putting it under
 * "userid" replaces the entry the base constructor added.
 */
package com.peldevex.housetransfer.bean;

import android.content.Context;

public class RegisterRequestBean extends RequestBaseBean {
	public String mobile;
	public String password;
	public String userid;
	public String cityId;

	public RegisterRequestBean(Context context) {
		super(context);
	}

	@Override
	protected void createParams() {
		addParam("password", password);
		addParam("userid", userid);
		addParam("mobile", mobile);
	}

	@Override
	protected int getType() {
		return 2;
	}
}
