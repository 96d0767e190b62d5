/*
 * Keeps app settings in one private SharedPreferences file named "MiYin" through static getters
 * and setters. initPreference must run first. Until then every setter does nothing and every
 * getter returns its default value. Each setter writes through one shared editor and commits right
 * away, so the value is saved on the calling thread before the setter returns. getDataDirPath also
 * uses the Context that initPreference stored.
 */
package com.ixvatro.miyin.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

public class MiyinPreference {
	private static final String KEY_USER_PHONE="userPhone";
	private static final String KEY_USER_COUNTRY="userCountry";
	private static final String KEY_USER_COUNTRY_INDEX="userCountry_index";
	/**
	 * The stored key is "launch"; setLaungh and getLaunch both use this constant, so renaming it
	 * only here stays consistent.
	 */
	private static final String KEY_LAUNGH = "launch";	
	private static final String KEY_SERVER = "server";
	private static final String KEY_SERVER_PORT = "server_port";
	private static final String KEY_CMD_PATH = "cmd_path";
	private static final String KEY_APPLICATION_DATA_PATH="data_path";
	private static final String KEY_USER_NICKNAME="userNickName";
	private static final String KEY_UPDATE_CONTACT = "update_contact";
	private static final String KEY_UPDATE_SIM_CONTACT = "update_sim_contact";
	
	private static final String CHAT_BG = "chat_bg";
	private static final String CARD_BG = "card_bg";
	private static final String SKIN = "skin";
	private static final String FIRST_INTO_FLAG = "first_open_miyin";
	private static final String LAST_SEND_INFO_TYPE = "last_send_info_type";
	/*是否显示更新版本信息*/
	private static final String NOT_SHOW_NEW_VERSION_DIALOG = "not_show"; 
	private static final String APP_VERSION = "app_version";
	private static final String HEAR_MODE ="hear_mode";
	private static final String MAINLIST_STYLE ="mainlist_style";
	private static final String LOCATION ="location";
	private static final String LOCATION_SWITCH = "location_switch";
	/**
	 * All setters share this one editor, and each put is followed by its own commit.
	 */
	private static SharedPreferences.Editor mEditor;
	private static SharedPreferences mPreference;
	private static Context mContext;
	
	/**
	 * This runs only once. While both fields are set, later calls are ignored, so the first
	 * Context passed in is the one kept in mContext.
	 */
	public static void initPreference(Context context){
		if(mPreference == null || mEditor == null){
			mPreference = context.getSharedPreferences("MiYin", Context.MODE_PRIVATE);
			mEditor = mPreference.edit();
			mContext=context;
		}
	}
	
	/**
	 * These commit helpers silently drop the write when initPreference has not run yet.
	 */
	private static void commitBoolean(String key, boolean value){
		if(mEditor != null){
			mEditor.putBoolean(key, value);
			mEditor.commit();
		}	
	}
	
	private static void commitFloat(String key, Float value){
		if(mEditor != null){
			mEditor.putFloat(key, value);
			mEditor.commit();
		}	
	}
	
	private static void commitInt(String key, int value){
		if(mEditor != null){
			mEditor.putInt(key, value);
			mEditor.commit();
		}	
	}
	
	private static void commitLong(String key, Long value){
		if(mEditor != null){
			mEditor.putLong(key, value);
			mEditor.commit();
		}	
	}
	
	private static void commitString(String key, String valueStr){
		if(mEditor != null){
			mEditor.putString(key, valueStr);
			mEditor.commit();
		}
	}
	
	/**
	 * These read helpers return the caller's default when initPreference has not run yet, so a
	 * missing init looks the same as an unset key.
	 */
	private static boolean getBoolean(String key, boolean defaultValue){
		if(mPreference != null){
			return mPreference.getBoolean(key, defaultValue);
		}		
		return defaultValue;
	}
	
	private static float getFloat(String key, Float defaultValue){
		if(mPreference != null){
			return mPreference.getFloat(key, defaultValue);
		}		
		return defaultValue;
	}
	
	private static int getInt(String key, int defaultValue){
		if(mPreference != null){
			return mPreference.getInt(key, defaultValue);
		}		
		return defaultValue;
	}
	
	private static long getLong(String key, Long defaultValue){
		if(mPreference != null){
			return mPreference.getLong(key, defaultValue);
		}		
		return defaultValue;
	}
	
	private static String getString(String key, String defaultValue){
		if(mPreference != null){
			return mPreference.getString(key, defaultValue);
		}		
		return defaultValue;
	}
	
	public static void setUserPhone(String phone){
		commitString(KEY_USER_PHONE,phone);
	}
	
	public static String getUserPhone(){
		return getString(KEY_USER_PHONE, null);
	}
	
	/**
	 * Country and index are saved in two separate commits, so a read between them can see the new
	 * country with the old index.
	 */
	public static void setUserCountry(String country,int index){
		commitString(KEY_USER_COUNTRY,country);
		commitInt(KEY_USER_COUNTRY_INDEX,index);
	}
	
	public static String getUserCountry(){
		return getString(KEY_USER_COUNTRY, null);
	}
	
	public static int getUserCountryIndex(){
		return getInt(KEY_USER_COUNTRY_INDEX, 0);
	}
	
	public static void setUserNickName(String nickName){
		commitString(KEY_USER_NICKNAME, nickName);
	}
	
	public static String getUserNickName(){
		return getString(KEY_USER_NICKNAME, null);
	}
	
	public static void setLaungh(boolean launch){
		commitBoolean(KEY_LAUNGH, launch);
	}
	
	public static boolean getLaunch(){
		return getBoolean(KEY_LAUNGH, false);
	}
	
