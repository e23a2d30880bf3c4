/*
 * Shows a list of apps and lets the user download, install or upgrade each one. On construction it
 * fills a ListView from the apps cached in the local database and sizes the list to fit every row.
 * It then starts one background AsynLoadApkList task, which fetches the list from the server as
 * XML and stores it, and on first open it triggers a reload through mHandler. Tapping a row opens
 * a full-screen popup with details, a screenshot gallery and one state button, whose action
 * depends on whether the package is installed and whether its apk is already downloaded. Worker
 * threads report to the UI only through mHandler message codes 1, 2, 3 and 5.
 */
package com.sybenix.softtools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 升级更新管理
 */
public class SoftView extends LinearLayout {

	public static boolean isDownFinish;

	/**
	 * Value of the "type" request parameter that getApkListFromServer sends when it asks the
	 * server for the app list.
	 */
	public static final String DOWNLOAD_APKLIST = "56";

	/**
	 * Replaced in onPostExecute by the "isFirstOpen" preference, which defaults to true until
	 * handler message 1 stores false.
	 */
	boolean isFirstOpen = true;
	/**
	 * Makes formLoad start the server fetch only once per view, because handler message 1 calls
	 * formLoad again after the fetch.
	 */
	boolean isFirstDown = true;

	/**
	 * Background resource ids for rows; 0 means unset, and getView applies a background only when
	 * its id is greater than 0.
	 */
	int bgRes = 0;
	int oneItemBgRes = 0;// 一个list item的背景
	int upBgRes = 0;
	int downBgRes = 0;
	/**
	 * Button mode chosen by setSoftBtnState (1 upgrade, 2 installed, 3 install, 4 download). The
	 * click listener reads this field when clicked rather than a copy, so it reflects the most
	 * recent setSoftBtnState call.
	 */
	int state = 0;
	/**
	 * Index of the selected gallery image, used to pick the highlighted dot; kept across popups.
	 */
	int currentImagePosition = 0;

	/**
	 * Rows currently shown; positions passed to showPop and setSoftBtnState index into this list.
	 */
	List<ApkBean> apkList = null;

	ApkListAdapter apkListAdapter;
	ProgressBar img_load;
	ListView soft_lv;
	LinearLayout soft_pb;
	PopupWindow popupWindow;
	ProgressDialog progressDialog;
	/**
	 * Row height in pixels exposed through the getter and setter; 0 if never set.
	 */
	int itemHeight;

	/**
	 * 声明SoftUtils对象
	 */
	SoftUtils softUtils;

	/**
	 * 声明dbAdapter对象
	 */
	SoftDBAdapter dbAdapter;
	Context mContext;
	View view;

	/**
	 * 声明ImageLoader对象
	 */
	ImageLoader imageLoader;

	/**
	 * SharedPreferences文件管理对象
	 */
	SharedPreferences spf;

	/**
	 * Only calls super; fields, layout and data loading are set up solely by the two-argument
	 * constructor.
	 */
	public SoftView(Context context) {
		super(context);
	}

	public SoftView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		softUtils = new SoftUtils();

		// The database adapter is created before the ImageLoader because the loader is built with
		// it.
		dbAdapter = SoftDBAdapter.getDBAdapter(context);
		imageLoader = new ImageLoader(dbAdapter);

		/**
		 * 创建SharedPreferences文件
		 */
		spf = context.getSharedPreferences("soft_spf", Context.MODE_APPEND);

		LayoutInflater inflate = LayoutInflater.from(context);
		// Inflated without a parent, then attached with addView once its contents are filled.
		view = inflate.inflate(R.layout.soft_list_layout, null);

		// Must run before formLoad, which uses soft_lv and soft_pb.
		init(view);

