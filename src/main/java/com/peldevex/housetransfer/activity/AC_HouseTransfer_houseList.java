/*
 * Shows a paged list of house listings for one city, filtered by rent or sale, district, plate and
 * posting time, and handles login, city switching and a new-house marker around it. Each filter
 * choice is stored in preferences under a key prefixed with the current cityId, so every city
 * keeps its own filters; setNavigation reads them back. Network calls, token checks and area syncs
 * run on plain threads, which post Messages to handler; its what code picks the UI update, so all
 * result handling happens on the main thread. loadingData builds a request from the filter fields:
 * page 0 replaces the adapter and page above 0 appends to it, and each successful load is cached
 * with the current page. A city change goes through clearCityData, an area sync if no areas are
 * stored, then clearCityData_, which resets filters, caches and the list.
 */
package com.peldevex.housetransfer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevex.housetransfer.R;
import com.peldevex.housetransfer.activity.custom.CustomListView;
import com.peldevex.housetransfer.activity.custom.PinnedHeaderListView;
import com.peldevex.housetransfer.activity.custom.SectionListAdapter;
import com.peldevex.housetransfer.activity.custom.SectionListItem;
import com.peldevex.housetransfer.bean.AreaBean;
import com.peldevex.housetransfer.bean.HouseListBean;
import com.peldevex.housetransfer.bean.HouseListCacheBean;
import com.peldevex.housetransfer.bean.HouseListRequestBean;
import com.peldevex.housetransfer.bean.HouseListResponseBean;
import com.peldevex.housetransfer.bean.LoginResponseBean;
import com.peldevex.housetransfer.bean.UserBean;
import com.peldevex.housetransfer.bean.ValidateTokenRequest;
import com.peldevex.housetransfer.dao.AreaDao;
import com.peldevex.housetransfer.factory.BusinessFactory;
import com.peldevex.housetransfer.factory.DaoFactory;
import com.peldevex.housetransfer.util.DateUtil;
import com.peldevex.housetransfer.util.HouseUtil;
import com.peldevex.housetransfer.util.SyncAreaUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * onClick serves as the listener for the settings, close-hint and four filter buttons registered
 * in onCreate, and dispatches on the view id.
 */
