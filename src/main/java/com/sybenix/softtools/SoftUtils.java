/*
 * Collects helpers for an app catalogue client: posting form requests to a configurable server,
 * tracking monthly transfer volume per network type, and keeping an apklist SQLite table in step
 * with package and image files under external storage. Requests go through invokeServer, which
 * counts bytes sent and received via getBytesNum and getNetType before returning a response entity
 * that may be gzip-decompressed. parseDocument turns the returned stream into the XML root
 * element, as postAppState does on a background thread. storeApk upserts server records by appId
 * and getAllApkList reads them back. The version and image updaters fill in currentVersion,
 * iconPath and imageIdPaths on those rows, with files placed under the dcphoneEnterprise folder.
 */
package com.sybenix.softtools;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instance methods keep no per-object state, so any instance behaves the same; the static members
 * share only SERVER_URL and the cached package name.
 */
public class SoftUtils {
    /**
     * Folder under external storage that holds downloaded packages and the photo and resImage
     * image folders; getApkPath, isDownLoadApk and both image writers build their paths from it.
     */
    public static final String ENTERPRISE_FOLDER = "dcphoneEnterprise";
    /**
     * Same text as the platform's wifi system-service name, so getMacAddress can pass it to
     * getSystemService and cast the result to WifiManager.
     */
    public static final String WIFI_SERVICE = "wifi";
    /**
     * Value sent as the type parameter when postAppState reports an app state.
     */
    public static final String SYNCAPPSTATE = "57";
    /**
     * Mutable and static, so changing it redirects every later request from every instance;
     * invokeServer appends the endpoint name directly, so the value must end with a slash.
     */
    public static String SERVER_URL = "http://server.example/";

    /**
     * 与后台服务器交互
     * 
     * @param context
     * @param params
     * @return
     * @throws Exception
     */
    public InputStream invokeServer(Context context, List<NameValuePair> params) throws Exception {
        // Posts to the ClientInterface.aspx endpoint. The caller owns the returned stream and must
        // close it; when the response was gzip encoded, the stream yields the decompressed bytes.
        HttpEntity entity = invokeServer(context, "ClientInterface.aspx", params);
        return entity.getContent();
    }

    public HttpEntity invokeServer(Context context, String urlAddress, List<NameValuePair> params) throws Exception {
        // Posts params form-encoded as UTF-8 to SERVER_URL plus urlAddress and returns the entity
        // only for status 200. A new DefaultHttpClient is built on each call, so the 30000 ms
        // connect timeout, 60000 ms read timeout and 18192-byte socket buffer apply to this
        // request alone.
        HttpParams httpParameters = new BasicHttpParams();
        // 连接超时为30秒钟
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 60000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        int socketBufferSize = 18192;
        HttpConnectionParams.setSocketBufferSize(httpParameters, socketBufferSize);

        // 定义了HttpClient
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost request = new HttpPost(SERVER_URL + urlAddress);

        // 定义GZIP支持
        request.addHeader("Content-Encoding", "gzip");

        for (NameValuePair nMap : params) {
            if (nMap.getName().toLowerCase().equals("vcode")) {

            }
            if (nMap.getName().toLowerCase().equals("token")) {
            }
            if (nMap.getName().toLowerCase().equals("logname")) {

            }
            if (nMap.getName().equalsIgnoreCase("innerversion")) {

            }

        }
        // Prints the full target URL to standard output on every call.
        System.out.println(SERVER_URL + urlAddress);

        HttpEntity hpE = new UrlEncodedFormEntity(params, "UTF-8");

        // 计算服务器发送字节数
        getBytesNum(context, hpE.getContentLength());
        // The body length is added to the traffic counter before sending, so the bytes are
        // recorded even if the request then fails. With no active network, getNetType throws there
        // and nothing is sent.
        request.setEntity(hpE);

        HttpResponse response = null;
        try {
            // Transport failures are printed and rethrown unchanged, so callers see the original
            // exception type.
            response = httpClient.execute(request);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        // A null response is turned into a NullPointerException here rather than being passed on.
        if (response == null) {
            throw new NullPointerException();
        }
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            // The response length is taken from the raw entity, so for a gzip body the compressed
            // size is what gets counted.
            HttpEntity entity = response.getEntity();
            // 服务器发送字节累加
            getBytesNum(context, entity.getContentLength());
            /**
             * 处理GZIP解压情况
             */
            Header hder = response.getFirstHeader("Content-Encoding");
            // Only a Content-Encoding value equal to gzip, ignoring case, triggers decompression.
            // Any other value, or no header, returns the entity as is.
            if (hder != null) {
                if (hder.getValue().equalsIgnoreCase("gzip")) {
                    hpE = new GzipDecompressingEntity(entity);
                } else {
                    hpE = entity;
                }
            } else {
                hpE = entity;
            }
            return hpE;
        }
        // Any status other than 200 ends here with the code in the message, e.g. 404 gives
        // statusCode=404; the response body is not read.
        throw new Exception("后台服务器调用失败: statusCode=" + statusCode);
    }

