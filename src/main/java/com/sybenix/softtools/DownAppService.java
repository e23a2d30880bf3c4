/*
 * Downloads an APK for each start request on a background thread, shows its progress in a
 * status-bar notification, and opens the system installer once the whole file has arrived. onStart
 * reads the URL, name, id and version from the intent, rebuilds the shared notification objects,
 * and hands off to downFile with the next notification id. The download thread writes into a file
 * on external storage and reports through mHandler: what 1 updates progress, what 2 reports
 * failure and stops the service, and what 3 clears the notification after success. On success it
 * records the app state, stores the new current version and starts the installer.
 */
package com.sybenix.softtools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**下载安装包服务*/
public class DownAppService extends Service{
	
	/**通知的唯一编号*/
	public static int NOTIFICATION=1000;
	//通知管理器
	NotificationManager notificationManager;
	//通知
	Notification notification;
	SoftDBAdapter dbAdapter;// 数据库适配器
	RemoteViews remoteViews;
	PendingIntent contentIntent;
	/**
	 * Runs on the thread that created the service, so the download threads post their notification
	 * updates here; arg1 always carries the notification id of the download concerned.
	 */
	Handler mHandler=new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			//意味着下载进度更新
			case 1:
				@SuppressWarnings("unchecked")
				HashMap<String, String> hashMap=(HashMap<String, String>) msg.obj;
				// Every progress message carries the same map object, so these counts are whatever
				// the download thread wrote last, not the values at send time; for example max
				// 2048 and count 512 give 25 percent.
				int max=Integer.parseInt(hashMap.get("max"));
				int count=Integer.parseInt(hashMap.get("count"));
				float percent=(float) count/(float)max*100;
				creatNotifi((int)percent, msg.arg1,null);
				// Drops any other progress messages still queued, since the one just handled
				// already showed the newest count.
				mHandler.removeMessages(1);
				break;
			//下载失败后及时移除通知
			case 2:
				// arg2 holds the percent reached when the stream ended early, so a download cut
				// off at 40 percent stays visible with the error text; it is 0 on the exception
				// path or when nothing was received, and then the notification is simply removed.
				if (msg.arg2>0) {
					creatNotifi(msg.arg2, msg.arg1, "下载遇到问题,无法下载安装文件");
				}else {
					int notifiFlag=msg.arg1;
					Log.i("nofitiFlag",notifiFlag+"***********");
					 notificationManager.cancel(notifiFlag);
				}
				
