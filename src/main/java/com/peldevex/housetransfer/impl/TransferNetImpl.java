/*
 * Turns each request bean into an HTTP POST to TransferConfig.SERVER_URL through HttpPostUtil,
 * then copies the parsed XmlDataObject reply onto a typed response bean. The reply's root
 * attributes are in attr, its child element lists are in son keyed by tag, and its text is in
 * data. The methods share one shape: post, require a root "r" attribute, copy r, data and t into
 * result, error and type, and build detail beans only when result is "1". A null reply or a
 * missing "r" gives result "0" with a server-maintenance message. No state is kept between calls,
 * so calls may come in any order.
 */
package com.peldevex.housetransfer.impl;

import com.peldevex.housetransfer.bean.AreaBean;
import com.peldevex.housetransfer.bean.AreaRequestBean;
import com.peldevex.housetransfer.bean.AreaResponseBean;
import com.peldevex.housetransfer.bean.FeedBackReqeustBean;
import com.peldevex.housetransfer.bean.HouseBean;
import com.peldevex.housetransfer.bean.HouseDetailRequestBean;
import com.peldevex.housetransfer.bean.HouseDetailResponseBean;
import com.peldevex.housetransfer.bean.HouseListBean;
import com.peldevex.housetransfer.bean.HouseListRequestBean;
import com.peldevex.housetransfer.bean.HouseListResponseBean;
import com.peldevex.housetransfer.bean.HousePushListReqeustBean;
import com.peldevex.housetransfer.bean.HousePushListResponseBean;
import com.peldevex.housetransfer.bean.HousePushStateRequestBean;
import com.peldevex.housetransfer.bean.HousePushStateResponseBean;
import com.peldevex.housetransfer.bean.LoginRequestBean;
import com.peldevex.housetransfer.bean.LoginResponseBean;
import com.peldevex.housetransfer.bean.PhoneNumberBean;
import com.peldevex.housetransfer.bean.RegisterRequestBean;
import com.peldevex.housetransfer.bean.ResponseBaseBean;
import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.bean.UserPhoneRequestBean;
import com.peldevex.housetransfer.bean.UserPhoneResponseBean;
import com.peldevex.housetransfer.bean.ValidateTokenRequest;
import com.peldevex.housetransfer.bean.XmlDataObject;
import com.peldevex.housetransfer.interf.TransferNetInterface;
import com.peldevex.housetransfer.util.HouseUtil;
import com.peldevex.housetransfer.util.HttpPostUtil;
import com.peldevex.housetransfer.util.TransferConfig;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class TransferNetImpl implements TransferNetInterface {
	/**
	 * Shared catch handler for the methods that wrap doPost in try. Only a SocketTimeoutException
	 * writes a network message and result "0". Any other exception only prints its trace and
	 * leaves resp untouched. If error is still null or empty, the caller then carries on with
	 * object null and so falls into its maintenance branch.
	 */
	private void checkException(Exception ep, ResponseBaseBean resp) {
		ep.printStackTrace();
		if (ep instanceof SocketTimeoutException) {
			resp.error = "您的网络不给力，请检测您的网络连接";
			resp.result = "0";
		}
	}

	// 获取房源列表
	@Override
	public HouseListResponseBean getHouseList(HouseListRequestBean request)
			throws Exception {
		HouseListResponseBean resp = new HouseListResponseBean();
		XmlDataObject object = null;
		try {
			object = HttpPostUtil.doPost(TransferConfig.SERVER_URL,
					request.getParams());
		} catch (Exception e) {
			checkException(e, resp);
			// Returns early only when checkException wrote a message, which in practice is the
			// timeout case.
			if (resp.error != null && !resp.error.equals("")) {
				return resp;
			}
		}
		// A reply counts as usable only if the root carries an "r" attribute. A parsed reply
		// without it is treated like no reply at all.
		if (object != null && object.attr != null
				&& object.attr.get("r") != null) {
			resp.result = object.attr.get("r");
			resp.error = object.data;
			resp.type = object.attr.get("t");
			// Paging attributes are copied before the result check, so they are filled even when
			// the server reports failure.
			resp.totalcount = object.attr.get("tl");
			resp.end = object.attr.get("e");
			resp.lasthoseId = object.attr.get("ld");
			// 做token登录失效处理
			resp.result = HouseUtil.checkLoginToken(resp.result, resp.error,
					request.getContext());
			// result now holds the value returned by HouseUtil.checkLoginToken, so this test sees
			// the result after token handling. houseList is created before looking for "h"
			// children, so a successful reply with no houses yields an empty list, not null.
			if (resp.result.equals("1")) {
				resp.houseList = new ArrayList<HouseListBean>();
				if (object.son != null && object.son.get("h") != null) {
					// Each "h" child becomes one HouseListBean, filled from its short attribute
					// codes, in reply order.
					for (XmlDataObject h : object.son.get("h")) {
						HouseListBean bean = new HouseListBean();
						bean.area = h.attr.get("a");
						bean.createTime = h.attr.get("ct");
						bean.fidelity = h.attr.get("fl");
						bean.floorNum = h.attr.get("f");
						bean.hallNum = h.attr.get("h");
						bean.housed = h.attr.get("id");
						bean.price = h.attr.get("p");
						bean.profloor = h.attr.get("pf");
						bean.roomNum = h.attr.get("r");
						bean.stype = h.attr.get("s");
						bean.title = h.attr.get("tt");
						resp.houseList.add(bean);
					}
				}
			}
		} else {
			resp.result = "0";
			resp.error = "服务器维护中，稍候再试！";
		}
		return resp;
	}

	@Override
	public HouseDetailResponseBean getHouseDetail(
			HouseDetailRequestBean request) throws Exception {
		XmlDataObject object = null;
		HouseDetailResponseBean resp = new HouseDetailResponseBean();
		try {
			object = HttpPostUtil.doPost(TransferConfig.SERVER_URL,
					request.getParams());
		} catch (Exception e) {
			checkException(e, resp);
			if (resp.error != null && !resp.error.equals("")) {
				return resp;
			}
		}
		// Same validity test as getHouseList, written with the branches swapped.
		if (object == null || object.attr == null
				|| object.attr.get("r") == null) {
			resp.result = "0";
			resp.error = "服务器维护中，稍候再试！";
		} else {
			resp.result = object.attr.get("r");
			resp.error = object.data;
			resp.type = object.attr.get("t");
			// 做token登录失效处理
			resp.result = HouseUtil.checkLoginToken(resp.result, resp.error,
					request.getContext());
			if (resp.result.equals("1")) {
				// Only the first "houseinfo" child is read, and any further ones are ignored. With
				// no such child, resp.house stays unset even though result is "1".
				if (object.son.get("houseinfo") != null
						&& object.son.get("houseinfo").size() > 0) {
					XmlDataObject h = object.son.get("houseinfo").get(0);
					HouseBean bean = new HouseBean();
					bean.address = h.attr.get("ad");
					bean.area = h.attr.get("a");
					bean.bigAreaCode = h.attr.get("bc");
					bean.bigAreaName = h.attr.get("bn");
					bean.buildDate = h.attr.get("bt");
					bean.commId = h.attr.get("ci");
					bean.commName = h.attr.get("cn");
					bean.createTime = h.attr.get("ct");
					bean.detailText = h.attr.get("dt");
					bean.domnustype = h.attr.get("dm");
					bean.equitment = h.attr.get("em");
					bean.equity = h.attr.get("et");
					bean.fidelity = h.attr.get("fl");
					bean.finmentType = h.attr.get("ft");
					bean.floorNum = h.attr.get("f");
					bean.hallNum = h.attr.get("h");
					bean.houseId = h.attr.get("id");
					bean.houseNo = h.attr.get("hn");
					bean.houseori = h.attr.get("ho");
					bean.paymentterm = h.attr.get("pt");
					bean.price = h.attr.get("p");
					bean.profloor = h.attr.get("pf");
					bean.roomNum = h.attr.get("r");
					bean.title = h.attr.get("tt");
					bean.buildType = h.attr.get("ht");
					resp.house = bean;
				}
			}
		}
		return resp;
	}

	@Override
	public UserPhoneResponseBean getHousePhone(UserPhoneRequestBean request)
			throws Exception {
		XmlDataObject object = null;
		UserPhoneResponseBean resp = new UserPhoneResponseBean();
		try {
			object = HttpPostUtil.doPost(TransferConfig.SERVER_URL,
					request.getParams());
		} catch (Exception e) {
			checkException(e, resp);
			if (resp.error != null && !resp.error.equals("")) {
				return resp;
			}
		}
		if (object == null || object.attr == null
				|| object.attr.get("r") == null) {
			resp.result = "0";
			resp.error = "服务器维护中，稍候再试！";
		} else {
			resp.result = object.attr.get("r");
			resp.error = object.data;
			resp.type = object.attr.get("t");
			// 做token登录失效处理
			resp.result = HouseUtil.checkLoginToken(resp.result, resp.error,
					request.getContext());
			if (resp.result.equals("1")) {
				// Customer name and phone come from root attributes. The house id is copied from
				// the request because the reply does not carry one here.
				PhoneNumberBean pb = new PhoneNumberBean();
				pb.customerName = object.attr.get("c");
				pb.houseId = request.houseid;
				pb.phone = object.attr.get("p");
				resp.phone = pb;
			}
		}
		return resp;
	}

	@Override
	public LoginResponseBean login(LoginRequestBean request) throws Exception {
		XmlDataObject object = null;
		LoginResponseBean resp = new LoginResponseBean();
		try {
			object = HttpPostUtil.doPost(TransferConfig.SERVER_URL,
					request.getParams());
		} catch (Exception e) {
			checkException(e, resp);
			if (resp.error != null && !resp.error.equals("")) {
				return resp;
			}
		}
		if (object != null && object.attr != null
				&& object.attr.get("r") != null) {

			resp.result = object.attr.get("r");
			resp.error = object.data;
			resp.type = object.attr.get("t");
			// Login has no checkLoginToken step, unlike the house queries. The token read from
			// "tk" becomes part of the returned userInfo.
			if (resp.result.equals("1")) {
				resp.userInfo = new UserBean();
				resp.userInfo.auth = object.attr.get("a");
				resp.userInfo.status = object.attr.get("s");
				resp.userInfo.token = object.attr.get("tk");
				resp.userInfo.userid = object.attr.get("u");
				// Login and register copy cityId from the request; validateToken leaves it at the
				// bean default.
				resp.userInfo.cityId = request.cityId;
			}
		} else {
			resp.result = "0";
			resp.error = "服务器维护中，稍候再试！";
		}
		return resp;
	}
	@Override
	public LoginResponseBean validateToken(ValidateTokenRequest request) throws Exception {
		// doPost sits outside any try here. Every exception, a timeout included, reaches the
		// caller instead of becoming a result "0" bean. getAreaList, feedBack and
		// getPushHouseState behave the same way.
		XmlDataObject object = HttpPostUtil.doPost(TransferConfig.SERVER_URL,
				request.getParams());
		LoginResponseBean resp = new LoginResponseBean();
		if (object == null || object.attr == null
				|| object.attr.get("r") == null) {
			resp.result = "0";
			resp.error = "服务器维护中，稍候再试！";
		} else {
			resp.result = object.attr.get("r");
			resp.error = object.data;
			resp.type = object.attr.get("t");
			if (resp.result.equals("1")) {
				resp.userInfo = new UserBean();
				resp.userInfo.auth = object.attr.get("a");
				resp.userInfo.status = object.attr.get("s");
				resp.userInfo.token = object.attr.get("tk");
				resp.userInfo.userid = object.attr.get("u");
			}
		}
		return resp;
	}
	@Override
	public LoginResponseBean registerUser(RegisterRequestBean request)
			throws Exception {
		XmlDataObject object = null;
		LoginResponseBean resp = new LoginResponseBean();
		try {
			object = HttpPostUtil.doPost(TransferConfig.SERVER_URL,
					request.getParams());
		} catch (Exception e) {
			checkException(e, resp);
			if (resp.error != null && !resp.error.equals("")) {
				return resp;
			}
		}
		if (object == null || object.attr == null
				|| object.attr.get("r") == null) {
			resp.result = "0";
			resp.error = "服务器维护中，稍候再试！";
		} else {
			resp.result = object.attr.get("r");
			resp.error = object.data;
			resp.type = object.attr.get("t");
			// Maps the user fields exactly as login does, including cityId taken from the request.
			if (resp.result.equals("1")) {
				resp.userInfo = new UserBean();
				resp.userInfo.auth = object.attr.get("a");
				resp.userInfo.status = object.attr.get("s");
				resp.userInfo.token = object.attr.get("tk");
				resp.userInfo.userid = object.attr.get("u");
				resp.userInfo.cityId = request.cityId;
			}
		}
		return resp;
	}

	@Override
	public AreaResponseBean getAreaList(AreaRequestBean request)
			throws Exception {
		// Posts without a try, so network errors and the parse failures below all leave this
		// method as exceptions.
		XmlDataObject object = HttpPostUtil.doPost(TransferConfig.SERVER_URL,
				request.getParams());
		AreaResponseBean resp = new AreaResponseBean();
		if (object == null || object.attr == null
				|| object.attr.get("r") == null) {
			resp.result = "0";
			resp.error = "服务器维护中，稍候再试！";
		} else {
			resp.result = object.attr.get("r");
			resp.error = object.data;
			resp.type = object.attr.get("t");
			if (resp.result.equals("1")) {
				// Unlike the house lists, end and time are set only on success.
				resp.end = object.attr.get("e");
				resp.time = object.attr.get("tm");
				// Each list is created only when its tag is present. A reply without "b" or "s"
				// children leaves bigArea or smallArea unset rather than empty.
				if (object.son != null && object.son.get("b") != null) {
					resp.bigArea = new ArrayList<AreaBean>();
					ArrayList<XmlDataObject> bigAreaArrayList = object.son
							.get("b");
					for (XmlDataObject b : bigAreaArrayList) {
						AreaBean aBean = new AreaBean();
						// Integer.parseInt throws NumberFormatException when "c" is missing or not
						// numeric, and that ends the whole call.
						aBean.areaCode = Integer.parseInt(b.attr.get("c"));
						aBean.areaName = b.attr.get("n");
						aBean.pinyin = HouseUtil
								.getFirstChars(aBean.areaName);
						// -1 marks a top-level area. Small areas below carry a real parent code
						// instead.
						aBean.bigAreaCode = -1;
						aBean.cityId = request.cityId;
						resp.bigArea.add(aBean);
					}
				}
				if (object.son != null && object.son.get("s") != null) {
					resp.smallArea = new ArrayList<AreaBean>();
					ArrayList<XmlDataObject> smallAreaArrayList = object.son
							.get("s");
					for (XmlDataObject s : smallAreaArrayList) {
						AreaBean aBean = new AreaBean();
						aBean.areaCode = Integer.parseInt(s.attr.get("c"));
						aBean.areaName = s.attr.get("n");
						// The "b" attribute links a small area to the big area whose areaCode has
						// that value. For example, b="12" places it under the big area with
						// c="12".
						aBean.bigAreaCode = Integer.parseInt(s.attr.get("b"));
						// pinyin is derived from the area name by HouseUtil.getFirstChars, not
						// read from the reply.
						aBean.pinyin = HouseUtil
								.getFirstChars(aBean.areaName);
						aBean.cityId = request.cityId;
						resp.smallArea.add(aBean);
					}
				}

			}
		}
		return resp;
	}

	@Override
	public ResponseBaseBean feedBack(FeedBackReqeustBean request)
			throws Exception {
		XmlDataObject object = HttpPostUtil.doPost(TransferConfig.SERVER_URL,
				request.getParams());
		ResponseBaseBean resp = new ResponseBaseBean();
		if (object == null || object.attr == null
				|| object.attr.get("r") == null) {
			resp.result = "0";
			resp.error = "服务器维护中，稍候再试！";
		} else {
			// Only the status fields are read back, with no token check and no payload.
			resp.result = object.attr.get("r");
			resp.error = object.data;
			resp.type = object.attr.get("t");
		}
		return resp;
	}

	@Override
	public HousePushListResponseBean getPushHouseList(
			HousePushListReqeustBean request) throws Exception {
		HousePushListResponseBean resp = new HousePushListResponseBean();
		XmlDataObject object = null;
		try {
			// Same request and parse flow as getHouseList. Here the paging fields, list time and
			// remind time are all copied before the result check.
			object = HttpPostUtil.doPost(TransferConfig.SERVER_URL,
					request.getParams());
		} catch (Exception e) {
			checkException(e, resp);
			if (resp.error != null && !resp.error.equals("")) {
				return resp;
			}
		}
		if (object != null && object.attr != null
				&& object.attr.get("r") != null) {
			resp.result = object.attr.get("r");
			resp.error = object.data;
			resp.type = object.attr.get("t");
			resp.end = object.attr.get("e");
			resp.lasthoseId = object.attr.get("ld");
			resp.listtime = object.attr.get("lt");
			resp.remindtime = object.attr.get("rt");
			// 做token登录失效处理
			resp.result = HouseUtil.checkLoginToken(resp.result, resp.error,
					request.getContext());
			// As in getHouseList, a success with no "h" children gives an empty list.
			if (resp.result.equals("1")) {
				resp.houseList = new ArrayList<HouseListBean>();
				if (object.son != null && object.son.get("h") != null) {
					for (XmlDataObject h : object.son.get("h")) {
						HouseListBean bean = new HouseListBean();
						bean.area = h.attr.get("a");
						bean.createTime = h.attr.get("ct");
						bean.fidelity = h.attr.get("fl");
						bean.floorNum = h.attr.get("f");
						bean.hallNum = h.attr.get("h");
						bean.housed = h.attr.get("id");
						bean.price = h.attr.get("p");
						bean.profloor = h.attr.get("pf");
						bean.roomNum = h.attr.get("r");
						bean.stype = h.attr.get("s");
						bean.title = h.attr.get("tt");
						resp.houseList.add(bean);
					}
				}
			}
		} else {
			resp.result = "0";
			resp.error = "服务器维护中，稍候再试！";
		}
		return resp;
	}

	@Override
	public HousePushStateResponseBean getPushHouseState(
			HousePushStateRequestBean request) throws Exception {
		// This is the only call that uses the four-argument doPost overload, passing 30000 and
		// 45000.
		XmlDataObject object = HttpPostUtil.doPost(TransferConfig.SERVER_URL,
				request.getParams(), 30000, 45000);
		HousePushStateResponseBean resp = new HousePushStateResponseBean();
		if (object == null || object.attr == null
				|| object.attr.get("r") == null) {
			resp.result = "0";
			resp.error = "服务器维护中，稍候再试！";
		} else {
			resp.result = object.attr.get("r");
			resp.error = object.data;
			resp.type = object.attr.get("t");
			// These three time attributes are copied before the token check, so they are filled
			// whatever result ends up being.
			resp.lastHouseTime1 = object.attr.get("sht");
			resp.lastHouseTime2 = object.attr.get("rht");
			resp.lastHouseTimeMax = object.attr.get("mht");
			// 做token登录失效处理
			resp.result = HouseUtil.checkLoginTokenNoWindow(resp.result,
					resp.error, request.getContext());
			try {
				// Byte.parseByte accepts only -128 to 127. For example, "fh"="3" is stored, while
				// "200" or an absent attribute throws and is skipped.
				resp.newFocusHouse = Byte.parseByte(object.attr.get("fh"));
			} catch (Exception e) {
				// missing or malformed "fh" leaves the default value
			}
			// linkTime is read whatever the result, even when the token check changed it.
			resp.linkTime = object.attr.get("lt");
		}
		return resp;
	}
}
