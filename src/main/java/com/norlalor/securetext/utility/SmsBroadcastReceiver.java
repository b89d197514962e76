/*
 * Intercepts incoming SMS whose text starts with ~~ and treats them as app messages. When the
 * sender is already known to the database, the text is stored as an incoming chat and rebroadcast
 * inside the app. If nothing is in front, it is also announced by a notification. Other SMS pass
 * through untouched.
 */
package com.norlalor.securetext.utility;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;

import com.norlalor.securetext.BaseApplication;
import com.norlalor.securetext.BaseConstant;
import com.norlalor.securetext.R;
import com.norlalor.securetext.db.AccessDB;
import com.norlalor.securetext.model.Chat;

import java.util.Calendar;

public class SmsBroadcastReceiver extends BroadcastReceiver {


	public static final String SMS_BUNDLE = "pdus";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle intentExtras = intent.getExtras();
		if (intentExtras != null) {
			Object[] sms = (Object[]) intentExtras.get(SMS_BUNDLE);
			String message = "";
			String mobileNumber = "";
			// A long SMS arrives as several PDUs. Their bodies are joined in order, and the sender
			// is taken from the last one.
			for (int i = 0; i < sms.length; i++) {
				SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) sms[i]);

				String smsBody = smsMessage.getMessageBody().toString();
				mobileNumber = smsMessage.getOriginatingAddress();

				message+= smsBody;
			}
			Debug.trace("TAG","Mobile Number : "+mobileNumber);
			Debug.trace("TAG","Message : "+message);
			
			if(message.startsWith("~~")) {
				// Aborting only takes effect on an ordered broadcast. It withholds the message
				// from lower-priority receivers even when the sender turns out to be unknown
				// below.
				this.abortBroadcast();
				
				// The chat is stored under the returned number, not the raw originating address;
				// null means no matching contact.
				String destinationMobileNumber = AccessDB.getInstance().isMobileNumberExist(mobileNumber);
				if(destinationMobileNumber!= null) {
					// Because the text starts with ~~, "~~hello" splits into "" and "hello", and
					// the limit of 2 keeps any later ~~ inside the message.
					String[] splitMessage = message.split("~~", 2);
					Chat chat = new Chat();
					chat.setInOut(0);
					chat.setMessage(splitMessage[1]);
					chat.setMobile(destinationMobileNumber);
					chat.setTime(Calendar.getInstance().getTimeInMillis());
					AccessDB.getInstance().addChat(chat, true);
					
					Bundle customBundle = new Bundle();
					customBundle.putString("mobile", destinationMobileNumber);
					customBundle.putString("message", splitMessage[1]);
					customBundle.putInt("inout", 0);	
					customBundle.putLong("time", chat.getTime());
					Intent customIntent = new Intent("com.example.securetext.message.receive");
					customIntent.putExtras(customBundle);
					customIntent.setPackage(context.getPackageName());
					context.sendBroadcast(customIntent);
					
					if(!BaseConstant.isAnyActivityInFront)
						sendNotification("New Message From "+ AccessDB.getInstance().getNameFromMobileNumber(destinationMobileNumber));
				}
			}
		}
	}
	
	private void sendNotification(String message) {
		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(BaseApplication.getAppContext())
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(BaseApplication.getAppContext().getResources().getString(R.string.app_name))
		.setContentText(message);
		// Uses the same fixed id as the push path, so each notification replaces the last; no
		// content intent is attached here.
		int mNotificationId = 001;
		NotificationManager mNotifyMgr =  (NotificationManager) BaseApplication.getAppContext().getSystemService(BaseApplication.getAppContext().NOTIFICATION_SERVICE);
		mNotifyMgr.notify(mNotificationId, mBuilder.build());
	}
	
	
}
