/*
 * Reads display, privacy and service choices from the app preferences and applies language and
 * theme to an activity. Connectivity checks the network through NetworkChecker, and SignInHelper
 * logs a sign-in result.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import com.jallevo.timemanianumbers.R;

import java.util.Locale;

public class PrefsHelper {

    // No build made here is unlocked: levels come from verified purchases only.
    public static boolean isUnlockedBuild(boolean debug, Object buildInfo) {
        return false;
    }

    // The user declined the privacy policy: no analytics, no ads.
    public static boolean isRestrictedMode(Activity activity, Object unused) {
        SharedPreferences prefs = PrefsUtil.getPreferences(activity);
        // True only after a decision is stored and acceptance is false; with neither key stored,
        // the defaults give false.
        return prefs.getBoolean("hasDecidedAboutPrivacyPolicy", false) && !prefs.getBoolean("privacyPolicyAccepted", true);
    }

    public static String getLanguageAbbreviation(Activity activity) {
        String language = PrefsUtil.getPreferences(activity).getString("usrChooseLanguage", "");
        // An empty stored choice falls back to the default locale's language code.
        return language.length() > 0 ? language : Locale.getDefault().getLanguage();
    }

    // 0 light, 1 dark
    public static int getSelectedTheme(Activity activity) {
        return PrefsUtil.getPreferences(activity).getInt("usrChooseTheme", 0);
    }

    // Also applies the theme, the other display choice that must precede setContentView.
    public static void applyLanguage(Activity activity, String language) {
        // A null or empty language leaves the locale unchanged, but the theme below is still
        // applied.
        if (language != null && language.length() > 0) {
            // Changes the process-wide default locale, which getLanguageAbbreviation later returns
            // when no choice is stored.
            Locale.setDefault(new Locale(language));
            Configuration config = activity.getResources().getConfiguration();
            config.setLocale(Locale.getDefault());
            // Pushes the new locale into the activity's resources, so strings loaded afterwards
            // use it.
            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }
        // Any stored value other than 1 keeps the activity's current theme.
        if (getSelectedTheme(activity) == 1) activity.setTheme(R.style.AppThemeDark);
    }

    public static String getServicesState(Activity activity) {
        SharedPreferences prefs = PrefsUtil.getPreferences(activity);
        // Passes name and value pairs to ServerClient.form: stats and push as 0 or 1, and level
        // with default 1. push is 1 when a registration token is stored.
        return ServerClient.form("stats", prefs.getBoolean("usrChooseStats", true) ? 1 : 0, "level", prefs.getInt("savedUserLevel", 1),
                "push", prefs.getString("registeredToken", "").length() > 0 ? 1 : 0, "lang", getLanguageAbbreviation(activity));
    }

    public static class Connectivity {

        public static boolean isConnected(Activity activity) {
            return new NetworkChecker(activity).isConnected();
        }
    }

    public static class SignInHelper {

        public static void onSignInResult(int responseCode, Intent data) {
            // The account is read from the authAccount extra only when data is present.
            Log.d("SignIn", "result " + responseCode + (data != null ? ", account " + data.getStringExtra("authAccount") : ""));
        }
    }
}
