package com.umeng.update;

/**
 * Stand-in for Umeng's update SDK: told when an update download ends.
 */
public interface UmengDownloadListener {
	void OnDownloadEnd(int result);
}
