/*
 * Area sync reply with separate big-area and small-area lists, plus time and end strings.
 */
package com.peldevex.housetransfer.bean;

import java.util.List;

public class AreaResponseBean extends ResponseBaseBean {
	public String time;
	public String end;

	public List<AreaBean> bigArea;
	public List<AreaBean> smallArea;
}