    public String getIMEI(Context context) {
        // Returns a fixed 15-character string of zeros whatever context is passed.
        return "000000000000000";
    }

    /**
     * Reads the MAC address from the wifi service. If wifi is off, it is turned on just for the
     * read and off again afterwards, so a call can briefly change the radio state. A null or blank
     * address falls back to the same 15 zeros that getIMEI returns.
     */
    public String getMacAddress(Context context) {
        String macAddres = "000000000000000";
        WifiManager mWifiManager = (WifiManager) context.getSystemService(SoftUtils.WIFI_SERVICE);
        WifiInfo mWifiInfo = null;
        if (!mWifiManager.isWifiEnabled()) {
            // 若关闭了wifi则再打开wifi后获取mac地址，取到mac地址后再关闭wifi
            mWifiManager.setWifiEnabled(true);
            mWifiInfo = mWifiManager.getConnectionInfo();
            macAddres = mWifiInfo.getMacAddress();
            mWifiManager.setWifiEnabled(false);
        } else {
            mWifiInfo = mWifiManager.getConnectionInfo();
            macAddres = mWifiInfo.getMacAddress();
        }
        if (macAddres == null || macAddres.trim().equals("")) {
            macAddres = "000000000000000";
        }
        return macAddres;
    }

    /**
     * 获取程序的版本号
     * 
     * @param context
     * @return
     */
    public String getApplicationVersion(Context context) {
        // Returns the integer versionCode as text, e.g. 12 becomes "12", or null when the package
        // lookup fails.
        String applicationVersion = null;
        try {
            applicationVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return applicationVersion;
    }

    /**
     * Despite its name, this adds num to a running monthly byte total kept in SharedPreferences,
     * in file wifi_month or mobile_month depending on the active network. Each file stores the
     * current year-month under month and the total under bytenum.
     */
    public void getBytesNum(Context context, long num) throws Exception {
        Calendar c = Calendar.getInstance();
        // Months are not zero-padded, so March of year Y gives "Y-3". ymd is built here, but only
        // ym is compared.
        String ymd = new StringBuilder().append(c.get(Calendar.YEAR)).append("-").append((c.get(Calendar.MONTH) + 1)).append("-").append(c.get(Calendar.DAY_OF_MONTH)).toString();
        String ym = new StringBuilder().append(c.get(Calendar.YEAR)).append("-").append((c.get(Calendar.MONTH) + 1)).toString();
        // Throws when no network is active, and the exception reaches invokeServer. Network types
        // other than wifi and mobile are not counted at all.
        int netNum = getNetType(context);
        if (netNum == ConnectivityManager.TYPE_WIFI) {
            SharedPreferences wmsp = context.getSharedPreferences("wifi_month", Context.MODE_PRIVATE);
            SharedPreferences.Editor wedit = wmsp.edit();
            String ym_wifi = wmsp.getString("month", "");
            // A month differing from the stored one restarts the total at num. For example, a
            // stored bytenum of 5000 and num 300 leaves 300 in a new month, but 5300 within the
            // same month.
            if (!ym.equals(ym_wifi)) {
                // 进入新的月份，重新开始累计流量
                wedit.putString("month", ym);
                wedit.putLong("bytenum", num);
                wedit.commit();
            } else {
                wedit.putLong("bytenum", wmsp.getLong("bytenum", 0) + num);
                wedit.commit();
            }
        } else if (netNum == ConnectivityManager.TYPE_MOBILE) {
            SharedPreferences mmsp = context.getSharedPreferences("mobile_month", Context.MODE_PRIVATE);
            SharedPreferences.Editor medit = mmsp.edit();
            String ym_mobile = mmsp.getString("month", "");
            if (!ym.equals(ym_mobile)) {
                medit.putString("month", ym);
                medit.putLong("bytenum", num);
                medit.commit();
            } else {
                medit.putLong("bytenum", mmsp.getLong("bytenum", 0) + num);
                medit.commit();
            }
        }
    }

    /**
     * 获取当前网络环境
     * 
     * @param context
     * @return 0表示3G网络 1表示wifi网络
     * @throws Exception
     */
    public int getNetType(Context context) throws Exception {
        // Returns the ConnectivityManager type constant of the active network: TYPE_MOBILE is 0
        // and TYPE_WIFI is 1. Other types, such as ethernet, are passed through unchanged.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            return info.getType();
        }
        // When there is no active network, or it is unavailable, a marker is printed and an
        // exception is thrown, so every invokeServer call fails at once while offline.
        System.out.println("Exception!!!!!!!!");
        throw new Exception("网络连接异常");
    }

