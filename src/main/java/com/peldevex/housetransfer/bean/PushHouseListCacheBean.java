/*
 * Pairs a stored push-list reply with the date it was cached.
 */
package com.peldevex.housetransfer.bean;

public class PushHouseListCacheBean {
	public HousePushListResponseBean responseBean;
	public String cacheDate;
}
