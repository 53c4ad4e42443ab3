/*
 * Sends the stored privacy-policy choice to the server on a pool thread and remembers which value
 * was delivered, so unchanged decisions are not posted again.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class PrivacyHelper {

    // Off the UI thread; a decision the server already has is sent again only when forced.
    public static void syncDecision(Activity activity, final String token, final String url, boolean force) {
        final SharedPreferences prefs = PrefsUtil.getPreferences(activity);
        // The default true matches the one PrefsViewHelper uses.
        final String accepted = prefs.getBoolean("privacyPolicyAccepted", true) ? "1" : "0";
        // privacyDecisionSynced holds the last value the server acknowledged; it stays empty until
        // a post succeeds.
        if (!force && accepted.equals(prefs.getString("privacyDecisionSynced", ""))) return;
        // The application context keeps the background task from holding on to the activity.
        final Context context = activity.getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Only a non-null response marks the value as synced, so a failed post is tried
                // again on the next call.
                if (ServerClient.postForJson(context, url + "/privacydecision.php", ServerClient.form("regID", token, "accepted", accepted)) != null) {
                    prefs.edit().putString("privacyDecisionSynced", accepted).apply();
                }
            }
        });
    }
}
