package com.peldevex.housetransfer.activity.custom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldevex.housetransfer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an adapter of SectionListItem rows and puts a section header row (not clickable) before
 * each run of rows of one section. As the list's OnScrollListener it keeps a PinnedHeaderListView's
 * pinned header on the section at the top.
 */
public class SectionListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	private final LayoutInflater inflater;
	private final BaseAdapter linkedAdapter;
	/**
	 * A String is a section header row, an Integer the position of a row of linkedAdapter.
	 */
	private final List<Object> rows = new ArrayList<Object>();

	public SectionListAdapter(LayoutInflater inflater, BaseAdapter linkedAdapter) {
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
		String section = null;
		for (int i = 0; i < linkedAdapter.getCount(); i++) {
			String itemSection = ((SectionListItem) linkedAdapter.getItem(i)).section;
			if (!itemSection.equals(section)) {
				section = itemSection;
				rows.add(section);
			}
			rows.add(i);
		}
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		Object row = rows.get(position);
		return row instanceof Integer ? linkedAdapter.getItem((Integer) row) : row;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position) instanceof Integer ? 1 : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return rows.get(position) instanceof Integer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object row = rows.get(position);
		if (row instanceof Integer) {
			return linkedAdapter.getView((Integer) row, convertView, parent);
		}
		View view = convertView != null ? convertView : inflater.inflate(R.layout.list_section, parent, false);
		((TextView) view.findViewById(R.id.header_text)).setText((String) row);
		return view;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof PinnedHeaderListView && firstVisibleItem < rows.size()) {
			Object row = rows.get(firstVisibleItem);
			((PinnedHeaderListView) view).setPinnedSection(row instanceof Integer
					? ((SectionListItem) linkedAdapter.getItem((Integer) row)).section : (String) row);
		}
	}
}
