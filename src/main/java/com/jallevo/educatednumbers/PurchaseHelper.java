/*
 * Builds the app's dialogs: purchase options, couple and triplet statistics, draw-id and count
 * pickers, slider popups, and per-number delay and history lists. Database reads go through query,
 * which copies every row into string arrays and closes the cursor and the database before
 * returning. Statistic and history lists are passed to showInfo, which fills an info_popup layout
 * with label/value rows and shows the dialog. Lists ranked by a count keep that count in a side
 * map so they can be sorted, and first cuts them to MAX_ROWS.
 */
package com.jallevo.educatednumbers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.text.TextUtils;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

public class PurchaseHelper {

    /**
     * Each entry pairs with AppState.productIds[i] and productTitles[i]. A product is offered when
     * its PRODUCT_BASE_LEVELS entry equals the user level and this entry passes the optional
     * levels filter. For example, user level 1 sees products 0, 1 and 3.
     */
    private static final int[] PRODUCT_LEVELS = {2, 3, 3, 4, 4, 4};
    private static final int[] PRODUCT_BASE_LEVELS = {1, 1, 2, 1, 2, 3};
    /**
     * These are the column counts offered in selectColumnsToGenerate; counts above columnLimit are
     * dropped.
     */
    private static final int[] COLUMN_COUNTS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20};
    /**
     * This caps the rows in the history, rejected-combination and per-hit lists.
     */
    private static final int MAX_ROWS = 100;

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

    public static void showPurchaseOptions(Context context, MainActivityListener listener, boolean billingEnabled, boolean billingAvailable, int[] levels, int userLevel, View anchorView) {
        Activity activity = (Activity) context;
        LinearLayout adsLayout = activity.findViewById(R.id.adsLayout);
        LinearLayout ads = activity.findViewById(R.id.adsContainer);
        View view = LayoutInflater.from(context).inflate(R.layout.purchase_dialog, null);
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.purchaseDialogTitle)
                .setView(view).setNegativeButton(R.string.Cancel, null).create();
        ((TextView) view.findViewById(R.id.purchaseDialogLevel)).setText(format(context, R.string.purchaseCurrentLevel,
                context.getResources().getStringArray(R.array.userLevelNames)[userLevel - 1]));
        LinearLayout products = view.findViewById(R.id.purchaseDialogProducts);
        String[] titles = context.getResources().getStringArray(R.array.productTitles);
        for (int i = 0; i < AppState.productIds.length; i++) {
            int level = PRODUCT_LEVELS[i];
            // A null levels array means no filter.
            if (PRODUCT_BASE_LEVELS[i] == userLevel && (levels == null || IntStream.of(levels).anyMatch(l -> l == level))) {
                String productId = AppState.productIds[i];
                Button button = new Button(context);
                button.setAllCaps(false);
                button.setText(titles[i]);
                button.setOnClickListener(v -> {
                    // The dialog is dismissed before the listener starts the purchase flow.
                    dialog.dismiss();
                    listener.onPurchaseRequested(productId, adsLayout, ads, false);
                });
                products.addView(button);
            }
        }
        boolean none = products.getChildCount() == 0;
        // If nothing is offered, the note says everything is unlocked. Otherwise it says the store
        // is unavailable, but the product buttons stay visible.
        if (none || !billingEnabled || !billingAvailable) {
            TextView note = view.findViewById(R.id.purchaseDialogNote);
            note.setText(none ? R.string.purchaseAllUnlocked : R.string.purchaseStoreUnavailable);
            note.setVisibility(View.VISIBLE);
        }
        // The rewarded-video button appears only when at least one product would be offered.
        if (!none) {
            Button video = view.findViewById(R.id.purchaseDialogVideo);
            video.setVisibility(View.VISIBLE);
            video.setOnClickListener(v -> {
                dialog.dismiss();
                listener.requestRewardedVideo(adsLayout, ads);
            });
        }
        dialog.show();
    }

    public static boolean handleMenuAction(Activity activity, AppState appState, String dbName, String url, String drawId,
                                           Map<Integer, String> numbers, String numbersText, String date, boolean statsChosen,
                                           ArrayList<DrawItem> drawItems, ListView drawerList, String apiKey, Object filter,
                                           Object criteria, int position, Object extra, int actionId, GenerateCallback callback) {
        // Couple actions give 2, triplet actions give 3 and any other action gives 0. A result of
        // false lets the caller handle the action instead.
        int size = actionId == R.id.statsCouplesAllContainer || actionId == R.id.statsCouplesMultiplesContainer
                || actionId == R.id.action_UserArchiveColumnCouples ? 2 : actionId == R.id.statsTripletsAllContainer
                || actionId == R.id.statsTripletsMultiplesContainer || actionId == R.id.action_UserArchiveColumnTriplets ? 3 : 0;
        if (size == 0 || !appState.screen.statsMode) {
            return false;
        }
        if (!statsChosen) {
            MessageHelper.show(activity, activity.getString(R.string.noDataChosenMsg));
            return true;
        }
        boolean multiples = actionId == R.id.statsCouplesMultiplesContainer || actionId == R.id.statsTripletsMultiplesContainer;
        // The map values' toString, such as "[17, 3, 17]", is scanned for digit runs. The TreeSet
        // removes duplicates and sorts, giving [3, 17], so every group is listed in ascending
        // order.
        List<Integer> column = new ArrayList<>(new TreeSet<>(parseNumbers(numbers.values().toString())));
        List<List<Integer>> groups = new ArrayList<>();
        // This produces every i<j couple or i<j<k triplet. For example, 4 numbers give 6 couples
        // or 4 triplets.
        for (int i = 0; i < column.size(); i++) {
            for (int j = i + 1; j < column.size(); j++) {
                if (size == 2) {
                    groups.add(Arrays.asList(column.get(i), column.get(j)));
                }
                for (int k = j + 1; size == 3 && k < column.size(); k++) {
                    groups.add(Arrays.asList(column.get(i), column.get(j), column.get(k)));
                }
            }
        }
        List<List<Integer>> draws = new ArrayList<>();
        // Each row is one draw with its numbers joined by commas.
        for (String[] row : query(activity, dbName, appState, "select group_concat(draw_number) from drawsnumbers group by draw_id")) {
            draws.add(parseNumbers(row[0]));
        }
        ArrayList<PopupItem> items = new ArrayList<>();
        Map<PopupItem, Integer> counts = new HashMap<>();
        for (List<Integer> group : groups) {
            int count = 0;
            for (List<Integer> draw : draws) {
                // A draw counts only if it contains every number of the group.
                count += draw.containsAll(group) ? 1 : 0;
            }
            // Multiples mode keeps only groups that appeared in more than one draw.
            if (!multiples || count > 1) {
                PopupItem item = new PopupItem(TextUtils.join(" - ", group), format(activity, R.string.columnStatsDraws, count));
                counts.put(item, count);
                items.add(item);
            }
        }
        // Groups are ordered by draw count, highest first.
        items.sort((a, b) -> counts.get(b) - counts.get(a));
        showInfo(activity, createMessagePopup(activity, null), format(activity, size == 2 ? R.string.columnCouplesTitle : R.string.columnTripletsTitle, numbersText),
                join("\n", multiples ? activity.getString(R.string.columnMultiplesNote) : "",
                        drawId == null ? "" : format(activity, R.string.columnDetailsTitle, drawId), date), items);
        return true;
    }

    public static void showExcludedCombinationsDialog(Activity activity, AppState appState, GenerateCallback callback, FilterViews.GenerateState generateState) {
        ArrayList<String> rejected = callback.getRejectedGeneratedNumbers();
        // A null list counts as 0. The clear button is added only when the count is above 0, so
        // the clear handler never sees null.
        int count = rejected == null ? 0 : rejected.size();
        StringBuilder message = new StringBuilder(format(activity, R.string.excludedCombinationsMsg, count));
        for (int i = 0; i < Math.min(count, MAX_ROWS); i++) {
            message.append('\n').append(rejected.get(i));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.excludedCombinationsTitle)
                .setMessage(message.toString()).setNegativeButton(R.string.popupClose, null);
        if (count > 0) {
            builder.setPositiveButton(R.string.clearWord, (dialog, which) -> {
                // The callback's own list is emptied in place, then the filters are refreshed and
                // the on-screen counter is reset.
                rejected.clear();
                callback.refreshFilters();
                ((TextView) activity.findViewById(R.id.txtViewExcludedCombinationsCount)).setText("0");
            });
        }
        builder.show();
    }

    public static void selectColumnsToGenerate(Activity activity, AppState appState, View rootView) {
        TextView countView = rootView.findViewById(R.id.countColumnsToGenerate);
        ArrayList<String> choices = new ArrayList<>();
        for (int count : COLUMN_COUNTS) {
            if (count <= appState.screen.columnLimit) {
                choices.add(String.valueOf(count));
            }
        }
        // If the current text is not one of the choices, the index is -1 and no choice is
        // preselected.
        choose(activity, R.string.selectColumnsTitle, choices.toArray(new String[0]), choices.indexOf(countView.getText().toString()),
                which -> countView.setText(choices.get(which)));
    }

    public static void selectDrawIdToStore(Activity activity, String dbName, AppState appState, ScrollView scrollView,
                                           TextView drawIdView, TextView columnCountView) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        List<String[]> stored = query(activity, dbName, appState,
                "select draw_id, draw_date from drawsnumbers group by draw_id, draw_date order by draw_id desc limit 10");
        // For example, if the newest stored draw is 250, the list offers 251 to 255, then the
        // stored draws. With no stored draws it starts at lastDrawId + 1.
        int next = (stored.isEmpty() ? appState.settings.lastDrawId : Integer.parseInt(stored.get(0)[0])) + 1;
        // At most 5 future ids are offered, or fewer when columnLimit is smaller.
        for (int id = next; id < next + Math.min(5, appState.screen.columnLimit); id++) {
            ids.add(String.valueOf(id));
            labels.add(id == next ? format(activity, R.string.drawIdNext, String.valueOf(id)) : String.valueOf(id));
        }
        for (String[] row : stored) {
            ids.add(row[0]);
            labels.add(drawLabel(activity, row[0], row[1]));
        }
        reveal(scrollView, drawIdView);
        // ids and labels are parallel lists, so the chosen index picks the id for the same label.
        choose(activity, R.string.selectDrawIdTitle, labels.toArray(new String[0]), ids.indexOf(drawIdView.getText().toString()), which -> {
            drawIdView.setText(ids.get(which));
            // count(*) always returns exactly one row, which holds the number of archived columns
            // for the chosen draw.
            columnCountView.setText(query(activity, dbName, appState, "select count(*) from userarchive where draw_id = ?", ids.get(which)).get(0)[0]);
        });
    }

    public static Popup showMultipleDrawsPopup(Context context, ScrollView scrollView, TextView anchorView, int min, int max, int progress) {
        Popup popup = createPopup(context, R.layout.draws_count);
        bindSlider(popup.view.findViewById(R.id.sbUserArciveMultipleDraws), popup.view.findViewById(R.id.drawsCountLabel),
                context.getString(R.string.drawsCountLabel), min, 0, max - min, progress);
        reveal(scrollView, anchorView);
        popup.dialog.show();
        return popup;
    }

    public static SliderPopup createSliderPopup(Context context, AppState appState, ScrollView scrollView, TextView anchorView, int numbers, int jokers) {
        Popup popup = createPopup(context, R.layout.slider_popup);
        SliderPopup slider = new SliderPopup();
        slider.dialog = popup.dialog;
        slider.okButton = popup.view.findViewById(R.id.sliderOkButton);
        slider.firstSeekBar = popup.view.findViewById(R.id.sliderNumbersSeekBar);
        slider.secondSeekBar = popup.view.findViewById(R.id.sliderJokersSeekBar);
        TextView jokersLabel = popup.view.findViewById(R.id.sliderJokersLabel);
        // The numbers bar shows its raw progress and cannot go below numbersToPick. The jokers bar
        // runs from 0 to defaultJokers.
        bindSlider(slider.firstSeekBar, popup.view.findViewById(R.id.sliderNumbersLabel), context.getString(R.string.sliderNumbersLabel),
                0, appState.settings.numbersToPick, appState.screen.defaultNumbers, numbers);
        bindSlider(slider.secondSeekBar, jokersLabel, context.getString(R.string.sliderJokersLabel), 0, 0, appState.screen.defaultJokers, jokers);
        // Without jokers, only the views are hidden; secondSeekBar is still returned to the
        // caller.
        if (!appState.settings.hasJokers) {
            jokersLabel.setVisibility(View.GONE);
            slider.secondSeekBar.setVisibility(View.GONE);
        }
        reveal(scrollView, anchorView);
        slider.dialog.show();
        return slider;
    }

    public static void showNumberCountDialog(Activity activity, AppState appState, View rootView, NumbersStatsCallbacks callbacks,
                                             StatsHelper.NumberStat[] numberStats, CombinationUtils.Selection selection) {
        TextView countView = rootView.findViewById(R.id.selectedNumbersCompinationsColumnNumberCount);
        // For example, with 6 to pick, 8 selected plus standard numbers and 49 stats, this offers
        // 8 counts.
        int max = Math.min(numberStats.length, Math.max(appState.settings.numbersToPick, selection.selectedNumbers.size() + selection.standardNumbers.size()));
        String[] items = new String[max];
        for (int k = 0; k < max; k++) {
            items[k] = format(activity, R.string.numberCountItem, k + 1);
        }
        // The label holds a 1-based count, so 1 is subtracted to get the checked index. Text that
        // is not a number throws NumberFormatException.
        choose(activity, R.string.numberCountTitle, items, Integer.parseInt(countView.getText().toString()) - 1, which -> {
            countView.setText(String.valueOf(which + 1));
            callbacks.refreshCombinations(0, "", which + 1);
        });
    }

    public static void showColumnDetails(Activity activity, String dbName, AppState appState, String drawId, String numbers, String date) {
        List<Integer> column = parseNumbers(numbers);
        List<Integer> drawn = new ArrayList<>();
        // These are the numbers drawn for this draw, in ascending order. An empty result means the
        // draw is not stored.
        for (String[] row : query(activity, dbName, appState, "select draw_number from drawsnumbers where draw_id = ? order by draw_number", drawId)) {
            drawn.add(Integer.valueOf(row[0]));
        }
        ArrayList<PopupItem> items = new ArrayList<>(Arrays.asList(item(activity, R.string.columnDetailsDate, date),
                item(activity, R.string.columnDetailsNumbers, TextUtils.join(", ", column))));
        if (drawn.isEmpty()) {
            items.add(item(activity, R.string.columnDetailsDrawn, activity.getString(R.string.columnDetailsNotDrawn)));
        } else {
            // Matched numbers keep the column's order. Duplicates in the column are counted each
            // time.
            List<Integer> matched = new ArrayList<>(column);
            matched.retainAll(drawn);
            String rank = "-";
            // If several entries have the same number of matches, the last one wins. The rank
            // stays "-" when no entry matches.
            for (Rank r : appState.settings.rankTable) {
                if (r.matches == matched.size()) {
                    rank = r.label;
                }
            }
            items.add(item(activity, R.string.columnDetailsDrawn, TextUtils.join(", ", drawn)));
            items.add(item(activity, R.string.columnDetailsMatched, matched.size() + (matched.isEmpty() ? "" : ": " + TextUtils.join(", ", matched))));
            items.add(item(activity, R.string.columnDetailsRank, rank));
        }
        showInfo(activity, createMessagePopup(activity, null), format(activity, R.string.columnDetailsTitle, drawId), "", items);
    }

    public static Popup createMessagePopup(Context context, Object anchor) {
        return createPopup(context, R.layout.info_popup);
    }

    public static void fillMessagePopup(Context context, AppState appState, String dbName, Popup popup, View.OnClickListener purchaseListener,
                                        String memo, FilterViews.RestoreListener details, boolean billingEnabled) {
        // The upgrade block is shown only when upgradeVersion is above 0.
        if (appState.screen.upgradeVersion > 0) {
            popup.view.findViewById(R.id.upgradeMsgContainer).setVisibility(View.VISIBLE);
            ((TextView) popup.view.findViewById(R.id.popupWindowTvUpgrade)).setText(
                    format(context, R.string.purchaseMsgToUpgradeVersion, appState.screen.upgradeVersion));
            popup.view.findViewById(R.id.popupWindowBtnUpgrade).setOnClickListener(purchaseListener);
        }
        // Passing null items adds no rows, not even the empty placeholder.
        showInfo(context, popup, format(context, R.string.drawInfoTitle, memo), details.getMessage(), null);
    }

    public static Popup createLevelsPopup(Context context, AppState appState, String dbName, Map<Integer, String> jokers, String jokersText,
                                          String drawId, String title, String note, boolean billingEnabled) {
        return showHistory(context, appState, dbName, jokers, false, true,
                format(context, R.string.historyJokersTitle, jokersText), join("\n", drawId, title, note));
    }

    public static Popup createLevelsPopupWithFlag(Context context, AppState appState, String dbName, Map<Integer, String> numbers, boolean inArchive,
                                                  String drawId, String note, String numbersText, String title, boolean billingEnabled) {
        return showHistory(context, appState, dbName, numbers, inArchive, false,
                format(context, inArchive ? R.string.historyInArchiveTitle : R.string.historyInDrawsTitle, numbersText), join("\n", drawId, title, note));
    }

    public static Popup createActionPopup(Context context, AppState appState, String dbName, PopupItemsHolder holder, boolean billingEnabled,
                                          int number, String statsText, String label, boolean isJoker, boolean history) {
        // The query returns one row per draw in id order. The third column is 1 when the number
        // was drawn, because max() over the comparison flags any match in that draw.
        List<String[]> rows = query(context, dbName, appState, "select draw_id, draw_date, max(" + (isJoker ? "draw_number_joker" : "draw_number")
                + " = ?) from " + (isJoker ? "drawsjokers" : "drawsnumbers") + " group by draw_id, draw_date order by draw_id", String.valueOf(number));
        ArrayList<PopupItem> draws = new ArrayList<>();
        // delay counts the draws since the last hit. For example, with hits in draws 2 and 5 of 6:
        // current delay 1, average (1+2)/2 = 1.5, longest 2.
        int hits = 0, delay = 0, delaySum = 0, longest = 0, total = rows.size();
        String last = "-";
        for (String[] row : rows) {
            if ("1".equals(row[2])) {
                last = drawLabel(context, row[0], row[1]);
                // Hits are inserted at the front, so the newest hit comes first.
                draws.add(0, new PopupItem(last, format(context, R.string.numberDelayValue, delay)));
                hits++;
                delaySum += delay;
                longest = Math.max(longest, delay);
                delay = 0;
            } else {
                delay++;
            }
        }
        ArrayList<PopupItem> items = history ? first(draws) : new ArrayList<>(Arrays.asList(
                item(context, R.string.numberAppearances, format(context, R.string.numberAppearancesValue,
                        hits, total, String.format("%.1f", total == 0 ? 0.0 : hits * 100.0 / total))),
                item(context, R.string.numberCurrentDelay, String.valueOf(delay)),
                item(context, R.string.numberAverageDelay, hits == 0 ? "-" : String.format("%.1f", (double) delaySum / hits)),
                item(context, R.string.numberLongestDelay, String.valueOf(Math.max(longest, delay))),
                item(context, R.string.numberLastDrawn, last)));
        // The holder receives the same list that is displayed.
        holder.setItems(items);
        String title = format(context, R.string.numberTitle, String.valueOf(number));
        return showInfo(context, createMessagePopup(context, null), history ? format(context, R.string.numberHistoryTitle, String.valueOf(number)) : title,
                join("\n", statsText, label.equals(title) ? "" : label), items);
    }

    /**
     * The view is inflated without a parent. The dialog has no title bar and is not shown here.
     */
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
        // The wanted numbers are taken from the map values as a set, so duplicates count once.
        Set<Integer> wanted = new HashSet<>(parseNumbers(numbers.values().toString()));
        ArrayList<PopupItem> items = new ArrayList<>();
        Map<PopupItem, Integer> counts = new HashMap<>();
        // Archive rows carry the stored column text. Draw rows carry the joined numbers of each
        // draw. Both are newest first.
        for (String[] row : query(context, dbName, appState, inArchive ? "select draw_id, draw_date, numbers from userarchive order by draw_id desc"
                : "select draw_id, draw_date, group_concat(" + (jokers ? "draw_number_joker" : "draw_number") + ") from "
                + (jokers ? "drawsjokers" : "drawsnumbers") + " group by draw_id, draw_date order by draw_id desc")) {
            List<Integer> shared = parseNumbers(row[2]);
            shared.retainAll(wanted);
            // A row is kept when it shares at least 2 wanted numbers, or 1 when only one number is
            // wanted. For example, wanted {7} keeps any row containing 7. An empty wanted set
            // keeps nothing.
            if (!shared.isEmpty() && shared.size() >= Math.min(2, wanted.size())) {
                if (!inArchive) {
                    // Archive matches keep their stored order; draw matches are sorted.
                    Collections.sort(shared);
                }
                PopupItem item = new PopupItem(drawLabel(context, row[0], row[1]) + (inArchive ? "\n" + row[2] : ""),
                        format(context, R.string.historyShared, shared.size(), wanted.size(), TextUtils.join(", ", shared)));
                counts.put(item, shared.size());
                items.add(item);
            }
        }
        // Rows sharing the most numbers come first. List.sort is stable, so ties stay newest
        // first.
        items.sort((a, b) -> counts.get(b) - counts.get(a));
        return showInfo(context, createMessagePopup(context, null), title, text, first(items));
    }

    private static Popup showInfo(Context context, Popup popup, String title, String text, List<PopupItem> items) {
        ((TextView) popup.view.findViewById(R.id.popupTitle)).setText(title);
        // text must not be null. join never returns null.
        if (text.length() > 0) {
            TextView subtitle = popup.view.findViewById(R.id.popupSubtitle);
            subtitle.setText(text);
            subtitle.setVisibility(View.VISIBLE);
        }
        LinearLayout rows = popup.view.findViewById(R.id.popupItemsContainer);
        // A null list adds no rows. An empty list adds one "nothing to show" row.
        for (PopupItem item : items == null ? Collections.<PopupItem>emptyList() : items.isEmpty()
                ? Collections.singletonList(new PopupItem(context.getString(R.string.popupNothingToShow), "")) : items) {
            View row = LayoutInflater.from(context).inflate(R.layout.info_row, rows, false);
            ((TextView) row.findViewById(R.id.popupItemLabel)).setText(item.label);
            ((TextView) row.findViewById(R.id.popupItemValue)).setText(item.value);
            rows.addView(row);
        }
        popup.view.findViewById(R.id.popupCloseButton).setOnClickListener(v -> popup.dialog.dismiss());
        popup.dialog.show();
        return popup;
    }

    private static void choose(Context context, int titleId, String[] items, int checked, IntConsumer pick) {
        // Tapping a choice dismisses the dialog at once and reports the index; there is no confirm
        // button.
        new AlertDialog.Builder(context).setTitle(titleId).setSingleChoiceItems(items, checked, (dialog, which) -> {
            dialog.dismiss();
            pick.accept(which);
        }).show();
    }

    private static void bindSlider(SeekBar seekBar, TextView label, String pattern, int offset, int min, int max, int value) {
        seekBar.setMax(max);
        // The starting progress is clamped to the range min to max. Here min is a floor inside a
        // bar that starts at 0.
        seekBar.setProgress(Math.max(min, Math.min(value, max)));
        label.setText(MessageFormat.format(pattern, offset + seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging below min snaps back. The snap fires this listener again with min,
                // which then updates the label.
                if (progress < min) {
                    seekBar.setProgress(min);
                } else {
                    // The label shows offset plus progress.
                    label.setText(MessageFormat.format(pattern, offset + progress));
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

    private static void reveal(ScrollView scrollView, View view) {
        if (scrollView != null) {
            Rect rect = new Rect();
            view.getDrawingRect(rect);
            scrollView.offsetDescendantRectToMyCoords(view, rect);
            // This scrolls so the view's top edge is at the top of the scroll view. A null scroll
            // view skips scrolling.
            scrollView.smoothScrollTo(0, rect.top);
        }
    }

    /**
     * args fill the ? placeholders in order. Every column is read as a string, and a null column
     * gives null.
     */
    private static List<String[]> query(Context context, String dbName, AppState appState, String sql, String... args) {
        SQLiteDatabase db = PrefsUtil.openDatabase(context, appState, dbName);
        Cursor cursor = db.rawQuery(sql, args);
        List<String[]> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getString(i);
            }
            rows.add(row);
        }
        cursor.close();
        db.close();
        return rows;
    }

    private static ArrayList<PopupItem> first(List<PopupItem> items) {
        // This returns a new list with at most MAX_ROWS items.
        return new ArrayList<>(items.subList(0, Math.min(MAX_ROWS, items.size())));
    }

    private static PopupItem item(Context context, int labelId, String value) {
        return new PopupItem(context.getString(labelId), value);
    }

    private static String format(Context context, int patternId, Object... args) {
        return MessageFormat.format(context.getString(patternId), args);
    }

    private static String drawLabel(Context context, String drawId, String date) {
        // An empty or null date falls back to just the draw id.
        return date == null || date.length() == 0 ? drawId : format(context, R.string.drawLabel, drawId, date);
    }

    private static List<Integer> parseNumbers(String text) {
        List<Integer> numbers = new ArrayList<>();
        // A null input becomes "null", which has no digits, so the result is an empty list.
        Matcher matcher = Pattern.compile("\\d+").matcher(String.valueOf(text));
        while (matcher.find()) {
            numbers.add(Integer.valueOf(matcher.group()));
        }
        return numbers;
    }

    private static String join(String separator, Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            // Null and empty parts are skipped, and the separator goes only between kept parts.
            // For example, join("\n", "", "A", null, "B") gives "A\nB".
            if (part != null && part.toString().length() > 0) {
                text.append(text.length() == 0 ? "" : separator).append(part);
            }
        }
        return text.toString();
    }
}
