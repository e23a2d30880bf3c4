/*
 * Builds a URL-encoded form body from the parameters, posts it over HttpURLConnection and, on
 * status 200, parses the reply as XML with DOM. toXmlDataObject then copies the root element into
 * an XmlDataObject tree recursively. The outer finally disconnects on every path, including thrown
 * errors.
 */
package com.peldevex.housetransfer.util;

import android.content.ContentValues;

import com.peldevex.housetransfer.bean.XmlDataObject;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Form POST to the server; the XML reply becomes an XmlDataObject tree. Network errors are
 * thrown, a timeout as SocketTimeoutException.
 */
public class HttpPostUtil {

	public static XmlDataObject doPost(String url, ContentValues params) throws Exception {
		// Defaults: 30 s to connect, 60 s to read.
		return doPost(url, params, 30000, 60000);
	}

	public static XmlDataObject doPost(String url, ContentValues params, int connectTimeout, int readTimeout)
			throws Exception {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> param : params.valueSet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			Object value = param.getValue();
			// Keys and values are UTF-8 URL-encoded, so a value "b c" goes as "b+c"; a null value
			// is sent empty, as in "a=".
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(value == null ? "" : URLEncoder.encode(value.toString(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200, other 2xx codes included, is thrown as IOException.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("服务器返回 " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			try {
				return toXmlDataObject(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getDocumentElement());
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static XmlDataObject toXmlDataObject(Element element) {
		XmlDataObject object = new XmlDataObject();
		object.name = element.getTagName();
		object.attr = new HashMap<String, String>();
		object.son = new HashMap<String, ArrayList<XmlDataObject>>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			object.attr.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		StringBuilder text = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				String tag = ((Element) child).getTagName();
				// Children with the same tag share one list in document order:
				// <r><i>x</i><i>y</i></r> gives son {i: [x, y]}.
				if (object.son.get(tag) == null) {
					object.son.put(tag, new ArrayList<XmlDataObject>());
				}
				object.son.get(tag).add(toXmlDataObject((Element) child));
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		// Text and CDATA between child elements join into one string, so an element holding only
		// children and whitespace gets ""; comments are skipped.
		object.data = text.toString().trim();
		return object;
	}
}