	public static void setServer(String server){
		commitString(KEY_SERVER, server);
	}
	
	public static String getServer(){
		// This address is returned whenever no server has been stored.
		return getString(KEY_SERVER, "192.168.1.199");
	}

	public static void setServerPort(int port){
		commitInt(KEY_SERVER_PORT, port);
	}
	
	public static int getServerPort(){
		// Port 12000 is returned whenever no port has been stored.
		return getInt(KEY_SERVER_PORT,12000);
	}
	
	public static void setCmdPath(String cmd_path){
		commitString(KEY_CMD_PATH, cmd_path);
	}
	
	public static String getCmdPath(){
		return getString(KEY_CMD_PATH, null);
	}
	
	/**
	 * On the first call the path comes from the application info and is saved, so later calls read
	 * the stored value. This needs initPreference first, because mContext is dereferenced when
	 * nothing is stored.
	 */
	public static String getDataDirPath(){
		 String dataDir =getString(KEY_APPLICATION_DATA_PATH, null);
		 if(dataDir ==null){
			 
			 dataDir = mContext.getApplicationInfo().dataDir;
			 commitString(KEY_APPLICATION_DATA_PATH, dataDir);
		 }
		return dataDir;
	}
	
	
	/**
	 * A stored value of -1 means never updated, and DateUtils.isToday(-1) is false, so this
	 * returns true. After setHaveUpdateContact saves the current time it returns false for the
	 * rest of that calendar day and true again from the next day.
	 */
	public static boolean isNeedUpdateContact(){
		long updateTime = getLong(KEY_UPDATE_CONTACT, -1L);
		return !DateUtils.isToday(updateTime);
	}
	public static void setHaveUpdateContact(){
		commitLong(KEY_UPDATE_CONTACT, System.currentTimeMillis());
	}
	/**
	 * 是否已上传sim卡内联系人列表数据
	 * */
	public static boolean haveUpdateSimContact(){
		return getBoolean(KEY_UPDATE_SIM_CONTACT, false);
	}
	/**
	 * 上传sim卡信息成功后设置
	 * */
	public static void setHaveUpdateSimContact(){
		commitBoolean(KEY_UPDATE_SIM_CONTACT,true);
	}
	
	/**
	 * This is true until setFirstIntoFlag stores false; nothing here sets it back to true.
	 */
	public static boolean getFirstIntoFlag() {
		return getBoolean(FIRST_INTO_FLAG, true);
	}

	public static void setFirstIntoFlag() {
		commitBoolean(FIRST_INTO_FLAG, false);
	}
	/**
	 * ture 代表图文，false代表电子宠物
	 * @return
	 */
	public static boolean getLastSendIntoType()/*图文||宠物*/{
		return getBoolean(LAST_SEND_INFO_TYPE, true);
	}
	/**
	 * ture 代表图文，false代表电子宠物
	 */
	public static void  setLastSendIntoType(boolean flag)/*图文||宠物*/{
		commitBoolean(LAST_SEND_INFO_TYPE, flag);
	}
	/*是否显示更新版本信息*/
	public static boolean getShowVersionFlag(){
		// The key is named "not_show", but the stored value means show: true, which is the
		// default, means the dialog is shown.
		return getBoolean(NOT_SHOW_NEW_VERSION_DIALOG, true);
	}
	/**设置是否显示更新版本信息
	 * @param flag flag is false 不显示 flag is true 显示
	 */
	public static void setShowVersionFlag(boolean flag){
		commitBoolean(NOT_SHOW_NEW_VERSION_DIALOG, flag);
	}
	public static String getAppVersion(){
		return getString(APP_VERSION,"");
	}
	public static void setAppVersion(String version){
		commitString(APP_VERSION, version);
	}
	public static boolean  getHearMode()/*助听模式或者省流量模式*/{
		return getBoolean(HEAR_MODE, false);
	}
	public static void  setHearMode(boolean flag)/*助听模式或者省流量模式*/{
		commitBoolean(HEAR_MODE, flag);
	}
	public static boolean getLocationSwitch(){
		return getBoolean(LOCATION_SWITCH, false);
	}
	
	public static void setLocationSwitch(boolean flag){
		commitBoolean(LOCATION_SWITCH, flag);
	}
	
	public static boolean getMainListStyle(){
		return getBoolean(MAINLIST_STYLE, false);
	}
	public static void setMainListStyle(boolean flag){
		commitBoolean(MAINLIST_STYLE, flag);
	}
	
	/**
	 * This shares the SKIN key with getSkin. Here an unset key gives "default", while getSkin
	 * gives null.
	 */
	public static String getCurrentSkinPackageName() {
		return getString(SKIN, "default");
	}

	public static void setCurrentSkinPackageName(String packageName) {
		commitString(SKIN, packageName);
	}
	
	public static int getCurrentChatBgId() {
		// Config.Original_Bg_Id is returned until a chat background id has been stored.
		return getInt(CHAT_BG, Config.Original_Bg_Id);
	}

	public static void setCurrentChatBgId(int drawableId) {
		commitInt(CHAT_BG, drawableId);
	}
	public static int getCardBgId () {
		return getInt(CARD_BG ,Config.Original_Bg_Id);
	}
	public static void setCardBgId (int drawableId) {
		commitInt(CARD_BG , drawableId);
	}
	public static String getSkin(){
		return getString(SKIN, null);
	}
	public static void setSkin(String skinPakagename){
		commitString(SKIN, skinPakagename);
	}
	public static String getSelfLocation(){
		return getString(LOCATION, null);
	}
	public static void setSelfLocation(String location){
		commitString(LOCATION, location);
	}

}
