package com.sybenix.softtools;

//apk的所有值域
public class ApkBean {
	//apk名称
	public String apkName;
	//apk当前版本
	public String currentVersion;
	//apk状态
	public String apkState;
	//apk下载地址
	public String appUrl;
	//apk应用ID
	public String appId;
	//apk所在包名
	public String appPackageName;
	//apk最新版本
	public String appVersionCode;
	//apk应用名字
	public String appName;
	//apk 应用信息
    public String appInfo;
    //apk图标
    public String iconUrl;
    //apk图标
    public String iconPath;
    //apk所有图片ID用逗号分隔开
    public String imageIds;
   
	 
    
}
