/*
 * Shows pushed house listings as a paged list: the refresh listener clears the paging cursor and
 * calls getData(1) to replace the rows, while tapping the footer calls getData(0) to append the
 * next page. getData fetches on a background thread and posts the outcome to handler on the main
 * thread. handler fills the adapter through showData and stores the cursor fields lasthouseId,
 * listtime, lasthousetime and isEnd, which feed the next request and decide whether the footer is
 * shown. Opening the screen or receiving a new intent cancels the push notification and resets the
 * hasNewPushHouse preference. On stop, the rows and cursor are cached from another thread.
 */
package com.peldevex.housetransfer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.activity.custom.CustomListView;
import com.peldevex.housetransfer.activity.custom.PinnedHeaderListView;
import com.peldevex.housetransfer.bean.HouseListBean;
import com.peldevex.housetransfer.bean.HousePushListReqeustBean;
import com.peldevex.housetransfer.bean.HousePushListResponseBean;
import com.peldevex.housetransfer.bean.LoginResponseBean;
import com.peldevex.housetransfer.bean.PushHouseListCacheBean;
import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.factory.BusinessFactory;
import com.peldevex.housetransfer.interf.TransferNetInterface;
import com.peldevex.housetransfer.util.DateUtil;
import com.peldevex.housetransfer.util.HouseUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 推送房源
 * **/
public class AC_HouseTransfer_pushHouseList extends Activity {

	CustomListView lvHouseMain;
	HousePushListReqeustBean requestBean = null;
	HouseListAdapter houseListAdapter = null;

	/**
	 * Always null; savePushHouseCach copies it into the cached response's result field.
	 */
	protected static final String result = null;
	
	HouseListAdapter adapter;
	TransferNetInterface transferNetInterface;
	
	
	/**
	 * Sent as the request's limit, so each fetch asks for at most this many houses.
	 */
	int pageSize = 10;
	/**
	 * The paging cursor: the refresh listener resets it to empty before getData(1), and handler
	 * overwrites it from each successful or cached response.
	 */
	String lasthouseId = "";
	String lasthousetime = "";
	boolean hasNewPushHouse = false;

	// 下一页底部
	 View layoutFooter ;
	 ProgressBar progressBar ;
	 TextView txt_progressName ;
	 LinearLayout layout_footer ;
	 /**
	  * Read by the footer logic: "1" removes the footer, and "0" lets it be added; an empty value
	  * (before any response) blocks adding it on first creation.
	  */
	 String isEnd = "";
	PinnedHeaderListView lv_plate;

