/*
 * Shows the details of one house listing, for sale or for rent, and lets the user reveal and dial
 * its contact number. onCreate reads the house id and type, then downLoadDetail fetches the
 * listing on a background thread and posts the outcome to handler. The handler acts on a message
 * only while the activity is running; otherwise it keeps a copy for onResume. showData fills the
 * views, wires the watch-phone button to getPhone, and shows a number already stored for this
 * house. getPhone needs a logged-in user, fetches and stores the number on another thread, and
 * reports back through handler codes 10, 11 or 12.
 */
package com.peldevex.housetransfer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.bean.HouseBean;
import com.peldevex.housetransfer.bean.HouseDetailRequestBean;
import com.peldevex.housetransfer.bean.HouseDetailResponseBean;
import com.peldevex.housetransfer.bean.PhoneNumberBean;
import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.bean.UserPhoneRequestBean;
import com.peldevex.housetransfer.bean.UserPhoneResponseBean;
import com.peldevex.housetransfer.dao.PhoneNumberDao;
import com.peldevex.housetransfer.factory.BusinessFactory;
import com.peldevex.housetransfer.factory.DaoFactory;
import com.peldevex.housetransfer.interf.TransferNetInterface;
import com.peldevex.housetransfer.util.HouseUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

@SuppressLint("HandlerLeak")
public class AC_HouseTransfer_info extends Activity implements OnClickListener {

	/**
	 * Set in onCreate and used by both background threads for the detail and phone requests.
	 */
	TransferNetInterface transferImpl = null;

