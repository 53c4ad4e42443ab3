/*
 * Static UI helpers shared by the screens: button styling, a fade swap of a button image, blocking
 * touches on a window, message and startup privacy dialogs, keyboard hiding, dp conversion, view
 * visibility and a stored last draw. They keep no state of their own. The privacy dialog and
 * setLastDraw save their results in the preferences returned by PrefsUtil.getPreferences.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

public class DialogHelper {

    public static void animateButton(ImageButton button, Drawable drawable, int duration, boolean animate) {
        if (!animate) {
            button.setImageDrawable(drawable);
            return;
        }
        // Fades out over half the duration and swaps the image only when that fade ends, so the
        // change is hidden, then fades back in over the other half. For example, 400 ms gives two
        // 200 ms steps.
        button.animate().alpha(0f).setDuration(duration / 2).withEndAction(() -> {
            button.setImageDrawable(drawable);
            button.animate().alpha(1f).setDuration(duration / 2);
        });
    }

    public static void styleButtons(Button[] buttons) {
        for (Button button : buttons) {
            button.setAllCaps(false);
            button.setMaxLines(2);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        }
    }

    public static void setInteractionEnabled(Context context, boolean enabled) {
        // The context must be an Activity, since the cast is needed to reach its window.
        // FLAG_NOT_TOUCHABLE makes the window ignore every touch until the flag is cleared.
        Window window = ((Activity) context).getWindow();
        if (enabled) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public static void showMessage(Context context, String title, String message, int iconId, String buttonText) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setIcon(iconId).setPositiveButton(buttonText, null).show();
    }

    public static void hideKeyboard(Activity activity, EditText input) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Compares ids only: true at the first match, false for an empty array.
     */
    public static boolean containsViewId(TextView[] views, int id) {
        for (TextView view : views) {
            if (view.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public static int dpToPx(Context context, int dp) {
        // For example, 8 dp at density 2.75 gives 22 px after rounding.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void setHeaderSize(View popupView, LinearLayout header, int minHeight, int height) {
        header.setMinimumHeight(minHeight);
        header.getLayoutParams().height = height;
        popupView.requestLayout();
    }

    public static void setContainerVisible(View root, int containerId, boolean visible) {
        showView(root.findViewById(containerId), visible);
    }

    public static boolean isShowAll(Activity activity) {
        // True when the current screen is at least 600 dp wide.
        return activity.getResources().getConfiguration().screenWidthDp >= 600;
    }

    public static void showStartupDialog(Activity activity, boolean onlyUndecided) {
        SharedPreferences prefs = PrefsUtil.getPreferences(activity);
        // With onlyUndecided the dialog appears only while no answer is stored; without it, the
        // dialog is shown again.
        if (onlyUndecided && prefs.getBoolean("hasDecidedAboutPrivacyPolicy", false)) {
            return;
        }
        // The dialog cannot be cancelled, so one of the two buttons always answers it. Both
        // buttons mark the choice as made, and acceptance is true only for the positive button.
        DialogInterface.OnClickListener answer = (dialog, which) -> prefs.edit().putBoolean("hasDecidedAboutPrivacyPolicy", true)
                .putBoolean("privacyPolicyAccepted", which == DialogInterface.BUTTON_POSITIVE).apply();
        new AlertDialog.Builder(activity).setTitle(R.string.startupPrivacyTitle).setMessage(R.string.startupPrivacyMsg).setCancelable(false)
                .setPositiveButton(R.string.startupPrivacyAccept, answer).setNegativeButton(R.string.startupPrivacyDecline, answer).show();
    }

    public static void setLastDraw(Activity activity, Object draw) {
        // String.valueOf stores null as the text "null"; DrawFetcher.populateDialog then ignores
        // it because it is not all digits.
        PrefsUtil.getPreferences(activity).edit().putString("lastEnteredDraw", String.valueOf(draw)).apply();
    }

    public static void showView(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
