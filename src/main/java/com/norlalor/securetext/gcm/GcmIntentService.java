/*
 * Handles push messages on the IntentService worker thread. A payload of the form sender~~text is
 * saved as an incoming chat, rebroadcast inside the app so open screens can refresh, and announced
 * with a notification when no activity is in front. The wakeful receiver hands the intent over,
 * and onHandleIntent must end by releasing its wake lock whatever the payload was.
 */
package com.norlalor.securetext.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norlalor.securetext.BaseApplication;
import com.norlalor.securetext.BaseConstant;
import com.norlalor.securetext.MainActivity;
import com.norlalor.securetext.R;
import com.norlalor.securetext.db.AccessDB;
import com.norlalor.securetext.model.Chat;
import com.norlalor.securetext.utility.Debug;

import java.util.Calendar;

public class GcmIntentService extends IntentService {

	NotificationCompat.Builder builder;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging
				.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Only non-empty extras of the plain message type are parsed; empty intents and other
		// message types go straight to the release below.
		if (extras != null && !extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				parseResponse(extras.getString("message"));

			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void parseResponse(String message) {
		Debug.trace("PUSH", "Notification : " + message);
		// Payloads without the ~~ separator are ignored. The limit of 2 keeps any later ~~ in the
		// text, so "+100~~hi~~there" gives mobile "+100" and message "hi~~there".
		if(message != null && message.contains("~~")){
			String[] splitMessage = message.split("~~", 2);
			
			Chat chat = new Chat();
			chat.setInOut(0);
			chat.setMessage(splitMessage[1]);
			chat.setMobile(splitMessage[0]);
			chat.setTime(Calendar.getInstance().getTimeInMillis());
			AccessDB.getInstance().addChat(chat, true);
			

			Bundle customBundle = new Bundle();
			customBundle.putString("mobile", splitMessage[0]);
			customBundle.putString("message", splitMessage[1]);
			// The bundle carries the same values as the stored Chat, including its time, so a
			// listening screen can show the message without rereading the database.
			customBundle.putInt("inout", 0);	
			customBundle.putLong("time", chat.getTime());
			Intent customIntent = new Intent("com.example.securetext.message.receive");
			customIntent.putExtras(customBundle);
			// Restricts delivery to receivers in this app's own package.
			customIntent.setPackage(getPackageName());
			sendBroadcast(customIntent);
			
			if(!BaseConstant.isAnyActivityInFront)
				sendNotification("New Message From "+ AccessDB.getInstance().getNameFromMobileNumber(splitMessage[0]));
		}
	}
	
	private void sendNotification(String message) {
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(BaseApplication.getAppContext())
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(BaseApplication.getAppContext().getResources().getString(R.string.app_name))
		.setContentText(message);
		// The octal literal 001 is just 1, and reusing one fixed id makes each new notification
		// replace the previous one.
		int mNotificationId = 001;
		
		// Tapping the notification opens MainActivity.
		Intent resultIntent = new Intent(BaseApplication.getAppContext(), MainActivity.class);
		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    BaseApplication.getAppContext(),
		    0,
		    resultIntent,
		    0
		);		
		
		NotificationManager mNotifyMgr =  (NotificationManager) BaseApplication.getAppContext().getSystemService(BaseApplication.getAppContext().NOTIFICATION_SERVICE);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotifyMgr.notify(mNotificationId, mBuilder.build());
	}


}
