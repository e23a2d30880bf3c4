/*
 * Loads bitmaps over HTTP with 30 second timeouts and keeps them in an in-memory map keyed by URL.
 * loadBitmapOnThread answers from that map when it can. Otherwise a worker thread fetches through
 * getBitmapByUrl, which retries once, and hands the result to a Handler built on the calling
 * thread. That handler sets the image on every given view, adds the bitmap to the map and, when an
 * app id is given, saves it to the sdcard on another thread. An out-of-memory error while decoding
 * empties the whole map.
 */
package com.sybenix.softtools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 图片加载器
 */
public class ImageLoader {
	private static final int TIMEOUT = 30000;

	protected HttpHost mProxy;

	private SoftDBAdapter dbAdapter;


	 // Written on the UI thread, read and cleared on the loading threads.
	 protected final ConcurrentHashMap<String, Bitmap> bitmapMap;
	 

	public ImageLoader(SoftDBAdapter dbAdapter) {
		 this.dbAdapter=dbAdapter;
		 bitmapMap = new ConcurrentHashMap<String , Bitmap>();
	}
	public ConcurrentHashMap<String, Bitmap> getBitmapMap() {
		return bitmapMap;
	}
	
	/**
	 * Returns the cached bitmap or fetches a new one, trying a second time after an exception. It
	 * never adds to the cache itself, and it returns null for an empty URL, after two failed
	 * attempts, or after an out-of-memory error, which is not retried.
	 */
	public Bitmap getBitmapByUrl(String url) {

		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(url)) {

			// 优先读取缓存
			if (bitmapMap.containsKey(url)) {
				bitmap = bitmapMap.get(url);
			} else {
				try {
					bitmap = getBitmapFromStream(url);
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(),
							"Network Exception fetchDrawable failed 1st time",
							e);
					try {
						// failed retry fetch drawable once
						bitmap = getBitmapFromStream(url);
					} catch (Exception ex) {
						Log.e(getClass().getSimpleName(),
								"Network Exception fetchDrawable failed 2nd time",
								ex);
					}
				}
			}
		}
		return bitmap;
	}

	private Bitmap getBitmapFromStream(String url) throws ClientProtocolException, IOException {

		Bitmap bitmap = null;

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// RGB_565 takes two bytes per pixel instead of four, at the cost of the alpha channel.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			InputStream inputStream = getInputStream(url);
			bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
			
			inputStream.close();
			} catch (OutOfMemoryError error) {
				// On running out of memory the whole cache is dropped and null is returned without
				// a retry.
				clearCache();
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} 
			return bitmap;
	}
	/***
	 *  通过线程方式加载图片
	 * @param urlString 图片地址
	 * @param appId 应用ID
	 * @param isSaveToLocal 保存图片到本地时使用的标示
	 * @param context 上下文
	 * @param imageViews
	 */
	public void loadBitmapOnThread(final String urlString ,final String appId,final int isSaveToLocal,final Context context,final ImageView... imageViews) {
		Log.i("urlString", urlString);
		// Empty URLs and the literal text null are ignored, and the views are left untouched.
		if (!TextUtils.isEmpty(urlString)&&!(urlString.equals("null"))) {

			if (bitmapMap.containsKey(urlString)) {
				for (ImageView imageView : imageViews) {
					// A concurrent clearCache between the containsKey check and this read can make
					// this null, since the map itself cannot hold null values.
					Bitmap bitmap = bitmapMap.get(urlString);
					//没有下载到图片的情况下，给个默认图片
					if (bitmap == null) {
						bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
					}
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			} else {
				// Created here, so it belongs to the calling thread's looper; this method must
				// therefore be called from a thread that has a looper, normally the UI thread.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message message) {
						for (ImageView imageView : imageViews) {
							if (imageView != null) {
								if (message.obj == null) {
									imageView.setImageResource(R.drawable.ic_launcher);
								} else if(!((Bitmap) message.obj).isRecycled()) {
									final Bitmap bmp = (Bitmap) message.obj;
									imageView.setImageBitmap(bmp);
									// Only non-null bitmaps reach the cache, and the put repeats
									// once for each view in the loop.
									bitmapMap.put(urlString, bmp);
									Log.i("appId", appId+"*****************");
									if (appId!=null&&!appId.equalsIgnoreCase("")) {
										//将图片保存在本地sdcard上，便于下次加载
										new Thread(){

											@Override
											public void run() {
												// The save runs off the UI thread, and isSaveToLocal
												// is passed through unchanged.
												SoftUtils.storeImageToSdcard(dbAdapter,urlString,appId,bmp,isSaveToLocal);
												super.run();
											}
											
										}.start();
									}
									
								}else {
									imageView.setImageResource(R.drawable.ic_launcher);
								}
							}
						}
					}
				};
				Thread thread = new Thread() {
					@Override
					public void run() {
						// Two calls for the same URL made before either finishes will each
						// download it, because the map is filled only on the handler.
						Bitmap bitmap = getBitmapByUrl(urlString);
						// A null bitmap gives the view the default image.
						Message message = handler.obtainMessage(1, bitmap);
						handler.sendMessage(message);
					}
				};
				thread.start();
			}
		}
	}


	/**
	 * 与服务器端建立连接并获得返回信息（图片，数据）时间周期：30s.
	 * 
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public InputStream getInputStream(String urlString) throws ClientProtocolException, IOException {

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
		// A new client is built on each call, with both connect and read timeouts of 30 seconds.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		
		HttpGet request = new HttpGet(urlString);

		HttpResponse response = httpClient.execute(request);
		// On any status other than 200 the request is aborted before its entity stream is returned
		// to the caller.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			request.abort();
		}
		return response.getEntity().getContent();
	}

	/**
	 * 释放图片缓存
	 */
	public void clearCache() {
		bitmapMap.clear();
		// This is only a hint to the runtime; bitmaps still held by views are not freed by it.
		System.gc();
	}

}
