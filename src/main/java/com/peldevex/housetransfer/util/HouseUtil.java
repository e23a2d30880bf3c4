/*
 * Gathers app-wide helpers that keep their state in one SharedPreferences file and in files under
 * the app's files directory. The stored user lives under "user_" plus each name in userKeys,
 * written by setLastLoginUserBean, read by getLastLoginUserBean and partly cleared by LogOut;
 * every preference access also records the application context so the no-argument
 * getLastLoginUserBean works. Other helpers map code numbers to Chinese labels, set the shared
 * server address by city, write the house and push-house caches, and schedule the repeating
 * new-house check.
 */
package com.peldevex.housetransfer.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.activity.AC_HouseTransfer_Login;
import com.peldevex.housetransfer.bean.HouseListCacheBean;
import com.peldevex.housetransfer.bean.HouseListResponseBean;
import com.peldevex.housetransfer.bean.HousePushListResponseBean;
import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.receiver.PushCheckReceiver;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class HouseUtil {
	/**
	 * 筛选时间段; getScreeningTime turns each into the start of its window.
	 */
	public static final String[] strTimes = new String[] { "一天内", "三天内", "一周内", "一个月内", "三个月内", "半年内" };
	/**
	 * Day counts for strTimes at the same index, so both arrays must keep the same length and
	 * order.
	 */
	private static final int[] screeningDays = new int[] { 1, 3, 7, 30, 90, 180 };
	/**
	 * Index plus one is the city id used by getCityData and getCityName.
	 */
	private static final String[] cityNames = new String[] { "北京", "上海", "广州" };
	private static final String[] oris = new String[] { "东", "南", "西", "北", "东南", "东北", "西南", "西北", "南北", "东西" };
	private static final String[] buildTypes = new String[] { "多层", "高层", "小高层", "别墅", "平房" };
	private static final String[] paymentTerms = new String[] { "月付", "季付", "半年付", "年付" };
	/**
	 * The server's result for a token that is refused or expired.
	 */
	public static final String TOKEN_INVALID = "-1";
	private static final String XOR_KEY = "house";
	private static final String PREFERENCES = "house";
	private static final String HOUSE_CACHE = "housecache";
	private static final String PUSH_HOUSE_CACHE = "pushhousecache";
	/**
	 * Five minutes in milliseconds: 300000.
	 */
	private static final long PUSH_INTERVAL = 5 * 60 * 1000;
	/**
	 * Same order as the values array in setLastLoginUserBean; each is stored under "user_" plus
	 * the name.
	 */
	private static final String[] userKeys = new String[] { "innerVersion", "cityId", "globalId", "userid", "auth",
			"imei", "status", "token" };
	/**
	 * The application context of the last call that passed one, for getLastLoginUserBean().
	 */
	private static Context appContext;

	private static SharedPreferences preferences(Context context) {
		// Every getter and setter here passes through this, so the no-argument
		// getLastLoginUserBean can read nothing before the first such call.
		appContext = context.getApplicationContext();
		return appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static String getPreferences(Context context, String key) {
		// A missing key reads as "", never null.
		return preferences(context).getString(key, "");
	}

	public static void setPreferences(Context context, String key, String value) {
		// commit writes before returning, so a following read sees the value.
		preferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Null until a user has been stored; after LogOut the user stays with an empty userid.
	 */
	public static UserBean getLastLoginUserBean(Context context) {
		SharedPreferences sp = preferences(context);
		// user_userid marks a stored user; LogOut empties it but keeps the key.
		if (!sp.contains("user_userid")) {
			return null;
		}
		UserBean user = new UserBean();
		user.innerVersion = sp.getString("user_innerVersion", "");
		user.cityId = sp.getString("user_cityId", "");
		user.globalId = sp.getString("user_globalId", "");
		user.userid = sp.getString("user_userid", "");
		user.auth = sp.getString("user_auth", "");
		user.imei = sp.getString("user_imei", "");
		user.status = sp.getString("user_status", "");
		user.token = sp.getString("user_token", "");
		return user;
	}

	public static UserBean getLastLoginUserBean() {
		return appContext == null ? null : getLastLoginUserBean(appContext);
	}

	/**
	 * A bean without cityId keeps the city of the stored user.
	 */
	public static void setLastLoginUserBean(Context context, UserBean user) {
		UserBean last = getLastLoginUserBean(context);
		// Null and "" both count as no city.
		if ((user.cityId == null || user.cityId.equals("")) && last != null) {
			user.cityId = last.cityId;
		}
		String[] values = new String[] { user.innerVersion, user.cityId, user.globalId, user.userid, user.auth,
				user.imei, user.status, user.token };
		SharedPreferences.Editor editor = preferences(context).edit();
		for (int i = 0; i < userKeys.length; i++) {
			// Null fields are stored as "".
			editor.putString("user_" + userKeys[i], values[i] == null ? "" : values[i]);
		}
		editor.commit();
	}

	public static void LogOut(Context context) {
		// Only userid, auth and token are cleared; cityId and the rest stay, so the login screen
		// can still open on the same city.
		preferences(context).edit().putString("user_userid", "").putString("user_auth", "")
				.putString("user_token", "").commit();
	}

	/**
	 * A refused token logs out, then tells the user and opens the login screen on the main thread.
	 */
	public static String checkLoginToken(String result, String error, final Context context) {
		if (TOKEN_INVALID.equals(result)) {
			LogOut(context);
			// Posted to the main looper so callers on a worker thread can use this; the toast and
			// the activity start run there.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.pop_msg_notvalidate, Toast.LENGTH_LONG).show();
					Intent intent = new Intent(context, AC_HouseTransfer_Login.class);
					intent.putExtra("cityId", getLastLoginUserBean(context).cityId);
					// Needed because the context may be an application context rather than an
					// activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			});
		}
		return result;
	}

	public static String checkLoginTokenNoWindow(String result, String error, Context context) {
		// Same logout as checkLoginToken, with no toast and no login screen.
		if (TOKEN_INVALID.equals(result)) {
			LogOut(context);
		}
		return result;
	}

	/**
	 * 运营城市: "id" is "1".."n" in this order, "cn" the name.
	 */
	public static List<HashMap<String, String>> getCityData() {
		List<HashMap<String, String>> cities = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < cityNames.length; i++) {
			HashMap<String, String> city = new HashMap<String, String>();
			city.put("id", String.valueOf(i + 1));
			city.put("cn", cityNames[i]);
			cities.add(city);
		}
		return cities;
	}

	public static String getCityName(String cityId) {
		try {
			// "2" gives 上海; "0", "4", null or non-numeric text throw and give "".
			return cityNames[Integer.parseInt(cityId) - 1];
		} catch (Exception e) {
			return "";
		}
	}

	public static void setServerUrl(String cityId) {
		// Changes the address for all later readers of TransferConfig.SERVER_URL: city "2" gives
		// SERVER_HOST + "house/2/".
		TransferConfig.SERVER_URL = TransferConfig.SERVER_HOST + "house/" + cityId + "/";
	}

	public static boolean getNetState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// False when there is no active network or it is not yet connected.
		return info != null && info.isConnected();
	}

	public static boolean isMobile(String str) {
		// Eleven digits, the first 1 and the second 3 to 9.
		return str.matches("^(1[3-9][0-9])\\d{8}$");
	}

	public static boolean isEmail(String str) {
		// A local part of word characters, dots, plus or hyphen, then a domain with at least one
		// dot.
		return str.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	/**
	 * Each UTF-8 byte XOR the key, as two hex digits.
	 */
	public static String encodeUseXORS(String password) {
		StringBuilder sb = new StringBuilder();
		byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++) {
			// The five-character key repeats, so byte i uses key character i % 5; & 0xff turns a
			// sign-extended negative result into 0 to 255, so the output is always two hex digits
			// per byte.
			sb.append(String.format("%02x", (bytes[i] ^ XOR_KEY.charAt(i % XOR_KEY.length())) & 0xff));
		}
		return sb.toString();
	}

	public static String getDateTime(Date date) {
		return new SimpleDateFormat(DateUtil.DATE_TIME_FORMAT).format(date);
	}

	public static String getCurrentTime() {
		return getDateTime(new Date());
	}

	public static String getCurrentDateTime() {
		return getDateTime(new Date());
	}

	public static String getCurrentMonthDateTime() {
		// Month, day and time only, such as 05-01 10:00; written into both caches.
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date());
	}

	public static void saveHouseCache(Context context, HouseListResponseBean data, int page) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(new File(context.getFilesDir(), HOUSE_CACHE)));
			// Page, date, then the bean; getHouseCache reads them back in this order, so the two
			// must change together. writeObject needs the bean to be Serializable.
			out.writeInt(page);
			out.writeUTF(getCurrentMonthDateTime());
			out.writeObject(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null when nothing is cached or the cache can't be read.
	 */
	public static HouseListCacheBean getHouseCache(Context context) {
		try {
			ObjectInputStream in = new ObjectInputStream(
					new FileInputStream(new File(context.getFilesDir(), HOUSE_CACHE)));
			HouseListCacheBean cache = new HouseListCacheBean();
			cache.page = in.readInt();
			cache.cacheDate = in.readUTF();
			cache.responseBean = (HouseListResponseBean) in.readObject();
			in.close();
			return cache;
		} catch (Exception e) {
			// A missing file, a short file or an object of another class all land here.
			return null;
		}
	}

	public static void deleteHouseCache(Context context) {
		new File(context.getFilesDir(), HOUSE_CACHE).delete();
	}

	public static void savePushHouseCache(Context context, HousePushListResponseBean data) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(new File(context.getFilesDir(), PUSH_HOUSE_CACHE)));
			// No page number, unlike the house cache: date, then the bean.
			out.writeUTF(getCurrentMonthDateTime());
			out.writeObject(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void deletePushHouseCache(Context context) {
		new File(context.getFilesDir(), PUSH_HOUSE_CACHE).delete();
	}

	/**
	 * Shows the title bar's goback, which finishes the activity.
	 */
	public static void showBackButton(final Activity activity) {
		View goback = activity.findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to nearest: 11 dp at density 1.5 is 16.5, plus 0.5 gives 17.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 朝向, 1 based.
	 */
	public static String getOri(int ori) {
		// 5 gives 东南; 0 or anything past 10 gives 未知.
		return ori >= 1 && ori <= oris.length ? oris[ori - 1] : "未知";
	}

	public static String getBuildType(int buildType) {
		return buildType >= 1 && buildType <= buildTypes.length ? buildTypes[buildType - 1] : "未知";
	}

	public static String getPaymentterm(String paymentterm) {
		try {
			// "3" gives 半年付; null, text or a number outside 1 to 4 give 面议.
			return paymentTerms[Integer.parseInt(paymentterm) - 1];
		} catch (Exception e) {
			return "面议";
		}
	}

	/**
	 * The start of the window that one of strTimes names, in milliseconds; the widest for any
	 * other text.
	 */
	public static long getScreeningTime(String time) {
		// Starts at 180 days so unknown text gets the widest window.
		int days = screeningDays[screeningDays.length - 1];
		for (int i = 0; i < strTimes.length; i++) {
			if (strTimes[i].equals(time)) {
				days = screeningDays[i];
			}
		}
		// 24L keeps the product in long: 180 days is 15552000000 ms, more than an int holds. "三天内"
		// gives now minus 259200000.
		return System.currentTimeMillis() - days * 24L * 3600 * 1000;
	}

	/**
	 * 拼音首字母, upper case: "朝阳门" → "CYM"; other characters stay as they are.
	 */
	public static String getFirstChars(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Null for characters with no Chinese reading, which are then kept as they are.
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
			// For a character with several readings, the first one listed is used.
			sb.append(pinyins != null && pinyins.length > 0 ? pinyins[0].charAt(0) : c);
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * The user that the launching app hands over in the starting intent's extras; null when none.
	 */
	public static UserBean getSSOLoginUserBean(Activity activity) {
		String cityId = activity.getIntent().getStringExtra("cityId");
		// Only cityId is taken from the intent.
		if (cityId == null) {
			return null;
		}
		UserBean user = new UserBean();
		user.cityId = cityId;
		return user;
	}

	public static void setLasthousetime(Context context, String time) {
		setPreferences(context, "lasthousetime", time);
	}

	public static void setLastLoaclhousetime(Context context, long elapsedRealtime) {
		// Stored as decimal text, since every preference here is a string.
		setPreferences(context, "lastlocalhousetime", String.valueOf(elapsedRealtime));
	}

	/**
	 * Repeats the new-house check (PushCheckReceiver); setting it again replaces the old alarm.
	 */
	public static void setPushAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Same request code and target each time, so FLAG_UPDATE_CURRENT returns the same
		// PendingIntent and setRepeating replaces the old alarm.
		PendingIntent check = PendingIntent.getBroadcast(context, 0, new Intent(context, PushCheckReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; the first check comes
		// five minutes after this call.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + PUSH_INTERVAL,
				PUSH_INTERVAL, check);
	}
}
