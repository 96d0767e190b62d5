/*
 * Describes a skin: its value, package name, display name, user and creation date, with a string
 * key for each field and a download state from the APK_ constants starting at APK_UNKNOW.
 */
package com.ixvatro.miyin.bean;

public class SkinInfo {
	public static final String VALUE = "value";
	public static final String  PACKAGE_NAME = "packageName";
	public static final String  DISPLAY_NAME = "displayName";
	public static final String  USER  = "user";
	public static final String  CREATE_DATE  = "createDate";
	
	public static final int APK_UNKNOW = -1,APK_NOT_DOWN = 0,APK_DOWNED = 1,APK_DOWNING = 2;

	public String value;
	public String packageName;
	public String displayName;
	public String user;
	public String createDate;
	
	public int haveDownApk = APK_UNKNOW;
}
