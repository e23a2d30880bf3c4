/*
 * Shows the about screen with its title, the installed app version read from the package manager
 * and a back button, and reports pause and resume to the analytics agent.
 */
package com.peldevex.housetransfer.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.util.HouseUtil;
import com.umeng.analytics.MobclickAgent;

public class AC_HouseTransfer_about extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_about);

		((TextView) findViewById(R.id.title)).setText(R.string.about);
		TextView tVersion = (TextView) findViewById(R.id.versionText);
		
		 String vName;
		try {
			// If the package lookup fails, the version text keeps its layout value and only the
			// stack trace is printed.
			vName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tVersion.setText("版本："+ vName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		HouseUtil.showBackButton(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