	/**
	 * The layout id doubles as the notification id, so cancelling with it clears the push
	 * notification that leads to this screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(R.layout.ac_house_pushlist);
		setContentView(R.layout.ac_house_pushlist);
		// 当前是否有已经推送的房源

		HouseUtil.setPreferences(this, "hasNewPushHouse", "0");

		// The network implementation is used from the worker thread in getData.
		transferNetInterface = BusinessFactory.getTransferNetImpl(this);

		lvHouseMain = (CustomListView) findViewById(R.id.lvHouseMain);
		findViewById(R.id.goback).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								AC_HouseTransfer_pushHouseList.this,
								AC_HouseTransfer_houseList.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						AC_HouseTransfer_pushHouseList.this.finish();
					}
				});

		lvHouseMain
				.setOnRefreshListener(new CustomListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Clearing both cursor fields makes the next request start from the newest
						// houses, and clear=1 makes showData drop the old rows.
						lasthouseId = "";
						listtime = "";
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager
								.cancel(R.layout.ac_house_pushlist);
						getData(1);
					}
				});
		lvHouseMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				System.out.println("onItemClick");
				// The click position is shifted by one before indexing the adapter's list, so
				// position 1 reads element 0.
				String[] strs = adapter.getInfoPageParam(position - 1);
				Intent intent = new Intent(AC_HouseTransfer_pushHouseList.this,
						AC_HouseTransfer_info.class);
				intent.putExtra("strs", strs);
				startActivity(intent);
			}
		});

		lvHouseMain
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount,int totalItemCount) {
						// Fires only when the last row is visible and the list is not scrolled to
						// the top, so a list that fits on one screen never gets the footer.
						if (firstVisibleItem + visibleItemCount == totalItemCount
								&& firstVisibleItem > 0) {
							// The footer is inflated once and reused; later scrolls only add or
							// remove it.
							if (null == layoutFooter) {
								layoutFooter = LayoutInflater.from(AC_HouseTransfer_pushHouseList.this).inflate(
												R.layout.ac_houslist_footer,
												null);
								layout_footer = (LinearLayout) layoutFooter.findViewById(R.id.layout_footer);
								progressBar = (ProgressBar) layoutFooter
										.findViewById(R.id.progressBar01);
								txt_progressName = (TextView) layoutFooter
										.findViewById(R.id.txt_progressName);
								txt_progressName.setText("点击加载更多\n无网络或信号差，会导致推送不及时");
								layout_footer.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// A visible progress bar means a page load is running, so
										// repeated taps do not start parallel requests; handler
										// hides the bar again on every message.
										if (progressBar.getVisibility() != View.VISIBLE) {
											progressBar.setVisibility(View.VISIBLE);
											txt_progressName.setText("正在加载...");
											getData(0);
										}
									}
								});
								// On first creation the footer is added only when more pages exist
								// and no footer is attached yet.
								if (!isEnd.equals("0")
										|| lvHouseMain.getFooterViewsCount() != 0)
									return;
								lvHouseMain.addFooterView(layoutFooter);
							} else {
								// On later scrolls the footer follows isEnd: it is removed at the
								// end of the list and re-added if missing otherwise.
								if (isEnd.equals("1")) {
									lvHouseMain
											.removeFooterView(layoutFooter);
								} else if (lvHouseMain
										.getFooterViewsCount() == 0) {
									lvHouseMain.addFooterView(layoutFooter);
								}
							}
						}
					}
				});

		// Starts with an empty list that showData fills; rows are never shown before the first
		// response.
		adapter = new HouseListAdapter(this, new ArrayList<HouseListBean>());
		lvHouseMain.setAdapter(adapter);
		lvHouseMain.reLoadData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Same notification cancel as in onCreate, since a new push can reopen this running
		// screen.
		notificationManager.cancel(R.layout.ac_house_pushlist);

		lvHouseMain.reLoadData();
		HouseUtil.setPreferences(this, "hasNewPushHouse", "0");
	}

	protected void showError(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error).setNegativeButton("确定", null).show();
	}

	/**
	 * Formats the current time as month-day and 24-hour time, shown in the refresh header after a
	 * successful refresh.
	 */
	protected String getCurentTime() {
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat();
		// 可以方便地修改日期格式
		sdf.applyPattern("MM-dd HH:mm:ss");
		return sdf.format(d);
	}

