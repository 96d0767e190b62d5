/*
 * Manages a panel for scheduling a send: two buttons show the chosen date as yyyy-MM-dd and the
 * time as HH:mm, and clicking either opens a platform dialog seeded from that button's current
 * text. The dialogs' listeners write the new zero-padded values back into the button text, which
 * is the only place the chosen moment is kept. getDelatTime parses the two texts together into
 * seconds since the epoch when delay mode is on, and returns the current time otherwise.
 * openDelaySetting sets both the panel's visibility and delay mode, while the cancel button only
 * reports RESULT_CANNEL to the callback.
 */
package com.ixvatro.miyin.customviews;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.obverser.ICallBackListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 设置定时发送会话时间
 */
public class SettingDelayTimeControl {
	private final String TAG = "SettingDelayTimeControl";
	private Context mContext = null;
	private ICallBackListener mCallback = null;
	/**
	 * Set only by openDelaySetting; it decides whether getDelatTime reads the buttons at all.
	 */
	private boolean isDelay = false;
	private View mSettingView = null;
	private MyDateSetPicker myDateSetPicker = new MyDateSetPicker();
	private MyTimeSetPicker myTimeSetPicker = new MyTimeSetPicker();
	private Button dateSelected = null;
	private Button timeSelected = null;
	private Button cannelButton = null;
	/**
	 * Shared by both formatting helpers, each of which clears it before building its result.
	 */
	private StringBuilder sBuilder = new StringBuilder();

	public SettingDelayTimeControl(Context mContext, ICallBackListener callback, View settingView) {
		super();
		this.mContext = mContext;
		this.mSettingView = settingView;
		this.mCallback = callback;
		dateSelected = (Button) mSettingView.findViewById(R.id.ddSelectedDateBtn);
		dateSelected.setOnClickListener(dateButtonClickListener);
		timeSelected = (Button) mSettingView.findViewById(R.id.ddSelectedTimeBtn);
		timeSelected.setOnClickListener(timeButtonClickListener);
		cannelButton = (Button) mSettingView.findViewById(R.id.cannel_setting_delay_button);
		cannelButton.setOnClickListener(cannelButtonClickListener);
		// 设置初始日期和时间
		String dateStr = sdfDate.format(System.currentTimeMillis());
		dateStr = formateMonthOrDayStr(dateStr);
		dateSelected.setText(dateStr);
		dateStr = sdfTime.format(System.currentTimeMillis());
		dateStr = formateHourOrMinuteStr(dateStr);
		timeSelected.setText(dateStr);
	}

