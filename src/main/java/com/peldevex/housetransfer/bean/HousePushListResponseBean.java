/*
 * Push-list reply with house rows plus lasthoseId, remindtime, listtime and end strings; it
 * implements Serializable.
 */
package com.peldevex.housetransfer.bean;

import java.io.Serializable;
import java.util.List;

public class HousePushListResponseBean extends ResponseBaseBean implements Serializable{
	public String lasthoseId;
	public String remindtime;
	public String listtime;
	public String end;
	public List<HouseListBean> houseList;
}
