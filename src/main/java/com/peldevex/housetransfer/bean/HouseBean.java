/*
 * Full record of one house as carried in a detail reply. Every field is a string; buildType
 * defaults to "-1" and all the other fields start out null.
 */
package com.peldevex.housetransfer.bean;

public class HouseBean {
	public String houseId;
	public String houseNo;
	public String buildType = "-1";
	public String commId;
	public String commName;
	/**
	 * 详细描述.
	 */
	public String detailText;
	public String domnustype;
	public String address;
	/**
	 * 建筑面积.
	 */
	public String area;
	/**
	 * 建造时间.
	 */
	public String buildDate;
	public String equitment;
	public String createTime;
	public String profloor;
	public String houseori;
	public String title;
	public String price;
	public String floorNum;
	public String fidelity;
	public String roomNum;
	public String hallNum;
	public String equity;
	/**
	 * 付款方式.
	 */
	public String paymentterm;
	public String finmentType;
	/**
	 * 大区名字
	 */
	public String bigAreaName;
	/**
	 * 大区代码.
	 */
	public String bigAreaCode;
	
}
