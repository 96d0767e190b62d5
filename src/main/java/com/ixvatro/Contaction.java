/*
 * Exposes the native contact store as a singleton. Its native methods look up ids, names, phone
 * numbers, photos and address-book changes, and its callback methods pass sync and contact events
 * to the listeners held by BaseCallBack. The constructor calls native setContactionCallback.
 * Address-book sync runs in two stages: callBackSyncFinish hands saveNetSyncData to a background
 * thread, then callBackSaveNetSyncDataFinish clears the sync table, notifies listeners and allows
 * the next save. The head-icon path helpers place bare file names under the camera folder.
 */
package com.ixvatro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.bean.ContactSyncDataBean;
import com.ixvatro.miyin.bean.ContactUpdateBean;
import com.ixvatro.miyin.helper.DBHelper;
import com.ixvatro.miyin.obverser.ICallBackListener;
import com.ixvatro.miyin.util.Log;

import java.io.File;

/**
 * 联系人，本身是一级目录
 */
public class Contaction extends BaseCallBack {
	private static final String TAG = "Contaction";

	private Context mContext;

	private static Contaction mContaction;
	
	private boolean saveContactionFinish = true;
	
	//地址簿提交方式
	public static final int SUBMIT_TYPE_ADD = 1;
	public static final int SUBMIT_TYPE_DELETE = 2;
	public static final int SUBMIT_TYPE_MODIFY_NAME = 3;
	public static final int SUBMIT_TYPE_MODIFY_PHONE = 4;

	private Contaction(Context context) {
		mContext = context;
		setContactionCallback();
	}

	/**
	 * The Context is kept only from the first call; later calls ignore theirs and only register a
	 * non-null listener, and duplicates are skipped.
	 */
	public static Contaction getInstance(ICallBackListener callBackListener, Context context) {
		if (mContaction == null) {
			mContaction = new Contaction(context);
		}
		if (callBackListener != null) {
			mContaction.addCallBackListener(callBackListener);
		}
		return mContaction;
	}
	//更新地址簿
	public static native int contactionRequestSyncStart();
	//更新地址簿
	public static native int contactionRequestSync();
	//回调地址簿从服务器返回
	private native void setContactionCallback();
	//获取联系人
	public native int[] getContactionIdsByFilter(String filter);
	//获取米印环信联系人
	public native int[] getMiyinContactionTotalIds(int filterby);
	//获取罗马名称
	public static native String getCaption(int id);

	public static native int setContactionToUsual(int contactionId);

	public static native String getPhoneNum(int id);
	public native int[] getContactionPhotoList(int id);
	public native int[] getContactionIdsByPingYin(String pingYin, int firstWordAtEnd);
	public native String getHeadiconPath(int id);
	public native String getHeadiconPath(String account);
	public native String getNickName(int contactionid);
	public native String getNickName(String phonenum);
	
	public native String getAddressbookName(int contactionid);
	
	public native String getAddressbookName(String phonenum);
	
	public native String getPhotoFileName(int id);
	public native String getPhotoLargeFilename(int id);
	public native String getContactionSignature(int contactionid);

	public native int[] getContactionGetUsedIdsByfilter(String filter);

	public native int getPid(int contactionid);

	public native int getUsed(String number);

	public native String getIconBg(int i);

	public static native int setAddressbookChanges(String name,String phonenum, int type, int IsNative,int pid);

	public static native int getContactionId(String phoneNum);
	
	public static native int isNeedUpdateName();

	//刷新指定ID
	public native int refreshContactionidEx(int contactionid);
	

	public native int contactionIsJQr(int i);

	public native String getContactLocation(int conversationid);

	/**
	 * Overload that always passes 1 as filterby.
	 */
	public int[] getMiyinContactionTotalIds(){
		return getMiyinContactionTotalIds(1);
	}
	
	/**
	 * 头像路径不含目录时补全为相机目录下的路径
	 */
	public String nativeGetHeadiconPath(int contactionid){
		String path = getHeadiconPath(contactionid);
		if (path!=null){
			int pos = path.indexOf(File.separator);
			if (pos < 0){
				path = Config.CAMERA_PATH + path;
			}
		}
		return path;
	}
	
	/**
	 * Applies the same prefix rule to the path looked up by phone number.
	 */
	public String nativeGetHeadiconPath(String phonenum){
		String path = getHeadiconPath(phonenum);
		if (path!=null){
			int pos = path.indexOf(File.separator);
			if (pos < 0){
				path = Config.CAMERA_PATH + path;
			}
		}
		return path;
	}
	
	/**
	 * 通过类构造的回调函数
	 */
	public void callBackSyncFinish(){
		Log.d(TAG, "服务器同步开始");
		if (saveContactionFinish){
			saveContactionFinish = false;
			new Thread(){
				public void run() {
					Log.d(TAG, "SaveNetSyncData");
					saveNetSyncData();
				}
			}.start();
			
		} 
		Log.d(TAG, "服务器同步结束");
	}
	/**
	 * 保存地址簿
	 * @return
	 */
	private native int saveNetSyncData();
	
	/**
	 * 保存地址簿回调点
	 * @param result
	 */
	public void callBackSaveNetSyncDataFinish(int result){
		// Clears the stored sync rows and the updating flag before telling listeners the update is
		// done, then records Config.VESION and re-arms saving for the next sync.
		SQLiteDatabase mDatabase = DBHelper.getSqLiteDBInstance(mContext);
		ContactSyncDataBean.clearSyncData(mDatabase);
		ContactUpdateBean.isUpdating = false;
		excuteCallBackListener(ICallBackListener.CMD_UPDATE_CONTACT_OK, null, false);
		Setting.setVersion(Config.VESION);
		saveContactionFinish = true;
	}

	
	/**
	 * 回调取联系人大图保存路径点
	 * @return
	 */
	public String callbackContactionHeadIconPathFolder(){
		// Listeners are notified with code 160 and an Integer 1 before the folder is returned to
		// the caller.
		excuteCallBackListener(160, 1, false);
		return Config.CAMERA_PATH;
	}
	
	/**
	 * 回调接收联系人信息点
	 * @param phoneNum
	 */
	public void callbackContactionRecvInfo(String phoneNum){
		// Resolves the contact id from the phone number and passes it, boxed, as the
		// CMD_CONTACT_FRESH payload.
		int id = Contaction.getContactionId(phoneNum);
		excuteCallBackListener(ICallBackListener.CMD_CONTACT_FRESH, id, false);
	}
	
	
	/**
	 * 回调更新联系人头像点
	 */
	public void callbackContactionPhotoUpdate(int contactionId){
		excuteCallBackListener(ICallBackListener.CMD_CONTACT_PHOTO_FRESH, contactionId, false);
	}
}
