/*
 * Activity that shows the main layout and keeps a reference to the SoftView it contains, without
 * using it any further.
 */
package com.sybenix.softtools;

import android.app.Activity;
import android.os.Bundle;

public class DemoActivity extends Activity
{
	SoftView sfView; 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        //获取SoftView外壳
        sfView= (SoftView) findViewById(R.id.softview);
        
        
    }
	

}
