/*
 * Settings screen: five rows open the update check, the feedback SDK and the help, feedback and
 * about screens, and two check boxes save the sound and vibration choices to preferences as "1" or
 * "0". At start it loads those choices, with sound on and vibration off by default, and shows the
 * installed version name. An update check makes the progress bar visible and replaces the version
 * text. The update and download callbacks end the check by posting message 7, and the handler then
 * restores the text and hides the bar.
 */
package com.peldevex.housetransfer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.util.HouseUtil;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AC_Setup extends Activity implements View.OnClickListener{
	RelativeLayout layout_checkVersion,layout_advise,layout_about,layout_help,layout_feedBack;
	ProgressBar img_versionUpdate;				//版本更新
	TextView txt_titleName,txt_versionName;
	CheckBox soundCheckBox,vibrateCheckBox;				//声音和震动
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_setup);
		HouseUtil.showBackButton(this);						//返回按钮
		txt_titleName = (TextView)findViewById(R.id.title);
		txt_titleName.setText(R.string.setup);
		// Each row registers this activity as its listener, so onClick handles all five clicks by
		// view id.
		layout_checkVersion = (RelativeLayout)findViewById(R.id.layout_checkVersion);
		layout_checkVersion.setOnClickListener(this);
		layout_advise  = (RelativeLayout)findViewById(R.id.layout_advise);
		layout_advise.setOnClickListener(this);
		layout_about  = (RelativeLayout)findViewById(R.id.layout_about);
		layout_about.setOnClickListener(this);
		layout_help  = (RelativeLayout)findViewById(R.id.layout_help);
		layout_help.setOnClickListener(this);
		layout_feedBack  = (RelativeLayout)findViewById(R.id.layout_feedback);
		layout_feedBack.setOnClickListener(this);
		
		
		
		/*----------------声音震动设置☆★☆★☆★☆★☆★☆★☆★☆★☆★☆★☆★☆★☆*/
		
		txt_versionName = (TextView)findViewById(R.id.txt_versionName);
		img_versionUpdate = (ProgressBar)findViewById(R.id.img_versionUpdate);
		soundCheckBox = (CheckBox) findViewById(R.id.checkBox01); 
		// These listeners are attached before the saved values are applied below, so a setChecked
		// call that changes a box's state also writes that value back to preferences.
		soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            
            @Override  
            public void onCheckedChanged(CompoundButton buttonView,  
                    boolean isChecked) { 
            	// The value is stored as the string "1" or "0", not a boolean, and the loading
            	// code below compares it against "1".
            	HouseUtil.setPreferences(AC_Setup.this, "isSound",isChecked?"1":"0");
            }  
        });
		vibrateCheckBox = (CheckBox) findViewById(R.id.checkBox02);
		vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
            
            @Override  
            public void onCheckedChanged(CompoundButton buttonView,  
                    boolean isChecked) {  
            	HouseUtil.setPreferences(AC_Setup.this, "isVibrate",isChecked?"1":"0");
            }  
        });
		// getPreferences must return a non-null string here, since equals is called on its result;
		// an empty string means no value has been saved yet.
		String s1 = HouseUtil.getPreferences(this, "isSound");
		if(s1.equals(""))s1="1";					//默认是铃声提示
		soundCheckBox.setChecked(s1.equals("1"));
		String s2 = HouseUtil.getPreferences(this, "isVibrate");
		if(s2.equals(""))s2="0";					//默认不震动
		vibrateCheckBox.setChecked(s2.equals("1"));
		
		/*---------------------------------------------------------------------*/
		/**
		 * 版本更新
		 */
		UmengUpdateAgent.setUpdateOnlyWifi(false); // 非Wifi下是否提示更新
		// Both download outcomes post message 7, so the bar is hidden and the version text
		// restored whether or not the file downloaded; a failure also shows a toast.
		UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {

			@Override
			public void OnDownloadEnd(int result) {
				if (result == 1) {
					handler.sendEmptyMessage(7);
				} else {
					handler.sendEmptyMessage(7);
					Toast.makeText(AC_Setup.this, "更新文件下载失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Fills the version label at startup; message 7 calls it again to replace the in-progress
		// text.
		getVesionName();
	}
	@Override
	public void onClick(View v) {
		// layout_advise opens the Umeng feedback SDK, while layout_feedback starts the app's own
		// AC_FeedBack screen.
		switch (v.getId()) {
		case R.id.layout_checkVersion:
			versionUpdate();									//点击版本更新
			break;
		case R.id.layout_advise:
			UMFeedbackService.openUmengFeedbackSDK(this);
			break;
		case R.id.layout_help:
			Intent intent1 = new Intent(AC_Setup.this,AC_Help.class);
			startActivity(intent1);
			break;
		case R.id.layout_feedback:	
			Intent intent2 = new Intent(AC_Setup.this,AC_FeedBack.class);
			startActivity(intent2);	
			break;
		case R.id.layout_about:
			Intent intent3 = new Intent(AC_Setup.this,AC_HouseTransfer_about.class);
			startActivity(intent3);	
			break;

		default:
			break;
		}
	}
	/**
	 * 获取主要的VESION NAME
	 */
	private void getVesionName() {
		try {
			// Looks up this app's own package with no flags and shows its versionName after the
			// fixed prefix; on any exception the stack trace is printed and the label keeps its
			// current text.
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			String app_name = pi.versionName;
			txt_versionName.setText("当前版本："+app_name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Created in a field initializer with no Looper argument, so handleMessage runs on the thread
	 * that constructs the activity. Message 7 ends an update check: it restores the version label
	 * and hides the progress bar, which lets versionUpdate start again.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 7:
				getVesionName();
				img_versionUpdate.setVisibility(View.GONE);
				break;
			case 0:
				// Cases 0, 1 and 2 show msg.obj as a short toast only when it is non-null.
				if (msg.obj != null) {
					Toast.makeText(AC_Setup.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
			case 1:
				if (msg.obj != null) {
					Toast.makeText(AC_Setup.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (msg.obj != null) {
					Toast.makeText(AC_Setup.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
				}
				break;


			}
		}
	};
	
	/**
	 * 检测更新
	 */
	
	private void versionUpdate(){
		
		//点击更新监听
		if (img_versionUpdate.getVisibility() == View.GONE) {
			// The progress bar doubles as a busy flag: it is made visible here and only message 7
			// hides it, so the GONE test above ignores taps while a check is running.
			img_versionUpdate.setVisibility(View.VISIBLE);

			txt_versionName.setText("正在更新，请稍候...");
			UmengUpdateAgent.update(this);
			// Auto-popup is turned off, so an available update is shown only through
			// showUpdateDialog in case 0 of the listener below.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
					// Each handled status sends message 7 after its dialog or toast, ending the
					// busy state; status 0 passes updateInfo to the update dialog.
					switch (updateStatus) {
					case 0: 		// has update
						UmengUpdateAgent.showUpdateDialog(AC_Setup.this,updateInfo);
						handler.sendEmptyMessage(7);
						break;
					case 1: 		// has no update
						Toast.makeText(AC_Setup.this, "您使用的软件已经是最新版本！", Toast.LENGTH_LONG).show();
						handler.sendEmptyMessage(7);
						break;
					case 2: 		// none wifi
						Toast.makeText(AC_Setup.this,"为节省流量，系统只要在WIFI网络下才可以进行版本升级操作！", Toast.LENGTH_LONG).show();
						handler.sendEmptyMessage(7);
						break;
					case 3:			// time out
						Toast.makeText(AC_Setup.this, "网络连接超时，请重试！",Toast.LENGTH_LONG).show();
						handler.sendEmptyMessage(7);
						break;
					}
				}
			});
		}
	}
}
