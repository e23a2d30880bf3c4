package com.peldevex.housetransfer.activity.custom;

/**
 * One row of a sectioned list: the item and the section it is shown under.
 */
public class SectionListItem {
	public Object item;
	public String section;

	public SectionListItem(Object item, String section) {
		this.item = item;
		this.section = section;
	}
}
