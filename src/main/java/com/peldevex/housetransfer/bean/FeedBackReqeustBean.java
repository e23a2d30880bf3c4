/*
 * Feedback request of type 7 that sends mobile, email and contents with a fixed from value of "2".
 * Because from is private, callers cannot change it.
 */
package com.peldevex.housetransfer.bean;

import android.content.Context;

public class FeedBackReqeustBean extends RequestBaseBean {
	public String mobile;
	public String email;
	public String contents;
	private String from = "2";

	public FeedBackReqeustBean(Context context) {
		super(context);
	}

	@Override
	protected void createParams() {
		addParam("mobile", mobile);
		addParam("email", email);
		addParam("contents", contents);
		addParam("from", from);
	}

	@Override
	protected int getType() {
		return 7;
	}
}
