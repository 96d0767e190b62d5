/*
 * Shows the downloadable skin catalog in a grid and lets the user download, install and switch
 * skins. At creation a cached skin.json is parsed and shown at once, and the catalog is then
 * fetched from the server on a worker thread whose result comes back through mHandler. The server
 * copy replaces and re-saves the cache only when its updateCode is higher. A grid tap moves a skin
 * through not downloaded, downloading and downloaded states. Tapping a downloaded skin either
 * applies it or starts an install that onResume finishes through isInstallSkinApk and
 * installSkinInfo.
 */
package com.ixvatro.miyin.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.adapter.ThemeListAdapter;
import com.ixvatro.miyin.base.BaseActivity;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.base.MiyinPreference;
import com.ixvatro.miyin.bean.SkinInfo;
import com.ixvatro.miyin.customviews.Skin;
import com.ixvatro.miyin.monitor.NetworkChangeReceiver;
import com.ixvatro.miyin.util.FileUtil;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.util.NetUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeActivity extends BaseActivity{
	private static final String TAG = "ThemeActivity";
	private ThemeListAdapter themeListAdapter;	
	private ArrayList<SkinInfo> skinList;
	private String skinFilePath;
	/**
	 * Version of the catalog now held in skinList; stays 0 when no cached catalog was parsed, so
	 * any positive server code counts as newer.
	 */
	private int updateCode = 0;
	private ProgressDialog mDownloadSkinDialog = null; 
	/**
	 * Set just before the installer is started and read once in onResume to learn whether the
	 * install went through.
	 */
	private boolean isInstallSkinApk = false;//是否需要安装皮肤文件
	private SkinInfo installSkinInfo = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Skin.getLayout("theme"));
		initData();
		initThemeGridView();
		// With a parsed cache the grid fills at once and the refresh runs without a dialog;
		// without one the user waits behind a dialog.
		if(isSkinExist()){
			themeListAdapter.setSkinList(skinList);
			startDownloadSkinData(false);
		}
		else{
			startDownloadSkinData(true);
		}
	}
	
	
	private void initThemeGridView(){
		GridView themeGridView = (GridView) findViewById(Skin.getViewId("theme_gridView"));
		themeListAdapter = new ThemeListAdapter();
		themeGridView.setAdapter(themeListAdapter);
		themeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final SkinInfo skinInfo = themeListAdapter.getItem(position);
				// Three-way branch on the download state: a downloaded skin is applied or
				// installed, a skin being downloaded only gets a toast, and any other state starts
				// a download.
				if(skinInfo.haveDownApk == SkinInfo.APK_DOWNED){//已下载皮肤
					if(!skinInfo.packageName.equals(MiyinPreference.getCurrentSkinPackageName())){//当前皮肤不是所选皮肤
						// The default skin has no separate package, so it is applied directly; any
						// other skin is applied only once its package is installed.
						if(!"default".equals(skinInfo.value) && !checkApkExist(skinInfo.packageName)){//不是默认皮肤并且没安装，则需要安装皮肤apk
							isInstallSkinApk = true;
							installSkinInfo = skinInfo;
							// The file name matches the one downloadSkinApk saves under
							// Config.Theme_PATH.
							Skin.installSkin(skinInfo.value+".apk");
						}
						else{
							MiyinPreference.setCurrentSkinPackageName(skinInfo.packageName);
							themeListAdapter.notifyDataSetChanged();
							if("default".equals(skinInfo.value)){
								Skin.setSkin("");
							}
							else
								Skin.setSkin(skinInfo.packageName);
						}
					}
				}
				else if(skinInfo.haveDownApk == SkinInfo.APK_DOWNING){
					Toast.makeText(ThemeActivity.this, R.string.downloading, Toast.LENGTH_SHORT).show();
				}
				else{
					if(NetworkChangeReceiver.hasNetwork()){
						// Wi-Fi downloads start at once; on any other network the user must first
						// confirm in a dialog naming the skin.
						if(NetUtil.isWifiActive(ThemeActivity.this))
							downloadSkinApk(skinInfo);
						else{
							AlertDialog.Builder builder = new AlertDialog.Builder(ThemeActivity.this);
						    builder.setMessage(getString(R.string.downloadSkinBy2GConfirm, skinInfo.displayName));
						    builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						               public void onClick(DialogInterface dialog, int which) {
						            	   downloadSkinApk(skinInfo);
						               }
						    });
						    builder.setNegativeButton(getString(R.string.cancel), null);
						    builder.show();
						}
					}
					else
						Toast.makeText(ThemeActivity.this, R.string.notNetToDownload, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	
	/**
	 * 下载皮肤apk
	 * @param skinInfo 要下载的皮肤
	 */
	private void downloadSkinApk(final SkinInfo skinInfo){
		// Marking the skin as downloading before the request starts makes a second tap show a
		// toast instead of starting a second download.
		skinInfo.haveDownApk = SkinInfo.APK_DOWNING;
		themeListAdapter.notifyDataSetChanged();
		NetUtil.downLoad(skinUrl(skinInfo.value + ".apk"), Config.Theme_PATH + skinInfo.value + ".apk", new NetUtil.ICallBack() {
			
			@Override
			public void onDownloading() {
				
			}
			
			@Override
			public void onDownloadStart() {
				
			}
			
			@Override
			public void onDownloadOK(String filePath) {
				skinInfo.haveDownApk = SkinInfo.APK_DOWNED;
				themeListAdapter.notifyDataSetChanged();
				Log.w(TAG, "down skin apk onDownloadOK");
			}
			
			@Override
			public void onDownloadFail() {
				// Resetting to not downloaded lets the next tap retry the download.
				skinInfo.haveDownApk = SkinInfo.APK_NOT_DOWN;
				themeListAdapter.notifyDataSetChanged();
				Log.w(TAG, "down skin apk onDownloadFail");
			}
		});
	}

	/** A file of the skin catalog, served over HTTP by the message server */
	private static String skinUrl(String name) {
		return "http://" + MiyinPreference.getServer() + ":" + MiyinPreference.getServerPort() + "/" + name;
	}
	
	
	
	/**
	 * Message codes the worker thread in startDownloadSkinData sends to mHandler.
	 */
	private static final int what_getSkinDataFromNetError = 1;
	private static final int what_getSkinDataFromNetOK = 2;
	
	/**
	 * 开始下载皮肤列表数据
	 * @param isShowProgressDialog 下载时是否需要显示进度框
	 */
	private void startDownloadSkinData(boolean isShowProgressDialog){
		if(isShowProgressDialog){
			// The dialog is built once and reused; it cannot be cancelled, so it stays up until
			// mHandler dismisses it.
			if(mDownloadSkinDialog == null){
				mDownloadSkinDialog = new ProgressDialog(this);
				mDownloadSkinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDownloadSkinDialog.setMessage(getString(R.string.downloading));
				mDownloadSkinDialog.setCancelable(false);
			}
			mDownloadSkinDialog.show();
		}
		
		NetUtil.init();
		Thread getSkinDataThread = new Thread(){
			@Override
            public void run() {
				// A null result means the request failed; the JSON text itself is passed as the
				// message object to be parsed by mHandler.
				String json = NetUtil.getString(skinUrl("skin.json"));
				if (json == null)
					mHandler.sendEmptyMessage(what_getSkinDataFromNetError);
				else
					mHandler.obtainMessage(what_getSkinDataFromNetOK, json).sendToTarget();
			}
		};
		
		getSkinDataThread.start();
	}
	
	
	/**
	 * 检测皮肤文件是否已存在，如果存在就直接解析
	 * @return 解析是否成功
	 */
	private boolean isSkinExist(){
		boolean isSkinExist = false;
		skinFilePath = Config.Theme_PATH + "skin.json";
		isSkinExist = new File(skinFilePath).exists();
		if(isSkinExist){
			String localFileData = FileUtil.getString(skinFilePath);
			isSkinExist = !TextUtils.isEmpty(localFileData);
			if(isSkinExist){
				// The file counts as present only if it is non-empty and parses; a broken file
				// makes onCreate fetch with a dialog.
				isSkinExist = parseSkinJsonData(localFileData);
			}
		}
		return isSkinExist;
	}
	
	
	/**
	 * 解析皮肤JSON数据
	 * @return 解析是否成功
	 */
	private boolean parseSkinJsonData(String jsonData){
		boolean isParseSuccess;
		try {
			isParseSuccess = true;
			JSONObject skinJson = new JSONObject(jsonData);
			// updateCode is assigned before the list is read, so it holds the new value even if
			// reading skinList then throws.
			updateCode = skinJson.optInt("updateCode");
			// getJSONArray throws when skinList is missing, which returns false and leaves the
			// earlier list untouched because clear() runs after it.
			JSONArray list = skinJson.getJSONArray("skinList");
			int count = list.length();
			if(skinList == null)
				skinList = new ArrayList<SkinInfo>();
			// The list object is reused, so the adapter that already holds it sees the new
			// entries.
			skinList.clear();
			for (int i = 0; i <count; i++) {
				SkinInfo skinInfo = new SkinInfo();
				
				skinInfo.createDate = list.getJSONObject(i).optString("createDate");
				skinInfo.displayName = list.getJSONObject(i).optString("displayName");
				skinInfo.packageName = list.getJSONObject(i).optString("packageName");
				skinInfo.user = list.getJSONObject(i).optString("user");
				skinInfo.value = list.getJSONObject(i).optString("value");
				skinList.add(skinInfo);
			}
		} catch (JSONException e) {
			isParseSuccess = false;
			Log.e(TAG, "skinJson error", e);
		}
		return isParseSuccess;
	}
	
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Taken before any dismiss, so toasts appear only for the foreground load that showed
			// the dialog, not for the silent refresh.
			boolean isShowProgressDialog = (mDownloadSkinDialog != null && mDownloadSkinDialog.isShowing());
			switch (msg.what) {
			case what_getSkinDataFromNetError:
				if(isShowProgressDialog){
					mDownloadSkinDialog.dismiss();
					Toast.makeText(ThemeActivity.this, R.string.downloadFail, Toast.LENGTH_LONG).show();
				}
				break;
			case what_getSkinDataFromNetOK:	
				if(isShowProgressDialog)
					mDownloadSkinDialog.dismiss();
				try {
					String jsonString = (String)msg.obj;
					Log.w(TAG, "jsonString:"+jsonString);				
					int updateCodeTemp = (new JSONObject(jsonString)).optInt("updateCode");
					// Example: cache at 3, server at 5, so the list is reparsed, shown and saved;
					// server at 3 or lower, or with no updateCode (read as 0), leaves everything
					// as it is.
					if(updateCodeTemp > updateCode){
						//列表需要更新
						if(isShowProgressDialog)
							Toast.makeText(ThemeActivity.this, R.string.skinDataUpdated, Toast.LENGTH_LONG).show();
						parseSkinJsonData(jsonString);
						themeListAdapter.setSkinList(skinList);
						themeListAdapter.notifyDataSetChanged();
						//保存皮肤列表文件
						FileUtil.saveString(jsonString, skinFilePath);
					}
					else{
						if(isShowProgressDialog)
							Toast.makeText(ThemeActivity.this, R.string.skinDataNoUpdated, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Log.e(TAG, "what_getSkinDataFromNetOK jsonData error", e);
				}
				break;
			}
		}
	};

	
	@Override
	protected void initData() {
				
	}

	
	@Override
	protected void onViewClick(View view) {
		switch (view.getId()) {
		}
	}
	
	
	@Override
    protected void onResume() {
		// The flag is cleared first, so only the first resume after starting an install is
		// checked; a cancelled install leaves the current skin unchanged.
		if(isInstallSkinApk){//安装了皮肤文件，需设置皮肤并设置默认当前皮肤
			isInstallSkinApk = false;
			if(checkApkExist(installSkinInfo.packageName)){
				MiyinPreference.setCurrentSkinPackageName(installSkinInfo.packageName);
				themeListAdapter.notifyDataSetChanged();
			}
			installSkinInfo = null;
		}
		super.onResume();
	}
	
	/**
	 * 怎查apk是否存在
	 */
	private boolean checkApkExist(String packageName){
	    boolean checkValue = false;
		try {			
			// Succeeds only if the package manager knows the package; NameNotFoundException means
			// it is absent and leaves false.
			getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			checkValue = true;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return checkValue; 
	}
}
