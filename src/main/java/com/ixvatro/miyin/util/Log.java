/*
 * Static logging front end: each level goes to logcat under the single TAG with the caller's tag
 * as a "[tag] " prefix, and, while SdCardChangeReceiver reports a card, is appended as one line to
 * logPath + LOG_NAME. d, i, v and w do nothing unless isLog is set; e always reaches logcat, but
 * write rechecks isLog, so its file line needs it too. Each write opens, appends and closes the
 * file, rolling it to a backup once it passes 200000 bytes.
 */
package com.ixvatro.miyin.util;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.monitor.SdCardChangeReceiver;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;

public class Log {

	/**
	 * Fields are time, level letter, "[tag] content" and stack frames, e.g. "<time>  e[Net]
	 * timeout  " when no throwable is given; level and message are not separated.
	 */
	private final static String format = "{0}  {1}{2}  {3}";
	
	public static final String LOG_NAME = "Miyin.log";


	// logcat 标签；内容前另加 "[tag]"
	public static String TAG = "MiYin";
	
	/**
	 * Both values are read once when the class loads, so later changes to Config do not reach
	 * them; logPath is joined to file names with no separator, so it must end with one.
	 */
	public static String logPath = Config.LOG_PATH;

	public static boolean isLog = Config.isDev;
	
	public static void d(String tag, String content) {
		d(tag, content, null);
	}

	public static void e(String tag, String content) {
		e(tag, content, null);
	}

	public static void i(String tag, String content) {
		i(tag, content, null);
	}

	public static void v(String tag, String content) {
		v(tag, content, null);
	}

	public static void w(String tag, String content) {
		w(tag, content, null);
	}

	public static void d(String tag, String content, Throwable tr) {
		if (isLog) {
			android.util.Log.d(TAG, formatMsgString(tag, content), tr);
			// write log
			if (SdCardChangeReceiver.isSdcardState()) {
				write("d", tag, content, tr);
			}
		}
	}

	/**
	 * Unlike the other levels, errors reach logcat even when isLog is false.
	 */
	public static void e(String tag, String content, Throwable tr) {
		android.util.Log.e(TAG, formatMsgString(tag, content), tr);
		// write log
		if (SdCardChangeReceiver.isSdcardState()) {
			write("e", tag, content, tr);
		}
	}

	public static void i(String tag, String content, Throwable tr) {
		if (isLog) {
			android.util.Log.i(TAG, formatMsgString(tag, content), tr);
			// write log
			if (SdCardChangeReceiver.isSdcardState()) {
				write("i", tag, content, tr);
			}
		}
	}

	public static void v(String tag, String content, Throwable tr) {
		if (isLog) {
			android.util.Log.v(TAG, formatMsgString(tag, content), tr);
			// write log
			if (SdCardChangeReceiver.isSdcardState()) {
				write("v", tag, content, tr);
			}
		}
	}

	public static void w(String tag, String content, Throwable tr) {
		if (isLog) {
			android.util.Log.w(TAG, formatMsgString(tag, content), tr);
			// write log
			if (SdCardChangeReceiver.isSdcardState()) {
				write("w", tag, content, tr);
			}
		}
	}
	
	private static String formatMsgString(String tag,String content){
		StringBuilder strBuild = new StringBuilder();
		strBuild.append("[").append(tag).append("] ").append(content);
		return strBuild.toString();
	}

	private static void write(String level, String tag, String content,
			Throwable tr) {
		if (isLog && SdCardChangeReceiver.isSdcardState()) {
			FileWriter fw = null;
			PrintWriter out = null;
			try {
				String fileName = logPath + LOG_NAME;
				if (!checkFile(fileName)) {
					return;
				}
				// The true flag opens in append mode, so earlier lines are kept.
				fw = new FileWriter(fileName, true);
				out = new PrintWriter(fw);
				String curTime = TimeUtil.getSystemDate();
				String stackstr = "";
				String outStr = "";
				if (tr != null) {
					// Only the frames are written, run together without separators; the
					// throwable's own class and message are not.
					for (int i = 0; i < tr.getStackTrace().length; i++) {
						stackstr += tr.getStackTrace()[i].toString();
					}
					outStr = MessageFormat.format(format, curTime, level,
							formatMsgString(tag, content), stackstr);
				} else {
					outStr = MessageFormat.format(format, curTime, level,
							formatMsgString(tag, content), "");
				}
				out.println(outStr);
			} catch (Exception e) {
				android.util.Log.e("Log", "not found error." , e);
			} finally {
				// Closing out also closes fw; fw is closed on its own for the case where out was
				// never created.
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (Exception e) {

					}
				}
				if (fw != null) {
					try {
						fw.close();
					} catch (Exception e) {

					}
				}
			}
		}
	}

	/**
	 * @param fileName
	 * @return true 日志可写 false 不可写
	 */
	private static boolean checkFile(String fileName) {
		try {
			File file = new File(fileName);
			// A missing file gets its directory created first; any exception here returns false
			// and write skips the line.
			if (!file.exists()) {
				File path = new File(logPath);
				path.mkdirs();
				file.createNewFile();
			}
			// Past 200000 bytes the file is renamed to a backup and an empty file is created under
			// the old name.
			if (file.length() > 200000) {
				String bkFileName = getBackupFilePath();
				file.renameTo(new File(bkFileName));
				file = new File(fileName);
				file.createNewFile();
			}

		} catch (Exception ex) {
			android.util.Log.e("Log", "not found error." , ex);
			return false;
		}
		return true;
	}

	private static String getBackupFilePath() {
		// Backups sit beside the live log, named by System.nanoTime(), e.g. logPath +
		// "123456789.log".
		return logPath + System.nanoTime() + ".log";
	}
}
