/*
 * Holds an image source's value, size and color, plus a download state from the APK_ constants,
 * starting at APK_UNKNOW.
 */
package com.ixvatro.miyin.bean;

/**
 * 保存图片来源值
 * 
 */
public class ImageSourceInfo {
	public static final String VALUE = "value";
	public static final String COLOR = "color";
	public static final String SIZE = "size";

	public static final int APK_UNKNOW = -1,APK_NOT_DOWN = 0,APK_DOWNED = 1,APK_DOWNING = 2;

	public String value;
	public int size;
	public int color = 1;

	public int haveDown = APK_UNKNOW;
}
