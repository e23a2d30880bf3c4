package com.umeng.update;

/**
 * Stand-in for Umeng's update SDK: told the result of an update check.
 */
public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
