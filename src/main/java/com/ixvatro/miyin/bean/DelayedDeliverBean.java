package com.ixvatro.miyin.bean;

import com.ixvatro.miyin.util.TimeUtil;

import java.io.Serializable;

public class DelayedDeliverBean implements Serializable {
	public static final String TAG = "DelayedDeliverBean";
	private static final long serialVersionUID = 1L;

	/**
	 * the id of msg
	 */
	public int conversationId = Integer.MIN_VALUE;
	public String name = null;
	public String nick = null;
	public long delayedTime = 0; // the timing of Delayed Delivers ,the unit is
									// second
	public long buildTime = 0;// time of create bean

	public int sendState = Integer.MIN_VALUE;

	/**
	 * delayedTime is in seconds, so it is scaled to milliseconds. Returns "" once that time has
	 * passed and ">24" when 25 or more whole hours remain. Otherwise it returns the TimeUtil
	 * difference.
	 */
	public String computeSendTime() {
		String time = "";
		long now = 0;
		now = System.currentTimeMillis();
		long delayUsed = delayedTime*1000;
		long sub = delayUsed - now;
		if (sub > 0) {
			if (sub / (60 * 60 * 1000) > 24) {
				time = ">24";
			} else {
				time = TimeUtil.getDateMinus(delayUsed, now);
			}
		}
		return time;
	}
}
