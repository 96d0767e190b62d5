/*
 * Started service that downloads an APK from the URL in its start intent to a fixed path on
 * external storage and shows progress in a status-bar notification. onStart reads the URL, posts
 * the first 0% notification, sets the target path in prepareDownload, and then runs
 * DownloadNewVersion on a new thread. That thread writes the response body to filePath, updates
 * the same notification id as it goes, and reports the outcome through DownloadCallBackImpl. The
 * callback clears IS_DOWNLOADING and posts to updateHandler, which turns the notification into an
 * install link or a failure notice and then stops the service.
 */
package com.ixvatro.miyin.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.Config;
import com.ixvatro.miyin.obverser.CommonCallBack;
import com.ixvatro.miyin.util.Log;
import com.ixvatro.miyin.util.SystemTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VersionUpdateService extends Service {

	/**
	 * Intent extra key under which the caller passes the download URL.
	 */
	public final static String URL_TAG = "downloadUrl";
	/**
	 * Static, so it is shared by all instances. It is set true when a download starts and false on
	 * each exit path shown.
	 */
	public static boolean IS_DOWNLOADING = false;
	private String downloadUrl;
	/**
	 * Set by prepareDownload and read by both the download thread and updateHandler, so
	 * prepareDownload must succeed before downFile runs.
	 */
	private String filePath = "";
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	/**
	 * Result codes passed to the callback and reused as updateHandler message codes.
	 */
	private final int DOWNLOAD_SUCCESS = 0;
	private final int DOWNLOAD_FAIL = 1;
	/**
	 * Kept so that a later toast can cancel an earlier one that is still showing.
	 */
	private Toast toast = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A restart after the system killed the service brings a null intent, with no url.
		downloadUrl = intent != null ? intent.getStringExtra(URL_TAG) : null;
		// The notification is created before the download thread starts because both the thread
		// and updateHandler update updateNotification.
		if (downloadUrl != null) {
			IS_DOWNLOADING = true;
			// 创建状态栏通知
			downloadNotification();

			// 文件下载准备工作
			if (prepareDownload()) {
				// 文件下载
				downFile(new DownloadCallBackImpl());
			}

		} else {
			toast = Toast.makeText(getApplicationContext(),
					R.string.download_app_url_fail, Toast.LENGTH_SHORT);
			toast.show();
			IS_DOWNLOADING = false;
			Intent service = new Intent(this, VersionUpdateService.class);
			// An explicit intent for this class stops this same running service.
			stopService(service);
		}
	}

	/**
	 * 文件下载准备工作
	 * @return
	 */
	public boolean prepareDownload() {
		boolean result = false;
		// 检测是否有sd卡
		if (SystemTools.isExistSdCard()) {
			// The name joins the config constants with an underscore. For a name X and version
			// number 3, the file is X_3.apk inside APP_DOWNLOAD_PATH.
			filePath = Config.APP_DOWNLOAD_PATH + Config.APP_NAME
					+ "_" + Config.VESION_NUM + ".apk";
			result = true;
		} else {
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(getApplicationContext(),
					R.string.download_app_sdcard_fail, Toast.LENGTH_SHORT);
			toast.show();
			IS_DOWNLOADING = false;
			Intent service = new Intent(this, VersionUpdateService.class);
			stopService(service);
		}
		return result;
	}

	/**
	 * 文件下载
	 * @param callBack
	 */
	public void downFile(CommonCallBack callBack) {
		// The network work runs off the main thread. The callback therefore runs on the worker
		// thread, which is why results are passed on through updateHandler.
		new Thread(new DownloadNewVersion(callBack)).start();
	}

	/**
	 * 文件下载通知
	 */
	public void downloadNotification() {
		updateNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		updateIntent = new Intent();
		// Placeholder pending intent built from an empty Intent; the success case replaces it with
		// the install intent.
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent,
				0);

		updateNotification.icon = R.drawable.download;
		updateNotification.tickerText = getResources().getText(
				R.string.download_app_title);
		updateNotification.setLatestEventInfo(this, getResources().getString(
				R.string.download_app_context), "0%", updatePendingIntent);
		updateNotificationManager.notify(Config.DOWNLOAD_APP_NOTIFY_ID, updateNotification);
	}

	/**
	 * Created while the service is constructed on the main thread, so notification changes and
	 * stopService run there. Both result cases end by stopping the service.
	 */
	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_SUCCESS:
				// filePath was set in prepareDownload. A view intent with the APK MIME type lets a
				// tap on the notification open the package installer.
				Uri uri = Uri.fromFile(new File(filePath));
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent
						.setDataAndType(uri,
								"application/vnd.android.package-archive");
				updatePendingIntent = PendingIntent.getActivity(
						VersionUpdateService.this, 0, installIntent, 0);
				// Auto-cancel removes the notification once it is tapped.
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotification.defaults = Notification.DEFAULT_SOUND;
				updateNotification.setLatestEventInfo(
						VersionUpdateService.this, getResources().getText(
								R.string.download_app_title), getResources()
								.getText(R.string.download_app_success_info),
						updatePendingIntent);
				updateNotificationManager.notify(Config.DOWNLOAD_APP_NOTIFY_ID, updateNotification);
				break;
			case DOWNLOAD_FAIL:
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotification.setLatestEventInfo(
						VersionUpdateService.this, getResources().getText(
								R.string.download_app_title), getResources()
								.getText(R.string.download_app_fail_info),
						updatePendingIntent);
				updateNotificationManager.notify(Config.DOWNLOAD_APP_NOTIFY_ID, updateNotification);
				break;
			}
			Intent service = new Intent(VersionUpdateService.this,
					VersionUpdateService.class);
			stopService(service);
			super.handleMessage(msg);
		}
	};

	private class DownloadCallBackImpl implements CommonCallBack {
		@Override
		public void excute(Object obj) {
			IS_DOWNLOADING = false;
			// obj is an Integer result code; any value other than DOWNLOAD_SUCCESS is treated as a
			// failure.
			int result = (Integer) obj;
			if (result == DOWNLOAD_SUCCESS) {
				Message mess = new Message();
				mess.what = DOWNLOAD_SUCCESS;
				updateHandler.sendMessage(mess);
			} else {
				Message mess = new Message();
				mess.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(mess);
			}
		}
	}

	/**
	 * 
	 *         下载最新版本apk
	 */
	private class DownloadNewVersion implements Runnable {

		private CommonCallBack callback;

		public DownloadNewVersion(CommonCallBack callback) {
			this.callback = callback;
		}

		public void run() {
			FileOutputStream fos = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(downloadUrl);
				HttpResponse response = client.execute(get);
				// Any status other than 200 is turned into an IOException, so it ends in the
				// DOWNLOAD_FAIL path.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException(response.getStatusLine().toString());
				}
				HttpEntity entity = response.getEntity();

				long length = entity.getContentLength();
				// The content length is negative when the size is unknown. Clamping it to 1 keeps
				// the progress division from dividing by zero.
				if (length < 1) {
					length = 1;
				}
				InputStream is = null;
				is = entity.getContent();
				long lastUpdateLength = 0;

				if (is != null) {
					File file = new File(filePath);
					fos = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int ch = -1;
					int count = 0;
					while ((ch = is.read(buf)) > 0) {
						fos.write(buf, 0, ch);
						count += ch;
						
						// Percent gained since the last update. The notification is refreshed only
						// after at least 10 more percent, which limits notify calls. With length
						// 20000, the first 1024-byte read gives 5 and no update; at count 2048 the
						// step is 10, so lastUpdateLength becomes 2048 and the text shows 10%.
						long progress = ((count - lastUpdateLength) * 100 / length);    
						if (progress>=10 && progress<100) {    
	                        lastUpdateLength=count;    
	                        // 调用顶层状态栏通知的方法     
	                        updateNotification.setLatestEventInfo(
	        						VersionUpdateService.this, getResources()
	        								.getText(R.string.download_app_context),
	        								(count * 100L / length) + "%",
	        								updatePendingIntent);
	        				updateNotificationManager.notify(Config.DOWNLOAD_APP_NOTIFY_ID,
	        						updateNotification);     
	           				}    
					}
					// Flushed after the loop; the stream itself is closed in finally.
					fos.flush();
				}
				callback.excute(DOWNLOAD_SUCCESS);
			} catch (ClientProtocolException e) {
				Log.d("ClientProtocolException",e.getMessage());
				callback.excute(DOWNLOAD_FAIL);
			} catch (IOException e) {
				Log.d("IOException",e.getMessage());
				callback.excute(DOWNLOAD_FAIL);
			} finally {
				// Errors from close are swallowed, so they cannot change the result, which has
				// already been reported to the callback.
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}

				}
			}
		}
	}

}
