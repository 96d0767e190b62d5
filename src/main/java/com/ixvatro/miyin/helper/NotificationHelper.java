/*
 * Posts and clears the new-message status bar notification. getInstance keeps one helper built
 * from the first context it is given. showNewMsgNotification takes its title and text from the
 * session's ChatInfoBean, and its tap target depends on whether that session is the one open.
 * cancelNotify removes the same notification.
 */
package com.ixvatro.miyin.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvatro.Session;
import com.ixvatro.miyin.R;
import com.ixvatro.miyin.base.MiyinApplication;
import com.ixvatro.miyin.bean.ChatInfoBean;
import com.ixvatro.miyin.ui.DetailListAct;
import com.ixvatro.miyin.ui.MainTabActivity;
import com.ixvatro.miyin.util.Log;

public class NotificationHelper {
	private static final String TAG = "NotificationHelper";

	private static NotificationHelper notificationHelper = null;
	private Context mContext;

	private NotificationManager mNotificationManager;

	private NotificationHelper(Context context) {
		this.mContext = context;
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotificationHelper getInstance(Context context) {
		if (notificationHelper == null) {
			notificationHelper = new NotificationHelper(context);
		}
		return notificationHelper;
	}

	public void showNewMsgNotification(Session session, int sessionid) {
		Log.d(TAG, "showNewMsgNotification");
		Notification notification = new Notification(R.drawable.icon,
				mContext.getText(R.string.notification_newMsg),
				System.currentTimeMillis());
		Intent intent = new Intent();
		// A message for the session already open reopens DetailListAct with
		// FLAG_ACTIVITY_SINGLE_TOP so the existing screen is reused; any other session goes
		// through MainTabActivity. Both carry the id under key_sessionId.
		if (sessionid == MiyinApplication.chatingSessionId) {
			intent.setClass(mContext, DetailListAct.class);
			intent.putExtra("key_sessionId", sessionid);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			intent.setClass(mContext, MainTabActivity.class);
			intent.putExtra("key_sessionId", sessionid);
		}
		ChatInfoBean mChatInfoBean = ChatInfoBean.parseChatInfoBean(session,
				sessionid, mContext);
		String notiTitle = mContext.getText(R.string.notification_newMsg_from)
				+ mChatInfoBean.displayName;
		String notiText = mChatInfoBean.lastMsg;
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so a tap opens the session of the latest message.
		PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(mContext, notiTitle, notiText, pIntent);
		// The fixed id R.string.notification_id makes each new message replace the previous
		// notification, and cancelNotify removes it by the same id.
		mNotificationManager.notify(R.string.notification_id, notification);
	}

	public void cancelNotify() {		
		mNotificationManager.cancel(R.string.notification_id);

	}

}
