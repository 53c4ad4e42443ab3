/*
 * Receives Firebase Cloud Messaging data messages and acts on the JSON carried under the
 * jsonMessage key. Draw payloads are stored in the local database through DrawRecordStore, retried
 * on SQLite errors, and may raise a notification listing the draw's numbers; message payloads
 * raise a notification only when they carry a title. New registration tokens are sent to the
 * server through PushHelper.registerToken.
 */
package com.jallevo.timemanianumbers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.jallevo.educatednumbers.DateFormatter;
import com.jallevo.educatednumbers.PrefsUtil;
import com.jallevo.educatednumbers.PushHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {

	private static void handlePushData(Context context, String bundle_action, String bundleMsg) {
		
		// Taken before parsing and storing, so the notification time is when the push arrived
		// rather than when storing finished.
		long notificationWasCreatedAt = System.currentTimeMillis();
		final JSONObject json;
		try {
			json = new JSONObject(bundleMsg);
		} catch (JSONException e) {
			// An unparseable payload is logged and dropped with no notification.
			PrefsUtil.logError("MyFcmListenerService JSONException", e.toString());
			return;
		}

		boolean isDraw = json.optBoolean("isDraw");
		boolean isMessage = json.optBoolean("isMessage");
		boolean isRequestUpdateUserData = json.optBoolean("isRequestUpdateUserData");
		
		// optBoolean yields false for absent keys. With stats turned off a draw payload falls
		// through to the isMessage test, so it is shown only if it is also flagged as a message.
		if(PrefsUtil.getPreferences(context).getBoolean("usrChooseStats", true) && isDraw) {
			
			// Retry up to five times while the database cannot be opened
		  	int counter = 0;
		  	boolean completed = false;
		  	// Any SQLiteException from opening, storing or building the notification counts as a
		  	// failed attempt, is logged and reported, and the next attempt opens a fresh handle;
		  	// after five failures the draw is dropped. Other exception types are not caught and
		  	// leave the method.
		  	while(!completed && (counter < 5)) {
		  		++counter;
		  		
		  		try {
					final SQLiteDatabase db = PrefsUtil.openDatabase(context, MainActivityFragment.appState, "jallevo.timemanianumbers.db");
					
					// Store the new draw and get its numbers
					DrawRecordStore drawStorer = new DrawRecordStore(db);
					DrawRecordStore.DrawRecord drawRecord;
					try {
						drawRecord = drawStorer.insertDrawFromJson(json);
					} finally {
						// Closed even when storing throws (its open transaction ended first), so a
						// retry leaves no handle open.
						if (db.inTransaction()) db.endTransaction();
						db.close();
					}
				    
					if(json.optBoolean("generateNotification")) {
				        String nMessage = "";
				        for(int i=0; i<drawRecord.drawNumbers.length; i++)
				        	nMessage += ("," + drawRecord.drawNumbers[i]);
				        String broadcastMessage = context.getString(R.string.newDrawMessageGCM) + " " + DateFormatter.formatDate(json.optString("drawDate")) + ", " + json.optString("drawID");
				    	// Only the first word of userChosenNumbersTitle is used as the label.
				    	String notificationTitle = broadcastMessage + "\n" + context.getString(R.string.userChosenNumbersTitle).split(" ")[0] + ": " + nMessage.substring(1);
							PushHelper.showDrawNotification(context, MainActivityFragment.class, bundle_action, bundleMsg, notificationTitle, broadcastMessage, R.drawable.logo_smal_notificationl, notificationWasCreatedAt);
					}
					completed = true;
				} catch (SQLiteException e) {
					PrefsUtil.logError("MyFcmListenerService generateNotification SQLiteException", e.toString());
					PrefsUtil.reportError(700, null, null);
				}
			}
		   	
		} else if(isMessage) {
			
	        String notificationTitle = json.optString("messageTitle");
	        String nMessage = json.optString("messageBody");
	        String messageURL = json.optString("messageURL");
			if(notificationTitle.length() > 0) {
				PushHelper.showMessageNotification(context, MainActivityFragment.class, bundle_action, bundleMsg, notificationTitle, nMessage, messageURL, R.drawable.logo_smal_notificationl);
			}
		}

	}
	
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

      // Messages without a jsonMessage entry are ignored.
      Map data = remoteMessage.getData();

			if(data.containsKey("jsonMessage")) {
				String jsonMessage = (String)data.get("jsonMessage");
				handlePushData(getApplicationContext(), "com.jallevo.timemanianumbers.DISPLAY_MESSAGE", jsonMessage);
			}
    }


		@Override
		public void onNewToken(String token) {
				super.onNewToken(token);

				PrefsUtil.logError("GCM", "Refreshed token received");

				Context ctx = getApplication().getApplicationContext();
				PushHelper.registerToken(ctx, token, "https://numbers.example", false);
		}

}
