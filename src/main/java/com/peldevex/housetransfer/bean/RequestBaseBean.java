/*
 * Base of every request: it keeps one ContentValues map that holds the last logged-in user's imei,
 * innerVersion, auth, token and userid, followed by the subclass's own parameters and its numeric
 * type. Subclasses add keys in createParams and identify the request in getType. getParams calls
 * both of these on every call, so fields assigned after construction are included.
 */
package com.peldevex.housetransfer.bean;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.peldevex.housetransfer.util.HouseUtil;

public abstract class RequestBaseBean {
	/**
	 * imei.
	 */
	private String imei;
	/**
	 * 内部版本.
	 */
	private String innerVersion;
	private String auth;
	private String token;
	private String userid;
	private ContentValues mContentValues = null;

	private Context mContext;

	public RequestBaseBean(Context context) {
		mContext = context;
		// When no user has logged in, the five keys below are still added, each with a null value.
		UserBean uBean = HouseUtil.getLastLoginUserBean(context);
		if (uBean != null) {
			this.imei = uBean.imei;
			this.innerVersion = uBean.innerVersion;
			this.auth = uBean.auth;
			this.token = uBean.token;
			this.userid = uBean.userid;
		}
		addParam("userimei", imei);
		addParam("innerVersion", innerVersion);
		addParam("auth", auth);
		addParam("token", token);
		addParam("userid", userid);
	}

	public Context getContext() {
		return mContext;
	}

	public ContentValues getParams() {
		// 登录用户的token变化时重新取用户参数
		UserBean lastUser = HouseUtil.getLastLoginUserBean(mContext);
		// TextUtils.equals treats two nulls as equal, so the refresh runs only when a user exists
		// and that user's token differs from the cached one, such as after a new login.
		if (lastUser != null && !TextUtils.equals(lastUser.token, token)) {
			UserBean uBean = HouseUtil.getLastLoginUserBean(mContext);
			if (uBean != null) {
				this.imei = uBean.imei;
				this.innerVersion = uBean.innerVersion;
				this.auth = uBean.auth;
				this.token = uBean.token;
				this.userid = uBean.userid;
			}
			addParam("userimei", imei);
			addParam("innerVersion", innerVersion);
			addParam("auth", auth);
			addParam("token", token);
			addParam("userid", userid);
		}
		// This runs here and not in the constructor, so subclass field initializers such as the
		// from value "2" have already been applied; repeated calls overwrite the same keys.
		createParams();
		// The type is stored as an integer, so a HouseListRequestBean with pageNo 2 yields
		// "pageNo"="2" and type 4. The same map instance is returned on each call.
		mContentValues.put("type", getType());
		return mContentValues;
	}

	protected abstract void createParams();

	protected abstract int getType();

	protected void addParam(String key, String value) {
		// The map is created on first use. Putting an existing key replaces its value, which is
		// how subclass entries override base entries.
		if (mContentValues == null) {
			mContentValues = new ContentValues();
		}
		mContentValues.put(key, value);
	}
}
