package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallevo.timemanianumbers.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The purchase options, and the popups the screens open: number details, the history of numbers
 * in the draws and in the user's archive, column statistics and the draw and count choices.
 */
public class PurchaseHelper {

    /** For each product of AppState.productIds: the level it gives and the level it is sold at. */
    private static final int[] PRODUCT_LEVELS = {2, 3, 3, 4, 4, 4};
    private static final int[] PRODUCT_BASE_LEVELS = {1, 1, 2, 1, 2, 3};

    private static final int[] COLUMN_COUNTS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20};

    private static final int MAX_ROWS = 100;

    /** A dialog and its content view. */
    public static class Popup {
        public View view;
        public Dialog dialog;
    }

    public static class SliderPopup {
        public Button okButton;
        public SeekBar firstSeekBar;
        public SeekBar secondSeekBar;
        public Dialog dialog;
    }

    /**
     * Lists the products sold at the user's level (reaching one of levels, when given). A choice
     * goes to the listener, which asks the store; a rewarded video can be asked for instead.
     */
    public static void showPurchaseOptions(Context context, final MainActivityListener listener, boolean billingEnabled, boolean billingAvailable, int[] levels, int userLevel, View anchorView) {
        Activity activity = (Activity) context;
        final LinearLayout adsLayout = activity.findViewById(R.id.adsLayout);
        final LinearLayout ads = activity.findViewById(R.id.adsContainer);
        View view = LayoutInflater.from(context).inflate(R.layout.he_purchase_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.purchaseDialogTitle)
                .setView(view).setNegativeButton(R.string.Cancel, null).create();

        ((TextView) view.findViewById(R.id.purchaseDialogLevel)).setText(MessageFormat.format(context.getString(R.string.purchaseCurrentLevel),
                context.getResources().getStringArray(R.array.userLevelNames)[userLevel - 1]));
        LinearLayout products = view.findViewById(R.id.purchaseDialogProducts);
        String[] titles = context.getResources().getStringArray(R.array.productTitles);
        for (int i = 0; i < AppState.productIds.length; i++) {
            if (PRODUCT_BASE_LEVELS[i] == userLevel && (levels == null || indexOf(levels, PRODUCT_LEVELS[i]) >= 0)) {
                final String productId = AppState.productIds[i];
                Button button = new Button(context);
                button.setAllCaps(false);
                button.setText(titles[i]);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.onPurchaseRequested(productId, adsLayout, ads, false);
                    }
                });
                products.addView(button);
            }
        }

        TextView note = view.findViewById(R.id.purchaseDialogNote);
        if (products.getChildCount() == 0) {
            note.setText(R.string.purchaseAllUnlocked);
            note.setVisibility(View.VISIBLE);
        } else {
            if (!billingEnabled || !billingAvailable) {
                note.setText(R.string.purchaseStoreUnavailable);
                note.setVisibility(View.VISIBLE);
            }
            Button video = view.findViewById(R.id.purchaseDialogVideo);
            video.setVisibility(View.VISIBLE);
            video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.requestRewardedVideo(adsLayout, ads);
                }
            });
        }
        dialog.show();
    }

    /**
     * Column statistics of the generate screen's stats views and of the archive menu entries of
     * MenuHelper: how often each couple or triplet of the column came out together. Returns false
     * for other ids and when the level has no extended statistics.
     */
    public static boolean handleMenuAction(Activity activity, AppState appState, String dbName, String url, String drawId,
                                           Map<Integer, String> numbers, String numbersText, String date, boolean statsChosen,
                                           ArrayList<DrawItem> drawItems, ListView drawerList, String apiKey, Object filter,
                                           Object criteria, int position, Object extra, int actionId, GenerateCallback callback) {
        int size;
        if (actionId == R.id.statsCouplesAllContainer || actionId == R.id.statsCouplesMultiplesContainer
                || actionId == R.id.action_UserArchiveColumnCouples) {
            size = 2;
        } else if (actionId == R.id.statsTripletsAllContainer || actionId == R.id.statsTripletsMultiplesContainer
                || actionId == R.id.action_UserArchiveColumnTriplets) {
            size = 3;
        } else {
            return false;
        }
        if (!appState.screen.statsMode) {
            return false;
        }
        if (!statsChosen) {
            MessageHelper.show(activity, activity.getString(R.string.noDataChosenMsg));
            return true;
        }
        boolean multiples = actionId == R.id.statsCouplesMultiplesContainer || actionId == R.id.statsTripletsMultiplesContainer;

        List<Integer> column = new ArrayList<Integer>(new TreeSet<Integer>(parseNumbers(numbers.values().toString())));
        List<int[]> groups = new ArrayList<int[]>();
        for (int i = 0; i < column.size(); i++) {
            for (int j = i + 1; j < column.size(); j++) {
                if (size == 2) {
                    groups.add(new int[]{column.get(i), column.get(j)});
                } else {
                    for (int k = j + 1; k < column.size(); k++) {
                        groups.add(new int[]{column.get(i), column.get(j), column.get(k)});
                    }
                }
            }
        }

        SQLiteDatabase db = activity.openOrCreateDatabase(dbName, appState.settings.dbMode, null);
        Map<Integer, Set<Integer>> draws = new HashMap<Integer, Set<Integer>>();
        Cursor cursor = db.rawQuery("select draw_id, draw_number from drawsnumbers", null);
        while (cursor.moveToNext()) {
            if (!draws.containsKey(cursor.getInt(0))) {
                draws.put(cursor.getInt(0), new HashSet<Integer>());
            }
            draws.get(cursor.getInt(0)).add(cursor.getInt(1));
        }
        cursor.close();
        db.close();

        Map<PopupItem, Integer> counts = new HashMap<PopupItem, Integer>();
        ArrayList<PopupItem> items = new ArrayList<PopupItem>();
        for (int[] group : groups) {
            int count = 0;
            for (Set<Integer> draw : draws.values()) {
                boolean all = true;
                for (int n : group) {
                    all &= draw.contains(n);
                }
                if (all) {
                    count++;
                }
            }
            if (!multiples || count > 1) {
                StringBuilder label = new StringBuilder().append(group[0]);
                for (int g = 1; g < group.length; g++) {
                    label.append(" - ").append(group[g]);
                }
                PopupItem item = new PopupItem(label.toString(), MessageFormat.format(activity.getString(R.string.columnStatsDraws), count));
                counts.put(item, count);
                items.add(item);
            }
        }
        sortByCount(items, counts);

        showInfo(activity, createPopup(activity, R.layout.he_info_popup),
                MessageFormat.format(activity.getString(size == 2 ? R.string.columnCouplesTitle : R.string.columnTripletsTitle), numbersText),
                join("\n", multiples ? activity.getString(R.string.columnMultiplesNote) : "",
                        drawId == null ? "" : MessageFormat.format(activity.getString(R.string.columnDetailsTitle), drawId), date),
                items);
        return true;
    }

    /**
     * The rejected combinations the next generation avoids, with a button to forget them.
     */
    public static void showExcludedCombinationsDialog(final Activity activity, AppState appState, final GenerateCallback callback, FilterViews.GenerateState generateState) {
        final ArrayList<String> rejected = callback.getRejectedGeneratedNumbers();
        int count = rejected == null ? 0 : rejected.size();
        StringBuilder message = new StringBuilder(MessageFormat.format(activity.getString(R.string.excludedCombinationsMsg), count));
        for (int i = 0; i < Math.min(count, MAX_ROWS); i++) {
            message.append('\n').append(rejected.get(i));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.excludedCombinationsTitle)
                .setMessage(message.toString())
                .setNegativeButton(R.string.popupClose, null);
        if (count > 0) {
            builder.setPositiveButton(R.string.clearWord, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rejected.clear();
                    callback.refreshFilters();
                    ((TextView) activity.findViewById(R.id.txtViewExcludedCombinationsCount)).setText("0");
                }
            });
        }
        builder.show();
    }

    /**
     * How many columns a generation makes, up to the level's column limit.
     */
    public static void selectColumnsToGenerate(Activity activity, AppState appState, View rootView) {
        final TextView countView = rootView.findViewById(R.id.countColumnsToGenerate);
        ArrayList<String> choices = new ArrayList<String>();
        for (int count : COLUMN_COUNTS) {
            if (count <= appState.screen.columnLimit) {
                choices.add(String.valueOf(count));
            }
        }
        final String[] items = choices.toArray(new String[0]);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.selectColumnsTitle)
                .setSingleChoiceItems(items, choices.indexOf(countView.getText().toString()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        countView.setText(items[which]);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The draw a column is stored for: the next draws and the newest stored ones (whose result is
     * then checked). The count view shows how many archive columns that draw already has.
     */
    public static void selectDrawIdToStore(final Activity activity, final String dbName, final AppState appState, ScrollView scrollView,
                                           final TextView drawIdView, final TextView columnCountView) {
        final ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> labels = new ArrayList<String>();
        SQLiteDatabase db = activity.openOrCreateDatabase(dbName, appState.settings.dbMode, null);
        Cursor cursor = db.rawQuery("select draw_id, draw_date from drawsnumbers group by draw_id, draw_date order by draw_id desc limit 10", null);
        int next = (cursor.moveToFirst() ? cursor.getInt(0) : appState.settings.lastDrawId) + 1;
        for (int id = next; id < next + Math.min(5, appState.screen.columnLimit); id++) {
            ids.add(String.valueOf(id));
            labels.add(id == next ? MessageFormat.format(activity.getString(R.string.drawIdNext), String.valueOf(id)) : String.valueOf(id));
        }
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
            labels.add(drawLabel(activity, cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        db.close();
        reveal(scrollView, drawIdView);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.selectDrawIdTitle)
                .setSingleChoiceItems(labels.toArray(new String[0]), ids.indexOf(drawIdView.getText().toString()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase db = activity.openOrCreateDatabase(dbName, appState.settings.dbMode, null);
                        Cursor cursor = db.rawQuery("select count(*) from userarchive where draw_id = ?", new String[]{ids.get(which)});
                        cursor.moveToFirst();
                        drawIdView.setText(ids.get(which));
                        columnCountView.setText(cursor.getString(0));
                        cursor.close();
                        db.close();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Draw count popup: the seek bar runs from min to max draws and starts at min + progress, so
     * its progress is the offset from min.
     */
    public static Popup showMultipleDrawsPopup(final Context context, ScrollView scrollView, TextView anchorView, final int min, int max, int progress) {
        Popup popup = createPopup(context, R.layout.he_draws_count);
        final TextView label = popup.view.findViewById(R.id.drawsCountLabel);
        SeekBar seekBar = popup.view.findViewById(R.id.sbUserArciveMultipleDraws);
        seekBar.setMax(max - min);
        seekBar.setProgress(Math.min(progress, max - min));
        label.setText(MessageFormat.format(context.getString(R.string.drawsCountLabel), min + seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(MessageFormat.format(context.getString(R.string.drawsCountLabel), min + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        reveal(scrollView, anchorView);
        popup.dialog.show();
        return popup;
    }

    /**
     * Numbers and jokers per generated column: from the numbers drawn up to the slots of the
     * generate screen. The seek bars' progress is the count itself.
     */
    public static SliderPopup createSliderPopup(final Context context, AppState appState, ScrollView scrollView, TextView anchorView, int numbers, int jokers) {
        Popup popup = createPopup(context, R.layout.he_slider_popup);
        SliderPopup slider = new SliderPopup();
        slider.dialog = popup.dialog;
        slider.okButton = popup.view.findViewById(R.id.sliderOkButton);
        slider.firstSeekBar = popup.view.findViewById(R.id.sliderNumbersSeekBar);
        slider.secondSeekBar = popup.view.findViewById(R.id.sliderJokersSeekBar);
        bindSlider(slider.firstSeekBar, (TextView) popup.view.findViewById(R.id.sliderNumbersLabel), context.getString(R.string.sliderNumbersLabel),
                appState.settings.numbersToPick, appState.screen.defaultNumbers, numbers);
        bindSlider(slider.secondSeekBar, (TextView) popup.view.findViewById(R.id.sliderJokersLabel), context.getString(R.string.sliderJokersLabel),
                0, appState.screen.defaultJokers, jokers);
        if (!appState.settings.hasJokers) {
            popup.view.findViewById(R.id.sliderJokersLabel).setVisibility(View.GONE);
            slider.secondSeekBar.setVisibility(View.GONE);
        }
        reveal(scrollView, anchorView);
        slider.dialog.show();
        return slider;
    }

    /**
     * Column size of the combinations of the marked numbers, from 1 to the numbers drawn or the
     * marked numbers, whichever is more.
     */
    public static void showNumberCountDialog(Activity activity, AppState appState, View rootView, final NumbersStatsCallbacks callbacks,
                                             StatsHelper.NumberStat[] numberStats, CombinationUtils.Selection selection) {
        final TextView countView = rootView.findViewById(R.id.selectedNumbersCompinationsColumnNumberCount);
        int marked = selection.selectedNumbers.size() + selection.standardNumbers.size();
        int max = Math.min(numberStats.length, Math.max(appState.settings.numbersToPick, marked));
        String[] items = new String[max];
        for (int k = 1; k <= max; k++) {
            items[k - 1] = MessageFormat.format(activity.getString(R.string.numberCountItem), k);
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.numberCountTitle)
                .setSingleChoiceItems(items, Integer.parseInt(countView.getText().toString()) - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        countView.setText(String.valueOf(which + 1));
                        dialog.dismiss();
                        callbacks.refreshCombinations(0, "", which + 1);
                    }
                })
                .show();
    }

    /**
     * A stored column: its numbers and, when its draw is stored, the drawn numbers, the matches
     * and the rank they reach.
     */
    public static void showColumnDetails(Activity activity, String dbName, AppState appState, String drawId, String numbers, String date) {
        List<Integer> column = parseNumbers(numbers);
        SQLiteDatabase db = activity.openOrCreateDatabase(dbName, appState.settings.dbMode, null);
        Cursor cursor = db.rawQuery("select draw_number from drawsnumbers where draw_id = ? order by draw_number", new String[]{drawId});
        List<Integer> drawn = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            drawn.add(cursor.getInt(0));
        }
        cursor.close();
        db.close();

        ArrayList<PopupItem> items = new ArrayList<PopupItem>();
        items.add(new PopupItem(activity.getString(R.string.columnDetailsDate), date));
        items.add(new PopupItem(activity.getString(R.string.columnDetailsNumbers), join(", ", column)));
        if (drawn.isEmpty()) {
            items.add(new PopupItem(activity.getString(R.string.columnDetailsDrawn), activity.getString(R.string.columnDetailsNotDrawn)));
        } else {
            List<Integer> matched = new ArrayList<Integer>(column);
            matched.retainAll(drawn);
            String rank = "-";
            for (Rank r : appState.settings.rankTable) {
                if (r.matches == matched.size()) {
                    rank = r.label;
                }
            }
            items.add(new PopupItem(activity.getString(R.string.columnDetailsDrawn), join(", ", drawn)));
            items.add(new PopupItem(activity.getString(R.string.columnDetailsMatched), matched.size() + (matched.isEmpty() ? "" : ": " + join(", ", matched))));
            items.add(new PopupItem(activity.getString(R.string.columnDetailsRank), rank));
        }
        showInfo(activity, createPopup(activity, R.layout.he_info_popup),
                MessageFormat.format(activity.getString(R.string.columnDetailsTitle), drawId), "", items);
    }

    /**
     * The message popup, filled and shown by fillMessagePopup.
     */
    public static Popup createMessagePopup(Context context, Object anchor) {
        return createPopup(context, R.layout.he_info_popup);
    }

    /**
     * Shows the details of a value of the draw memo; its upgrade button runs purchaseListener.
     */
    public static void fillMessagePopup(Context context, AppState appState, String dbName, Popup popup, View.OnClickListener purchaseListener,
                                        String memo, FilterViews.RestoreListener details, boolean billingEnabled) {
        if (appState.screen.upgradeVersion > 0) {
            popup.view.findViewById(R.id.upgradeMsgContainer).setVisibility(View.VISIBLE);
            ((TextView) popup.view.findViewById(R.id.popupWindowTvUpgrade)).setText(
                    MessageFormat.format(context.getString(R.string.purchaseMsgToUpgradeVersion), appState.screen.upgradeVersion));
            popup.view.findViewById(R.id.popupWindowBtnUpgrade).setOnClickListener(purchaseListener);
        }
        showInfo(context, popup, MessageFormat.format(context.getString(R.string.drawInfoTitle), memo), details.getMessage(), null);
    }

    /**
     * History of extra numbers in the draws.
     */
    public static Popup createLevelsPopup(Context context, AppState appState, String dbName, Map<Integer, String> jokers, String jokersText,
                                          String drawId, String title, String note, boolean billingEnabled) {
        return showHistory(context, appState, dbName, jokers, false, true,
                MessageFormat.format(context.getString(R.string.historyJokersTitle), jokersText), join("\n", drawId, title, note));
    }

    /**
     * History of numbers in the draws or, with inArchive, in the user's archive: every draw or
     * column sharing at least two of them (one when only one is given).
     */
    public static Popup createLevelsPopupWithFlag(Context context, AppState appState, String dbName, Map<Integer, String> numbers, boolean inArchive,
                                                  String drawId, String note, String numbersText, String title, boolean billingEnabled) {
        return showHistory(context, appState, dbName, numbers, inArchive, false,
                MessageFormat.format(context.getString(inArchive ? R.string.historyInArchiveTitle : R.string.historyInDrawsTitle), numbersText),
                join("\n", drawId, title, note));
    }

    /**
     * Details of one number: its counts and delays (history false) or the draws it came out in
     * (history true). The rows are handed to the holder.
     */
    public static Popup createActionPopup(Context context, AppState appState, String dbName, PopupItemsHolder holder, boolean billingEnabled,
                                          int number, String statsText, String label, boolean isJoker, boolean history) {
        String column = isJoker ? "draw_number_joker" : "draw_number";
        SQLiteDatabase db = context.openOrCreateDatabase(dbName, appState.settings.dbMode, null);
        Cursor cursor = db.rawQuery("select draw_id, draw_date, max(" + column + " = ?) from " + (isJoker ? "drawsjokers" : "drawsnumbers")
                + " group by draw_id, draw_date order by draw_id", new String[]{String.valueOf(number)});
        ArrayList<PopupItem> draws = new ArrayList<PopupItem>();
        int hits = 0, delay = 0, delaySum = 0, longest = 0;
        String last = "-";
        while (cursor.moveToNext()) {
            if (cursor.getInt(2) == 1) {
                last = drawLabel(context, cursor.getString(0), cursor.getString(1));
                draws.add(0, new PopupItem(last, MessageFormat.format(context.getString(R.string.numberDelayValue), delay)));
                hits++;
                delaySum += delay;
                longest = Math.max(longest, delay);
                delay = 0;
            } else {
                delay++;
            }
        }
        int total = cursor.getCount();
        cursor.close();
        db.close();

        ArrayList<PopupItem> items;
        if (history) {
            items = new ArrayList<PopupItem>(draws.subList(0, Math.min(MAX_ROWS, draws.size())));
        } else {
            items = new ArrayList<PopupItem>();
            items.add(new PopupItem(context.getString(R.string.numberAppearances), MessageFormat.format(context.getString(R.string.numberAppearancesValue),
                    hits, total, String.format("%.1f", total == 0 ? 0.0 : hits * 100.0 / total))));
            items.add(new PopupItem(context.getString(R.string.numberCurrentDelay), String.valueOf(delay)));
            items.add(new PopupItem(context.getString(R.string.numberAverageDelay), hits == 0 ? "-" : String.format("%.1f", (double) delaySum / hits)));
            items.add(new PopupItem(context.getString(R.string.numberLongestDelay), String.valueOf(Math.max(longest, delay))));
            items.add(new PopupItem(context.getString(R.string.numberLastDrawn), last));
        }
        holder.setItems(items);

        String title = MessageFormat.format(context.getString(R.string.numberTitle), String.valueOf(number));
        return showInfo(context, createPopup(context, R.layout.he_info_popup),
                history ? MessageFormat.format(context.getString(R.string.numberHistoryTitle), String.valueOf(number)) : title,
                join("\n", statsText, label.equals(title) ? "" : label), items);
    }

    static Popup createPopup(Context context, int layoutId) {
        Popup popup = new Popup();
        popup.view = LayoutInflater.from(context).inflate(layoutId, null);
        popup.dialog = new Dialog(context);
        popup.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.dialog.setContentView(popup.view);
        return popup;
    }

    private static Popup showHistory(Context context, AppState appState, String dbName, Map<Integer, String> numbers, boolean inArchive,
                                     boolean jokers, String title, String text) {
        Set<Integer> wanted = new HashSet<Integer>(parseNumbers(numbers.values().toString()));
        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<List<Integer>> shared = new ArrayList<List<Integer>>();
        SQLiteDatabase db = context.openOrCreateDatabase(dbName, appState.settings.dbMode, null);
        Cursor cursor;
        if (inArchive) {
            cursor = db.rawQuery("select draw_id, draw_date, numbers from userarchive order by draw_id desc", null);
            while (cursor.moveToNext()) {
                List<Integer> common = parseNumbers(cursor.getString(2));
                common.retainAll(wanted);
                labels.add(drawLabel(context, cursor.getString(0), cursor.getString(1)) + "\n" + cursor.getString(2));
                shared.add(common);
            }
        } else {
            String column = jokers ? "draw_number_joker" : "draw_number";
            String[] args = new String[wanted.size()];
            StringBuilder marks = new StringBuilder();
            int i = 0;
            for (int n : wanted) {
                args[i++] = String.valueOf(n);
                marks.append(marks.length() == 0 ? "?" : ",?");
            }
            cursor = db.rawQuery("select draw_id, draw_date, " + column + " from " + (jokers ? "drawsjokers" : "drawsnumbers")
                    + " where " + column + " in (" + marks + ") order by draw_id desc, " + column, args);
            while (cursor.moveToNext()) {
                String label = drawLabel(context, cursor.getString(0), cursor.getString(1));
                if (labels.isEmpty() || !labels.get(labels.size() - 1).equals(label)) {
                    labels.add(label);
                    shared.add(new ArrayList<Integer>());
                }
                shared.get(shared.size() - 1).add(cursor.getInt(2));
            }
        }
        cursor.close();
        db.close();

        ArrayList<PopupItem> items = new ArrayList<PopupItem>();
        Map<PopupItem, Integer> counts = new HashMap<PopupItem, Integer>();
        for (int i = 0; i < labels.size(); i++) {
            if (!shared.get(i).isEmpty() && shared.get(i).size() >= Math.min(2, wanted.size())) {
                PopupItem item = new PopupItem(labels.get(i), MessageFormat.format(context.getString(R.string.historyShared),
                        shared.get(i).size(), wanted.size(), join(", ", shared.get(i))));
                counts.put(item, shared.get(i).size());
                items.add(item);
            }
        }
        sortByCount(items, counts);
        return showInfo(context, createPopup(context, R.layout.he_info_popup), title, text,
                new ArrayList<PopupItem>(items.subList(0, Math.min(MAX_ROWS, items.size()))));
    }

    private static void sortByCount(ArrayList<PopupItem> items, final Map<PopupItem, Integer> counts) {
        Collections.sort(items, new Comparator<PopupItem>() {
            @Override
            public int compare(PopupItem a, PopupItem b) {
                return counts.get(b) - counts.get(a);
            }
        });
    }

    private static Popup showInfo(Context context, final Popup popup, String title, String text, ArrayList<PopupItem> items) {
        ((TextView) popup.view.findViewById(R.id.popupTitle)).setText(title);
        if (text.length() > 0) {
            TextView subtitle = popup.view.findViewById(R.id.popupSubtitle);
            subtitle.setText(text);
            subtitle.setVisibility(View.VISIBLE);
        }
        LinearLayout rows = popup.view.findViewById(R.id.popupItemsContainer);
        List<PopupItem> shown = items == null ? new ArrayList<PopupItem>() : items.isEmpty()
                ? Collections.singletonList(new PopupItem(context.getString(R.string.popupNothingToShow), "")) : items;
        for (PopupItem item : shown) {
            View row = LayoutInflater.from(context).inflate(R.layout.he_info_row, rows, false);
            ((TextView) row.findViewById(R.id.popupItemLabel)).setText(item.label);
            ((TextView) row.findViewById(R.id.popupItemValue)).setText(item.value);
            rows.addView(row);
        }
        popup.view.findViewById(R.id.popupCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dialog.dismiss();
            }
        });
        popup.dialog.show();
        return popup;
    }

    private static void bindSlider(SeekBar seekBar, final TextView label, final String pattern, final int min, int max, int value) {
        seekBar.setMax(max);
        seekBar.setProgress(Math.max(min, Math.min(value, max)));
        label.setText(MessageFormat.format(pattern, seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress < min) {
                    seekBar.setProgress(min);
                } else {
                    label.setText(MessageFormat.format(pattern, progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /** Scrolls the host so that the view a popup belongs to stays in sight. */
    private static void reveal(ScrollView scrollView, View view) {
        if (scrollView != null) {
            Rect rect = new Rect();
            view.getDrawingRect(rect);
            scrollView.offsetDescendantRectToMyCoords(view, rect);
            scrollView.smoothScrollTo(0, rect.top);
        }
    }

    private static String drawLabel(Context context, String drawId, String date) {
        return date == null || date.length() == 0 ? drawId : MessageFormat.format(context.getString(R.string.drawLabel), drawId, date);
    }

    private static List<Integer> parseNumbers(String text) {
        List<Integer> numbers = new ArrayList<Integer>();
        Matcher matcher = Pattern.compile("\\d+").matcher(text);
        while (matcher.find()) {
            numbers.add(Integer.valueOf(matcher.group()));
        }
        return numbers;
    }

    private static String join(String separator, Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            if (part != null && part.toString().length() > 0) {
                text.append(text.length() == 0 ? "" : separator).append(part);
            }
        }
        return text.toString();
    }

    private static String join(String separator, List<Integer> numbers) {
        return join(separator, numbers.toArray());
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
