/*
 * Fills a preferences screen from SharedPreferences and writes the widget state back when the user
 * saves. bind has to run before save. It stores each seek bar's minimum in the bar's tag, and
 * seekBarValue adds that tag to the progress to get the real value back. It also picks spinner
 * positions that save maps back through the same language-code array. save stores every control in
 * one batch and tells the caller whether the activity needs to be recreated. showVersion only
 * fills the version label.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.Arrays;

public class PrefsViewHelper {

    public static void bind(Activity activity, AppState appState, View rootView, SharedPreferences prefs, int theme) {
        // The language spinner shows names from usrPrefLanguages, but save turns the chosen
        // position back into a code through this array, so both arrays must list languages in the
        // same order.
        String[] codes = activity.getResources().getStringArray(R.array.usrPrefLanguageCodes);
        // An empty or unknown stored code gives indexOf -1, which Math.max raises to 0, so the
        // first language is selected.
        bindSpinner(activity, rootView, R.id.spUsrPrefLanguage, R.array.usrPrefLanguages,
                Math.max(0, Arrays.asList(codes).indexOf(prefs.getString("usrChooseLanguage", ""))));
        // The theme is used directly as a spinner position; bindSpinner lowers it to the last
        // entry if it is out of range.
        bindSpinner(activity, rootView, R.id.spUsrPrefTheme, R.array.usrPrefThemes, theme);
        ((TextView) rootView.findViewById(R.id.tvUsrPrefStats)).setText(
                prefs.getBoolean("usrChooseStats", true) ? R.string.usrPrefStatsOn : R.string.usrPrefStatsOff);
        // The range is 5 to 100 with a default of 20. bindSeekBar clamps stored values, so 3 shows
        // as 5 and 200 shows as 100.
        bindSeekBar(rootView, R.id.sbUsrPrefHotColdDraws, R.id.tvUsrPrefHotColdDraws, activity.getString(R.string.usrPrefHotColdDraws),
                5, 100, prefs.getInt("hotColdNoOfDraws", 20));
        // The upper bound is never below numbersToPick, so max - min in bindSeekBar cannot go
        // negative. The unset default maxNumbers is clamped into this range.
        bindSeekBar(rootView, R.id.sbUsrPrefNumbersToGenerate, R.id.tvUsrPrefNumbersToGenerate, activity.getString(R.string.usrPrefNumbersToGenerate),
                appState.settings.numbersToPick, Math.max(appState.settings.numbersToPick, appState.screen.defaultNumbers),
                prefs.getInt("defaultNumbersToGenerate", appState.settings.maxNumbers));
        checkBox(rootView, R.id.cbUsrPrefValidateFilters).setChecked(prefs.getBoolean("combinationsValidateFilters", true));
        checkBox(rootView, R.id.cbUsrPrefValidateStandardFilters).setChecked(prefs.getBoolean("combinationsValidateStandardFilters", false));
        checkBox(rootView, R.id.cbUsrPrefPrivacy).setChecked(prefs.getBoolean("privacyPolicyAccepted", true));
    }

    // True when language, theme or privacy choice changed: they apply when the activity is created again.
    public static boolean save(View rootView, SharedPreferences prefs) {
        String language = rootView.getResources().getStringArray(R.array.usrPrefLanguageCodes)[
                ((Spinner) rootView.findViewById(R.id.spUsrPrefLanguage)).getSelectedItemPosition()];
        int theme = ((Spinner) rootView.findViewById(R.id.spUsrPrefTheme)).getSelectedItemPosition();
        boolean privacy = checkBox(rootView, R.id.cbUsrPrefPrivacy).isChecked();
        // This comparison must run before the edit below overwrites the stored values. The
        // fallback defaults here match the ones bind uses for language and privacy.
        boolean recreate = !language.equals(prefs.getString("usrChooseLanguage", "")) || theme != prefs.getInt("usrChooseTheme", 0)
                || privacy != prefs.getBoolean("privacyPolicyAccepted", true);
        // apply writes in the background. Any save also marks the privacy decision as made, even
        // if the checkbox was never touched.
        prefs.edit()
                .putString("usrChooseLanguage", language)
                .putInt("usrChooseTheme", theme)
                .putInt("hotColdNoOfDraws", seekBarValue(rootView, R.id.sbUsrPrefHotColdDraws))
                .putInt("defaultNumbersToGenerate", seekBarValue(rootView, R.id.sbUsrPrefNumbersToGenerate))
                .putBoolean("combinationsValidateFilters", checkBox(rootView, R.id.cbUsrPrefValidateFilters).isChecked())
                .putBoolean("combinationsValidateStandardFilters", checkBox(rootView, R.id.cbUsrPrefValidateStandardFilters).isChecked())
                .putBoolean("privacyPolicyAccepted", privacy)
                .putBoolean("hasDecidedAboutPrivacyPolicy", true)
                .apply();
        return recreate;
    }

    /**
     * In the version pattern, {0} is the version name, {1} is appVersion and {2} is the stored
     * version. The stored version is passed as a string so MessageFormat does not add grouping
     * separators (for example 1000 would become 1,000).
     */
    public static void showVersion(Activity activity, View rootView, int storedVersion, String appVersion) {
        ((TextView) rootView.findViewById(R.id.tvUsrPrefVersion)).setText(MessageFormat.format(
                activity.getString(R.string.usrPrefVersion), PrefsUtil.getVersionName(activity), appVersion, String.valueOf(storedVersion)));
    }

    private static CheckBox checkBox(View rootView, int id) {
        return (CheckBox) rootView.findViewById(id);
    }

    private static void bindSpinner(Activity activity, View rootView, int spinnerId, int entriesId, int selected) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, entriesId, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) rootView.findViewById(spinnerId);
        spinner.setAdapter(adapter);
        // A saved position past the end is lowered to the last entry. For example, 7 with three
        // entries selects 2.
        spinner.setSelection(Math.min(selected, adapter.getCount() - 1));
    }

    // The bar runs from 0; its tag holds the value of position 0.
    private static void bindSeekBar(View rootView, int seekBarId, int labelId, final String label, final int min, int max, int value) {
        SeekBar seekBar = (SeekBar) rootView.findViewById(seekBarId);
        final TextView labelView = (TextView) rootView.findViewById(labelId);
        // seekBarValue reads this tag back. A bar that bind never set up has no tag to add.
        seekBar.setTag(min);
        // For example, a range of 5 to 100 becomes a bar with max 95.
        seekBar.setMax(max - min);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                labelView.setText(MessageFormat.format(label, min + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // The label is also set explicitly on the next line, because setProgress does not fire
        // onProgressChanged when the progress stays the same (for example 0 on a fresh bar).
        seekBar.setProgress(Math.max(0, Math.min(value, max) - min));
        labelView.setText(MessageFormat.format(label, min + seekBar.getProgress()));
    }

    private static int seekBarValue(View rootView, int seekBarId) {
        SeekBar seekBar = (SeekBar) rootView.findViewById(seekBarId);
        // The value is the minimum plus the progress. For example, tag 5 with progress 15 stores
        // 20.
        return (Integer) seekBar.getTag() + seekBar.getProgress();
    }
}