	/**
	 * Written by the download thread before it sends message 0, so showData reads it on the main
	 * thread only after it is set.
	 */
	HouseBean house = null;
	String houseId = null;
	/**
	 * "1" means a sale listing throughout this class; any other value is rendered as a rental.
	 */
	String houseType = null;
	/**
	 * True between onResume and onPause; handler checks it to decide whether to act on a message
	 * now or keep it.
	 */
	boolean running = false;
	/**
	 * Filled either from the local store in showData or from the network in getPhone; showPhone
	 * and its call listener read it.
	 */
	PhoneNumberBean phoneNumberBean = null;
	PhoneNumberDao phoneNumberDao;
	ProgressDialog pd = null;
	/**
	 * download_line, phonelinear and showPhone are looked up only in showData, so handler cases 10
	 * to 12 and getPhone rely on showData having run first.
	 */
	View download_line = null;
	View phonelinear = null;
	View showPhone = null;
	ProgressBar downLoadImage = null;
	/**
	 * Holds a copy made with Message.obtain, because the Looper recycles the original once
	 * handleMessage returns.
	 */
	Message pausedMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_info);

		transferImpl = BusinessFactory.getTransferNetImpl(this);

		String[] ss = getIntent().getStringArrayExtra("strs");

		// The extra must hold exactly two strings, the house id then the type; anything else only
		// shows an error toast and nothing is downloaded.
		if (ss != null && ss.length == 2) {
			this.houseId = ss[0];
			this.houseType = ss[1];
			((TextView) this.findViewById(R.id.title)).setText(houseType.equals("1") ? "出售详情" : "出租详情");
			if (HouseUtil.getNetState(this)) {
				downLoadDetail();
			} else {
				Toast.makeText(this, this.getResources().getString(R.string.network_err), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "错误的参数!", Toast.LENGTH_LONG).show();
		}

		// Assigned after the download thread starts, but showData runs from a handler message on
		// the main thread after onCreate returns, so the dao is set by then.
		phoneNumberDao = DaoFactory.getPhoneNumberDao(this);
		this.findViewById(R.id.goback).setOnClickListener(this);
		this.findViewById(R.id.setting).setOnClickListener(this);

	}

	private void downLoadDetail() {
		showProgressDialog("正在下载房屋信息....");
		final HouseDetailRequestBean request = new HouseDetailRequestBean(this);
		request.houseid = houseId;
		request.stype = houseType;

		new Thread() {
			public void run() {
				try {
					HouseDetailResponseBean res = transferImpl.getHouseDetail(request);
					house = res.house;
					// Result "1" maps to what 0, which shows the data; any other result maps to
					// what 2, with the server's error text as obj.
					Message message = handler.obtainMessage(res.result.equals("1") ? 0 : 2, res.error);
					handler.sendMessage(message);
				} catch (Exception e) {
					Message msg = handler.obtainMessage();
					msg.what = 2;
					msg.obj = getResources().getString(R.string.downloading_err);
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			};
		}.start();
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// A message that arrives while the activity is paused is kept and handled again at
			// onResume, but the progress dialog is still dismissed first.
			if (!running) {
				pausedMessage = Message.obtain(msg);
			} else {
				switch (msg.what) {
				case 0:
					showData();
					break;

				case 2:
					if (msg.obj != null) {
						Toast.makeText(AC_HouseTransfer_info.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
					}
					break;
				case 8:
					showDownloadProgress();
					break;
				// A number was fetched: the progress row is hidden and the phone row is shown
				// before showPhone fills it.
				case 10:
					if (downLoadImage != null) {
						downLoadImage.setVisibility(View.GONE);
					}
					download_line.setVisibility(View.GONE);
					phonelinear.setVisibility(View.VISIBLE);

					showPhone();
					break;
				case 11:
					if (downLoadImage != null) {
						downLoadImage.setVisibility(View.GONE);
					}
					Toast.makeText(AC_HouseTransfer_info.this, "下载信息失败", Toast.LENGTH_LONG).show();
					download_line.setVisibility(View.GONE);
					showPhone.setVisibility(View.VISIBLE);
					break;
				// The server refused the request: its error text is shown and the watch-phone
				// button comes back so the user can retry.
				case 12:
					if (downLoadImage != null) {
						downLoadImage.setVisibility(View.GONE);
					}
					if (msg.obj != null) {
						Toast.makeText(AC_HouseTransfer_info.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
					}
					download_line.setVisibility(View.GONE);
					showPhone.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		};
	};

	/**
	 * With a saved login whose userid is not empty, the watch-phone button is hidden while the
	 * request runs so it cannot be tapped again; otherwise the login screen opens instead.
	 */
	private void getPhone() {
		UserBean user = HouseUtil.getLastLoginUserBean(this);
		if (user != null && !user.userid.equals("")) {
			showPhone.setVisibility(View.GONE);
			showDownloadProgress();
			new Thread() {
				public void run() {
					UserPhoneRequestBean request = new UserPhoneRequestBean(AC_HouseTransfer_info.this);
					request.houseid = houseId;
					request.stype = houseType;
					try {
						UserPhoneResponseBean result = transferImpl.getHousePhone(request);
						if (result.result.equals("1")) {
							phoneNumberBean = result.phone;
							// Only a number is stored. Message 11 brings back the watch-phone button.
							if (phoneNumberBean != null && !phoneNumberBean.phone.equals("")) {
								phoneNumberDao.add(phoneNumberBean);
								handler.sendEmptyMessage(10);
							} else {
								handler.sendEmptyMessage(11);
							}
						} else {
							Message msg = handler.obtainMessage(12, result.error);
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(11);
					}

				};
			}.start();
		} else {
			// 跳转到登陆界面
			String cityId = HouseUtil.getPreferences(AC_HouseTransfer_info.this, "cityId");
			// With no stored city preference, the login screen gets city id "1" and is told not to
			// let the city be chosen.
			if(cityId==null || cityId.equals("")){
				cityId = "1";
			}
			Intent loginIntent = new Intent(this, AC_HouseTransfer_Login.class);
			loginIntent.putExtra("cityable", false);
			loginIntent.putExtra("cityId", cityId);
			startActivity(loginIntent);
		}
	}

	/**
	 * 显示下载进度
	 */
	private void showDownloadProgress() {
		// Caches the progress bar in downLoadImage so later handler cases can hide it.
		download_line.setVisibility(View.VISIBLE);
		downLoadImage = (ProgressBar) download_line.findViewById(R.id.downimg);
		downLoadImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills in the name and number and makes the phone row dial it with ACTION_CALL.
	 */
	private void showPhone() {
		((TextView) findViewById(R.id.phone_customerName)).setText(phoneNumberBean.customerName);
		((TextView) findViewById(R.id.phone_phone)).setText(phoneNumberBean.phone);
		// 点击电话拨号界面
		findViewById(R.id.phonelinear).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Reads phoneNumberBean when tapped, not when the listener is set.
					Uri tel = Uri.parse("tel:" + phoneNumberBean.phone);

					Intent i = new Intent(Intent.ACTION_CALL, tel);
					startActivity(i);
				} catch (Exception e) {
					// startActivity can throw, for example a SecurityException without the call
					// permission; the user then sees a toast instead of a crash.
					Toast.makeText(AC_HouseTransfer_info.this, "无法拨打电话", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// running is set before the replay so the kept message is acted on rather than stored
		// again, and it is cleared afterwards so it runs only once.
		running = true;
		if (pausedMessage != null) {
			handler.handleMessage(pausedMessage);
			pausedMessage = null;
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		running = false;
		MobclickAgent.onPause(this);
	}

	/**
	 * Fills every field from house, switching between sale and rental layouts on houseType, then
	 * sets up the phone section.
	 */
	void showData() {
		((TextView) this.findViewById(R.id.houseTitle)).setText(house.title);
		((TextView) this.findViewById(R.id.house_createTime)).setText(house.createTime);
		if (houseType.equals("1")) {// 出售信息

			this.findViewById(R.id.house_sale_type).setVisibility(View.VISIBLE);
			this.findViewById(R.id.house_rent_type).setVisibility(View.GONE);
			// A price of "0" is shown as negotiable text instead of a number.
			if (house.price.equals("0")) {
				((TextView) this.findViewById(R.id.house_price)).setText("面议");
			} else {
				((TextView) this.findViewById(R.id.house_price)).setText(house.price + "万元");
				((TextView) this.findViewById(R.id.house_rent_info)).setText("");

				try {
					DecimalFormat fnum = new DecimalFormat("##0.00 ");
					// The price is in units of 10,000 yuan and the area is in square metres. For
					// example, price "120" and area "80" give 1200000 / 80 = 15000.00 yuan per
					// square metre. If either value fails to parse, or the area is 0, the unit price
					// line stays empty.
					float per = Integer.parseInt(house.price) * 10000 / Float.parseFloat(house.area);

					if (!Float.isInfinite(per)) {
						((TextView) this.findViewById(R.id.house_rent_info))
								.setText("(" + fnum.format(per) + "元/平米" + ")");
					}
				} catch (Exception e) {
				}

			}
			this.findViewById(R.id.snqk_Layout).setVisibility(View.GONE);

		} else {// 出租信息
			// Rentals hide the orientation and sale rows; the info line shows the dwelling type,
			// or a shared-rent default when it is empty, plus the payment term.
			this.findViewById(R.id.oriLayout).setVisibility(View.GONE);
			this.findViewById(R.id.house_sale_info_line).setVisibility(View.GONE);
			this.findViewById(R.id.house_sale_type).setVisibility(View.GONE);
			this.findViewById(R.id.house_rent_type).setVisibility(View.VISIBLE);
			if (house.price.equals("0")) {
				((TextView) this.findViewById(R.id.house_price)).setText("面议");
			} else {
				((TextView) this.findViewById(R.id.house_price)).setText(house.price + "/月");
			}

			((TextView) this.findViewById(R.id.house_rent_info)).setText("("
					+ ((house.domnustype != null && !house.domnustype.equals("")) ? house.domnustype : "合租") + "/"
					+ HouseUtil.getPaymentterm(house.paymentterm) + ")");

			((TextView) this.findViewById(R.id.house_snqk)).setText(house.equitment);
		}
		((TextView) this.findViewById(R.id.house_detailText)).setText(house.detailText);
		((TextView) this.findViewById(R.id.house_type)).setText(house.roomNum + "室");
		// The hall count is left out when it is "0"; roomNum "2" with hallNum "1" gives "2室1厅".
		if (!house.hallNum.equals("0")) {
			((TextView) this.findViewById(R.id.house_type)).append(house.hallNum + "厅");
		}
		// An area of "0" leaves the area view with the text it already had.
		if (!house.area.equals("0")) {
			((TextView) this.findViewById(R.id.house_area)).setText(house.area + " 平米");
		}
		((TextView) this.findViewById(R.id.houseNo)).setText(house.houseNo);
		// A non-numeric orientation makes parseInt throw, and the view then shows the
		// unknown-orientation text.
		try {
			((TextView) this.findViewById(R.id.houseori)).setText(HouseUtil.getOri(Integer.parseInt(house.houseori)));

		} catch (Exception e) {
			((TextView) this.findViewById(R.id.houseori)).setText("未知");
		}
		((TextView) this.findViewById(R.id.house_floor))
				.setText(house.profloor + "/" + house.floorNum + "层");
		// An unparseable fidelity leaves the rating bar unchanged.
		try {
			((RatingBar) this.findViewById(R.id.house_fidelity)).setRating(Float.parseFloat(house.fidelity));
		} catch (Exception e) {
		}
		// An unparseable build type passes -1 to HouseUtil.getBuildType.
		int buildtype = -1;
		try {
			buildtype = Integer.parseInt(house.buildType);
		} catch (Exception e) {
		}
		((TextView) this.findViewById(R.id.house_buildType)).setText(HouseUtil.getBuildType(buildtype));
		((TextView) this.findViewById(R.id.house_equity)).setText(house.equity);
		((TextView) this.findViewById(R.id.house_buildDate)).setText(house.buildDate);
		((TextView) this.findViewById(R.id.house_bigAreaName)).setText(house.bigAreaName);
		((TextView) this.findViewById(R.id.house_commName)).setText(house.commName);
		((TextView) this.findViewById(R.id.house_address)).setText(house.address);
		((TextView) this.findViewById(R.id.house_bigAreaName)).setText(house.bigAreaName);
		((TextView) this.findViewById(R.id.house_commName)).setText(house.commName);

		// These views are looked up here and later used by getPhone and the handler.
		phonelinear = this.findViewById(R.id.phonelinear);
		download_line = this.findViewById(R.id.download_line);
		showPhone = this.findViewById(R.id.watch_phone);
		showPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (houseId != null) {
					getPhone();
				}
			}
		});

		// A number already stored for this house is shown directly, with no network request.
		phoneNumberBean = phoneNumberDao.get(houseId);
		if (phoneNumberBean != null) {
			showPhone.setVisibility(View.GONE);
			if (downLoadImage != null) {
				downLoadImage.setVisibility(View.GONE);
			}
			download_line.setVisibility(View.GONE);
			phonelinear.setVisibility(View.VISIBLE);
			showPhone();
		}
	}

	/**
	 * Reuses one dialog across calls, changing only its message and showing it when it is not
	 * already on screen.
	 */
	private void showProgressDialog(String txt) {
		if (pd == null) {
			pd = new ProgressDialog(this);
		}
		pd.setMessage(txt);
		if (!pd.isShowing()) {
			pd.show();
		}
	}

	@Override
	public void onClick(View v) {
		// The back button finishes this screen; the settings button opens the setup screen on top
		// of it.
		switch (v.getId()) {
		case R.id.goback:
			finish();
			break;
		case R.id.setting:
			Intent i = new Intent(this,AC_Setup.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}
}
