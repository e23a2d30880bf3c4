/*
 * Summary row for one house in list replies. It is Serializable with a fixed serialVersionUID,
 * which keeps serialized instances readable after compatible changes to the class.
 */
package com.peldevex.housetransfer.bean;

import java.io.Serializable;

public class HouseListBean implements Serializable{

	/**
	 * 房源类型.
	 */
	public String stype;
	/**
	 * 标题.
	 */
	public String title;
	/**
	 * 房风品质.
	 */
	public String fidelity;
	/**
	 * 房间数.
	 */
	public String roomNum;
	/**
	 * 大厅数.
	 */
	public String hallNum;
	public String housed;
	/**
	 * 用途.
	 */
	public String profloor;
	public String area;
	public String price;
	/**
	 * 楼层数.
	 */
	public String floorNum;
	/**
	 * 发布时间.
	 */
	public String createTime;
	
	private static final long serialVersionUID = -5185982205146007750L;

}
