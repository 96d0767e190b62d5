/*
 * Formats time values in several ways. It slices fixed-position digits from compact
 * yyyyMMddHHmm-style strings, spells a millisecond gap as days, hours, minutes and seconds, and
 * formats the current time or epoch milliseconds with SimpleDateFormat patterns in the default
 * time zone.
 */
package com.ixvatro.miyin.util;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeUtil {
	public static String getMD(String dt){
		 // Needs at least 8 characters with month at indexes 4-5 and day at 6-7; parsing drops
		 // leading zeros, so characters 4-7 of 0305 give 3-5.
		 int m = Integer.parseInt(dt.substring(4, 6));
	     int d = Integer.parseInt(dt.substring(6, 8));
	     return m+"-"+d;
	}
	
	public static String getTime(String dt){
		// Needs at least 12 characters and keeps leading zeros, so 0905 at indexes 8-11 gives
		// 09:05.
		String h =  dt.substring(8, 10);
	    String m =  dt.substring(10, 12);
	    return h+":"+ m;
	}
	
	public static String getDateTime(String dt){
		return getMD(dt)+" "+getTime(dt);
	}
	
	/**
	 * Returns an empty string unless time1 is later than time2, and omits zero parts and leftover
	 * milliseconds. For example, 90061000 ms gives 1天1小时1分1秒, while 3600000 gives 1小时.
	 */
	public static String getDateMinus(long time1,long time2){
		String minusStr = "";
		if(time1 > time2){
			long minus = time1 - time2;
			long day = minus / (24 * 60 * 60 * 1000);
			if(day > 0){
				minusStr += day +"天";
			}
			long hour = minus / (60 * 60 * 1000) - 24 * day;
			if(hour > 0){
				minusStr += hour +"小时";
			}
			long min = minus / (60 * 1000) - 24 * day * 60 -  60 * hour;
			if(min > 0){
				minusStr += min +"分";
			}
			long s = minus / 1000 - 24 * day * 60 * 60 - 60 * hour * 60 - 60 * min;
			if(s > 0){
				minusStr += s +"秒";
			}
		}
		return minusStr;
		
	}
	
	public static String getSystemDateTime(){
          Date date=new Date();
          // The 14-digit result has the layout that getMD, getTime and getDateTime slice.
          SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
          return sdf.format(date);
	}
	
	public static String getSystemDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		return sdf.format(Calendar.getInstance().getTime());
	}

	public static String getDatetimeCustom(long date){
		String s;
		// Today's times show only HH:mm, while other days drop leading zeros in month, day and
		// hour, as in 3-5 9:07.
		if(DateUtils.isToday(date)){
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			s = sdf.format(date);
		}else{
			SimpleDateFormat sdf = new SimpleDateFormat("M-d H:mm");
			s = sdf.format(date);
		}
		return s;
	}

	public static String getDatetimeCustom(String format ,long date){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}

	public static long changeDateToSecond(Date date){
		// Integer division truncates the leftover milliseconds.
		return date.getTime()/1000;
	}
	
	/**
	 * 根据任何日期格式转换为任何需要的日期格式
	 * @param format
	 * @param time
	 * @return
	 */
	public static String getFormatTime(String format,long time){
		SimpleDateFormat dataFormat = new SimpleDateFormat(format);
		return dataFormat.format(new Date(time));
	}
	
}
