/*
 * Shows the static help layout, sets its title from a string resource and adds the shared back
 * button through HouseUtil.
 */
package com.peldevex.housetransfer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.util.HouseUtil;

/**
 * 帮助界面
 */
public class AC_Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_help);
		((TextView) findViewById(R.id.title)).setText(R.string.help);

		HouseUtil.showBackButton(this);
	}

}
