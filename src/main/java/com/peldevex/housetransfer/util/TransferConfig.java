package com.peldevex.housetransfer.util;

/**
 * 服务器地址. Each city has its own address below SERVER_HOST, which HouseUtil.setServerUrl
 * points SERVER_URL at. The host is a setting: the system property housetransfer.server.
 */
public class TransferConfig {
	public static String SERVER_HOST = System.getProperty("housetransfer.server", "http://localhost:8080/");
	public static String SERVER_URL = SERVER_HOST + "house/1/";
}