	/**
	 * 弹出设置发送时间
	 * 
	 * @param isOpen
	 */
	public void openDelaySetting(boolean isOpen) {
		this.isDelay = isOpen;
		if (isOpen) {
			mSettingView.setVisibility(View.VISIBLE);
		} else {
			mSettingView.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取延时发送时间（单位：秒）
	 * 
	 * @return
	 */
	public long getDelatTime() {
		long scheduledtime;
		if (isDelay) { // 如果设置了延时，就按所选的日期和时间计算
			// Example: "2015-01-22" and "09:05" join into "2015-01-22 09:05", which sendDateFormat
			// parses in the default time zone; the milliseconds are then divided by 1000.
			String dateStr = dateSelected.getText().toString() + " " + timeSelected.getText().toString();
			Date sendDate = null;
			try {
				sendDate = sendDateFormat.parse(dateStr);
			} catch (ParseException e) {
				// Unparseable text falls back to the current time, the same result as when delay
				// mode is off.
				e.printStackTrace();
			}
			if (sendDate != null) {
				scheduledtime = sendDate.getTime() / 1000;
			} else {
				scheduledtime = System.currentTimeMillis() / 1000;
			}
		} else {
			scheduledtime = System.currentTimeMillis() / 1000;
		}
		return scheduledtime;
	}

	/**
	 * 返回延时模式是否开启
	 * 
	 * @return
	 */
	public boolean isDelayMode() {
		return isDelay;
	}

	/**
	 * 将年月日换成2015-01-22格式
	 * 
	 * @param dateStr
	 * @return
	 */
	private String formateMonthOrDayStr(String dateStr) {
		if (sBuilder != null) {
			sBuilder.delete(0, sBuilder.length());
		}
		// Expects three parts separated by "-"; with fewer, the index access throws
		// ArrayIndexOutOfBoundsException.
		String[] dateStrs = dateStr.split("-");
		sBuilder.append(dateStrs[0]).append("-");

		if (dateStrs[1].length() < 2) {
			dateStrs[1] = "0" + dateStr;
		}

		sBuilder.append(dateStrs[1]).append("-");

		if (dateStrs[2].length() < 2) {
			dateStrs[2] = "0" + dateStr;
		}

		sBuilder.append(dateStrs[2]);
		return sBuilder.toString();
	}

	/**
	 * 将时分换成09:00格式
	 * 
	 * @param timeStr
	 * @return
	 */
	private String formateHourOrMinuteStr(String timeStr) {
		if (sBuilder != null) {
			sBuilder.delete(0, sBuilder.length());
		}
		String[] dateStrs = timeStr.split(":");
		if (dateStrs[0].length() < 2) {
			dateStrs[0] = "0" + timeStr;
		}

		sBuilder.append(dateStrs[0]).append(":");

		if (dateStrs[1].length() < 2) {
			dateStrs[1] = "0" + timeStr;
		}

		sBuilder.append(dateStrs[1]);
		return sBuilder.toString();
	}

	private class MyDateSetPicker implements DatePickerDialog.OnDateSetListener {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			// Example: monthOfYear 0 (January) gives month 1, which is padded to "01".
			String monthStr = (monthOfYear + 1) + ""; // 返回的月份从0开始算的
			String dayStr = dayOfMonth + "";
			// Integer division by 10 is 0 only for 0 to 9, so only single-digit values get a
			// leading zero, e.g. day 7 becomes "07" and day 12 stays "12".
			if ((monthOfYear + 1) / 10 == 0) {
				monthStr = "0" + (monthOfYear + 1);
			}

			if (dayOfMonth / 10 == 0) {
				dayStr = "0" + (dayOfMonth);
			}

			dateSelected.setText(year + "-" + monthStr + "-" + dayStr);

		}

	}

	private class MyTimeSetPicker implements TimePickerDialog.OnTimeSetListener {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			String hourStr = hourOfDay + "";
			String minuteStr = minute + "";
			// The same padding rule applies here, e.g. hour 9 and minute 5 become "09:05".
			if (hourOfDay / 10 == 0) {
				hourStr = "0" + hourOfDay;
			}

			if (minute / 10 == 0) {
				minuteStr = "0" + minute;
			}

			timeSelected.setText(hourStr + ":" + minuteStr);

		}

	}

	private View.OnClickListener dateButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Seeding from the button text makes the dialog open on the current choice; a parse
			// failure falls back to today.
			Calendar d = Calendar.getInstance(Locale.CHINA);
			Date myDate = null;
			try {
				myDate = sdfDate.parse(dateSelected.getText().toString());
				d.setTime(myDate);
			} catch (ParseException e) {
				d.setTime(new Date());
				Log.e(TAG, e.getMessage());
			}
			int year = d.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
			int month = d.get(Calendar.MONTH);
			int day = d.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog dlg = new DatePickerDialog(mContext, myDateSetPicker, year, month, day);
			dlg.show();

		}
	};

	/**
	 * These fields are declared after the constructor, but their initializers run before its body,
	 * so the constructor can already use sdfDate and sdfTime.
	 */
	private SimpleDateFormat sendDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
	private View.OnClickListener timeButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Calendar d = Calendar.getInstance(Locale.CHINA);
			Date myDate = null;
			try {
				// Parsing HH:mm alone gives a time on the epoch day; only the hour and minute are
				// read from it.
				myDate = sdfTime.parse(timeSelected.getText().toString());
				d.setTime(myDate);
			} catch (ParseException e) {
				d.setTime(new Date());
				Log.e(TAG, e.getMessage());
			}
			int hour = d.get(Calendar.HOUR_OF_DAY);
			int minut = d.get(Calendar.MINUTE);
			// The final true selects a 24-hour dialog, which matches the HH pattern.
			TimePickerDialog timeDialog = new TimePickerDialog(mContext, myTimeSetPicker, hour, minut, true);
			timeDialog.show();

		}
	};

	private View.OnClickListener cannelButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Reports the cancel with null params; this listener does not change the panel's
			// visibility or the delay flag.
			mCallback.excute(ICallBackListener.RESULT_CANNEL, null);
		}
	};
}
