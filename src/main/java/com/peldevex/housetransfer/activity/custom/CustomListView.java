/*
 * A ListView whose header row slides into view as the user drags down from the top and, when
 * released after dragging past the header's full height, calls the refresh listener. The header's
 * top padding places it: minus headerHeight hides it, 0 shows it whole. Touch events move the list
 * between DONE, PULL, RELEASE and REFRESHING through showState, which also sets the arrow, spinner
 * and label; the caller ends a refresh with onRefreshComplete.
 */
package com.peldevex.housetransfer.activity.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevex.housetransfer.R;

/**
 * 下拉刷新列表: its row 0 is the pull_to_refresh_header. Pulling the list down past the header
 * and letting go calls the OnRefreshListener; onRefreshComplete puts the header away again.
 */
public class CustomListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private final View header;
	private final View arrow;
	private final View progress;
	private final TextView text;
	private final TextView updatedAt;
	private final int headerHeight;
	private int state = DONE;
	/**
	 * -1 means no pull is tracked; it only holds a y when a touch starts with the header row,
	 * position 0, visible.
	 */
	private float startY = -1;
	private OnRefreshListener refreshListener;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		arrow = header.findViewById(R.id.pull_to_refresh_image);
		progress = header.findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		updatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		// Measured with an unspecified size before any layout, so headerHeight holds the header's
		// natural height.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		addHeaderView(header, null, false);
		onRefreshComplete();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (state != REFRESHING && startY >= 0) {
				// Half the finger travel, so the header lags the finger: with a 100 px header, a
				// 120 px drag gives 60 and top -40 (PULL), while a 300 px drag gives 150 and top
				// 50 (RELEASE).
				int pulled = (int) (ev.getY() - startY) / 2;
				if (pulled > 0) {
					setHeaderTop(pulled - headerHeight);
					showState(pulled >= headerHeight ? RELEASE : PULL);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Letting go in RELEASE starts a refresh and in PULL hides the header again; while
			// REFRESHING the header stays shown.
			if (state == RELEASE) {
				refresh();
			} else if (state == PULL) {
				onRefreshComplete();
			}
			startY = -1;
			break;
		}
		// Events still reach ListView, so the list scrolls as usual during a pull.
		return super.onTouchEvent(ev);
	}

	/**
	 * Shows the refreshing header and calls the OnRefreshListener, as a pull would.
	 */
	public void reLoadData() {
		// Scrolls to row 0 so the header that refresh shows is in view.
		setSelection(0);
		refresh();
	}

	public void onRefreshComplete(String lastUpdated) {
		updatedAt.setText(lastUpdated);
		updatedAt.setVisibility(View.VISIBLE);
		onRefreshComplete();
	}

	public void onRefreshComplete() {
		showState(DONE);
		setHeaderTop(-headerHeight);
	}

	/**
	 * Shows the header, with its last update, without refreshing.
	 */
	public void showRefreshView() {
		showState(PULL);
		setHeaderTop(0);
	}

	private void refresh() {
		showState(REFRESHING);
		setHeaderTop(0);
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	private void setHeaderTop(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	private void showState(int newState) {
		state = newState;
		progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		arrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		arrow.setRotation(state == RELEASE ? 180 : 0);
		text.setText(state == REFRESHING ? R.string.pull_to_refresh_refreshing_label
				: state == RELEASE ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
	}
}
