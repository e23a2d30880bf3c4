/*
 * Declares the server calls the app makes, each taking a request bean and returning the matching
 * response bean. Every method declares throws Exception, so any caller must catch failures or pass
 * them on. Login, token check and registration share LoginResponseBean, and feedBack returns only
 * the base response.
 */
package com.peldevex.housetransfer.interf;

import com.peldevex.housetransfer.bean.AreaRequestBean;
import com.peldevex.housetransfer.bean.AreaResponseBean;
import com.peldevex.housetransfer.bean.FeedBackReqeustBean;
import com.peldevex.housetransfer.bean.HouseDetailRequestBean;
import com.peldevex.housetransfer.bean.HouseDetailResponseBean;
import com.peldevex.housetransfer.bean.HouseListRequestBean;
import com.peldevex.housetransfer.bean.HouseListResponseBean;
import com.peldevex.housetransfer.bean.HousePushListReqeustBean;
import com.peldevex.housetransfer.bean.HousePushListResponseBean;
import com.peldevex.housetransfer.bean.HousePushStateRequestBean;
import com.peldevex.housetransfer.bean.HousePushStateResponseBean;
import com.peldevex.housetransfer.bean.LoginRequestBean;
import com.peldevex.housetransfer.bean.LoginResponseBean;
import com.peldevex.housetransfer.bean.RegisterRequestBean;
import com.peldevex.housetransfer.bean.ResponseBaseBean;
import com.peldevex.housetransfer.bean.UserPhoneRequestBean;
import com.peldevex.housetransfer.bean.UserPhoneResponseBean;
import com.peldevex.housetransfer.bean.ValidateTokenRequest;

/**
 * 房源服务器接口.
 */
public interface TransferNetInterface {
	HouseListResponseBean getHouseList(HouseListRequestBean request) throws Exception;

	HouseDetailResponseBean getHouseDetail(HouseDetailRequestBean request) throws Exception;

	UserPhoneResponseBean getHousePhone(UserPhoneRequestBean request) throws Exception;

	LoginResponseBean login(LoginRequestBean request) throws Exception;

	/**
	 * Gives the same response type as login and registerUser.
	 */
	LoginResponseBean validateToken(ValidateTokenRequest request) throws Exception;

	LoginResponseBean registerUser(RegisterRequestBean request) throws Exception;

	AreaResponseBean getAreaList(AreaRequestBean request) throws Exception;

	ResponseBaseBean feedBack(FeedBackReqeustBean request) throws Exception;

	HousePushListResponseBean getPushHouseList(HousePushListReqeustBean request) throws Exception;

	/**
	 * PushCheckReceiver calls this on its alarm and reads result and newFocusHouse from the reply.
	 */
	HousePushStateResponseBean getPushHouseState(HousePushStateRequestBean request) throws Exception;
}
