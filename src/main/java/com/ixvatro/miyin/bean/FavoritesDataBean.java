/*
 * Holds one favourited message for display: text, time string, remark, recording length and data
 * type.
 */
package com.ixvatro.miyin.bean;

public class FavoritesDataBean {
	public String message = null;
	public String timeStr = null;
	public String remark = null;
	public String recordLength = null;
	/** 数据类型（文本/图片/语音） **/
	public int dataType = Integer.MIN_VALUE;
}
