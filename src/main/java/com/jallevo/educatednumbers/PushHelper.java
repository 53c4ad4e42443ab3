/*
 * Posts the app's push notifications and registers the device's push token with the server. Both
 * show methods post through notify and then send the same message and text as a broadcast limited
 * to this package. Draw notifications use id 1 and message notifications use id 2, so a new one
 * replaces the last one of the same kind. registerToken stores the last token the server answered
 * for in preferences and skips a repeat post unless force is set.
 */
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

public class PushHelper {

    private static final String CHANNEL_ID = "draws";

    /**
     * Gives an empty string instead of null when no token exists yet, so callers can compare and
     * post it without a null check.
     */
    static String getToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        return token == null ? "" : token;
    }

    /**
     * notify calls this before every post; creating a channel with an id that already exists does
     * not add a second channel.
     */
    static void createChannel(Context context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(context.getString(com.jallevo.timemanianumbers.R.string.notificationChannelName)).build());
    }

    // The title's first line heads the notification, the whole title is its text.
    public static void showDrawNotification(Context context, Class<?> activityClass, String action, String message,
                                            String title, String text, int icon, long when) {
        // A limit of 2 splits only at the first newline: "Draw 12\n3 8 21" gives {"Draw 12", "3 8
        // 21"}. A title without a newline gives one element, and the content text then falls back
        // to text.
        String[] lines = title.split("\n", 2);
        // Id 1 is both the notification id and the PendingIntent request code, so each draw
        // notification replaces the previous one and FLAG_UPDATE_CURRENT refreshes the tap
        // intent's extras.
        notify(context, 1, activityIntent(context, activityClass, message, text), icon, when, lines[0], lines.length > 1 ? lines[1] : text, title);
        broadcast(context, action, message, text);
    }

    // A tap opens the message's URL when it has one, else the activity.
    public static void showMessageNotification(Context context, Class<?> activityClass, String action, String message,
                                               String title, String text, String url, int icon) {
        // An empty url selects the activity intent. url is dereferenced here, so it must not be
        // null.
        notify(context, 2, url.length() > 0 ? new Intent(Intent.ACTION_VIEW, Uri.parse(url)) : activityIntent(context, activityClass, message, text),
                icon, System.currentTimeMillis(), title, text, text);
        broadcast(context, action, message, text);
    }

    // On the caller's background thread; the server keeps the token as one of the user's devices.
    public static void registerToken(Context context, String token, String url, boolean force) {
        SharedPreferences prefs = PrefsUtil.getPreferences(context);
        // postForJson returns null on any network or JSON error. The token is stored only after a
        // parseable answer, so a failed post is tried again on the next call even without force.
        if (!force && token.equals(prefs.getString("registeredToken", ""))) return;
        if (ServerClient.postForJson(context, url + "/registerdevice.php", ServerClient.form("regID", token,
                "deviceName", Build.MODEL, "appVersion", PrefsUtil.getVersionCode(context))) != null) {
            prefs.edit().putString("registeredToken", token).apply();
        } else {
            PrefsUtil.logError("registerToken", "no answer from " + url);
        }
    }

    private static Intent activityIntent(Context context, Class<?> activityClass, String message, String text) {
        // NEW_TASK lets the activity start from a context that is not an activity. CLEAR_TOP
        // brings back an existing instance of the activity instead of stacking a new one.
        return new Intent(context, activityClass).putExtra("message", message).putExtra("message_text", text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static void notify(Context context, int id, Intent tap, int icon, long when, String title, String text, String bigText) {
        createChannel(context);
        // setAutoCancel removes the notification on tap. FLAG_IMMUTABLE keeps the receiver of the
        // PendingIntent from changing the intent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(icon)
                .setWhen(when).setShowWhen(true).setContentTitle(title).setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText)).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A SecurityException from posting is only logged, so the broadcast that follows in the
        // show methods still goes out.
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException e) {
            PrefsUtil.logError("PushHelper", e.toString());
        }
    }

    // setPackage: only this app's (not exported) receiver gets it.
    private static void broadcast(Context context, String action, String message, String text) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtra("message", message).putExtra("message_text", text));
    }
}
