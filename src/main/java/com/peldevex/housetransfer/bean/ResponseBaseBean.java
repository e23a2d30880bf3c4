/*
 * Common reply fields: error code, result and request type, all stored as strings.
 */
package com.peldevex.housetransfer.bean;

public class ResponseBaseBean {
	/**
	 * 0就是成功，其他的是失败的code.
	 */
	public String error;
	public String result;
	/**
	 * 请求type,区分不同的请求.
	 */
	public String type;

}
