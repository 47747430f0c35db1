/*
 * Posts and cancels status-bar notifications through the NotificationManager fetched once in the
 * constructor. Each notification is addressed by the caller's id, so posting again with the same
 * id replaces it, and deleteNotification removes it.
 */
package com.taldario.ddsignup.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.taldario.ddsignup.R;

public class ShowNotification {
	
	private NotificationManager mNM;
	private Context mContext;
	/**
	 * 气泡通知提示
	 * 
	 */
	public ShowNotification(Context context){
		mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mContext = context;
	}
	public void messageNotification(Intent it,String titleStr, String contextStr,int mid) {
	    int icon = R.drawable.icon;
		CharSequence text = "丁丁签到新消息";
		Notification notification = new Notification(icon, text,
				System.currentTimeMillis());
		// The request code is always 0, so matching intents share one pending intent, and
		// FLAG_UPDATE_CURRENT replaces its extras with the newest ones.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notification.setLatestEventInfo(mContext, titleStr, contextStr, contentIntent);
		notification.contentIntent = contentIntent;
		mNM.notify(mid, notification);
	}
	public void deleteNotification(int mid){
		mNM.cancel(mid);
	}
}
