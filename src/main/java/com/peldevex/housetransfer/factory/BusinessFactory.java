/*
 * Hands out the server interface: each call returns a new TransferNetImpl typed as
 * TransferNetInterface.
 */
package com.peldevex.housetransfer.factory;

import android.content.Context;

import com.peldevex.housetransfer.impl.TransferNetImpl;
import com.peldevex.housetransfer.interf.TransferNetInterface;

public class BusinessFactory {
	public static TransferNetInterface getTransferNetImpl(Context context) {
		return new TransferNetImpl();
	}
}
