/*
 * Downloads every page of a city's district and plate areas through the transfer network
 * implementation. It gathers the big and small areas from all pages into one list and hands that
 * list to the area DAO in a single save after the last page. A result other than "1" on any page,
 * or any exception, returns false before anything is saved.
 */
package com.peldevex.housetransfer.util;

import android.content.Context;

import com.peldevex.housetransfer.bean.AreaBean;
import com.peldevex.housetransfer.bean.AreaRequestBean;
import com.peldevex.housetransfer.bean.AreaResponseBean;
import com.peldevex.housetransfer.factory.BusinessFactory;
import com.peldevex.housetransfer.factory.DaoFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步城市的区域、板块: every page from the server at TransferConfig.SERVER_URL, then one save.
 */
public class SyncAreaUtil {
	public static boolean syncArea(Context context, String cityId) {
		List<AreaBean> areas = new ArrayList<AreaBean>();
		try {
			AreaResponseBean resp;
			int pageNo = 0;
			do {
				AreaRequestBean request = new AreaRequestBean(context);
				request.cityId = cityId;
				// Pages start at 0, and the post-increment sends the current page number while
				// readying the next one.
				request.pageNo = pageNo++;
				resp = BusinessFactory.getTransferNetImpl(context).getAreaList(request);
				if (!"1".equals(resp.result)) {
					return false;
				}
				if (resp.bigArea != null) {
					areas.addAll(resp.bigArea);
				}
				if (resp.smallArea != null) {
					areas.addAll(resp.smallArea);
				}
			} while ("0".equals(resp.end));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// This point is reached only after a page whose end field is not "0". A null end also
		// stops the loop.
		return DaoFactory.getAreaDao(context).savaSyncData(areas, cityId);
	}
}
