package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Preferences, logging, database opening and version information shared by the screens.
 */
public class PrefsUtil {

    private static Context appContext;

    /** The app's one preferences file (the default shared preferences). */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    /** Opens the database with the rules' mode; without a state (push service) privately. */
    public static SQLiteDatabase openDatabase(Context context, AppState appState, String databaseName) {
        return context.openOrCreateDatabase(databaseName,
                appState != null ? appState.settings.dbMode : Context.MODE_PRIVATE, null);
    }

    public static void closeDatabase(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            if (db.inTransaction()) db.endTransaction();
            db.close();
        }
    }

    /**
     * [0] in-app billing is offered for the products (never in an unlocked build), [1] a purchase
     * was verified earlier (a level above 1 is stored).
     */
    public static boolean[] getBillingFlags(Activity activity, String[] productIds) {
        return new boolean[]{productIds != null && productIds.length > 0 && !PrefsHelper.isUnlockedBuild(false, null),
                getPreferences(activity).getInt("savedUserLevel", 1) > 1};
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            logError("getVersionName", e.toString());
            return "";
        }
    }

    /** The manifest's versionCode. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            logError("getVersionCode", e.toString());
            return 0;
        }
    }

    /**
     * Keeps the application context for getSetting and creates the notification channel, so
     * pushes can be shown from the first start on.
     */
    public static void initialize(Activity activity) {
        appContext = activity.getApplicationContext();
        PushHelper.createChannel(appContext);
    }

    public static String decorateHeading(Activity activity, String heading, String appVersion) {
        return heading + " <b>(" + appVersion + ")</b>";
    }

    /** The game's name, shown after "for" in the title. */
    public static String getTitleSuffix(Context context) {
        return context.getString(com.jallevo.timemanianumbers.R.string.gameTitleSuffix);
    }

    /** A toast, centred when asked. */
    public static void showMessage(Activity activity, String message, int duration, boolean centered) {
        Toast toast = Toast.makeText(activity, message, duration);
        if (centered) toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Pauses the calling (background) thread, e.g. between retries on a locked database; the tag
     * and detail, when given, are logged first.
     */
    public static void reportError(int millis, Object tag, Object detail) {
        if (tag != null) logError(String.valueOf(tag), String.valueOf(detail));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A stored setting; the null key gives the filter criteria the user saved as default ("" when
     * none or before initialize).
     */
    public static String getSetting(String key) {
        if (appContext == null) return "";
        return getPreferences(appContext).getString(key == null ? "extendedStatsCriteriaSave" : key, "");
    }
}