	/**
	 * Created on the main thread, so worker-thread results are handled here, where views may be
	 * touched. Every message first hides the progress dialog and footer spinner and resets the
	 * footer text.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			if (null != progressBar) {
				progressBar.setVisibility(View.GONE);
			}
			if (null != txt_progressName) {
				txt_progressName.setText("点击加载更多\n无网络或信号差，会导致推送不及时");
			}
			switch (msg.what) {
			// Error case: arg1 carries the clear flag, and only a refresh (1) has a
			// pull-to-refresh state to close.
			case 0:
				if (msg.arg1 == 1) {
					lvHouseMain.onRefreshComplete();
				}
				if (msg.obj != null) {
					
					showError(msg.obj.toString());
				}

				break;
				
			case 1:
				showData((HousePushListResponseBean) msg.obj, msg.arg1);
				
				
				lasthouseId = ((HousePushListResponseBean) msg.obj).lasthoseId;
				lasthousetime = ((HousePushListResponseBean) msg.obj).remindtime;
				String timeString = ((HousePushListResponseBean) msg.obj).listtime;
				// Keeps only the first 19 characters: a 23-character value is cut to characters 0
				// to 18, while a value shorter than 19 leaves the previous listtime in place.
				if (timeString != null && timeString.length() >= 19) {
					listtime = timeString.substring(0, 19);
				}
				isEnd = ((HousePushListResponseBean) msg.obj).end;
				if (msg.arg1 == 1) {
					// 刷新成功 记录最新一条房源的时间
					HousePushListResponseBean resp = (HousePushListResponseBean) msg.obj;

					if (resp.result.equals("1") && resp.houseList != null
							&& resp.houseList.size() > 0) {
						// Element 0 of the response is stored as the newest house time, together
						// with the elapsed realtime clock at which it was fetched.
						String lasttime = resp.houseList.get(0).createTime;
						HouseUtil.setLasthousetime(AC_HouseTransfer_pushHouseList.this,
								lasttime);
						HouseUtil.setLastLoaclhousetime(
								AC_HouseTransfer_pushHouseList.this,SystemClock.elapsedRealtime());
					}
					
					lvHouseMain.onRefreshComplete("最后更新：" + getCurentTime());
				}
				break;

			// Restores a cached response; isEnd is deliberately left unchanged, and the header
			// labels the rows as cached.
			case 6:
				// 取出缓存 不取缓存中的结束标识
				showData(((PushHouseListCacheBean) msg.obj).responseBean,msg.arg1);
				lasthouseId = ((PushHouseListCacheBean) msg.obj).responseBean.lasthoseId;
				lasthousetime = ((PushHouseListCacheBean) msg.obj).responseBean.remindtime;
				String time =((PushHouseListCacheBean) msg.obj).responseBean.listtime;
				
				if (time!= null && time.length() >= 19) {
					listtime = time.substring(0, 19);
				}
				lvHouseMain.onRefreshComplete("缓存数据，请刷新");
				lvHouseMain.reLoadData();
			break;
			
			case 7:
				// 登录结果
				LoginResponseBean result = (LoginResponseBean) msg.obj;
				// A result of "1" keeps the returned user for automatic login; any other result
				// shows the error and logs out.
				if (result.result.equals("1")) {
					// 保存自动登录的数据
					HouseUtil.setLastLoginUserBean(
							AC_HouseTransfer_pushHouseList.this, result.userInfo);
					break;
				} else {
					Toast.makeText(AC_HouseTransfer_pushHouseList.this,
							result.error, Toast.LENGTH_LONG).show();
					HouseUtil.LogOut(AC_HouseTransfer_pushHouseList.this);
					break;
				}

			}
		}
	};
	ProgressDialog pd = null;
	protected String listtime = "";

	/**
	 * clear is 1 for a refresh and 0 for loading the next page; it rides along in arg1 of every
	 * posted message so handler and showData know which mode ended.
	 */
	private void getData(final int clear) {
		UserBean userBean = HouseUtil
				.getLastLoginUserBean(AC_HouseTransfer_pushHouseList.this);
		// Without a stored user id the login screen is opened and no request is made; the refresh
		// header is closed so it does not stay spinning.
		if (null == userBean || userBean.userid.equals("")) {
			Intent intent = new Intent(this, AC_HouseTransfer_Login.class);
			startActivity(intent);
			lvHouseMain.onRefreshComplete();
			return;
		}

		// With no network the error is posted through handler like a server error, so the footer
		// and header are reset the same way.
		if (!HouseUtil.getNetState(this)) {
			Message msg = handler.obtainMessage(0, getResources().getString(
					R.string.network_err));
			msg.arg1 = clear;
			handler.sendMessage(msg);
			return;
		}
		// The request bean is created once and reused; only the cursor and limit are updated
		// before each fetch.
		if (requestBean == null) {
			requestBean = new HousePushListReqeustBean(this);
		}
		requestBean.lasthouseId = lasthouseId;
		requestBean.lasthousetime = listtime;
		requestBean.limit = pageSize;

		new Thread() {
			public void run() {
				try {
					HousePushListResponseBean response = transferNetInterface
							.getPushHouseList(requestBean);
					if (response.result.equals("1")) {
						Message msg = handler.obtainMessage(1, response);
						msg.arg1 = clear;
						handler.sendMessage(msg);
					} else {
						Message msg = handler.obtainMessage(0,
								response.error);
						msg.arg1 = clear;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage();
					msg.what = 0;
					msg.obj = getResources().getString(
							R.string.downloading_err);
					msg.arg1 = clear;
					handler.sendMessage(msg);
				}

			};
		}.start();

	}

	/**
	 * For clear=1 the existing rows are replaced by the response; for clear=0 the response rows
	 * are appended after them.
	 */
	private void showData(HousePushListResponseBean response, int clear) {

		lasthouseId = response.lasthoseId;
		lasthousetime = response.listtime;
		if (adapter == null) {
			adapter = new HouseListAdapter(this, response.houseList);
			lvHouseMain.setAdapter(adapter);
		} else {
			if (clear == 1) {
				adapter.list.clear();
			}
			adapter.list.addAll(response.houseList);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Each row shows one HouseListBean; the list is shared with showData, which mutates it on the
	 * main thread and then notifies the adapter.
	 */
	class HouseListAdapter extends BaseAdapter {
		List<HouseListBean> list;
		Context mContext;

		public HouseListAdapter(Context context, List<HouseListBean> list) {
			this.mContext = context;
			this.list = list;
			if (this.list == null) {
				this.list = new ArrayList<HouseListBean>();
			}
		};

		@Override
		public int getCount() {
 			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemEntity item = null;
			// Views are looked up once per inflated row and kept in the tag, so recycled rows skip
			// findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.ac_houselist_item, null);
				convertView.findViewById(R.id.img_icon).setVisibility(
						View.VISIBLE);
				item = new ItemEntity();
				item.img_icon = (ImageView) convertView
						.findViewById(R.id.img_icon);
				item.txt_area = (TextView) convertView
						.findViewById(R.id.txt_area);
				item.txt_price = (TextView) convertView
						.findViewById(R.id.txt_price);
				item.txt_roomType = (TextView) convertView
						.findViewById(R.id.txt_roomType);
				item.txt_time = (TextView) convertView
						.findViewById(R.id.txt_time);
				item.txt_title = (TextView) convertView
						.findViewById(R.id.txt_title);
				item.ratingBar1 = (RatingBar) convertView
						.findViewById(R.id.ratingBar1);
				convertView.setTag(item);
			} else {
				item = (ItemEntity) convertView.getTag();
			}

			if (list.size() > position) {
				HouseListBean info = list.get(position);
				item.txt_title.setText(info.title);
				// stype "1" gets the sale icon and a price in ten-thousands of yuan; any other
				// value gets the rent icon and a monthly price. A price of "0" shows as negotiable
				// in both cases.
				if (info.stype.equals("1")) {
					item.img_icon.setImageResource(R.drawable.buysell);
					if (!info.price.equals("0")) {
						item.txt_price.setText(info.price + "万元");
					} else {
						item.txt_price.setText("面议");
					}
				} else {
					if (!info.price.equals("0")) {
						item.txt_price.setText(info.price + "元/月");
					} else {
						item.txt_price.setText("面议");
					}
					item.img_icon.setImageResource(R.drawable.rent);
				}
				// The hall count is appended only when non-zero, so 3 rooms and 0 halls reads just
				// "3室".
				item.txt_roomType.setText(info.roomNum + "室");
				if (!info.hallNum.equals("0")) {
					item.txt_roomType.append(info.hallNum + "厅");
				}
				if (!info.area.equals("0")) {
					item.txt_area.setText(info.area + "平米");
				} else {
					item.txt_area.setText("");
				}

				// fidelity must parse as a float; a non-numeric value throws here.
				item.ratingBar1.setRating(Float.parseFloat(info.fidelity));
				String time = null;
				try {
					time = DateUtil.relativeToNow(info.createTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// A createTime that DateUtil cannot parse leaves time null and shows an
				// unknown-time label.
				if (time == null)
					item.txt_time.setText("未知时间");
				else
					item.txt_time.setText(time);
			}
			return convertView;
		}

		/**
		 * 获取详情页面传入的参数
		 * @return {housed,stype}
		 */
		public String[] getInfoPageParam(int position) {
			return new String[] { list.get(position).housed,
					list.get(position).stype };
		}

		/**
		 * 底部更多数据的方式 这里的数据是 HouseListBean集合
		 * @param v
		 */
		public void addData( List<HouseListBean> v){
			list.addAll(v);
			notifyDataSetChanged();
		}
	
	}

	class ItemEntity {
		ImageView img_icon;
		TextView txt_price;
		TextView txt_area;
		TextView txt_title;
		TextView txt_roomType;
		TextView txt_time;
		// 评分
		RatingBar ratingBar1;

	}

	/**
	 * 保存缓存
	 */
	private void savePushHouseCach(){
		// A copy made here, as the UI thread goes on changing the adapter's list.
		final List<HouseListBean> houses = adapter == null ? null : new ArrayList<HouseListBean>(adapter.list);
		// The worker reads the cursor fields when it runs, not when the thread is created, so a
		// value changed in between is the one saved.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HousePushListResponseBean data = new HousePushListResponseBean();
				data.end = isEnd;
				data.lasthoseId = lasthouseId;
				data.listtime = listtime;
				data.remindtime = lasthousetime;
				data.result = result;
				data.houseList = houses;
				HouseUtil.savePushHouseCache(AC_HouseTransfer_pushHouseList.this,data);
			}
		}).start();
	}
	 
	@Override
	protected void onStop() {
		// The cache is saved on every stop, and the time from the last remindtime field is kept as
		// the leave time.
		savePushHouseCach();
		HouseUtil.setPreferences(this, "leavetime", lasthousetime);
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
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

	@Override
	public void onBackPressed() {
		// Back goes to the house list, reusing an existing instance and clearing screens above it,
		// before this screen finishes.
		Intent intent = new Intent(AC_HouseTransfer_pushHouseList.this,
				AC_HouseTransfer_houseList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		super.onBackPressed();
	}

}
