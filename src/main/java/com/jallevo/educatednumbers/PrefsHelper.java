package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import com.jallevo.timemanianumbers.R;

import java.util.Locale;

/**
 * The user's display and privacy choices, the build's unlock state and the connection check.
 */
public class PrefsHelper {

    /** No build made here is unlocked: levels come from verified purchases only. */
    private static final boolean UNLOCKED_BUILD = false;

    public static boolean isUnlockedBuild(boolean debug, Object buildInfo) {
        return UNLOCKED_BUILD;
    }

    /** The user declined the privacy policy: no analytics, no ads. */
    public static boolean isRestrictedMode(Activity activity, Object unused) {
        SharedPreferences prefs = PrefsUtil.getPreferences(activity);
        return prefs.getBoolean("hasDecidedAboutPrivacyPolicy", false) && !prefs.getBoolean("privacyPolicyAccepted", true);
    }

    /** The chosen language, or the device's when none was chosen. */
    public static String getLanguageAbbreviation(Activity activity) {
        String language = PrefsUtil.getPreferences(activity).getString("usrChooseLanguage", "");
        return language.length() > 0 ? language : Locale.getDefault().getLanguage();
    }

    /** 0 light, 1 dark. */
    public static int getSelectedTheme(Activity activity) {
        return PrefsUtil.getPreferences(activity).getInt("usrChooseTheme", 0);
    }

    /**
     * Applies the chosen language ("" keeps the device's) and, as the other display choice that
     * must precede setContentView, the chosen theme.
     */
    public static void applyLanguage(Activity activity, String language) {
        if (language != null && language.length() > 0) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = activity.getResources().getConfiguration();
            config.setLocale(locale);
            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }
        if (getSelectedTheme(activity) == 1) activity.setTheme(R.style.AppThemeDark);
    }

    /** Sent with a refresh request: statistics choice, level, push token present, language. */
    public static String getServicesState(Activity activity) {
        SharedPreferences prefs = PrefsUtil.getPreferences(activity);
        return "stats=" + (prefs.getBoolean("usrChooseStats", true) ? 1 : 0)
                + "&level=" + prefs.getInt("savedUserLevel", 1)
                + "&push=" + (prefs.getString("registeredToken", "").length() > 0 ? 1 : 0)
                + "&lang=" + getLanguageAbbreviation(activity);
    }

    public static class Connectivity {

        public static boolean isConnected(Activity activity) {
            return new NetworkChecker(activity).isConnected();
        }
    }

    public static class SignInHelper {

        /** Logs the sign-in outcome; the host then runs the import it deferred. */
        public static void onSignInResult(int responseCode, Intent data) {
            Log.d("SignIn", "result " + responseCode + (data != null ? ", account " + data.getStringExtra("authAccount") : ""));
        }
    }
}
