/*
 * Contact name and phone number for a house, together with an _id field.
 */
package com.peldevex.housetransfer.bean;

public class PhoneNumberBean {
	public String customerName;
	public String phone;
	public int _id;
	public String houseId;
}
