/*
 * Phone lookup reply that wraps a single PhoneNumberBean.
 */
package com.peldevex.housetransfer.bean;

public class UserPhoneResponseBean extends ResponseBaseBean {

	public PhoneNumberBean phone;

}
