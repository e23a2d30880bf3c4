/*
 * At startup, reads the app's display label, stores it in a public field and prints it to standard
 * output.
 */
package com.peldevex.housetransfer;

import android.app.Application;
import android.content.pm.ApplicationInfo;

public class HouseAplication extends Application{
	/**
	 * Stays null until onCreate has run.
	 */
	public String appName;

	@Override
	public void onCreate() {
		super.onCreate();
		ApplicationInfo appInfo = getApplicationInfo();
        appName = appInfo.loadLabel(getPackageManager()).toString();
        System.out.println("app="+appName);
	}
	

}
