/*
 * Builds a new AreaDao or PhoneNumberDao on each call, passing the given context on; nothing is
 * cached.
 */
package com.peldevex.housetransfer.factory;

import android.content.Context;

import com.peldevex.housetransfer.dao.AreaDao;
import com.peldevex.housetransfer.dao.PhoneNumberDao;

public class DaoFactory {
	public static AreaDao getAreaDao(Context context) {
		return new AreaDao(context);
	}

	public static PhoneNumberDao getPhoneNumberDao(Context context) {
		return new PhoneNumberDao(context);
	}
}
