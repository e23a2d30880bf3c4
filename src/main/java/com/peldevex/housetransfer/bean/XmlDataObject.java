/*
 * One parsed XML node with a name, text, attributes and child lists keyed by string. getData
 * returns null when there are no children or the key is missing.
 */
package com.peldevex.housetransfer.bean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * XML数据对象.
 *
 */
public class XmlDataObject {
	public String name = null;
	public String data = null;
	public HashMap<String, String> attr = null;
	public HashMap<String, ArrayList<XmlDataObject>> son = null;

	public ArrayList<XmlDataObject> getData(String key) {
		return son == null ? null : son.get(key);
	}
}