public class AC_HouseTransfer_houseList extends Activity implements View.OnClickListener {
    CustomListView lvHouseMain;
    ListView lv_district, lv_screening;
    PinnedHeaderListView lv_plate;
    ImageButton btnSetting, closetostButton;
    PopupWindow pWindow;
    LinearLayout layout_footer;
    ProgressBar progressBar;
    TextView txt_hint, txt_progressName;
    View layoutFooter;
    Button btnDistrict, btnPlate, btnRentorsale, btnTime;
    View tostLayoutView;
    HouseListAdapter adapter;
    /**
     * "0" means more pages exist and "1" means the last page was reached; the footer logic in
     * onScroll compares against these two values, and the field stays null until the first
     * response or cache arrives.
     */
    String isEnd;
    /**
     * Sent back as lasthouseId with the next-page request, so the server can continue after the
     * last item already shown.
     */
    String lastHouseId;
    ProgressDialog pd = null;
    /**
     * Last page number loaded successfully, or restored from the cache; being static, its value is
     * shared by every instance of this activity and outlives a single one.
     */
    static int page = 0;
    HouseListRequestBean requestBean;
    /**
     * -1 stands for all districts; setNavigation and the district list use this value, and
     * loadingData sends it as a string.
     */
    int bigAreaId = -1;
    /**
     * -1 stands for all plates, and is reset to -1 whenever the district is set to all.
     */
    int smallAreaId = -1;
    String cityId;
    String newcityId;
    String bigArea;
    String smallArea;
    /**
     * 1 means lv_screening currently lists rent/sale choices and 2 means it lists time choices;
     * the lv_screening click handler reads this to know which filter to update.
     */
    int btnType = 0;
    /**
     * 1 means sale and 2 means rent, matching setNavigation, where 1 gives the sale label and
     * anything else the rent label; the default when nothing is stored is 2.
     */
    int rentorsale = 0;
    String rentorsaleName;
    String time;
    AreaDao areaDao = null;
    /**
     * Milliseconds since the epoch derived from the chosen time label; loadingData turns it into
     * the request's startDate, so only listings after that moment are asked for.
     */
    long screeningTime;
    SectionListAdapter sectionAdapter;
    StandardArrayAdapter arrayAdapter;
    /**
     * Small areas wrapped with their section letter, rebuilt on each showSmallArea call and shown
     * through arrayAdapter and sectionAdapter.
     */
    SectionListItem[] exampleArray;
    /**
     * True only when the launching intent carries the extra "formkuai365" equal to "1"; it decides
     * whether onCreate adopts the city of the SSO user.
     */
    private boolean isFromKuai365;
    /**
     * Registered in onCreate for the havenewhouse action and unregistered in onDestroy; each
     * broadcast makes the red point next to the settings button visible.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            notificationNewHouse();
        }
    };
    /**
     * Launcher broadcast action used by creatShortCut to ask the home screen for a shortcut.
     */
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Created during construction of the activity on the main thread, so it uses the main Looper
     * and every branch below may touch views; worker threads only hand it results by message code.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // arg1 carries the page that failed, so the branch can tell a pull-to-refresh
                // failure (page 0) from a next-page failure.
                case 0:// 加载失败
                    if (msg.obj != null) {
                        Toast.makeText(AC_HouseTransfer_houseList.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(AC_HouseTransfer_houseList.this, R.string.downloading_err, Toast.LENGTH_LONG).show();
                    }
                    // After a failure with no adapter yet, an empty one is attached so the list
                    // and its listeners still exist and a later refresh can work.
                    if (adapter == null) {
                        adapter = new HouseListAdapter(AC_HouseTransfer_houseList.this, new ArrayList<HouseListBean>());
                        setListView();
                    }
                    // 说明是下拉刷新列表
                    if (msg.arg1 <= 0) {
                        // Ends the pull-to-refresh animation and shows the current time as last
                        // update, even though the load failed.
                        lvHouseMain.onRefreshComplete("最后更新：" + HouseUtil.getCurrentMonthDateTime());
                    } else {
                        // The footer views exist only after onScroll inflated them, hence the null
                        // check before resetting the footer to its "tap to load more" text.
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                            txt_progressName.setText("点击加载更多");
                        }

                    }
                    break;
                case 1:// 加载成功
                    if (msg.obj != null) {
                        // A first page replaces the whole adapter; isEnd and lastHouseId are set
                        // first so the footer logic in onScroll sees the new state.
                        HouseListResponseBean responseBean = (HouseListResponseBean) msg.obj;
                        isEnd = responseBean.end;
                        lastHouseId = responseBean.lasthoseId;
                        adapter = new HouseListAdapter(AC_HouseTransfer_houseList.this, responseBean.houseList);
                        setListView();
                        txt_hint.setText("共有" + responseBean.totalcount + " 套房源符合条件");
                        tostLayoutView.setVisibility(View.VISIBLE);
                        lvHouseMain.onRefreshComplete("最后更新：" + HouseUtil.getCurrentMonthDateTime());
                        // Must run after the new adapter is created, because saveHouseCach copies
                        // adapter.list and would otherwise cache the old rows.
                        saveHouseCach(responseBean);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                            txt_progressName.setText("点击加载更多");
                        }
                        // Two seconds later message 4 shows the popup hint, which getPopMessage
                        // fills only when no user is logged in.
                        handler.sendEmptyMessageDelayed(4, 2 * 1000);
                    }
                    break;
                case 2:// 下一页加载
                    // The footer is reset even when no response arrived, so a next-page tap never
                    // leaves the spinner running.
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        txt_progressName.setText("点击加载更多");
                    }
                    if (msg.obj != null) {
                        HouseListResponseBean responseBean = (HouseListResponseBean) msg.obj;
                        isEnd = responseBean.end;
                        lastHouseId = responseBean.lasthoseId;
                        // addData appends to the existing list, so the cache saved next holds
                        // every page loaded so far; after pages 0 and 1 of 20 rows each it holds
                        // 40 rows.
                        adapter.addData(responseBean.houseList);
                        adapter.notifyDataSetChanged();
                        saveHouseCach(responseBean);
                    }
                    break;
                case 3:// 提示信息消失定时器
                    // msg.obj is the window that showPop scheduled to close five seconds after
                    // showing it; the field is also cleared because showPop only opens a new popup
                    // while pWindow is null.
                    if (msg.obj != null && !isFinishing()) {
                        PopupWindow pWindow = (PopupWindow) msg.obj;
                        if (pWindow != null) {
                            pWindow.dismiss();
                        }
                        if (AC_HouseTransfer_houseList.this.pWindow != null) {
                            AC_HouseTransfer_houseList.this.pWindow.dismiss();
                            AC_HouseTransfer_houseList.this.pWindow = null;
                        }
                    }
                    break;
                case 4:// 显示弹出信息
                    if (!isFinishing()) {
                        // Without msg.obj the text is the not-logged-in hint or null; case 6
                        // passes its own text in msg.obj, which takes precedence, and a null or
                        // empty text shows nothing.
                        String msg_ = getPopMessage();
                        if (msg.obj != null) {
                            msg_ = msg.obj.toString();
                        }
                        if (msg_ != null && !msg_.equals("")) {
                            showPop(msg_);
                        }
                    }
                    break;
                case 5:// 隐藏状态显示
                    // Hides the result-count hint bar, the same effect as the close button in
                    // onClick.
                    tostLayoutView.setVisibility(View.GONE);
                    break;
                case 6:// 刷新缓存信息
                    if (msg.obj != null) {
                        // Shows cached rows without any network call; page is restored from the
                        // cache so the next-page footer continues from the cached page number,
                        // e.g. cached page 2 makes the next tap request page 3.
                        HouseListCacheBean cachBean = (HouseListCacheBean) msg.obj;
                        HouseListResponseBean responseBean = cachBean.responseBean;
                        isEnd = responseBean.end;
                        page = cachBean.page;
                        lastHouseId = responseBean.lasthoseId;
                        adapter = new HouseListAdapter(AC_HouseTransfer_houseList.this, responseBean.houseList);
                        setListView();
                        txt_hint.setText("共有" + responseBean.totalcount + " 套房源符合条件");
                        tostLayoutView.setVisibility(View.VISIBLE);
                        // The header shows the cache date rather than the current time, so the
                        // user can see the list may be stale, and the refresh view is shown as a
                        // cue.
                        lvHouseMain.onRefreshComplete("最后更新：" + cachBean.cacheDate);
                        lvHouseMain.showRefreshView();
                        Message msg_ = handler.obtainMessage(4, "下拉列表刷新数据");
                        handler.sendMessageDelayed(msg_, 2 * 1000);
                    }
                    break;
                case 7:
                    // Result of the token check started in onCreate; "1" keeps the session and
                    // stores the returned user info, anything else shows the server error and logs
                    // the user out.
                    LoginResponseBean loginResponseBean = (LoginResponseBean) msg.obj;
                    if (loginResponseBean.result.equals("1")) {
                        HouseUtil.setLastLoginUserBean(AC_HouseTransfer_houseList.this, loginResponseBean.userInfo);

                    } else {
                        Toast.makeText(AC_HouseTransfer_houseList.this, loginResponseBean.error, Toast.LENGTH_LONG).show();
                        HouseUtil.LogOut(AC_HouseTransfer_houseList.this);
                    }
                    break;
                case 8:
                    // Area sync for the new city succeeded, so clearCityData_ can now commit
                    // newcityId and reload with its areas.
                    if (pd != null)
                        pd.dismiss();
                    Toast.makeText(AC_HouseTransfer_houseList.this, "区域列表同步完成", Toast.LENGTH_SHORT).show();
                    clearCityData_();
                    break;
                case 9:
                    if (pd != null)
                        pd.dismiss();
                    // clearCityData had already pointed the server URL at newcityId; on failure it
                    // is pointed back at cityId, which was never changed, so the app stays on the
                    // old city.
                    HouseUtil.setServerUrl(cityId);
                    Toast.makeText(AC_HouseTransfer_houseList.this, "区域列表同步失败", Toast.LENGTH_LONG).show();
                    break;
            }

        }

    };

    /**
     * Returns the not-logged-in hint when no user is stored or its userid is empty, otherwise null
     * so case 4 shows no popup.
     */
    private String getPopMessage() {
        UserBean userbean = HouseUtil.getLastLoginUserBean(this);
        if (userbean == null || userbean.userid.equals("")) {
            return getResources().getString(R.string.pop_msg_notlogin);
        }
        return null;
    }

    /**
     * Called from the havenewhouse broadcast; onResume sets the same red point from the stored
     * preference instead.
     */
    protected void notificationNewHouse() {
        findViewById(R.id.redpoint).setVisibility(View.VISIBLE);
    }

    /**
     * Opens at most one hint popup at a time and only while the activity is not finishing; message
     * 3 closes it five seconds later and clears pWindow so a later hint can appear.
     */
    public void showPop(String msg) {

        if (!isFinishing() && pWindow == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.popmessage, null);
            // Fixed size of 310 by 30 dip, converted to pixels so the popup looks the same on
            // screens of every density.
            int height = HouseUtil.dip2px(this, 30);
            int width = HouseUtil.dip2px(this, 310);
            pWindow = new PopupWindow(layout, width, height);
            TextView messagView = (TextView) layout.findViewById(R.id.pop_msgView);
            messagView.setText(msg);
            ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);// 这样才能点击dimiss
            pWindow.setBackgroundDrawable(dw);
            pWindow.update();

            int w = lvHouseMain.getWidth();
            int h = lvHouseMain.getHeight();

            // The x offset centres the popup over the list, e.g. a list 1080 px wide and a popup
            // 930 px wide give 75; a y offset of minus the list height moves it from below the
            // list up to its top edge.
            pWindow.showAsDropDown(lvHouseMain, (w - width) / 2, -h);

            Message msg_ = handler.obtainMessage(3);
            msg_.obj = pWindow;
            handler.sendMessageDelayed(msg_, 5 * 1000);
        }
    }

    /**
     * 添加快捷方式
     */
    private void creatShortCut() {

        // The shortcut launches the component named packageName + ".MainActivity" with the
        // launcher action and category, labelled with the app name and the launcher icon.
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        // 快捷方式名称
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        // 不允许重复创建

        shortcut.putExtra("duplicate", false);
        // 指定MainActivity为快捷方式启动的对象
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".MainActivity"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        // 快捷方式的图标
        Intent.ShortcutIconResource ico = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ico);
        sendBroadcast(shortcut);
    }

    /**
     * True once the "shortcut" preference is "1"; onCreate sets it right after sending the
     * shortcut broadcast, so the shortcut is requested only once for each set of stored
     * preferences.
     */
    public boolean IfaddShortCut() {
        return HouseUtil.getPreferences(this, "shortcut").equals("1");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables error reporting from the analytics library for this activity.
        MobclickAgent.onError(this);
        setContentView(R.layout.ac_houselist);
        // Only the exact string "1" counts; a missing extra gives null, and "1".equals(null) is
        // false.
        isFromKuai365 = "1".equals(getIntent().getStringExtra("formkuai365"));
        // 添加快捷方式
        if (!IfaddShortCut()) {
            creatShortCut();
            HouseUtil.setPreferences(AC_HouseTransfer_houseList.this, "shortcut", "1");
        }

        // -============城市============
        UserBean uBean = HouseUtil.getLastLoginUserBean(this);
        UserBean ssoUserBean = HouseUtil.getSSOLoginUserBean(this);
        // Coming from the other app with an SSO user in a different city: the stored user moves to
        // that city with its credentials blanked, the city preference follows, and the cached list
        // of the old city is deleted.
        if (isFromKuai365 && uBean != null && ssoUserBean != null && !uBean.cityId.equals(ssoUserBean.cityId)) {
            uBean.cityId = ssoUserBean.cityId;
            uBean.userid = "";
            uBean.auth = "";
            uBean.token = "";
            HouseUtil.setLastLoginUserBean(this, uBean);
            HouseUtil.setPreferences(this, "cityId", ssoUserBean.cityId);
            HouseUtil.deleteHouseCache(this);
        }
        // A stored user with a non-empty userid counts as logged in: that user's city is used and
        // the token is checked in the background, ending in message 7.
        if (uBean != null && !uBean.userid.equals("")) {
            cityId = uBean.cityId;
            newcityId = cityId;
            HouseUtil.setServerUrl(cityId);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ValidateTokenRequest requst = new ValidateTokenRequest(AC_HouseTransfer_houseList.this);
                    requst.auth = uBean.auth;
                    requst.token = uBean.token;
                    requst.userid = uBean.userid;
                    try {
                        LoginResponseBean loginResult = BusinessFactory.getTransferNetImpl(AC_HouseTransfer_houseList.this).validateToken(requst);
                        Message msg = handler.obtainMessage();
                        msg.obj = loginResult;
                        msg.what = 7;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        } else {
            cityId = HouseUtil.getPreferences(this, "cityId");
            // Without a stored city the id "1" is used, e.g. a first launch with an empty
            // preference.
            cityId = cityId == null || cityId.equals("") ? "1" : cityId;
            // 运营城市
            HouseUtil.setServerUrl(cityId);
        }
        // newcityId equals cityId until a city switch starts; clearCityData and clearCityData_
        // move it over.
        newcityId = cityId;
        System.out.println("=========================cityId=" + cityId);

        // Area data for the current city is synced in the background at each creation; the
        // district and plate buttons show a wait message until the DAO returns areas.
        downArea();

        // The receiver is unregistered in onDestroy; without that pairing the receiver would stay
        // registered after the activity is gone.
        IntentFilter filter = new IntentFilter("com.peldevex.housetransfer.havenewhouse");
        registerReceiver(receiver, filter);

        btnSetting = (ImageButton) findViewById(R.id.btn_setting);
        btnSetting.setOnClickListener(this);
        tostLayoutView = findViewById(R.id.tostLayout);
        closetostButton = (ImageButton) findViewById(R.id.closeToastBtn);
        closetostButton.setOnClickListener(this);
        // ======================导航========================
        btnRentorsale = (Button) findViewById(R.id.btnRentorsale);
        btnRentorsale.setOnClickListener(this);
        btnDistrict = (Button) findViewById(R.id.btnDistrict);
        btnDistrict.setOnClickListener(this);
        btnPlate = (Button) findViewById(R.id.btnPlate);
        btnPlate.setOnClickListener(this);
        btnTime = (Button) findViewById(R.id.btnTime);
        btnTime.setOnClickListener(this);
        // ===========区域板块============

        lvHouseMain = (CustomListView) findViewById(R.id.lvHouseMain);
        lv_plate = (PinnedHeaderListView) findViewById(R.id.lv_plate);
        lv_district = (ListView) findViewById(R.id.lv_district);
        lv_screening = (ListView) findViewById(R.id.lv_screening);
        txt_hint = (TextView) findViewById(R.id.txt_hint);

        // --------------导航----------------
        setNavigation(cityId);

        // ======================列表==========================//
        adapter = new HouseListAdapter(this, new ArrayList<HouseListBean>());
        setListView();
        HouseListCacheBean naHouseListCacheBean = HouseUtil.getHouseCache(this);
        // A cache without a cacheDate is treated as absent; a usable cache is shown through
        // message 6, otherwise the list is asked to load its data again.
        if (naHouseListCacheBean == null || naHouseListCacheBean.cacheDate == null) {
            lvHouseMain.reLoadData();
        } else {
            Message msg = handler.obtainMessage();
            msg.what = 6;
            msg.obj = naHouseListCacheBean;
            handler.sendMessage(msg);
        }

        // ----------------筛选----------------
        lv_screening.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lv_screening.setVisibility(View.GONE);
                String temp = (String) parent.getAdapter().getItem(position);
                // The rent/sale list is built in onClick as rent then sale, so position 0 maps to
                // 2 (rent) and position 1 to 1 (sale); the choice is stored per city, e.g. city
                // "1" uses key "1_rentorsale".
                if (btnType == 1) { // 出租|出售选择
                    btnRentorsale.setText(temp);
                    btnRentorsale.setEnabled(true);
                    rentorsale = position == 0 ? 2 : 1;
                    HouseUtil.setPreferences(AC_HouseTransfer_houseList.this, cityId + "_rentorsale", String.valueOf(rentorsale));
                    HouseUtil.setPreferences(AC_HouseTransfer_houseList.this, cityId + "_rentorsaleName", temp);
                } else { // 时间选择
                    btnTime.setText(temp);
                    btnTime.setEnabled(true);
                    // The label is turned into a start time and the label itself is stored, so
                    // setNavigation can rebuild both on the next start.
                    screeningTime = HouseUtil.getScreeningTime(temp);
                    HouseUtil.setPreferences(AC_HouseTransfer_houseList.this, cityId + "_time", temp);
                }
                lvHouseMain.reLoadData();
            }
        });

        // ------------板块---------------
        lv_plate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("lv_district on ItemClick");
                // Rows of lv_plate are SectionListItem objects built in showSmallArea, each
                // wrapping the AreaBean of one plate.
                AreaBean temp = (AreaBean) ((SectionListItem) parent.getAdapter().getItem(position)).item;
                smallArea = temp.areaName;
                smallAreaId = temp.areaCode;
                HouseUtil.setPreferences(AC_HouseTransfer_houseList.this, cityId + "_smallArea", temp.areaName);
                HouseUtil.setPreferences(AC_HouseTransfer_houseList.this, cityId + "_smallAreaId", String.valueOf(temp.areaCode));
                // The district button is labelled here as well, because picking a real district
                // only opens this list and does not change the district button text.
                btnDistrict.setText(bigArea);
                btnPlate.setText(smallArea);
                lv_plate.setVisibility(View.GONE);
                lvHouseMain.reLoadData();
                btnPlate.setEnabled(true);
            }
        });

        // -----------区域------------------

        lv_district.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("lv_district on ItemClick");
                // An areaCode of -1 stands for all districts and is shown with the districtText
                // resource; the raw name is still stored, and setNavigation replaces it again on
                // read.
                AreaBean temp = (AreaBean) parent.getAdapter().getItem(position);
                bigAreaId = temp.areaCode;
                bigArea = bigAreaId == -1 ? getResources().getString(R.string.districtText) : temp.areaName;
                HouseUtil.setPreferences(AC_HouseTransfer_houseList.this, cityId + "_bigArea", temp.areaName);
                HouseUtil.setPreferences(AC_HouseTransfer_houseList.this, cityId + "_bigAreaId", String.valueOf(temp.areaCode));
                btnDistrict.setEnabled(true);
                // Choosing all also resets the plate to all and reloads at once; a real district
                // only opens the plate list, and the reload waits until a plate is picked.
                if (bigAreaId == -1) {// 全部
                    smallArea = getResources().getString(R.string.plateText);
                    smallAreaId = -1;
                    HouseUtil.setPreferences(AC_HouseTransfer_houseList.this, cityId + "_smallArea", smallArea);
                    HouseUtil.setPreferences(AC_HouseTransfer_houseList.this, cityId + "_smallAreaId", String.valueOf(smallAreaId));
                    btnDistrict.setText(bigArea);
                    btnPlate.setText(smallArea);
                    lv_district.setVisibility(View.GONE);
                    lvHouseMain.reLoadData();
                } else {
                    // -----------板块------------------
                    lv_district.setVisibility(View.GONE);
                    showSmallArea();
                }

            }
        });

        // -====================升级============================
        UmengUpdateAgent.setUpdateAutoPopup(true);
        UmengUpdateAgent.setUpdateListener(null);
        UmengUpdateAgent.setUpdateOnlyWifi(false);// 非Wi-Fi网络下也进行更新提醒
        UmengUpdateAgent.update(this);

        // -=====================开启新房源推送===================
        HouseUtil.setPushAlarm(this);
    }

    /**
     * Loads the filters stored for one city, falling back to rent, all districts, all plates and
     * the fourth entry of HouseUtil.strTimes, and writes the four button labels; e.g. no
     * "5_rentorsale" value for city "5" gives 2 and the rent label.
     */
    private void setNavigation(String cityId) {
        System.out.println("setNavigation" + cityId);
        String temp = HouseUtil.getPreferences(this, cityId + "_rentorsale");
        temp = temp.equals("") ? "2" : temp;
        // The stored ids are read with parseInt, so only the numeric strings written by this
        // activity are expected under these keys.
        rentorsale = Integer.parseInt(temp);
        rentorsaleName = rentorsale == 1 ? "出售" : "出租";

        temp = HouseUtil.getPreferences(this, cityId + "_bigAreaId");
        temp = temp.equals("") ? "-1" : temp;
        bigAreaId = Integer.parseInt(temp);
        bigArea = HouseUtil.getPreferences(this, cityId + "_bigArea");
        // With id -1 the stored name is ignored and the district resource label is shown, matching
        // what the district click handler shows.
        bigArea = bigAreaId == -1 ? getResources().getString(R.string.districtText) : bigArea;

        temp = HouseUtil.getPreferences(this, cityId + "_smallAreaId");
        temp = temp.equals("") ? "-1" : temp;
        smallAreaId = Integer.parseInt(temp);
        smallArea = HouseUtil.getPreferences(this, cityId + "_smallArea");
        smallArea = smallAreaId == -1 ? getResources().getString(R.string.plateText) : smallArea;

        temp = HouseUtil.getPreferences(this, cityId + "_time");
        temp = temp.equals("") ? HouseUtil.strTimes[3] : temp;
        time = temp;
        // The time label decides screeningTime, which loadingData sends as startDate.
        screeningTime = HouseUtil.getScreeningTime(time);

        btnRentorsale.setText(rentorsaleName);
        btnTime.setText(time);
        btnDistrict.setText(bigArea);
        btnPlate.setText(smallArea);
    }

    /**
     * Requests one page for the current filters; page 0 means a fresh list and any higher page
     * means appending after lasthouseId; results reach handler as 1, 2 or 0.
     */
    private void loadingData(final int page, final String lasthouseId, final String bigAreaId, final String smallAreaId) {
        // Without network no thread starts; message 0 with arg1 set to page ends the refresh or
        // resets the footer just like a failed request.
        if (!HouseUtil.getNetState(AC_HouseTransfer_houseList.this)) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                txt_progressName.setText("点击加载更多");
            }
            Message msg = handler.obtainMessage(0, getResources().getString(R.string.network_err));
            msg.arg1 = page;
            handler.sendMessage(msg);
        } else {
            requestBean = new HouseListRequestBean(this);
            // Each page holds up to 20 rows and covers from the screening start time until now.
            requestBean.limit = 20;
            requestBean.endDate = HouseUtil.getCurrentDateTime();
            requestBean.bigAreaCode = bigAreaId;
            requestBean.smallAreaCode = smallAreaId;
            requestBean.rentorsale = rentorsale;
            requestBean.startDate = HouseUtil.getDateTime(new Date(screeningTime));

            // A first page leaves pageNo and lasthouseId unset in the request, so the server
            // starts from the top.
            if (page > 0) {// 加载下一页
                requestBean.pageNo = page;
                requestBean.lasthouseId = lasthouseId;
            }
            new Thread() {

                @Override
                public void run() {
                    super.run();
                    Message msg = handler.obtainMessage();
                    try {
                        HouseListResponseBean responseBean = BusinessFactory.getTransferNetImpl(AC_HouseTransfer_houseList.this).getHouseList(requestBean);
                        if (responseBean.result.equals("1")) {

                            // The static page moves forward only on success, so after a failed
                            // next-page tap the footer asks for the same page again.
                            AC_HouseTransfer_houseList.page = page;
                            if (page > 0) {// 加载下一页
                                msg.what = 2;
                            } else {
                                msg.what = 1;// 加载全部
                            }
                            msg.obj = responseBean;
                        } else {
                            // A result other than "1" is reported as failure, with the server's
                            // error text as the message.
                            msg.arg1 = page;
                            msg.what = 0;
                            msg.obj = responseBean.error;
                        }
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        // Any exception, such as a network or parse error, becomes message 0 with
                        // the generic download error text.
                        e.printStackTrace();
                        msg.arg1 = page;
                        msg.what = 0;
                        msg.obj = getResources().getString(R.string.downloading_err);
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        }
    }

    /**
     * 保存缓存数据
     * 
     * @param listResponseBean
     */
    private void saveHouseCach(final HouseListResponseBean listResponseBean) {
        // A copy made here, as the UI thread goes on changing the adapter's list.
        final List<HouseListBean> houses = new ArrayList<HouseListBean>(adapter.list);
        // The worker builds a new response bean carrying the latest end flag, last id and total,
        // but with the full accumulated list, and stores it together with the page value at that
        // moment.
        new Thread(new Runnable() {

            @Override
            public void run() {
                HouseListResponseBean data = new HouseListResponseBean();
                data.end = listResponseBean.end;
                data.lasthoseId = listResponseBean.lasthoseId;
                data.totalcount = listResponseBean.totalcount;
                data.result = listResponseBean.result;
                data.houseList = houses;
                HouseUtil.saveHouseCache(AC_HouseTransfer_houseList.this, data, page);
            }
        }).start();
    }

    /**
     * Called each time a new adapter is attached; the listeners are attached again and read the
     * current filter fields when they fire, so a refresh always uses the latest filters.
     */
    private void setListView() {
        if (adapter != null) {
            lvHouseMain.setAdapter(adapter);
        }
        lvHouseMain.setOnRefreshListener(new CustomListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh always loads page 0 without a last id, which replaces the whole
                // list in message 1.
                loadingData(0, null, String.valueOf(bigAreaId), String.valueOf(smallAreaId));
            }
        });
        lvHouseMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("onItemClick");
                // Positions are shifted down by one before indexing the data, e.g. tapping
                // position 1 opens item 0; housed and stype are passed to the detail screen as a
                // two-string array.
                String[] strs = adapter.getInfoPageParam(position - 1);
                Intent intent = new Intent(AC_HouseTransfer_houseList.this, AC_HouseTransfer_info.class);
                intent.putExtra("strs", strs);
                startActivity(intent);
            }
        });
        lvHouseMain.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The footer is handled only when the last row is visible and the first visible
                // row is past the top, that is when the list is longer than the screen.
                if ((firstVisibleItem + visibleItemCount == totalItemCount)) {
                    if (firstVisibleItem > 0) {
                        // The footer is inflated and wired once; later scrolls only add or remove
                        // it according to isEnd.
                        if (layoutFooter == null) {
                            layoutFooter = LayoutInflater.from(AC_HouseTransfer_houseList.this).inflate(R.layout.ac_houslist_footer, null);
                            layout_footer = (LinearLayout) layoutFooter.findViewById(R.id.layout_footer);
                            progressBar = (ProgressBar) layoutFooter.findViewById(R.id.progressBar01);
                            txt_progressName = (TextView) layoutFooter.findViewById(R.id.txt_progressName);
                            layout_footer.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // While the spinner is visible a load is in progress, so
                                    // further taps are ignored and no duplicate next-page request
                                    // starts.
                                    if (progressBar.getVisibility() != View.VISIBLE) {
                                        progressBar.setVisibility(View.VISIBLE);
                                        txt_progressName.setText("正在加载...");
                                        // Asks for the page after the last one loaded, e.g. with
                                        // page 0 the tap requests page 1 after lastHouseId.
                                        loadingData(page + 1, lastHouseId, String.valueOf(bigAreaId), String.valueOf(smallAreaId));
                                    }

                                }
                            });
                            if (isEnd.equals("0")) {
                                if (lvHouseMain.getFooterViewsCount() == 0) {
                                    lvHouseMain.addFooterView(layoutFooter);
                                }

                            }
                        } else {
                            // On the last page the footer is removed; otherwise it is added only
                            // if the list has no footer yet, so it is never added twice.
                            if (isEnd.equals("1")) {
                                lvHouseMain.removeFooterView(layoutFooter);
                            } else {
                                if (lvHouseMain.getFooterViewsCount() == 0) {
                                    lvHouseMain.addFooterView(layoutFooter);
                                }

                            }
                        }

                    }
                }

            }
        });

    }

    /**
     * Holds the row list by reference, so addData and clearCityData_ change what the list shows in
     * place; getItem returns null, and taps read fields through getInfoPageParam instead.
     */
    class HouseListAdapter extends BaseAdapter {
        Context mContext;
        List<HouseListBean> list;

        public HouseListAdapter(Context context, List<HouseListBean> list_new) {
            mContext = context;
            list = list_new;
        }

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

        public String[] getInfoPageParam(int index) {
            return new String[] { list.get(index).housed, list.get(index).stype };
        }

        public void addData(List<HouseListBean> list_new) {
            // The new rows go to the end of the same list and the list view is told to redraw.
            list.addAll(list_new);
            notifyDataSetChanged();
        }

        /**
         * Rows are reused through the ItemEntity stored as the view's tag, so each text is set on
         * every call and values from a recycled row never remain.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemEntity itemEntity;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ac_houselist_item, null);
                itemEntity = new ItemEntity();
                itemEntity.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
                itemEntity.txt_area = (TextView) convertView.findViewById(R.id.txt_area);
                itemEntity.txt_price = (TextView) convertView.findViewById(R.id.txt_price);
                itemEntity.txt_roomType = (TextView) convertView.findViewById(R.id.txt_roomType);
                itemEntity.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
                itemEntity.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
                itemEntity.ratingBar1 = (RatingBar) convertView.findViewById(R.id.ratingBar1);
                convertView.setTag(itemEntity);
            } else {
                itemEntity = (ItemEntity) convertView.getTag();
            }
            if (list.size() > position) {
                HouseListBean b = list.get(position);
                itemEntity.txt_title.setText(b.title);
                // stype "1" is a sale in units of ten thousand yuan, anything else a monthly rent;
                // a price of "0" shows the negotiable label, e.g. price "120" with stype "1" gives
                // "120万元".
                if (b.stype.equals("1")) {
                    itemEntity.img_icon.setImageResource(R.drawable.buysell);
                    if (!b.price.equals("0")) {
                        itemEntity.txt_price.setText(b.price + "万元");
                    } else {
                        itemEntity.txt_price.setText("面议");
                    }
                } else {
                    if (!b.price.equals("0")) {
                        itemEntity.txt_price.setText(b.price + "元/月");
                    } else {
                        itemEntity.txt_price.setText("面议");
                    }
                    itemEntity.img_icon.setImageResource(R.drawable.rent);
                }
                // Rooms and halls form one label, e.g. roomNum "3" and hallNum "2" give "3室2厅",
                // while hallNum "0" gives just "3室".
                itemEntity.txt_roomType.setText(b.roomNum + "室");
                if (!b.hallNum.equals("0")) {
                    itemEntity.txt_roomType.append(b.hallNum + "厅");
                }
                if (!b.area.equals("0")) {
                    itemEntity.txt_area.setText(b.area + "平米");
                } else {
                    // An area of "0" writes an empty text, which also clears the area of a
                    // recycled row.
                    itemEntity.txt_area.setText("");
                }
                itemEntity.ratingBar1.setRating(Float.parseFloat(b.fidelity));
                String time = null;
                try {
                    // createTime is shown relative to now; a ParseException leaves time null,
                    // which shows the unknown-time label.
                    time = DateUtil.relativeToNow(b.createTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (time == null) {
                    itemEntity.txt_time.setText("未知时间");
                } else {
                    itemEntity.txt_time.setText(time);
                }
            }
            return convertView;
        }

    }

    /**
     * View holder for a house row, stored as the row's tag by HouseListAdapter.getView.
     */
    class ItemEntity {
        ImageView img_icon;
        TextView txt_title;
        TextView txt_price;
        TextView txt_time;
        TextView txt_area;
        TextView txt_roomType;
        RatingBar ratingBar1;
    }

    /**
     * Adapter over the plate entries; every item must wrap an AreaBean, whose name is shown; a new
     * row view is inflated for each call, no view is reused.
     */
    public class StandardArrayAdapter extends BaseAdapter {
        public final SectionListItem[] items;
        Context context;

        public StandardArrayAdapter(Context context, SectionListItem[] items) {
            this.context = context;
            this.items = items;
        }

        public int getCount() {
            return items.length;
        }

        /**
         * Returns the SectionListItem itself, which the lv_plate click handler unwraps to get the
         * AreaBean.
         */
        public Object getItem(int position) {
            return items[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.section_list_item, null);
            TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
            if (items != null && items.length > position) {
                AreaBean temp = (AreaBean) items[position].item;
                txt_name.setText(temp.areaName);
            }
            return view;
        }
    }

    /**
     * Adapter for the rent/sale and time choices; getItem returns the label string, which the
     * lv_screening click handler shows on the button and stores.
     */
    class ScreeningAdapter extends BaseAdapter {
        Context context;
        String[] strs;

        public ScreeningAdapter(Context context, String[] strs) {
            this.context = context;
            this.strs = strs;
        }

        @Override
        public int getCount() {
            return strs.length;
        }

        @Override
        public Object getItem(int position) {
            return strs[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.ac_screening_item, null);
            TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
            if (strs != null && strs.length > position) {
                txt_name.setText(strs[position]);
            }
            return view;
        }
    }

    /**
     * Adapter over district AreaBeans; a null array counts as empty, and getItem returns the bean
     * read by the lv_district click handler.
     */
    class districtAdapter extends BaseAdapter {
        Context context;
        public AreaBean[] areaBeans;

        public districtAdapter(Context context, AreaBean[] areas) {
            this.context = context;
            areaBeans = areas;
        }

        @Override
        public int getCount() {
            return areaBeans == null ? 0 : areaBeans.length;
        }

        @Override
        public Object getItem(int position) {
            return areaBeans[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.ac_screening_item, null);
            TextView txt_name = (TextView) view.findViewById(R.id.txt_name);
            if (areaBeans != null && areaBeans.length > position) {
                txt_name.setText(areaBeans[position].areaName);
            }
            return view;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_setting:
                // The settings button opens the login screen when no one is logged in, with
                // R.layout.ac_login as request code that onActivityResult matches; a logged-in
                // user gets the push list after the red point, the notification and the flag are
                // cleared.
                UserBean userBean = HouseUtil.getLastLoginUserBean(this);
                if (userBean == null || userBean.userid.equals("")) {
                    Intent loginIntent = new Intent(AC_HouseTransfer_houseList.this,
                            AC_HouseTransfer_Login.class);
                    loginIntent.putExtra("cityId", cityId);
                    startActivityForResult(loginIntent, R.layout.ac_login);
                } else {
                    findViewById(R.id.redpoint).setVisibility(View.GONE);
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // The notification id is R.layout.ac_house_pushlist, so cancel needs that same
                    // value to remove the new-house notification.
                    nm.cancel(R.layout.ac_house_pushlist);
                    HouseUtil.setPreferences(this, "hasNewPushHouse", "0");
                    Intent intent = new Intent(this, AC_HouseTransfer_pushHouseList.class);
                    startActivity(intent);
                }
                break;
            case R.id.btnRentorsale:
                btnType = 1;
                lv_screening.setVisibility(View.VISIBLE);
                btnRentorsale.setEnabled(false);
                btnTime.setEnabled(true);
                btnDistrict.setEnabled(true);
                btnPlate.setEnabled(true);
                lv_district.setVisibility(View.GONE);
                lv_plate.setVisibility(View.GONE);
                lv_screening.setAdapter(new ScreeningAdapter(AC_HouseTransfer_houseList.this,
                        new String[] { "出租", "出售" }));
                break;

            case R.id.btnDistrict:
                lv_screening.setVisibility(View.GONE);
                lv_plate.setVisibility(View.GONE);
                btnPlate.setEnabled(true);
                btnTime.setEnabled(true);
                btnRentorsale.setEnabled(true);

                // Districts come from the local DAO; while the sync has not stored any, a wait
                // message is shown and the list stays closed.
                AreaBean[] areas = DaoFactory.getAreaDao(AC_HouseTransfer_houseList.this).getBigArea(cityId);
                if (areas == null || areas.length <= 0) {
                    Toast.makeText(AC_HouseTransfer_houseList.this, "区域、板块信息正在同步，请稍候再试...", Toast.LENGTH_SHORT).show();
                    return;
                }
                lv_district.setVisibility(View.VISIBLE);
                btnDistrict.setEnabled(false);
                districtAdapter adapter = new districtAdapter(AC_HouseTransfer_houseList.this, areas);
                lv_district.setAdapter(adapter);
                break;
            case R.id.btnPlate:
                showSmallArea();
                break;
            case R.id.btnTime:
                btnType = 2;
                btnTime.setEnabled(false);
                btnRentorsale.setEnabled(true);
                lv_screening.setVisibility(View.VISIBLE);
                btnDistrict.setEnabled(true);
                btnPlate.setEnabled(true);
                lv_district.setVisibility(View.GONE);
                lv_plate.setVisibility(View.GONE);
                lv_screening.setAdapter(new ScreeningAdapter(AC_HouseTransfer_houseList.this, HouseUtil.strTimes));
                break;
            case R.id.closeToastBtn:
                tostLayoutView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Opens the plate list of the chosen district; without a real district, whether empty,
     * labelled "全部" (all) or with id -1, only a hint is shown.
     */
    private void showSmallArea() {

        if (bigArea == null || bigArea.equals("") || bigArea.equals("全部") || bigAreaId == -1) {
            Toast.makeText(AC_HouseTransfer_houseList.this, "请先选择一个区域", Toast.LENGTH_SHORT).show();
            return;
        }
        // The DAO is given the district id, name and city; no plates yet means the area sync has
        // not finished, so the user is asked to try later.
        AreaBean[] smallAreas = DaoFactory.getAreaDao(AC_HouseTransfer_houseList.this).getSmallArea(String.valueOf(bigAreaId), bigArea, cityId);
        if (smallAreas == null || smallAreas.length <= 0) {
            Toast.makeText(AC_HouseTransfer_houseList.this, "区域、板块信息正在同步，请稍候再试...", Toast.LENGTH_SHORT).show();
            return;
        }
        lv_plate.setVisibility(View.VISIBLE);
        btnPlate.setEnabled(false);
        lv_district.setVisibility(View.GONE);
        lv_screening.setVisibility(View.GONE);
        btnDistrict.setEnabled(true);
        btnTime.setEnabled(true);

        exampleArray = new SectionListItem[smallAreas.length];
        for (int i = 0; i < smallAreas.length; i++) {
            // The section key is the first character of the plate's pinyin, e.g. "abc" gives "a",
            // so each pinyin needs at least one character.
            exampleArray[i] = new SectionListItem(smallAreas[i], smallAreas[i].pinyin.substring(0, 1));
        }
        arrayAdapter = new StandardArrayAdapter(AC_HouseTransfer_houseList.this, exampleArray);
        // The section adapter serves both as adapter and as scroll listener of lv_plate, so it can
        // update section headers while the list scrolls.
        sectionAdapter = new SectionListAdapter(getLayoutInflater(), arrayAdapter);
        lv_plate.setAdapter(sectionAdapter);
        lv_plate.setOnScrollListener(sectionAdapter);
    }

    @Override
    public void onBackPressed() {
        btnDistrict.setEnabled(true);
        btnPlate.setEnabled(true);
        btnTime.setEnabled(true);
        btnRentorsale.setEnabled(true);
        if (lv_screening.getVisibility() == View.VISIBLE) {
            lv_screening.setVisibility(View.GONE);
        } else if (lv_district.getVisibility() == View.VISIBLE) {
            lv_district.setVisibility(View.GONE);
        } else if (lv_plate.getVisibility() == View.VISIBLE) {
            lv_plate.setVisibility(View.GONE);
        } else {
            showExitDialog();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt before each display so the first entry shows logout or
        // login/register according to the current user.
        menu.clear();
        UserBean userBean = HouseUtil.getLastLoginUserBean(this);
        if (userBean != null && !userBean.userid.equals("")) {
            menu.add(0, 0, 0, "注销");
        } else {
            menu.add(0, 0, 0, "注册/登录");
        }
        menu.add(1, 1, 1, "设置");
        menu.add(2, 2, 2, "切换城市");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 0 serves both labels: without a logged-in user it opens login for a result,
        // otherwise it logs out.
        UserBean userBean = HouseUtil.getLastLoginUserBean(this);
        switch (item.getItemId()) {
            case 0:// 注销
                if (userBean == null || userBean.userid.equals("")) {
                    Intent intent = new Intent(this, AC_HouseTransfer_Login.class);
                    intent.putExtra("cityId", cityId);
                    startActivityForResult(intent, R.layout.ac_login);

                } else {
                    HouseUtil.LogOut(this);
                    Toast.makeText(this, "用户已注销", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:// 设置
                Intent intent = new Intent(this, AC_Setup.class);
                startActivity(intent);
                break;
            case 2:// 切换城市
                showSelectCity();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A login that returns result code 1 with a different city triggers the full city switch;
        // the same city keeps everything as it is.
        if (requestCode == R.layout.ac_login && resultCode == 1 && !data.getStringExtra("cityId").equals(cityId)) {

            this.cityId = data.getStringExtra("cityId");
            newcityId = cityId;
            clearCityData();
        }
    }

    /**
     * Each row of HouseUtil.getCityData is a map whose "cn" entry is shown and whose "id" entry is
     * read on click; picking the current city only closes the dialog.
     */
    private void showSelectCity() {
        final Dialog cityDialog = new Dialog(this);
        cityDialog.setContentView(R.layout.selectcity);
        final SimpleAdapter adapter = new SimpleAdapter(this, HouseUtil.getCityData(), R.layout.dropdownitem_spcusstatus,
                new String[] { "cn" }, new int[] { R.id.spinnerTextView01 });
        TextView seletedcity = (TextView) cityDialog.findViewById(R.id.seletedcity);
        seletedcity.setText(HouseUtil.getCityName(cityId));
        ListView cityList = (ListView) cityDialog.findViewById(R.id.citylist);
        cityList.setAdapter(adapter);
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedcityId = (String) ((HashMap<?, ?>) adapter.getItem(position)).get("id");
                if (!selectedcityId.equals(cityId)) {
                    newcityId = selectedcityId;
                    System.out.println("newcityId" + newcityId);
                    clearCityData();
                }
                cityDialog.dismiss();
            }
        });
        cityDialog.setTitle("更改城市");
        cityDialog.show();

    }

    /**
     * Built on first use and then shown again, so repeated back presses reuse one dialog.
     */
    AlertDialog dlgExit;

    private void showExitDialog() {
        if (dlgExit == null) {
            dlgExit = new AlertDialog.Builder(AC_HouseTransfer_houseList.this)
                    .setIcon(android.R.drawable.ic_dialog_alert).setTitle("退出系统")
                    .setMessage("您是否确认离开?")
                    .setPositiveButton("离开", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).setNegativeButton("继续使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();

        }
        dlgExit.show();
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
        // The red point follows the stored "hasNewPushHouse" flag each time the activity resumes;
        // the settings button resets that flag to "0".
        if (HouseUtil.getPreferences(this, "hasNewPushHouse").equals("1")) {
            findViewById(R.id.redpoint).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.redpoint).setVisibility(View.GONE);
        }

    }

    /**
     * Begins a switch to newcityId: the server URL moves at once, and if the DAO has no district
     * array for the new city a sync runs behind a progress dialog and reports through message 8 or
     * 9.
     */
    public void clearCityData() {
        if (areaDao == null) {
            areaDao = DaoFactory.getAreaDao(AC_HouseTransfer_houseList.this);
        }
        AreaBean[] areas = areaDao.getBigArea(newcityId);
        HouseUtil.setServerUrl(newcityId);
        // Only null starts a sync; an empty array goes straight to the switch, and the district
        // button will then show its wait message.
        if (areas == null) {
            if (pd == null) {
                pd = new ProgressDialog(AC_HouseTransfer_houseList.this);
            }
            pd.setMessage("正在同步区域列表...");
            pd.show();

            new Thread() {
                public void run() {
                    boolean isSuccess = SyncAreaUtil.syncArea(AC_HouseTransfer_houseList.this, newcityId);
                    if (isSuccess) {
                        handler.sendEmptyMessage(8);
                    } else {
                        handler.sendEmptyMessage(9);
                    }
                };
            }.start();

        } else {

            // Stored districts are put into the district list right away, before clearCityData_
            // commits the city and reloads.
            districtAdapter adapter = new districtAdapter(AC_HouseTransfer_houseList.this, areas);
            lv_district.setAdapter(adapter);
            clearCityData_();
        }
    }

    /**
     * Commits the switch: cityId takes newcityId, the filters stored for that city are loaded, the
     * city is stored, the rows and both caches are cleared and the list loads again; clearCityData
     * or message 8 call it once the areas are ready.
     */
    public void clearCityData_() {
        cityId = newcityId;
        setNavigation(cityId);
        // 运营城市
        HouseUtil.setPreferences(AC_HouseTransfer_houseList.this, "cityId", cityId);
        adapter.list.clear();
        adapter.notifyDataSetChanged();
        HouseUtil.deleteHouseCache(AC_HouseTransfer_houseList.this);
        HouseUtil.deletePushHouseCache(AC_HouseTransfer_houseList.this);
        lvHouseMain.reLoadData();
    }

    /**
     * Syncs the areas of the current city in the background; the result is ignored, unlike in
     * clearCityData.
     */
    public void downArea() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SyncAreaUtil.syncArea(AC_HouseTransfer_houseList.this, cityId);
            }

        }).start();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate and closes any open hint popup before the activity
        // is torn down.
        unregisterReceiver(receiver);
        if (pWindow != null) {
            pWindow.dismiss();
            pWindow = null;
        }
        super.onDestroy();
    }

}
