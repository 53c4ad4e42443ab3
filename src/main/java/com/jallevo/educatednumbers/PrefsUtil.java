/*
 * Static helpers for preferences, database open and close, package version, messages, and error
 * logging with a pause. initialize keeps the application context that getSetting reads through;
 * before initialize runs, getSetting returns an empty string.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class PrefsUtil {

    private static Context appContext;

    public static SharedPreferences getPreferences(Context context) {
        // The file name is the package name plus _preferences, the name the platform's default
        // shared preferences use.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    // Without a state (the push service) the database is opened privately.
    public static SQLiteDatabase openDatabase(Context context, AppState appState, String databaseName) {
        return context.openOrCreateDatabase(databaseName, appState != null ? appState.settings.dbMode : Context.MODE_PRIVATE, null);
    }

    public static void closeDatabase(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            // An open transaction is ended first; without a prior setTransactionSuccessful it
            // rolls back.
            if (db.inTransaction()) db.endTransaction();
            db.close();
        }
    }

    // {billing offered, a purchase was verified before}
    public static boolean[] getBillingFlags(Context context, String[] productIds) {
        // isUnlockedBuild always returns false, so the first flag is true whenever product ids
        // exist; the second is true for any stored level above 1.
        return new boolean[]{productIds.length > 0 && !PrefsHelper.isUnlockedBuild(false, null),
                getPreferences(context).getInt("savedUserLevel", 1) > 1};
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package becomes an unchecked exception, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    // Keeps the context getSetting reads through; the channel lets pushes show from the first start.
    public static void initialize(Activity activity) {
        appContext = activity.getApplicationContext();
        PushHelper.createChannel(appContext);
    }

    public static String decorateHeading(Activity activity, String heading, String appVersion) {
        // The version is appended in bold HTML: heading H and version v give H <b>(v)</b>.
        return heading + " <b>(" + appVersion + ")</b>";
    }

    public static String getTitleSuffix(Context context) {
        return context.getString(com.jallevo.timemanianumbers.R.string.gameTitleSuffix);
    }

    public static void showMessage(Activity activity, String message, int duration, boolean centered) {
        Toast toast = Toast.makeText(activity, message, duration);
        // A centred toast uses zero offsets from the screen centre.
        if (centered) toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // A pause of the calling background thread (retries on a locked database); tag and detail are logged when given.
    public static void reportError(int millis, Object tag, Object detail) {
        if (tag != null) logError(String.valueOf(tag), String.valueOf(detail));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The sleep ends early, and the interrupt flag is restored so the caller can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }

    // The null key gives the filter criteria the user saved.
    public static String getSetting(String key) {
        // A key that was never stored gives an empty string.
        return appContext == null ? "" : getPreferences(appContext).getString(key == null ? "extendedStatsCriteriaSave" : key, "");
    }
}