    public String getVerifyCode() {
        // Returns a fixed code that depends on no input.
        return "1234566";
    }

    /**
     * 判断安装包是否已下载，文件过小时视为未下载完成并删除
     * 
     * @param apkName
     * @param versionName
     * @return
     */
    public boolean isDownLoadApk(String apkName, String versionName) {
        // Looks for <external>/dcphoneEnterprise/<versionName>_<apkName>, the same layout
        // getApkPath builds from appVersionCode. A file of 20480 bytes or less counts as an
        // incomplete download and is deleted, so the next call returns false. A null or blank
        // apkName returns false without touching storage.
        boolean isDownLoad = false;
        if (apkName != null && !apkName.trim().equals("")) {
            String fileName = Environment.getExternalStorageDirectory() + "/" + SoftUtils.ENTERPRISE_FOLDER + "/" + versionName + "_" + apkName;
            File file = new File(fileName);
            if (file.exists()) {
                if (file.length() <= 20480) {
                    file.delete();
                } else {
                    Log.i("isDownLoadApk", "isDownLoadApk");
                    isDownLoad = true;
                }
            }
        }
        return isDownLoad;
    }

    /**
     * 解析返回的xml消息
     * 
     * @param inputStream
     * @return
     * @throws Exception
     */
    public Element parseDocument(InputStream inputStream) throws Exception {
        // Returns the root element of the XML read from inputStream and closes the stream on
        // success; parse errors propagate before the close.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // 禁止解析外部实体
        try {
            // Turning off external general and parameter entities stops the parser from loading
            // resources that the document names. A parser that rejects these features keeps its
            // defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // 解析器不支持这些特性时保持默认设置
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(inputStream);
        inputStream.close();
        return doc.getDocumentElement();
    }

    // 存入数据库
    public void storeApk(SoftDBAdapter dbAdapter, List<ApkBean> apkList) {
        // Upserts each bean into apklist keyed by appId: existing rows are updated in place and
        // new ids are inserted. currentVersion, apkState and imageIdPaths are not written here, so
        // an update leaves those columns as they were.
        Log.i("apkList.size", apkList.size() + "***********");
        for (int i = 0; i < apkList.size(); i++) {
            ApkBean apkInfo = apkList.get(i);
            ContentValues values = new ContentValues();
            values.put("appId", apkInfo.appId);
            values.put("appName", apkInfo.appName);
            values.put("apkName", apkInfo.apkName);
            values.put("appPackageName", apkInfo.appPackageName);
            values.put("appUrl", apkInfo.appUrl);
            values.put("appVersionCode", apkInfo.appVersionCode);
            values.put("iconUrl", apkInfo.iconUrl);
            values.put("appInfo", apkInfo.appInfo);
            values.put("imageIds", apkInfo.imageIds);
            // A failed lookup makes isHavApkByAppId report false, so the bean is inserted rather
            // than updated.
            if (isHavApkByAppId(dbAdapter, apkInfo.appId)) { // 数据库中存在，更新
                // icon url 有变化时清空 iconPath
                if (appPhotoIsChange(dbAdapter, apkInfo.appId, apkInfo.iconUrl)) {
                    // A changed iconUrl clears iconPath, dropping the link to the image saved for
                    // the old URL. An unchanged URL keeps the existing path.
                    values.put("iconPath", "");
                }
                dbAdapter.update("apklist", values, "appId = ?", new String[] { apkInfo.appId });
            } else { // 数据库中不存在，插入
                dbAdapter.insert("apklist", null, values);
            }

        }
    }

    /**
     * 查看数据库中有此条记录没
     * 
     * @param dbAdapter
     * @param appId
     * @return
     */
    public boolean isHavApkByAppId(SoftDBAdapter dbAdapter, String appId) {
        // True when at least one apklist row has this appId. A failed query is printed and
        // reported as false, and any cursor that was obtained is closed in every path.
        Cursor cursor = null;
        String sql = "select appId from apklist where appId = ?";
        try {
            cursor = dbAdapter.rawQuery(sql, new String[] { appId });
            int count = cursor.getCount();
            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * 查看数据库中应用的iconurl有没有变化
     * 
     * @param dbAdapter
     * @param appId
     * @param iconurl
     * @return
     */
    public boolean appPhotoIsChange(SoftDBAdapter dbAdapter, String appId, String iconurl) {
        // True when no row matches both appId and iconurl, meaning the URL differs or the app is
        // absent. A failed query also gives true, which leads storeApk to clear iconPath.
        Cursor cursor = null;
        String sql = "select iconUrl from apklist where appId = ? and iconUrl=? ";
        try {
            cursor = dbAdapter.rawQuery(sql, new String[] { appId, iconurl });
            int count = cursor.getCount();
            if (count > 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    public String getApkPath(ApkBean apkInfo) {
        // Builds <external>/dcphoneEnterprise/<appVersionCode>_<apkName>; e.g. version 7 and a.apk
        // give .../dcphoneEnterprise/7_a.apk.
        String apkPath = Environment.getExternalStorageDirectory().toString() + "/" + SoftUtils.ENTERPRISE_FOLDER + "/" + apkInfo.appVersionCode + "_" + apkInfo.apkName;
        return apkPath;
    }

    /**
     * Same layout as the bean overload, for callers that hold the two values separately.
     */
    public String getApkPath(String apkname, String appvercode) {
        String apkPath = Environment.getExternalStorageDirectory().toString() + "/" + SoftUtils.ENTERPRISE_FOLDER + "/" + appvercode + "_" + apkname;
        return apkPath;
    }

    public void updateApkCurrentVersion(SoftDBAdapter dbAdapter, ApkBean apkInfo) {
        // Records appVersionCode as currentVersion on the row with this appId. SQL errors are
        // printed and swallowed, and an unknown appId updates nothing.
        Log.i("versionCode+appId", apkInfo.appVersionCode + "|" + apkInfo.appId);
        String sql = "update apklist set currentVersion = ? where appId = ?";
        try {
            dbAdapter.execSQL(sql, new String[] { apkInfo.appVersionCode, apkInfo.appId });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same update as the bean overload, taking the id and version directly.
     */
    public void updateApkCurrentVersion(SoftDBAdapter dbAdapter, String appId, String appVersionCode) {
        String sql = "update apklist set currentVersion = ? where appId = ?";
        try {
            dbAdapter.execSQL(sql, new String[] { appVersionCode, appId });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 给后台发送应用的状态
     * 
     * @param context
     * @param appId
     * @param state
     */

    public void postAppState(final Context context, final String appId, final String state) {

        // Starts a new thread on each call and returns at once. The caller gets no result, and any
        // network or parse failure is only printed.
        new Thread() {

            @Override
            public void run() {

                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("type", SoftUtils.SYNCAPPSTATE));
                    params.add(new BasicNameValuePair("Appid", appId));
                    params.add(new BasicNameValuePair("appstate", state));
                    // invokeServer runs on this worker thread, so the traffic counting and network
                    // check also happen off the caller's thread.
                    InputStream inputStream = invokeServer(context, params);
                    Element element = parseDocument(inputStream);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // Success is judged only by the root element's result attribute being "1"; any
                    // other value is ignored without a log entry.
                    if ("1".equals(element.getAttribute("result"))) {
                        Log.i("syncAppState", "success");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 判断iconpath中是否有图片
     * 
     * @param iconpath
     * @return
     */
    public boolean isHavAppIconByIconPath(String iconpath) {
        // True when a file or directory exists at iconpath.
        File file = new File(iconpath);
        return file.exists();
    }

    /**
     * 应用的packetname
     */
    private static String myPacketName;

    /**
     * Stores the context's package name in a static field on first use, or again when the stored
     * value is empty. Later calls return that value whatever context is passed.
     */
    private static String getMyPacketName(Context context) {
        if (myPacketName == null || myPacketName.equals("")) {
            myPacketName = context.getPackageName();
        }
        return myPacketName;
    }

    /**
     * 获取数据库中所有应用
     * 
     * @param dbAdapter
     * @return
     */
    public static List<ApkBean> getAllApkList(SoftDBAdapter dbAdapter, Context context) {
        // Returns one bean per apklist row, skipping the row whose appPackageName matches this
        // app's own package. An empty table gives an empty list. A null cursor or any thrown step
        // gives null, for example a row with a null appPackageName failing at trim.
        Cursor cursor = null;
        String sql = "select * from apklist";
        List<ApkBean> apkList = null;
        try {
            apkList = new ArrayList<ApkBean>();
            cursor = dbAdapter.rawQuery(sql, null);
            if (cursor != null) {
                Log.i("addappCursorCount", cursor.getCount() + "**************");
                while (cursor.moveToNext()) {
                    String packName = cursor.getString(cursor.getColumnIndex("appPackageName"));
                    // Both sides are trimmed, so stray whitespace in the stored package name still
                    // matches.
                    if (packName.trim().equals(getMyPacketName(context).trim())) {
                        continue;
                    }
                    ApkBean apkBean = new ApkBean();
                    apkBean.appId = cursor.getString(cursor.getColumnIndex("appId"));
                    apkBean.appName = cursor.getString(cursor.getColumnIndex("appName"));
                    apkBean.apkName = cursor.getString(cursor.getColumnIndex("apkName"));
                    apkBean.appInfo = cursor.getString(cursor.getColumnIndex("appInfo"));
                    apkBean.appUrl = cursor.getString(cursor.getColumnIndex("appUrl"));
                    apkBean.appVersionCode = cursor.getString(cursor.getColumnIndex("appVersionCode"));
                    apkBean.appPackageName = cursor.getString(cursor.getColumnIndex("appPackageName"));
                    apkBean.iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
                    apkBean.imageIds = cursor.getString(cursor.getColumnIndex("imageIds"));
                    apkBean.currentVersion = cursor.getString(cursor.getColumnIndex("currentVersion"));
                    apkBean.apkState = cursor.getString(cursor.getColumnIndex("apkState"));
                    apkBean.iconPath = cursor.getString(cursor.getColumnIndex("iconPath"));
                    apkList.add(apkBean);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return apkList;
    }

    /**
     * 获取已安装的版本名称
     * 
     * @param context
     * @param packageName
     * @return
     */
    public static String getInstaledAppVersionName(Context context, String packageName) {
        // Returns the versionName of an installed package. It returns null when the package is not
        // installed or the lookup throws, since the exception is swallowed.
        String versionName = null;

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
            versionName = info.versionName;

        } catch (Exception e) {

        }
        return versionName;
    }

    /**
     * 存储应用图标
     * 
     * @param urlString
     * @return
     */

    public static String storeImageToSdcard(SoftDBAdapter dbAdapter, String urlString, Bitmap bitmap) {
        // Writes bitmap as a PNG under resImage, named from the current time in milliseconds, so
        // each call creates a new file. It then sets iconPath on every row whose iconUrl equals
        // urlString. Returns the path, or null when bitmap is null or an IOException occurs.
        String iconPath = "";
        String appIcon = "appIconPath" + System.currentTimeMillis();
        iconPath = Environment.getExternalStorageDirectory() + "/" + SoftUtils.ENTERPRISE_FOLDER + "/resImage/" + appIcon + ".jpg";
        if (bitmap != null) {
            Log.i("urlString+bmp", urlString + "|" + bitmap.getWidth());
            try {
                // Creating the resImage folder first lets the output stream open even when the
                // folder does not exist yet.
                new File(iconPath).getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(iconPath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                String sql = "update apklist set iconPath = ? where iconUrl = ?";
                dbAdapter.execSQL(sql, new String[] { iconPath, urlString });
            } catch (IOException e) {
                e.printStackTrace();
                iconPath = null;
            }

        } else {
            iconPath = null;
        }
        return iconPath;
    }

    /**
     * 存储图片资源
     * 
     * @param dbAdapter
     * @param iconurlOrImageUrl
     * @param appId
     * @param bitmap
     * @param type
     * @return
     */
    public static String storeImageToSdcard(SoftDBAdapter dbAdapter, String iconurlOrImageUrl, String appId, Bitmap bitmap, int type) {
        // Saves bitmap under dcphoneEnterprise/photo and records the path on the appId row. Type 1
        // appends it to the imageIdPaths list and type 0 sets iconPath. Returns null for a null or
        // empty URL, a null bitmap, a path outside the photo folder or any other type.
        String iconPath = null;
        if (iconurlOrImageUrl == null || iconurlOrImageUrl.equalsIgnoreCase("")) {
            return null;
        }
        String imagename = null;
        if (type == 1) {
            imagename = iconurlOrImageUrl.substring(iconurlOrImageUrl.indexOf("id=") + 3, iconurlOrImageUrl.length());
            iconPath = Environment.getExternalStorageDirectory() + "/" + SoftUtils.ENTERPRISE_FOLDER + "/photo/" + imagename + ".jpg";
        } else if (type == 0) {
            String[] items = iconurlOrImageUrl.split("/");
            iconPath = Environment.getExternalStorageDirectory() + "/" + SoftUtils.ENTERPRISE_FOLDER + "/photo/" + items[items.length - 1] + ".jpg";
        }
        // The URL text can contain .. segments, so the resolved path must stay inside the photo
        // folder before anything is written.
        if (iconPath != null && !isInsidePhotoFolder(iconPath)) {
            return null;
        }
        if (bitmap != null) {
            try {
                File file = new File(iconPath);
                // Parent folders are created before the file so that the output stream can open.
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(iconPath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                if (type == 1) {
                    String imageIdPaths = getImageIdPath(dbAdapter, appId);
                    if (imageIdPaths == null || imageIdPaths.equalsIgnoreCase("")) {
                        imageIdPaths = iconPath;
                    } else {
                        // The comma-separated list gains this path only if it is absent, so saving
                        // the same image twice keeps one entry. A null or empty list starts with
                        // just this path.
                        if (!Arrays.asList(imageIdPaths.split(",")).contains(iconPath)) {
                            imageIdPaths += "," + iconPath;
                        }
                    }
                    String sql = "update apklist set imageIdPaths = ? where appId = ?";
                    dbAdapter.execSQL(sql, new String[] { imageIdPaths, appId });
                } else if (type == 0) {
                    String sql = "update apklist set iconPath = ? where appId = ?";
                    dbAdapter.execSQL(sql, new String[] { iconPath, appId });
                }

            } catch (FileNotFoundException e) {
                // Write and database failures are printed, but the computed path is still
                // returned, so a non-null result does not prove the file was written.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            iconPath = null;
        }
        return iconPath;
    }

    /**
     * Resolves both paths canonically, which removes .. segments, and requires the target to start
     * with the photo folder plus a separator. This rejects the folder itself and siblings such as
     * photo2. Resolution errors count as outside.
     */
    private static boolean isInsidePhotoFolder(String path) {
        try {
            String base = new File(Environment.getExternalStorageDirectory() + "/" + SoftUtils.ENTERPRISE_FOLDER + "/photo").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 获取imageIdPaths路径
     * 
     * @param dbAdapter
     * @param appId
     * @return
     */
    public static String getImageIdPath(SoftDBAdapter dbAdapter, String appId) {
        // Returns imageIdPaths for appId, taking the last row if several match, or null when no
        // row matches or the query fails. SQLite table names are case-insensitive, so apkList
        // refers to apklist.
        String sql = "select imageIdPaths from apkList where appId = ?";
        Cursor cursor = null;
        String imageIdPaths = null;
        try {
            cursor = dbAdapter.rawQuery(sql, new String[] { appId });
            while (cursor != null && cursor.moveToNext()) {
                imageIdPaths = cursor.getString(cursor.getColumnIndex("imageIdPaths"));
            }
            Log.i("imageIdPaths", imageIdPaths + "******************");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imageIdPaths;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static float dip2px(Context context, float dpValue) {
        // Rounds by adding 0.5 and truncating to int, e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5
        // px. The float return type carries a whole number.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static float px2dip(Context context, float pxValue) {
        // Same rounding in reverse, e.g. 20 px at density 1.5 gives 13.33 + 0.5 = 13.83, truncated
        // to 13 dp.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
}