				// The service stops only on this failure path; a successful download leaves it
				// running.
				stopSelf();
				break;
			//下载成功后及时移除通知
			case 3:
				notificationManager.cancel(msg.arg1);
				break;
			default:
				break;
			}
		}
	}; 
	/**
	 * Created in onCreate and used from the download threads to post the app state, build the APK
	 * path and update the stored version.
	 */
	SoftUtils softUtils=null;
	@Override
	public void onCreate() {
		Log.i("serverCreate", "downappserver create");
		softUtils=new SoftUtils();
		// Shared database adapter, which is passed to SoftUtils when the installed version is
		// recorded.
		this.dbAdapter = SoftDBAdapter.getDBAdapter(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// The system may redeliver a null intent after restarting the service, and nothing is
		// downloaded in that case.
		if (intent!=null) {
			Log.i("serverStart", "downappserver start");
			// Rebuilds the shared notification, views and pending intent on every start, so all
			// running downloads update through the most recently built ones.
			initNotifi();
			String url=intent.getStringExtra("appUrl");
			String appId=intent.getStringExtra("appId");
			String apkName=intent.getStringExtra("apkName");
			String appVersion=intent.getStringExtra("appVersionCode");
				// Each start takes its own notification id from the static counter, so the first
				// download uses 1000 and the next 1001, and cancel calls reach only that
				// download's notification.
				downFile(url,apkName, appId,appVersion, NOTIFICATION);
				NOTIFICATION++;
		}
		super.onStart(intent, startId);
	}
	/**
	 * 初始化通知
	 */
	private void initNotifi(){
    	Log.i("initNotifi", "initNotifi");
		// The custom layout in remoteViews supplies the progress bar, and the pending intent built
		// at the end is attached as the tap action on every creatNotifi call.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
		// 初始化通知
		notification = new Notification(R.drawable.ic_launcher,"房管家消息",System.currentTimeMillis());
		// 设置通知事件显示
		remoteViews = new RemoteViews(getPackageName(),R.layout.noti_layout);
		// 以下每次赋值都会覆盖前一次的标志，最终生效的是FLAG_AUTO_CANCEL
		// 设置一直在系统状态栏显示
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		// 只提醒一次
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		// 设置通知点击后，该通知图标自动消失
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// 设置意图动作
		Intent intent = new Intent(this, getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		contentIntent = PendingIntent.getActivity(this,0,intent, 0);
    }
    
	 /**
	  * 在通知上展示或更新apk下载进度
	  * @param progress 下载进度
	  * @param flag 通知的id
	  * @param info 当网络上下载apk失败时，失败的原因
	  */
    private void creatNotifi(int progress,int flag,String info){
    	Log.i("creatNotifi", "creatNotifi");
    	 // Progress is on a 0 to 100 scale, matching the percent values computed in the handler.
    	 remoteViews.setProgressBar(R.id.noti_pb, 100, progress, false);
		 // The text view is overwritten only when a message is given, so later progress updates
		 // leave earlier text in place.
		 if (info!=null&&!info.equalsIgnoreCase("")) {
			 remoteViews.setTextViewText(R.id.tv,info);
		 }
		 
		 notification.contentView = remoteViews;
		 notification.contentIntent = contentIntent;
		 // Posting again with the same id replaces that notification instead of adding a new one.
		 notificationManager.notify(flag, notification); // 发通知
     }
    /**
     * 下载APK的方法
     * @param appUrl apk地址
     * @param apkName apk名字
     * @param appId apk的ID
     * @param appVersionCode apk的最新版本号，为了区分不同版本的apk而加上版本号来区分
     * @param notifiFlag 创建通知时的标示
     */
	  private void downFile(final String appUrl,final String apkName,final String appId,final String appVersionCode,final int notifiFlag) {
          // The network and file work run on a new thread for each download, and every result
          // returns through mHandler as a delayed message.
          new Thread(){
              public void run() {
                   HttpClient client = new DefaultHttpClient();
                   try {
                       HttpGet get = new HttpGet(appUrl);
                       Log.i("appUrl", appUrl);
                       HttpResponse response = client.execute(get);
                       HttpEntity entity = response.getEntity();
                       // The content length may be negative when the server sends none; then no
                       // progress is posted, and the check after the loop treats the download as
                       // complete.
                       long length = entity.getContentLength();
                       InputStream is = entity.getContent();
                       FileOutputStream fileOutputStream = null;
                       HashMap<String, String> map=new HashMap<String, String>();
                       int count=0;
                       File file = null;
                       if (is != null) {
                           file = getApkFile(appVersionCode, apkName);
                       
                           fileOutputStream = new FileOutputStream(file);
                           byte[] buf = new byte[1024];
                           int ch = -1;
                            // Stored once; the same map is then mutated and reused for every
                            // progress message.
                            map.put("max", String.valueOf(length));
                           while ((ch = is.read(buf)) != -1) {
                               fileOutputStream.write(buf, 0, ch);
                               count += ch;
                               // Progress is posted only while a known length has not been
                               // exceeded, and each message is delayed by 500 ms.
                               if (length > 0&&count<=length) {
                            	   map.put("count", String.valueOf(count));
                            	   Message message=mHandler.obtainMessage();
                            	   message.obj=map;
                            	   message.arg1=notifiFlag;
                            	   message.what=1;
                            	   mHandler.sendMessageDelayed(message, 500);
                               }
                           }
                                 
                       }
                       fileOutputStream.flush();
                       if (fileOutputStream != null) {
                           fileOutputStream.close();
                       }
                       
                       // A short read counts as failure: with length 2048 and count 1024 the
                       // handler gets arg2 50, shows that progress with the error text, and the
                       // partial file is deleted.
                       if (count<length) {
                    	   Log.i("count|length",count+"|"+length+"|"+notifiFlag);
                    	   Message message=mHandler.obtainMessage();
                    	   float percent=(float) count/(float)length*100;
                    	   message.arg1=notifiFlag;
                    	   message.arg2=(int) percent;
                    	   message.what=2;
                    	   mHandler.sendMessageDelayed(message, 1000);
                    	   if (file.exists()) {
							file.delete();
						}
						}else {
							//更新app状态,表示已经下载，未安装
							softUtils.postAppState(DownAppService.this, appId,"0");
							// The notification is cleared a second later, while the installer is
							// started right away from this thread.
							Message message=mHandler.obtainMessage();
	                    	   message.arg1=notifiFlag;
	                    	   message.what=3;
	                    	   mHandler.sendMessageDelayed(message, 1000);
	                    	   installApk(appId,appVersionCode, apkName, DownAppService.this);
						}
                       
                       is.close();
                   } catch (Exception e) {
                	   // Any exception, including a rejected file name from getApkFile, sends a
                	   // failure with arg2 left at 0, so the handler removes the notification and
                	   // stops the service.
                	   Message message=mHandler.obtainMessage();
                   	   message.arg1=notifiFlag;
                   	   message.what=2;
                   	   mHandler.sendMessageDelayed(message, 1000);
                	   try {
                		   // The partial file is removed; if the name itself was rejected there is
                		   // nothing to delete, and the second IOException is only printed.
                		   File file=getApkFile(appVersionCode, apkName);
                		   if (file.exists()) {
                			   file.delete();
                		   }
                	   } catch (IOException ioe) {
                		   ioe.printStackTrace();
                	   }
                          
                       e.printStackTrace();
                   }
              };
          }.start();
      }

	  /**
	   * 获取apk在sdcard上的保存文件，文件必须位于dcphoneEnterprise目录内
	   */
	  private File getApkFile(String appVersionCode, String apkName) throws IOException {
		  // Files are kept in a fixed folder on external storage and named version, underscore,
		  // then APK name, so different versions of one app do not overwrite each other.
		  File dir = new File(Environment.getExternalStorageDirectory().toString()+"/"+"dcphoneEnterprise");
		  File file = new File(dir, appVersionCode+"_"+apkName);
		  String dirPath = dir.getCanonicalPath() + File.separator;
		  // Canonical paths are compared, so a name such as ../other.apk, which resolves outside
		  // the folder, raises an IOException instead of being written there.
		  if (!file.getCanonicalPath().startsWith(dirPath)) {
			  throw new IOException("Invalid apk file name: " + apkName);
		  }
		  return file;
	  }
	  
	//安装APK的方法
		public void installApk(String appId,String appVersionCode,String apkName, Context context) {

			// 激活安装程序动作
			Intent i = new Intent(Intent.ACTION_VIEW);
			// 设置Uri、类型
			i.setDataAndType(
					Uri.parse("file://"
							+ softUtils.getApkPath(apkName, appVersionCode)),
					"application/vnd.android.package-archive");

			// The new task flag is required because the installer is started from a service
			// context, not from an activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// The stored current version is updated before the installer opens, whether or not the
			// user completes the install.
			softUtils.updateApkCurrentVersion(dbAdapter, appId, appVersionCode);
			
			context.startActivity(i);
		}

}