		formLoad();
		addView(view);
	}

	/**
	 * 初始化view
	 * @param view view
	 */
	private void init(View view) {
		soft_lv = (ListView) view.findViewById(R.id.appListView);
		soft_pb = (LinearLayout) view.findViewById(R.id.soft_pb);
	}

	/**
	 * 从数据库查询软件列表数据，并显示在页面相应的listView组件上
	 */
	private void formLoad() {

		// Reads the apps already cached in the database, so the list can appear before the server
		// replies.
		apkList = SoftUtils.getAllApkList(dbAdapter, mContext);

		// With a null or empty cache the progress layout stays visible and the list hidden until a
		// later formLoad finds rows.
		if (apkList != null && apkList.size() > 0) {

			soft_pb.setVisibility(View.GONE);
			soft_lv.setVisibility(View.VISIBLE);

			apkListAdapter = new ApkListAdapter(apkList);
			soft_lv.setAdapter(apkListAdapter);
			soft_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					showPop(soft_lv, position);

				}
			});
			// Gives the ListView an explicit height equal to all its rows, so every row is laid
			// out at once.
			setListViewHeightBasedOnChildren(soft_lv);
			invalidate();
		}

		if (isFirstDown == true) {
			// mHandler is passed so the task can send message 1 (reload) or 5 (server error).
			new AsynLoadApkList(mHandler).execute();
			isFirstDown = false;
		}

	}

	/**
	 * 设置listView的高度，使其完整显示所有子项
	 * @param listView listview组件
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		// Without an adapter the height is left unchanged.
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		// Each row is built as a fresh view and measured with unspecified size (spec 0) to get its
		// natural height.
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Rows plus the gaps between them: three rows of 60 px with a 2 px divider give 180 + 2 *
		// 2 = 184 px.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * 设置布局背景图
	 * @param resource int 图片ID
	 */
	@Override
	public void setBackgroundResource(int resource) {
		// Stores the id without calling super, so the layout's own background is not changed;
		// getView uses it for middle rows.
		bgRes = resource;
	}

	public int getBackGroudDrawalbe() {
		return bgRes;
	}

	/**
	 * 设置一个list item的背景
	 * @param resource int 图片Id
	 */
	public void setOneItemBackgroundResource(int resource) {
		oneItemBgRes = resource;
	}

	/**
	 * 获取列表的一个list item的背景图Id
	 * @return int 图片Id
	 */
	public int getOneItemBackgroundResource() {
		return oneItemBgRes;
	}

	/**
	 * 设置列表最上面的一个item的背景图
	 * @param resource int 图片Id
	 */
	public void setUpBackgroundResource(int resource) {
		upBgRes = resource;
	}

	public int getUpBackGoudDrawalbe() {
		return upBgRes;
	}

	/**
	 * 设置列表最下面一个item的背景
	 * @param resource int 图片Id
	 */
	public void setDownBackgroundResource(int resource) {
		downBgRes = resource;
	}

	public int getDownBackGoudDrawalbe() {
		return downBgRes;
	}

	/**
	 * 获取列表项的高度
	 * @return itemHeight 列表高度。如未设置列表项高度则返回最小值0
	 */
	public int getItemHeight() {
		return itemHeight;
	}

	/**
	 * 自定义 .设置列表项高度。单位pix
	 * @param height int 列表项高度。
	 */
	public void setItemHeight(int height) {
		itemHeight = height;
	}

	/**
	 * 从服务器获取软件列表数据
	 * @param handler handler
	 * @return List<ApkBean> 软件列表
	 */
	public List<ApkBean> getApkListFromServer(Handler handler) {
		// Runs on the AsyncTask worker thread; failures are reported through handler message 5 and
		// the method returns null.
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			BasicNameValuePair valuePair = new BasicNameValuePair("type", DOWNLOAD_APKLIST);
			params.add(valuePair);

			// softUtils sends the "type" parameter to the server, and the reply is parsed into its
			// root XML element.
			InputStream in = softUtils.invokeServer(mContext, params);
			Element root = softUtils.parseDocument(in);
			// The stream is no longer needed once the document is parsed.
			if (in != null) {
				in.close();
			}
			in = null;
			// A "result" attribute of "1" marks success; each child element then becomes one
			// ApkBean built from its attributes.
			if (("1").equals(root.getAttribute("result"))) {
				NodeList nl = root.getChildNodes();
				int len = nl.getLength();
				Log.i("len", String.valueOf(len) + "*******************");
				// A successful reply with no children returns null without sending message 5.
				if (len > 0) {

					List<ApkBean> apks = new ArrayList<ApkBean>();
					for (int i = 0; i < len; i++) {
						ApkBean softBean = new ApkBean();
						Element entry = (Element) nl.item(i);
						Log.i("entry",
								entry.getAttribute("appId") + "|" + entry.getAttribute("appName") + "|" + entry.getAttribute("appUrl") + "|"
										+ entry.getAttribute("appInfo") + "|" + entry.getAttribute("appIconUrl"));

						softBean.appId = entry.getAttribute("appId");
						softBean.appName = entry.getAttribute("appName");
						softBean.apkName = entry.getAttribute("apkName");
						softBean.appPackageName = entry.getAttribute("appPackageName");
						softBean.appInfo = entry.getAttribute("appInfo");
						softBean.appUrl = entry.getAttribute("appUrl");
						softBean.iconUrl = entry.getAttribute("appIconUrl");
						softBean.imageIds = entry.getAttribute("imgids");
						softBean.appVersionCode = entry.getAttribute("appVersionCode");
						apks.add(softBean);
					}

					if (in != null) {
						in.close();
						in = null;
					}

					return apks;
				}
			} else {
				// On any other result the first child's text is logged and the UI is told the data
				// could not be fetched.
				System.out.println("ld:" + root.getFirstChild().getNodeValue());
				handler.sendEmptyMessage(5);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(5);
		}

		// Null on failure or an empty list; onPostExecute then stores nothing.
		return null;
	}

	/**
	 * 打开安装程序
	 * @param apkBean 软件实体对象
	 * @param context 上下文对象
	 */
	public void installApk(ApkBean apkBean, Context context) {
		// Opens the package installer for the local apk file found by softUtils.getApkPath, using
		// the Android apk MIME type.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + softUtils.getApkPath(apkBean)), "application/vnd.android.package-archive");

		// The stored version is updated before the installer opens, whatever the user then chooses
		// there.
		softUtils.updateApkCurrentVersion(dbAdapter, apkBean);
		context.startActivity(intent);
	}

	/**
	 * 下载apk文件
	 * @param apkBean 软件实体对象
	 */
	private void downFile(final ApkBean apkBean) {
		// Downloads on a new thread; progress, errors and dialog updates go through mHandler or
		// the dialog itself.
		new Thread() {
			@Override
			public void run() {

				Looper.prepare();
				HttpClient client = new DefaultHttpClient();
				InputStream is = null;// 获取网络数据流对象
				HttpEntity httpEntity = null;// 获取网络数据对象
				FileOutputStream os = null;// 数据保存本地的流对象
				try {

					HttpGet request = new HttpGet(apkBean.appUrl);
					Log.i("appUrl", apkBean.appUrl);
					HttpResponse response = client.execute(request);
					httpEntity = response.getEntity();
					// Content length is -1 when the server does not send it; in that case no
					// progress messages are sent.
					long max = httpEntity.getContentLength();
					int count = 0;
					is = httpEntity.getContent(); // 获取远程文件流

					// One map is reused for every progress message, so each message carries the
					// same reference.
					HashMap downMap = new HashMap();

					if (is != null) {
						// The target folder is under external storage, and resolveInDir rejects an
						// apk name that would lead outside it.
						File f = resolveInDir(new File(Environment.getExternalStorageDirectory().toString() + "/" + "dcphoneEnterprise"), apkBean.apkName);
						os = new FileOutputStream(f);
						byte[] bs = new byte[1024];
						int len;
						downMap.put("downmsg", "正在下载文件,请稍候... ");
						downMap.put("max", String.valueOf(max));// 长度
						// Copies in 1 KB chunks; count is cumulative, so a 3000-byte file whose
						// reads fill the buffer reports 1024, 2048 and 3000.
						while ((len = is.read(bs)) != -1) {
							os.write(bs, 0, len);
							count += len;
							if (max > 0) {
								downMap.put("count", String.valueOf(count));
								Message msg = mHandler.obtainMessage();
								msg.obj = downMap;
								msg.what = 2;
								mHandler.sendMessage(msg);
							}
						}
					}
					os.flush();
					if (os != null) {
						os.close();
						os = null;
					}

					/**
					 * 如果apk下载完成，则取消进度条提示框
					 */
					if (progressDialog.isShowing()) {
						progressDialog.cancel();
					}

					/**
					 * 将软件状态回写到服务器
					 */
					softUtils.postAppState(mContext, apkBean.appId, "0");

					/**
					 * 打开安装开关
					 */
					installApk(apkBean, mContext);

				} catch (ClientProtocolException e) {
					e.printStackTrace();

				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {

					// Shown on the UI as the "invalid path" toast, and the dialog is cancelled
					// there.
					mHandler.sendEmptyMessage(3);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The dialog is cancelled on success and on every caught failure.
					if (progressDialog.isShowing()) {
						progressDialog.cancel();
					}
				}
			}
		}.start();

	}

	/**
	 * 获取目录下的文件，文件必须位于该目录内
	 * @param dir 目录
	 * @param name 文件名
	 * @return File 文件对象
	 */
	private static File resolveInDir(File dir, String name) throws IOException {
		// Compares canonical paths: a name like "../x.apk" resolves outside dir and throws. The
		// trailing separator also rejects a sibling folder such as "dcphoneEnterprise2" that
		// shares the prefix.
		File f = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid apk name: " + name);
		}
		return f;
	}

	/**
	 * 显示软件详细信息
	 * @param parent
	 * @param position
	 */
	public void showPop(View parent, final int position) {

		// Builds and shows a details popup for the row at position in apkList.
		WindowManager winMgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View popView = layoutInflater.inflate(R.layout.pop_window_layout, null);

		final Button soft_state_btn = (Button) popView.findViewById(R.id.soft_state_btn);
		ImageView soft_icon = (ImageView) popView.findViewById(R.id.soft_icon);
		// Icon choice matches getView: a cached file at iconPath if it exists, else an async load
		// from iconUrl, else the launcher icon.
		if (apkList.get(position).iconPath != null && !apkList.get(position).iconPath.trim().equals("") && softUtils.isHavAppIconByIconPath(apkList.get(position).iconPath)) {

			Log.i("ishasIcon", "isHasIcon");
			Bitmap bitmap = BitmapFactory.decodeFile(apkList.get(position).iconPath);
			soft_icon.setImageBitmap(bitmap);

		} else if (apkList.get(position).iconUrl != null && !apkList.get(position).iconUrl.trim().equals("")) {

			Log.i("apkIconUrl", apkList.get(position).iconUrl);
			imageLoader.loadBitmapOnThread(apkList.get(position).iconUrl, apkList.get(position).appId, 0, mContext, soft_icon);

		} else {
			soft_icon.setImageResource(R.drawable.ic_launcher);
		}

		TextView soft_name = (TextView) popView.findViewById(R.id.soft_name);
		Log.i("softName", apkList.get(position).appName);
		soft_name.setText(apkList.get(position).appName);

		TextView soft_descrip = (TextView) popView.findViewById(R.id.soft_discrip);
		soft_descrip.setText(apkList.get(position).appInfo);

		TextView soft_version = (TextView) popView.findViewById(R.id.version);
		soft_version.setText("版本:" + apkList.get(position).appVersionCode);

		RelativeLayout glLayout = (RelativeLayout) popView.findViewById(R.id.glLayout);
		final Gallery gallery = (Gallery) popView.findViewById(R.id.glimg);
		final LinearLayout signlayout = (LinearLayout) popView.findViewById(R.id.signlayout);

		// imageIds is comma-separated; "3,7,9" gives three gallery images and three dots, and the
		// dot at currentImagePosition is highlighted.
		String imgIds = apkList.get(position).imageIds;
		if (imgIds != null && !imgIds.trim().equals("")) {

			String[] image_ids = imgIds.split(",");
			setGallery(gallery, image_ids, apkList.get(position).appId, signlayout);

			for (int k = 0; k < image_ids.length; k++) {

				TextView tv = new TextView(mContext);
				tv.setBackgroundResource(R.drawable.sign1);
				if (k == currentImagePosition) {
					tv.setBackgroundResource(R.drawable.sign2);
				}
				// Each dot is 6 by 6 px with a 5 px left gap.
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(6, 6);
				p.leftMargin = 5;
				tv.setLayoutParams(p);

				signlayout.addView(tv);

			}

		} else {
			// With no image ids, the gallery and its dots are hidden and the app icon is used as
			// the background.
			glLayout.setBackgroundResource(R.drawable.ic_launcher);
			gallery.setVisibility(View.GONE);
			signlayout.setVisibility(View.GONE);
		}

		// Installed packages are read again each time, so the button reflects installs made since
		// the list was built.
		List<PackageInfo> installApks = mContext.getPackageManager().getInstalledPackages(0);

		setSoftBtnState(installApks, soft_state_btn, position);

		Log.i("width|height", winMgr.getDefaultDisplay().getWidth() + "|" + winMgr.getDefaultDisplay().getHeight());

		// The popup covers the full display width and height.
		popupWindow = new PopupWindow(popView, winMgr.getDefaultDisplay().getWidth(), winMgr.getDefaultDisplay().getHeight());

		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so the focusable, outside-touchable popup can be dismissed
		// by touching outside it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		popupWindow.update();
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
	}

	/**
	 * 根据软件信息设置软件的状态按钮
	 * @param installApks 已安装程序列表
	 * @param soft_state_btn 状态按钮
	 * @param position 列表对象的位置
	 */
	private void setSoftBtnState(List<PackageInfo> installApks, final Button soft_state_btn, final int position) {
		// Installed with a version name other than appVersionCode gives upgrade (for example "1.2"
		// against "1.3"); installed otherwise, including a null name, gives installed. Not
		// installed gives install if the apk is already downloaded, else download, so state is
		// always set.
		final String currentVersionName = SoftUtils.getInstaledAppVersionName(mContext, apkList.get(position).appPackageName);
		/**
		 * 判断当前软件是否已安装
		 */
		if (isInstallApk(installApks, apkList.get(position).appPackageName)) {

			/**
			 * 当前版本与此版本不一致，状态置为升级通用按钮
			 */
			if (currentVersionName != null && !currentVersionName.equals(apkList.get(position).appVersionCode)) {
				state = 1;
				soft_state_btn.setText("升级");
			} else {
				state = 2;
				soft_state_btn.setText("已安装");
			}

		} else {
			/**
			 * 判断是否已经下载apk
			 */
			if (softUtils.isDownLoadApk(apkList.get(position).apkName, apkList.get(position).appVersionCode) && !isInstallApk(installApks, apkList.get(position).appPackageName)) {
				Log.i("apkName+appPacageName", apkList.get(position).apkName + "|" + apkList.get(position).appPackageName);
				state = 3;
				soft_state_btn.setText("安装");
			} else if (!softUtils.isDownLoadApk(apkList.get(position).apkName, apkList.get(position).appVersionCode) && !isInstallApk(installApks, apkList.get(position).appPackageName)) {
				state = 4;// 表示未下载
				soft_state_btn.setText("下载");

			}

		}

		Log.i("state+position", state + "|" + position);

		// The listener checks the state field when clicked, not when it is created.
		soft_state_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (state == 1) {// 有新版本，升级

					// Upgrade starts only when a non-blank URL exists; otherwise it shows an
					// "invalid link" toast.
					if (apkList.get(position).appUrl != null && !apkList.get(position).appUrl.trim().equals("")) {

						// DownAppService performs the download with these four extras; the button
						// is disabled so the service is not started twice.
						Intent intent = new Intent(mContext, DownAppService.class);
						intent.putExtra("appUrl", apkList.get(position).appUrl);
						intent.putExtra("appId", apkList.get(position).appId);
						intent.putExtra("appVersionCode", apkList.get(position).appVersionCode);
						intent.putExtra("apkName", apkList.get(position).apkName);

						mContext.startService(intent);
						v.setEnabled(false);

					} else {
						Toast.makeText(mContext, "无效的链接地址", Toast.LENGTH_SHORT).show();
					}

				} else if (state == 2) {

					// For an installed, current app a click only logs.
					Log.i("apkList.get(position).iconUrl",
							apkList.get(position).iconUrl + "****************" + apkList.get(position).iconPath);
					if (apkList.get(position).iconPath == null || apkList.get(position).iconPath.trim().equals("")) {

					}
				} else if (state == 3) {// 打开安装界面

					// The apk is already on disk, so the installer opens directly.
					installApk(apkList.get(position), mContext);

				} else if (state == 4) {// 下载

					// Starts the same service as an upgrade, without the URL check.
					Intent intent = new Intent(mContext, DownAppService.class);
					intent.putExtra("appUrl", apkList.get(position).appUrl);
					intent.putExtra("appId", apkList.get(position).appId);
					intent.putExtra("appVersionCode", apkList.get(position).appVersionCode);
					intent.putExtra("apkName", apkList.get(position).apkName);

					mContext.startService(intent);
					v.setEnabled(false);
				}

			}
		});
	}

	/**
	 * The dots in signlayout were added in image-id order, so gallery position i matches dot i.
	 */
	private void setGallery(Gallery gallery, String[] image_ids, String appId, final LinearLayout signlayout) {
		ImageAdapter iAdapter = new ImageAdapter(mContext, image_ids, appId);
		gallery.setAdapter(iAdapter);

		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Saved in the shared field so the next popup starts its highlight from this
				// position.
				currentImagePosition = position;

				for (int i = 0; i < signlayout.getChildCount(); i++) {
					if (i == currentImagePosition) {
						signlayout.getChildAt(i).setBackgroundResource(R.drawable.sign2);
					} else {
						signlayout.getChildAt(i).setBackgroundResource(R.drawable.sign1);
					}
				}

			};

			public void onNothingSelected(AdapterView<?> parent) {

			};
		});

	}

	/**
	 * 判断当前软件是否已安装
	 * @param installApks 已安装程序列表
	 * @param appPackageName 当前安装程序的包名
	 */
	public boolean isInstallApk(List<PackageInfo> installApks, String appPackageName) {

		// A null or blank package name is never installed; otherwise installApks is searched for
		// an exact package name match.
		if (appPackageName != null && !appPackageName.trim().equals("")) {
			for (int i = 0; i < installApks.size(); i++) {
				PackageInfo pinfo = installApks.get(i);

				if (pinfo.packageName.equals(appPackageName)) {
					Log.i("packageName", pinfo.packageName + "******");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Row views cached in each row's tag, so a recycled view skips findViewById.
	 */
	final class ApkHolder {
		ImageView appIconIv;
		TextView appName;
		TextView appInfo;
		ImageView appStateBtn;
		TextView txt_divider;
	}

	class ApkListAdapter extends BaseAdapter {

		Bitmap bitmap;
		List<ApkBean> apkList;
		LayoutInflater inflater;
		HashMap<Integer, Integer> stateMap = null;
		List<PackageInfo> list = null;

		/**
		 * The installed-package list is read once, when the adapter is built.
		 */
		public ApkListAdapter(List<ApkBean> apks) {
			apkList = apks;
			stateMap = new HashMap<Integer, Integer>();
			list = mContext.getPackageManager().getInstalledPackages(0);

		}

		public int getCount() {
			return apkList.size();
		}

		public Object getItem(int position) {
			return apkList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ApkHolder apkHolder;
			// A new row is inflated only when there is no recycled view to reuse.
			if (convertView == null) {
				apkHolder = new ApkHolder();
				inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.listitem_addapp, null);

				apkHolder.appIconIv = (ImageView) convertView.findViewById(R.id.appIconIv);
				apkHolder.appName = (TextView) convertView.findViewById(R.id.appNameTv);
				apkHolder.appInfo = (TextView) convertView.findViewById(R.id.appInfoTv);
				apkHolder.appStateBtn = (ImageView) convertView.findViewById(R.id.appStateBtn);

				convertView.setTag(apkHolder);

			} else {
				apkHolder = (ApkHolder) convertView.getTag();
			}

			Log.i("apkBean", apkList.get(position).appName + "|" + apkList.get(position).appInfo + "|" + apkList.get(position).iconUrl + "|" + apkList.get(position).appUrl);

			// Name and info are set only when they are non-empty.
			if (apkList.get(position).appName != null && !apkList.get(position).appName.trim().equals("")) {
				apkHolder.appName.setText(apkList.get(position).appName);
			}

			if (apkList.get(position).appInfo != null && !apkList.get(position).appInfo.equals("")) {
				apkHolder.appInfo.setText(apkList.get(position).appInfo);
			}

			Log.i("apkBean.iconUrl|iconPath", apkList.get(position).iconUrl + "**************" + apkList.get(position).iconPath);
			if (apkList.get(position).iconPath != null && !apkList.get(position).iconPath.trim().equals("") && softUtils.isHavAppIconByIconPath(apkList.get(position).iconPath)) {

				Log.i("ishasIcon", "isHasIcon");
				bitmap = BitmapFactory.decodeFile(apkList.get(position).iconPath);
				apkHolder.appIconIv.setImageBitmap(bitmap);

			} else if (apkList.get(position).iconUrl != null && !apkList.get(position).iconUrl.trim().equals("")) {

				Log.i("apkIconUrl", apkList.get(position).iconUrl);
				imageLoader.loadBitmapOnThread(apkList.get(position).iconUrl, apkList.get(position).appId, 0, mContext, apkHolder.appIconIv);

			} else {
				apkHolder.appIconIv.setImageResource(R.drawable.ic_launcher);
			}

			System.out.println("apkList.size()=" + apkList.size() + ", position=" + position);
			// Three rows get up, middle and down backgrounds; two rows get up and down. If up is
			// unset, position 0 of 3 falls through to the middle background, which is applied only
			// when there are more than two rows.
			if (apkList.size() == 1 && getOneItemBackgroundResource() > 0) {
				convertView.setBackgroundResource(getOneItemBackgroundResource());
			} else if (position == 0 && apkList.size() > 1 && getUpBackGoudDrawalbe() > 0) {
				convertView.setBackgroundResource(getUpBackGoudDrawalbe());
			} else if (position == apkList.size() - 1 && apkList.size() > 1 && getDownBackGoudDrawalbe() > 0) {
				convertView.setBackgroundResource(getDownBackGoudDrawalbe());
			} else {
				if (apkList.size() > 2 && getBackGroudDrawalbe() > 0) {
					convertView.setBackgroundResource(getBackGroudDrawalbe());
				}
			}

			return convertView;
		}

	}

	/**
	 * Created as a field on the constructing thread; it overrides dispatchMessage, so each code is
	 * handled here. Code 1 comes from onPostExecute, 2 and 3 from downFile, and 5 from
	 * getApkListFromServer.
	 */
	Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 1:// 是第一次打开
				// First-open reload: the flag is saved as false, then formLoad re-reads the
				// database; isFirstDown is already false, so no second fetch starts.
				soft_pb.setVisibility(View.GONE);
				SharedPreferences.Editor editor = spf.edit();
				editor.putBoolean("isFirstOpen", false);
				editor.commit();
				formLoad();
				break;
			case 2:// 显示下载进度
				@SuppressWarnings("unchecked")
				HashMap<String, String> downMap = (HashMap<String, String>) msg.obj;
				// The progress values arrive as strings in the shared map and are parsed here.
				int max = Integer.parseInt(downMap.get("max"));
				int count = Integer.parseInt(downMap.get("count"));
				String downmsg = downMap.get("downmsg");
				progressDialog.setMax(max);
				progressDialog.setProgress(count);
				progressDialog.setMessage(downmsg);
				break;
			case 3:// 下载路径无效
				Toast.makeText(mContext, "无效的路径,无法下载", Toast.LENGTH_SHORT).show();

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}

				break;
			case 5:// 无法获取服务器数据
				Toast.makeText(mContext, "无法获取服务器数据", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Fetches the list on a worker thread, then stores it and may trigger a reload on the UI
	 * thread.
	 */
	class AsynLoadApkList extends AsyncTask<Void, Void, List<ApkBean>> {

		Handler handler;

		public AsynLoadApkList(Handler handler) {

			this.handler = handler;
		}

		protected List<ApkBean> doInBackground(Void... params) {

			List<ApkBean> apkList = getApkListFromServer(handler);
			try {
				// Waits one second after the fetch before returning the result.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return apkList;
		}

		protected void onPostExecute(List<ApkBean> result) {

			// A null or empty result leaves the cached database rows unchanged.
			if (result != null && result.size() > 0) {
				softUtils.storeApk(dbAdapter, result);
			}

			// Message 1 is sent on first open even if the fetch failed, so the list still reloads
			// from the database.
			isFirstOpen = spf.getBoolean("isFirstOpen", true);
			if (isFirstOpen) {
				handler.sendEmptyMessage(1);
			}

			super.onPostExecute(result);
		}

	}
}
