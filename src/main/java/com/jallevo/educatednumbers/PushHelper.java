package com.jallevo.educatednumbers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Push messages: their notifications, the in-app DISPLAY_MESSAGE broadcast that lets a running
 * activity react, and the registration of the device's token with the server.
 */
public class PushHelper {

    static final String CHANNEL_ID = "draws";
    private static final int DRAW_NOTIFICATION_ID = 1;
    private static final int MESSAGE_NOTIFICATION_ID = 2;

    /** The instance-id token, "" when there is none. */
    static String getToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        return token == null ? "" : token;
    }

    static void createChannel(Context context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(context.getString(com.jallevo.timemanianumbers.R.string.notificationChannelName)).build());
    }

    /**
     * A new draw: the title's first line heads the notification, the whole title is its text; a
     * tap opens the activity. The broadcast carries the push (message) and the short text
     * (message_text).
     */
    public static void showDrawNotification(Context context, Class<?> activityClass, String action, String message,
                                            String title, String text, int icon, long when) {
        String[] lines = title.split("\n", 2);
        notify(context, DRAW_NOTIFICATION_ID, activityIntent(context, activityClass, message, text),
                build(context, icon, when, lines[0], lines.length > 1 ? lines[1] : text, title));
        broadcast(context, action, message, text);
    }

    /** A server message; a tap opens its URL when it has one, else the activity. */
    public static void showMessageNotification(Context context, Class<?> activityClass, String action, String message,
                                               String title, String text, String url, int icon) {
        Intent tap = url != null && url.length() > 0 ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : activityIntent(context, activityClass, message, text);
        notify(context, MESSAGE_NOTIFICATION_ID, tap, build(context, icon, System.currentTimeMillis(), title, text, text));
        broadcast(context, action, message, text);
    }

    /**
     * Sends the token to the server, which keeps it as one of the user's devices; a token already
     * registered is sent again only when forced. Runs on the caller's (background) thread.
     */
    public static void registerToken(Context context, String token, String url, boolean force) {
        SharedPreferences prefs = PrefsUtil.getPreferences(context);
        if (!force && token.equals(prefs.getString("registeredToken", ""))) return;
        JSONObject answer = ServerClient.postForJson(context, url + "/registerdevice.php",
                "regID=" + encode(token) + "&deviceName=" + encode(Build.MODEL) + "&appVersion=" + PrefsUtil.getVersionCode(context));
        if (answer != null) {
            prefs.edit().putString("registeredToken", token).apply();
        } else {
            PrefsUtil.logError("registerToken", "the server did not answer");
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static Intent activityIntent(Context context, Class<?> activityClass, String message, String text) {
        return new Intent(context, activityClass).putExtra("message", message).putExtra("message_text", text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static NotificationCompat.Builder build(Context context, int icon, long when, String title, String text, String bigText) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setWhen(when)
                .setShowWhen(true)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setAutoCancel(true);
    }

    private static void notify(Context context, int id, Intent tap, NotificationCompat.Builder builder) {
        createChannel(context);
        builder.setContentIntent(PendingIntent.getActivity(context, id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException e) {
            PrefsUtil.logError("PushHelper notification", e.toString());
        }
    }

    /** Reaches only this app's receivers (the activity registers its receiver as not exported). */
    private static void broadcast(Context context, String action, String message, String text) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName())
                .putExtra("message", message).putExtra("message_text", text));
    }
}
