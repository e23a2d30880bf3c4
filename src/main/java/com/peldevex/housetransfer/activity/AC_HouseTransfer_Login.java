/*
 * Lets the user either log in or register, using a radio group that swaps two form layouts, and
 * returns the outcome to the calling activity. The caller passes cityId and a cityable flag; when
 * cityable is true, both forms get a city spinner whose selection rewrites cityId. A button click
 * runs checkInfo for the field checks, then loginOrRegister, which hides the button, shows a
 * waiting hint and sends the request on a worker thread. The Handler restores the button; on
 * success it stores the user and username, sets result code 1 with cityId and finishes.
 */
package com.peldevex.housetransfer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.bean.LoginRequestBean;
import com.peldevex.housetransfer.bean.LoginResponseBean;
import com.peldevex.housetransfer.bean.RegisterRequestBean;
import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.factory.BusinessFactory;
import com.peldevex.housetransfer.util.HouseUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AC_HouseTransfer_Login extends Activity implements View.OnClickListener {
	LinearLayout layout_login, layout_register, layout_loginHint, layout_registerHint;
	RadioGroup radioGroup01;
	Button btn_login, btn_register;

	EditText et_loginUser, et_loginPwd;
	EditText et_registerUser, et_registerPwd, et_registerPhone;
	/**
	 * Trimmed copies of the input, filled by checkInfo on the UI thread and read later by the
	 * worker threads.
	 */
	String registerUser, registerPwd, registerPhone;
	String loginUser, loginPwd;
	Spinner logincitySpinner = null;
	Spinner registerCitySpinner = null;
	private SpinnerAdapter citySpinnerAdapter = null;

	/**
	 * Defaults to true when the launching intent omits the extra; false hides both city rows and
	 * leaves cityId as passed in.
	 */
	boolean cityable = true;

	/**
	 * Runs on the UI thread; whichever form was waiting gets its button back before the message is
	 * handled. what 0 shows the server error or a fallback string, 1 follows a login and 2 a
	 * registration.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (layout_loginHint.getVisibility() == View.VISIBLE) {
				btn_login.setVisibility(View.VISIBLE);
				layout_loginHint.setVisibility(View.GONE);
			}
			if (layout_registerHint.getVisibility() == View.VISIBLE) {
				btn_register.setVisibility(View.VISIBLE);
				layout_registerHint.setVisibility(View.GONE);
			}
			switch (msg.what) {
			case 0:
				if (msg.obj != null)
					Toast.makeText(AC_HouseTransfer_Login.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(AC_HouseTransfer_Login.this, R.string.downloading_err, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (msg.obj != null) {
					UserBean userBean = (UserBean) msg.obj;
					// Saves the returned user so other screens see a login, remembers the name so
					// init can prefill it next time, and hands cityId back with result code 1.
					HouseUtil.setLastLoginUserBean(AC_HouseTransfer_Login.this, userBean);
					HouseUtil.setPreferences(AC_HouseTransfer_Login.this, "login_form_userName", et_loginUser.getText().toString());
					Intent i = new Intent();
					i.putExtra("cityId", cityId);
					setResult(1, i);
					finish();
				}

				break;
			case 2:
				if (msg.obj != null) {
					UserBean userBean = (UserBean) msg.obj;
					// Same as the login case, but the remembered name comes from the register
					// form.
					HouseUtil.setLastLoginUserBean(AC_HouseTransfer_Login.this, userBean);
					HouseUtil.setPreferences(AC_HouseTransfer_Login.this, "login_form_userName", et_registerUser.getText().toString());
					Intent i = new Intent();
					i.putExtra("cityId", cityId);
					setResult(1, i);
					finish();
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Null if the intent has no cityId extra; the spinner listener overwrites it with the selected
	 * row's id.
	 */
	protected String cityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		Intent i = getIntent(); // 获取Intent对象
		if (i != null) {
			cityId = i.getStringExtra("cityId");
			cityable = i.getBooleanExtra("cityable", true);
		}
		setContentView(R.layout.ac_login);
		init();
		radioGroup01.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_login:
					layout_login.setVisibility(View.VISIBLE);
					layout_register.setVisibility(View.GONE);
					break;
				case R.id.rb_register:
					layout_login.setVisibility(View.GONE);
					layout_register.setVisibility(View.VISIBLE);
					break;
				}
			}
		});
	}

	private void init() {

		layout_login = (LinearLayout) findViewById(R.id.layout_login);
		layout_register = (LinearLayout) findViewById(R.id.layout_register);
		layout_loginHint = (LinearLayout) findViewById(R.id.layout_loginHint);
		layout_registerHint = (LinearLayout) findViewById(R.id.layout_registerHint);

		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);

		et_loginUser = (EditText) findViewById(R.id.et_loginUser);
		// Prefills the last successful username saved by the Handler.
		et_loginUser.setText(HouseUtil.getPreferences(this, "login_form_userName"));

		et_loginPwd = (EditText) findViewById(R.id.et_loginPwd);

		et_registerUser = (EditText) findViewById(R.id.et_registerUser);
		et_registerPwd = (EditText) findViewById(R.id.et_registerPwd);
		et_registerPhone = (EditText) findViewById(R.id.et_registerPhone);
		radioGroup01 = (RadioGroup) findViewById(R.id.radioGroup01);

		logincitySpinner = (Spinner) findViewById(R.id.et_loginCity);

		registerCitySpinner = (Spinner) findViewById(R.id.et_registerCity);
		if (!cityable) {
			findViewById(R.id.logincitySpinnerline).setVisibility(View.GONE);
			findViewById(R.id.registerCitySpinnerline).setVisibility(View.GONE);
		} else {
			// One adapter over HouseUtil.getCityData() backs both spinners and displays each row's
			// "cn" value.
			citySpinnerAdapter = new SimpleAdapter(

					this, HouseUtil.getCityData(), R.layout.dropdownitem_spcusstatus, new String[] { "cn" }, new int[] { R.id.spinnerTextView01 });
			registerCitySpinner.setAdapter(citySpinnerAdapter);
			logincitySpinner.setAdapter(citySpinnerAdapter);
			// Spinner positions are taken to equal city id minus one, so cityId "3" selects
			// position 2. A null or non-numeric cityId makes parseInt throw; the exception is
			// ignored and the default selection stays.
			try {
				registerCitySpinner.setSelection(Integer.parseInt(cityId) - 1);
				logincitySpinner.setSelection(Integer.parseInt(cityId) - 1);
			} catch (Exception e) {
			}
			AdapterView.OnItemSelectedListener listner = new Spinner.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Both spinners share this listener, so whichever changed last sets cityId.
					// The row's "id" value, not its position, becomes the value sent with the
					// request.
					HashMap<String, String> itemdata = (HashMap<String, String>) citySpinnerAdapter.getItem(position);
					cityId = itemdata.get("id");
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}

			};
			logincitySpinner.setOnItemSelectedListener(listner);
			registerCitySpinner.setOnItemSelectedListener(listner);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			checkInfo(v);
			break;
		case R.id.btn_register:
			checkInfo(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with a toast. After trimming,
	 * usernames need at least 2 characters and passwords at least 6; for example, "ab" with
	 * "12345" fails only on the password length.
	 */
	private void checkInfo(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			loginUser = et_loginUser.getText().toString().trim();
			loginPwd = et_loginPwd.getText().toString().trim();

			if (loginUser.equals("")) {
				Toast.makeText(AC_HouseTransfer_Login.this, "请填入用户名", Toast.LENGTH_LONG).show();
				return;
			}
			if (loginUser.length() <= 1) {
				Toast.makeText(AC_HouseTransfer_Login.this, "用户名长度不能少于2位", Toast.LENGTH_LONG).show();
				return;
			}
			if (loginPwd.equals("")) {
				Toast.makeText(AC_HouseTransfer_Login.this, "请填入密码", Toast.LENGTH_LONG).show();
				return;
			}
			if (loginPwd.length() < 6) {
				Toast.makeText(AC_HouseTransfer_Login.this, "密码长度不能少于6位", Toast.LENGTH_LONG).show();
				return;
			}
			loginOrRegister(v);
			break;
		case R.id.btn_register:
			registerUser = et_registerUser.getText().toString().trim();
			registerPwd = et_registerPwd.getText().toString().trim();
			registerPhone = et_registerPhone.getText().toString().trim();

			if (registerUser.equals("")) {
				Toast.makeText(AC_HouseTransfer_Login.this, "请填入用户名", Toast.LENGTH_LONG).show();
				return;
			}
			if (registerUser.length() <= 1) {
				Toast.makeText(AC_HouseTransfer_Login.this, "用户名长度不能少于2位", Toast.LENGTH_LONG).show();
				return;
			}
			if (registerPhone.equals("")) {
				Toast.makeText(AC_HouseTransfer_Login.this, "请填入手机号", Toast.LENGTH_LONG).show();
				return;
			}
			// Registration also requires a phone number accepted by isMobile below.
			if (!isMobile(registerPhone)) {
				Toast.makeText(AC_HouseTransfer_Login.this, "手机号码格式不合法", Toast.LENGTH_LONG).show();
				return;
			}
			if (registerPwd.equals("")) {
				Toast.makeText(AC_HouseTransfer_Login.this, "请填入密码", Toast.LENGTH_LONG).show();
				return;
			}
			if (registerPwd.length() < 6) {
				Toast.makeText(AC_HouseTransfer_Login.this, "密码长度不能少于6位", Toast.LENGTH_LONG).show();
				return;
			}
			loginOrRegister(v);
			break;
		default:
			break;
		}

	}

	private void loginOrRegister(View v) {
		// Called with the cityId current at click time, before either worker thread starts.
		HouseUtil.setServerUrl(cityId);
		switch (v.getId()) {
		case R.id.btn_login:
			// The button stays hidden until the Handler gets a reply, so a second submission can't
			// be made in the meantime.
			btn_login.setVisibility(View.GONE);
			layout_loginHint.setVisibility(View.VISIBLE);

			new Thread() {
				@Override
				public void run() {
					LoginRequestBean loginRequest = new LoginRequestBean(AC_HouseTransfer_Login.this);
					loginRequest.loginName = loginUser;
					loginRequest.cityId = cityId;
					// The request carries only the encoded form of the password.
					loginRequest.password = HouseUtil.encodeUseXORS(loginPwd);

					try {
						Message msg = handler.obtainMessage();
						LoginResponseBean loginResponse = BusinessFactory.getTransferNetImpl(AC_HouseTransfer_Login.this).login(loginRequest);
						// Only result "1" counts as success and passes userInfo to the Handler.
						// Other results send the server's error text, and exceptions send an empty
						// what 0, which shows the downloading_err string.
						if (loginResponse.result.equals("1")) {
							msg.what = 1;
							msg.obj = loginResponse.userInfo;
						} else {
							msg.what = 0;
							msg.obj = loginResponse.error;
						}
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}

				}
			}.start();
			break;
		case R.id.btn_register:
			btn_register.setVisibility(View.GONE);
			layout_registerHint.setVisibility(View.VISIBLE);

			new Thread() {
				@Override
				public void run() {
					RegisterRequestBean registerRequest = new RegisterRequestBean(AC_HouseTransfer_Login.this);
					registerRequest.userid = registerUser;
					registerRequest.password = HouseUtil.encodeUseXORS(registerPwd);
					registerRequest.mobile = registerPhone;
					registerRequest.cityId = cityId;
					try {
						Message msg = handler.obtainMessage();
						LoginResponseBean loginResponse = BusinessFactory.getTransferNetImpl(AC_HouseTransfer_Login.this).registerUser(
								registerRequest);
						if (loginResponse.result.equals("1")) {
							// what 2 tells the Handler to remember the name from the register
							// form.
							msg.what = 2;
							msg.obj = loginResponse.userInfo;
						} else {
							msg.what = 0;
							msg.obj = loginResponse.error;
						}
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(0);
					}

				}
			}.start();
			break;
		default:
			break;
		}

	}

	/**
	 * 验证手机号码的正则表达式
	 */
	public boolean isMobile(final String str) {
		// Accepts exactly 11 digits starting with 1 and then 3 to 9; for example, "13912345678"
		// matches, while "12912345678" or a 10-digit number does not.
		Pattern pattern = Pattern.compile("^(1[3-9][0-9])\\d{8}$");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the call in onResume so the analytics agent records when this screen is left
		// and shown again.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
