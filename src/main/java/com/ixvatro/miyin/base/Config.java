/*
 * Gathers app-wide constants: name and version strings, file names, image sizes, counts and
 * limits, and storage paths under the external storage root. Paths are joined by plain string
 * concatenation when the class first loads, so each one fixes the storage root at that moment; for
 * example, LOG_PATH becomes SDCARD_ROOT + "/MiYin/log/".
 */
package com.ixvatro.miyin.base;

import android.os.Environment;

public class Config {
	
	// 程序名
	public final static String APP_NAME = "MiYin";

	// VESION
	public final static String VESION = "vms:android:comm:comm:vms3.0.0";

	// version number
	public final static String VESION_NUM = "3.0.0";
	
	// 正式发布的话，需要将isDev置为false
	public static boolean isDev = false;
	
	// 保存在此文件下面的databases下面，清除用户数据便可以清除缓存
	public final static String DATABASE_DIR = "databases";
	
	public final static String SETTING_FILE = "vmsSetting.dat";

	/**
	 * Read once, when the class loads; the derived paths do not follow any later change in the
	 * storage location.
	 */
	public final static String SDCARD_ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	// MiYin
	public final static String MIYIN_PATH = SDCARD_ROOT + "/MiYin/";
	
	/**
	 * Names the same folder as MIYIN_PATH but has no trailing slash, so callers must add one
	 * before a file name.
	 */
	public final static String NETTEST_PATH = SDCARD_ROOT + "/MiYin";

	public final static String LOG_PATH = MIYIN_PATH + "log/";

	public final static String CAMERA_PATH = MIYIN_PATH + "DIM/";
	
	public final static String USER_PATH = MIYIN_PATH + "user/";
	
	public final static String APP_DOWNLOAD_PATH = MIYIN_PATH + "app_download/";
	
	public final static String RECORD_TEMP_FILE_NAME = CAMERA_PATH
			+ "record_tmp.amr";
	
	// photo_tmp file
	public static final String DIR_EXTERNAL_CACHE = SDCARD_ROOT
			+ "/Android/data/com.ixvatro.miyin/";
	/**
	 * Lives under the app's external cache folder, not under MIYIN_PATH.
	 */
	public static final String TEMP_PHOTO_FILE_NAME = DIR_EXTERNAL_CACHE
			+ "photo_tmp.jpg";
	
	// 群组头像大小
	public static final int HEAD_IMG_WIDTH = 120;
	public static final int HEAD_IMG_HEIGHT = 120;
	
	public static final int SESSION_BG_MIN_LENGTH = 800;
	
	public static final int MAX_GROUP_NUM = 20;
	
	public static final int MAX_RECEIVER_NUM = 20;
	//延迟时间设置中，可填入的最大延迟用户数量
	public static final int MAX_DELAY_USER_NUM = 5;
	
	public static final int RECORD_MAX_LENGTH = 10000;
	
	//存在会话 背景主题的图片和在config文件中的
	public static final String Theme_version = "1";
	public static final String CARD_LOCAL_BG = "cardLocalBg";
	public static final String CHAT_LOCAL_BG = "chatLocalBg";
	/**
	 * With Theme_version "1", this is MIYIN_PATH + "skin/theme1/".
	 */
	public static final String Theme_PATH = MIYIN_PATH + "skin/theme"+Theme_version+"/";
	
	public static final String ChatBg_version = "1";
	public static final String Card_version = "1";
	public static final int Original_Bg_Id = -1;
	
	public static final int DEFAULT_AVATAR_CORNER = 7;
	
	public static final int DETAIL_IMAGE_TAGETLENGTH = 240;
	
	public static final int DETAIL_HEAD_TAGETLENGTH = 80;
	
	public static final int VIBRATOR_TIME = 500;
	
	// The max image size for the preview image
	public static final int DEFAULT_PREVIEW_IMAGE_MAX_LENGTH = 300;
	
	// The max image size for the sent image
	public static final int DEFAULT_SEND_IMAGE_MAX_LENGTH = 960;
	
	// The max image size for the session background
	public static final int DEFAULT_SESSION_BG_MAX_LENGTH = 700;
	
	public static final int DOWNLOAD_APP_NOTIFY_ID = 1011;
	
}
