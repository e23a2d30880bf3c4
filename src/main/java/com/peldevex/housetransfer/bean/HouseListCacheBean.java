/*
 * Pairs a page number and a cache date with a stored list reply.
 */
package com.peldevex.housetransfer.bean;

/**
 * 维持首页第一页房源缓存.
 */
public class HouseListCacheBean {
	public int page;
	public HouseListResponseBean responseBean;
	public String cacheDate;
}
