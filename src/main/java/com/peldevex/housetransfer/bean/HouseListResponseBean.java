/*
 * One page of list results, holding the house rows with lasthoseId, totalcount and end; it is
 * Serializable with a fixed version id.
 */
package com.peldevex.housetransfer.bean;

import java.io.Serializable;
import java.util.List;

public class HouseListResponseBean extends ResponseBaseBean implements Serializable{

	private static final long serialVersionUID = 8216501417619039136L;
	public String lasthoseId;
	public String totalcount;
	public String end;
	public List<HouseListBean> houseList;
}
