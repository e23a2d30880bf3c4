/*
 * Holds one area record; toString returns areaName, so converting the bean to a string gives its
 * name.
 */
package com.peldevex.housetransfer.bean;

/**
 * 地区.
 */
public class AreaBean {
	public int _id = 0;
	public String cityId;
	public int areaCode = -1;
	public String areaName;
	public int bigAreaCode = -1;
	public String pinyin;

	@Override
	public String toString() {
		return areaName;
	}
}
