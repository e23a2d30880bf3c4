/*
 * Push-state reply with several last-house times, a link time and the byte newFocusHouse.
 */
package com.peldevex.housetransfer.bean;

public class HousePushStateResponseBean extends ResponseBaseBean {
	public String lastHouseTime1;
	public String linkTime;
	public String lastHouseTime2;
	public String lastHouseTimeMax;
	public byte newFocusHouse;
}
