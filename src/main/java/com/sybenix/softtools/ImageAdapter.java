/*
 * Supplies one image view for each screenshot id of a single app. Each picture comes from a
 * locally saved path when the app has a stored path for every id; otherwise it is loaded from the
 * server through an ImageLoader, which also caches the picture and saves it.
 */
package com.sybenix.softtools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter {
	String[] imageIdArray;//图片资源id数组
	Context mContext;
	SoftDBAdapter dbAdapter;// 数据库适配器
	String appId;
	ImageLoader imageLoader;
	/**
	 * ids are the screenshot ids; appId keys both the stored local paths and the pictures saved by
	 * the loader.
	 */
	public ImageAdapter(Context c,String[] ids,String appId) {
		mContext = c;
		this.imageIdArray=ids;
		this.appId=appId;
		this.dbAdapter = SoftDBAdapter.getDBAdapter(c);
	    imageLoader = new ImageLoader(SoftDBAdapter.getDBAdapter(c));
	}

	public int getCount() {
		return imageIdArray.length;
	}

	public Object getItem(int position) {
		return imageIdArray[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is built on every call, and convertView is not reused.
		ImageView imageView = new ImageView(mContext);

        String newImageId=SoftUtils.SERVER_URL+"/"+"showimage.aspx?id="+imageIdArray[position];
        
        if (SoftUtils.getImageIdPath(dbAdapter, appId)!=null&&!SoftUtils.getImageIdPath(dbAdapter, appId).equalsIgnoreCase("")) {
        	//已经有储存的地址
        	String imgPath=null;
        	// Local paths are used only when the stored comma list has at least one entry per id;
        	// with three ids and two stored paths, imgPath stays null and each position loads from
        	// the network.
        	if (SoftUtils.getImageIdPath(dbAdapter, appId).split(",").length>=imageIdArray.length) {
        		imgPath=SoftUtils.getImageIdPath(dbAdapter, appId).split(",")[position];
			}else {
				imageLoader.loadBitmapOnThread(newImageId, appId,1,mContext, imageView);
			}
        	
        	//有本地地址则从本地加载图片，否则从网络上加载
            if (imgPath!=null&&!imgPath.equalsIgnoreCase("")) {
            	Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
            	if (bitmap!=null) {
                	imageView.setImageBitmap(bitmap);
    			}
    		}else{
    			imageLoader.loadBitmapOnThread(newImageId, appId,1,mContext, imageView);
    		}
		}else {
			//没有存图片的地址，则从网络上加载图片
			imageLoader.loadBitmapOnThread(newImageId, appId,1,mContext, imageView);
		}
		
		//设置图片显示样式
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return imageView;
	}
	public int getScreenWidth(){
		DisplayMetrics  dm = mContext.getResources().getDisplayMetrics();  
		int screenWidth = dm.widthPixels;
		return screenWidth;
	}
	/**
	 * 根据原始的高，宽得比例 和新的宽度设置新的高度
	 * @param height1 原始高度
	 * @param witdh1  原始宽度
	 * @param width2  缩放后的宽度
	 * @return 缩放后的高度
	 */
	public int getHeight(int height1,int witdh1,int width2){
		int height2=0;
		if (witdh1>width2) {
			// Multiplies before dividing to keep integer precision: height 400, width 800 and new
			// width 400 give 200, while images no wider than the new width keep their height.
			height2=height1*width2/witdh1;
		}else {
			height2=height1;
		}
		return height2;
	}
}
