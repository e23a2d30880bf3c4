/*
 * Logged-in user record; RequestBaseBean copies its imei, innerVersion, auth, token and userid
 * into every request.
 */
package com.peldevex.housetransfer.bean;

public class UserBean {
	/**
	 * 内部版本.
	 */
	public String innerVersion;
	public String cityId;
	public String globalId;
	/**
	 * 用户id.
	 */
	public String userid;
	/**
	 * 认证.
	 */
	public String auth;
	/**
	 * 手机标识码.
	 */
	public String imei;
	/**
	 * 状态（0，正常，1，失败）.
	 */
	public String status;
	public String token;
}
