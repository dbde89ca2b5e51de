/*
 * Turns sync progress and result broadcasts into one status-bar notification. Start broadcasts
 * carry a step from 1 to 3 and show an ongoing notification; tapping it broadcasts a sync-cancel
 * action. Result broadcasts show a dismissible done or failed notification that carries the sent
 * message. Every notification is posted under the same id, so each one replaces the one before.
 */
package com.quavetro.journal3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SyncListener extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null) return;
		
		String action = intent.getAction();
		// Both broadcasts must carry extraStep, even the final-result one that never reads it;
		// without it the intent is ignored.
		if(action == null || !intent.hasExtra("extraStep")) return ;
		
		int step = intent.getIntExtra("extraStep", -1);
		
		if("com.quavetro.journal.broadcast.SYNC_START_DOING".equals(action)){
			// Steps other than 1, 2 and 3 fall through without touching the current notification.
			switch (step) {
			case 1:
				showNotification(context, context.getString(R.string.syncMessage_syncAuth), context.getString(R.string.syncMessage_syncSelectToCancel), R.drawable.stat_sync_auth_animation, Notification.FLAG_ONGOING_EVENT, getCancelIntent(context));
				break;
			case 2:
				showNotification(context, context.getString(R.string.syncMessage_syncText), context.getString(R.string.syncMessage_syncSelectToCancel), R.drawable.stat_sync_text_animation, Notification.FLAG_ONGOING_EVENT, getCancelIntent(context));
				break;
			case 3:
				showNotification(context, context.getString(R.string.syncMessage_syncFile), context.getString(R.string.syncMessage_syncSelectToCancel), R.drawable.stat_sync_media_animation, Notification.FLAG_ONGOING_EVENT, getCancelIntent(context));
				break;
			}
		}else if("com.quavetro.journal.broadcast.SYNC_FINAL_RESULT".equals(action)){
			String message = intent.getStringExtra("extraMessage");
			// A result broadcast without extraResult is treated as a success.
			boolean result = intent.getBooleanExtra("extraResult", true);
			if(result){
				showNotification(context, context.getString(R.string.syncMessage_sync), message, R.drawable.stat_sync_logo_done, Notification.FLAG_AUTO_CANCEL, getResultPendingIntent(context));
			}else{
				showNotification(context, context.getString(R.string.syncMessage_sync), message, R.drawable.stat_sync_logo_failed, Notification.FLAG_AUTO_CANCEL, getResultPendingIntent(context));
			}
		}
	}
	
	
	private void showNotification(Context context, String rollingTitle, String message, int notificationIconResId, int notificationFlag, PendingIntent pendingIntent){
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(notificationIconResId, rollingTitle, System.currentTimeMillis());
		notification.setLatestEventInfo(context, rollingTitle, message, pendingIntent);
		// Cancelling the shared id first removes any earlier sync notification before the new one
		// is posted under that id.
		notificationManager.cancel(R.drawable.icon);
		// Flags are replaced, not combined: progress notifications stay ongoing, and result ones
		// clear when tapped.
		notification.flags = notificationFlag;
		notificationManager.notify(R.drawable.icon, notification);
	}
	
	
	private PendingIntent getCancelIntent(Context context){
		Intent intent = new Intent("com.quavetro.journal.broadcast.SYNC_CANCEL");
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one broadcast
		// PendingIntent.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	
	private PendingIntent getResultPendingIntent(Context context){
		Intent intent = new Intent();
		
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
