package com.peldevex.housetransfer.activity.custom;

import android.widget.AbsListView;

/**
 * @作用：ListView滑动监听的接口
 */
public interface CustomListViewonScrollStateInter {
	/**
	 * @作用：滚动状态改变时调用
	 * @param view:
	 * @param scrollState 个方法必须重写（改变滚动状态时调用）
	 * 当scrollState为0(SCROLL_STATE_IDLE)时，
	 * 表示滚动停止； 
	 * 当scrollState为1(SCROLL_STATE_TOUCH_SCROLL)时，
	 * 表示正在滚动 •
	 * 当scrollState为2(SCROLL_STATE_FLING)时，
	 * 表示手指做了抛的动作（手指离开屏幕前，用力滑了一下）
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState);

	/**
	 * @param view:
	 * @param firstVisibleItem:
	 *            当前第一个可见item的位置
	 * @param visibleItemCount
	 *            当前能看见的item的数量
	 * @param totalItemCount
	 *            当前listview中item的数量
	 * 
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount);
}
