/*
 * Inflates the section view on the first setPinnedSection and reuses it afterwards; each call sets
 * its text, measures it to the list's width, lays it out at the top and redraws, and dispatchDraw
 * paints it after the rows so it covers them.
 */
package com.peldevex.housetransfer.activity.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevex.housetransfer.R;

/**
 * A ListView that draws a section header (layout list_section) pinned over its top, showing the
 * section that SectionListAdapter gives it while the list scrolls.
 */
public class PinnedHeaderListView extends ListView {
	private View pinnedHeader;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedSection(String section) {
		if (pinnedHeader == null) {
			pinnedHeader = LayoutInflater.from(getContext()).inflate(R.layout.list_section, this, false);
		}
		((TextView) pinnedHeader.findViewById(R.id.header_text)).setText(section);
		// getWidth() is 0 before the list's first layout, so a call that early gives a zero-width
		// header until the next call.
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pinnedHeader.layout(0, 0, pinnedHeader.getMeasuredWidth(), pinnedHeader.getMeasuredHeight());
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pinnedHeader != null) {
			drawChild(canvas, pinnedHeader, getDrawingTime());
		}
	}
}
