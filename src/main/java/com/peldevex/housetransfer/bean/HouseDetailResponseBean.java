/*
 * Detail reply that wraps one HouseBean alongside the base error, result and type fields.
 */
package com.peldevex.housetransfer.bean;

public class HouseDetailResponseBean extends ResponseBaseBean {

	public HouseBean house;
}
