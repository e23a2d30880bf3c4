/*
 * Token check request of type 0. Its own auth, token and userid fields replace the base entries
 * for those keys, so any field left null sends null.
 */
package com.peldevex.housetransfer.bean;

import android.content.Context;

public class ValidateTokenRequest extends RequestBaseBean {
	public String token;
	public String auth;
	public String userid;

	public ValidateTokenRequest(Context context) {
		super(context);
	}

	@Override
	protected void createParams() {
		addParam("auth", auth);
		addParam("token", token);
		addParam("userid", userid);
	}

	@Override
	protected int getType() {
		return 0;
	}
}
