package com.jallevo.educatednumbers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The criteria of the filters drawer (the keys of the suggested-criteria string) and the
 * selections of the generate screen. A column passes when it meets every criterion that is on,
 * measured against the stored draws.
 */
public class FilterCriteria {

    /** Type (b boolean, i int, a int array) and key of every criterion, in drawer order. */
    static final String SPEC = "b:checkSmallBig b:isRelativeSmallBig i:minCountSmallBig "
            + "b:checkOddEven b:isRelativeOddEven i:minCountOddEven "
            + "b:filterDecadesAlloc b:filterDecadesFilterLimits b:isSelectedDecadesRelative a:decadesSelected b:filterDecadesLastAppear i:filterDecadesLastAppearDelay "
            + "b:filterDelayAlloc b:filterDelayAllocFilterLimits b:isSelectedDelayAllocRelative a:delayAllocSelected b:filterDelayAllocLastAppear i:filterDelayAllocationLastAppearDelay "
            + "b:filterTotalAlloc b:filterTotalAllocFilterLimits b:isSelectedTotalAllocRelative a:totalAllocSelected b:filterTotalAllocLastAppear i:filterTotalAllocationLastAppearDelay "
            + "b:filterNumbersSummmaries b:filterNumbersSumFilterLimits b:filterNumbersSumInclude b:filterNumbersSumLastAppear i:minNumbersSum i:maxNumbersSum i:filterNumbersSumLastAppearDelay "
            + "b:filterDelaySummmaries b:filterDelaySumFilterLimits b:filterDelaySumInclude b:filterDelaySumLastAppear i:minDelaySum i:maxDelaySum i:filterDelaySumLastAppearDelay "
            + "b:filterTotalSummmaries b:filterTotalSumFilterLimits b:filterTotalSumInclude b:filterTotalSumLastAppear i:minTotalSum i:maxTotalSum i:filterTotalSumLastAppearDelay "
            + "b:totalsSumAppearCountFilter i:totalsSumAppearCountValue "
            + "b:filterDiffrenceSummmaries b:filterDiffrenceSumFilterLimits b:filterDiffrenceSumInclude b:filterDiffrenceSumLastAppear i:minDiffrenceSum i:maxDiffrenceSum i:filterDiffrenceSumLastAppearDelay "
            + "b:filterDigitsLastAppear b:filterEndingDigitsLastAppear i:filterDigitsLastAppearDelay i:filterEndingDigitsLastAppearDelay "
            + "b:couplesFilter b:couplesTotalAppearFilter b:couplesTotalAppearIncludeFilter i:couplesTotalAppearMinValue i:couplesTotalAppearMaxValue "
            + "b:couplesDelayAppearFilter b:couplesDelayAppearIncludeFilter i:couplesDelayAppearMinValue i:couplesDelayAppearMaxValue "
            + "b:filterConsecutiveNumbersCount b:filterConsecutiveNumbersCountGroup i:consecutiveNumbersCountSelected i:consecutiveNumbersCountGroupSelected "
            + "b:filterCommonNumbersCountSelectedValues b:filterCommonNumbers i:seekBarCommonNumbersCountSelectedValue b:filterCommonNumbersDelaySelectedValues i:seekBarCommonNumbersDelaySelectedValue "
            + "b:filterSmallBigJoker b:isRelativeSmallBigJoker b:filterOddEvenJoker b:isRelativeOddEvenJoker i:smallJokersSelected i:oddJokersSelected "
            + "b:oddEvenAllocationFilter b:oddEvenAllocLimitsFilter a:oddEvenAllocLimitsValues b:oddEvenAllocLastAppearDelayFilter i:oddEvenAllocLastAppearDelayValue";

    static final LinkedHashMap<String, Character> TYPES = new LinkedHashMap<>();

    static {
        for (String s : SPEC.split(" ")) {
            TYPES.put(s.substring(2), s.charAt(0));
        }
    }

    /** Groups of the delay and total allocations (numbers ranked by delay / by appearances). */
    static final int ALLOC_GROUPS = 5;
    /** Odd/even allocations that can be excluded (0..9 odd numbers). */
    static final int ODD_EVEN_PATTERNS = 10;

    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    final int numbersCount, numbersToPick, jokersCount, jokersToPick;

    /** Column sizes the criteria were read for. */
    public int numbersToGenerate, jokersToGenerate;

    /** The draw the columns are meant for; 0 for the next draw. */
    public int drawId;
    public GenerateResult generateResult;

    /** Selections of the generate screen, enforced by the generator. */
    public ArrayList<Integer> selectedNumbers, excludedNumbers, standardNumbers, selectedJokers, excludedJokers;
    public int numbersToFind;
    public boolean limitedByStandard;

    private History history;
    private int[] rankedDelays, delayRanks, rankedTotals, totalRanks;

    public FilterCriteria(AppState appState) {
        numbersCount = appState.settings.numbersCount;
        numbersToPick = appState.settings.numbersToPick;
        jokersCount = appState.settings.jokersCount;
        jokersToPick = appState.settings.jokersToPick;
        numbersToGenerate = appState.settings.maxNumbers;
        jokersToGenerate = appState.settings.maxJokers;
        for (Map.Entry<String, Character> e : TYPES.entrySet()) {
            char t = e.getValue();
            values.put(e.getKey(), t == 'b' ? (Object) Boolean.FALSE : t == 'i' ? (Object) 0 : new int[arrayLength(e.getKey())]);
        }
    }

    int arrayLength(String key) {
        if (key.equals("decadesSelected")) return (numbersCount - 1) / 10 + 1;
        if (key.equals("oddEvenAllocLimitsValues")) return ODD_EVEN_PATTERNS;
        return ALLOC_GROUPS;
    }

    boolean on(String key) {
        return (Boolean) values.get(key);
    }

    int val(String key) {
        return (Integer) values.get(key);
    }

    int[] arr(String key) {
        return (int[]) values.get(key);
    }

    String toJson(boolean withCounts) {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                Object v = e.getValue();
                if (v instanceof int[]) {
                    JSONArray a = new JSONArray();
                    for (int x : (int[]) v) a.put(x);
                    v = a;
                }
                o.put(e.getKey(), v);
            }
            if (withCounts) {
                o.put("numbersToGenerate", numbersToGenerate);
                o.put("jokersToGenerate", jokersToGenerate);
            }
        } catch (JSONException e) {
            PrefsUtil.logError("FilterCriteria toJson", e.toString());
        }
        return o.toString();
    }

    /** Takes every known key of the string; unknown keys are ignored, missing ones keep their value. */
    void readJson(String json, boolean withCounts) {
        if (json == null || json.length() == 0) return;
        try {
            JSONObject o = new JSONObject(json);
            for (Map.Entry<String, Character> e : TYPES.entrySet()) {
                String k = e.getKey();
                if (!o.has(k)) continue;
                if (e.getValue() == 'b') values.put(k, o.getBoolean(k));
                else if (e.getValue() == 'i') values.put(k, o.getInt(k));
                else {
                    JSONArray a = o.getJSONArray(k);
                    int[] t = arr(k);
                    for (int i = 0; i < t.length; i++) t[i] = i < a.length() ? a.getInt(i) : 0;
                }
            }
            if (withCounts && o.has("numbersToGenerate")) {
                numbersToGenerate = o.getInt("numbersToGenerate");
                jokersToGenerate = o.optInt("jokersToGenerate", jokersToGenerate);
            }
        } catch (JSONException e) {
            PrefsUtil.logError("FilterCriteria readJson", e.toString());
        }
    }

    private String signature() {
        return toJson(true) + drawId + selectedNumbers + excludedNumbers + standardNumbers + selectedJokers + excludedJokers
                + numbersToFind + limitedByStandard;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilterCriteria && signature().equals(((FilterCriteria) o).signature());
    }

    @Override
    public int hashCode() {
        return signature().hashCode();
    }

    private int relative(int value, boolean relative, int n, int base) {
        return relative && base > 0 ? value * n / base : value;
    }

    /**
     * True when the column (sorted numbers 1..numbersCount) passes every criterion that is on.
     * delays[n] / totals[n]: draws since n last came out (0 = in the newest draw) and times it
     * came out; draws: the stored draws, newest first, each sorted. Allocation, digit and
     * odd/even appearance rules apply to columns of the drawn size only; sums of larger columns
     * are scaled to the drawn size.
     */
    public boolean accepts(int[] column, int[] delays, int[] totals, List<int[]> draws) {
        int n = column.length;
        if (n == 0) return true;
        if (history == null || history.source != draws || history.size != draws.size()) {
            history = new History(draws, numbersCount);
        }
        History h = history;
        if (rankedDelays != delays) {
            delayRanks = History.ranks(delays, false);
            rankedDelays = delays;
        }
        if (rankedTotals != totals) {
            totalRanks = History.ranks(totals, true);
            rankedTotals = totals;
        }
        boolean drawSize = n == numbersToPick;

        int small = 0, odd = 0;
        for (int x : column) {
            if (x <= numbersCount / 2) small++;
            if (x % 2 == 1) odd++;
        }
        if (on("checkSmallBig") && Math.min(small, n - small) < relative(val("minCountSmallBig"), on("isRelativeSmallBig"), n, numbersToPick)) return false;
        if (on("checkOddEven") && Math.min(odd, n - odd) < relative(val("minCountOddEven"), on("isRelativeOddEven"), n, numbersToPick)) return false;

        if (!allocation("Decades", "filterDecadesAlloc", "filterDecadesLastAppearDelay", "decadesSelected", h.decades(column), History.K_DECADES, drawSize, h)) return false;
        if (!allocation("DelayAlloc", "filterDelayAlloc", "filterDelayAllocationLastAppearDelay", "delayAllocSelected", History.groups(column, delayRanks), History.K_DELAY_ALLOC, drawSize, h)) return false;
        if (!allocation("TotalAlloc", "filterTotalAlloc", "filterTotalAllocationLastAppearDelay", "totalAllocSelected", History.groups(column, totalRanks), History.K_TOTAL_ALLOC, drawSize, h)) return false;

        int nSum = 0, dSum = 0, tSum = 0;
        for (int x : column) {
            nSum += x;
            dSum += delays[x];
            tSum += totals[x];
        }
        int diff = h.size > 0 ? History.difference(column, h.draws[h.size - 1]) : 0;
        if (!sum("Numbers", nSum * numbersToPick / n, History.K_NUMBERS_SUM, h)) return false;
        if (!sum("Delay", dSum * numbersToPick / n, History.K_DELAY_SUM, h)) return false;
        if (!sum("Total", tSum * numbersToPick / n, History.K_TOTAL_SUM, h)) return false;
        if (on("filterTotalSummmaries") && on("totalsSumAppearCountFilter")
                && h.count(History.K_TOTAL_SUM, tSum * numbersToPick / n) < val("totalsSumAppearCountValue")) return false;
        if (!sum("Diffrence", diff * numbersToPick / n, History.K_DIFFERENCE_SUM, h)) return false;

        if (drawSize && on("filterDigitsLastAppear") && h.lastAppear(History.K_DIGITS, History.digits(column, false)) > val("filterDigitsLastAppearDelay")) return false;
        if (drawSize && on("filterEndingDigitsLastAppear") && h.lastAppear(History.K_ENDINGS, History.digits(column, true)) > val("filterEndingDigitsLastAppearDelay")) return false;

        if (on("couplesFilter")) {
            long pairs = (long) n * (n - 1);
            long scale = (long) numbersToPick * (numbersToPick - 1);
            int[] c = h.couples(column);
            if (on("couplesTotalAppearFilter") && !range((int) (c[0] * scale / pairs), "couplesTotalAppearMinValue", "couplesTotalAppearMaxValue", "couplesTotalAppearIncludeFilter")) return false;
            if (on("couplesDelayAppearFilter") && !range((int) (c[1] * scale / pairs), "couplesDelayAppearMinValue", "couplesDelayAppearMaxValue", "couplesDelayAppearIncludeFilter")) return false;
        }

        int[] cons = History.consecutive(column);
        if (on("filterConsecutiveNumbersCount") && cons[0] > val("consecutiveNumbersCountSelected")) return false;
        if (on("filterConsecutiveNumbersCountGroup") && cons[1] > val("consecutiveNumbersCountGroupSelected")) return false;

        if (on("filterCommonNumbers") && on("filterCommonNumbersCountSelectedValues")) {
            int depth = on("filterCommonNumbersDelaySelectedValues") ? val("seekBarCommonNumbersDelaySelectedValue") : h.size;
            if (h.maxCommon(History.mask(column), h.size, depth) > val("seekBarCommonNumbersCountSelectedValue")) return false;
        }

        if (on("oddEvenAllocationFilter")) {
            int[] excluded = arr("oddEvenAllocLimitsValues");
            if (on("oddEvenAllocLimitsFilter") && odd < excluded.length && excluded[odd] != 0) return false;
            if (drawSize && on("oddEvenAllocLastAppearDelayFilter") && h.lastAppear(History.K_ODD_EVEN, odd) > val("oddEvenAllocLastAppearDelayValue")) return false;
        }
        return true;
    }

    /** True when the jokers of a column pass the joker small/big and odd/even criteria that are on. */
    public boolean acceptsJokers(int[] jokers) {
        int small = 0, odd = 0;
        for (int x : jokers) {
            if (x <= jokersCount / 2) small++;
            if (x % 2 == 1) odd++;
        }
        int n = jokers.length;
        if (on("filterSmallBigJoker") && small != relative(val("smallJokersSelected"), on("isRelativeSmallBigJoker"), n, jokersToPick)) return false;
        return !(on("filterOddEvenJoker") && odd != relative(val("oddJokersSelected"), on("isRelativeOddEvenJoker"), n, jokersToPick));
    }

    private boolean allocation(String name, String masterKey, String delayKey, String selectedKey, int[] counts, int feature, boolean drawSize, History h) {
        if (!on(masterKey)) return true;
        if (on("filter" + name + "FilterLimits")) {
            int[] selected = arr(selectedKey).clone();
            int[] c = counts.clone();
            if (on("isSelected" + name + "Relative")) {
                History.sortDescending(selected);
                History.sortDescending(c);
            }
            for (int g = 0; g < Math.min(c.length, selected.length); g++) {
                if (c[g] < selected[g]) return false;
            }
        }
        return !(drawSize && on("filter" + name + "LastAppear") && h.lastAppear(feature, History.code(counts)) > val(delayKey));
    }

    private boolean sum(String name, int value, int feature, History h) {
        if (!on("filter" + name + "Summmaries")) return true;
        if (on("filter" + name + "SumFilterLimits") && !range(value, "min" + name + "Sum", "max" + name + "Sum", "filter" + name + "SumInclude")) return false;
        return !(on("filter" + name + "SumLastAppear") && h.lastAppear(feature, h.sumClass(feature, value)) > val("filter" + name + "SumLastAppearDelay"));
    }

    private boolean range(int value, String minKey, String maxKey, String includeKey) {
        boolean inside = value >= val(minKey) && value <= val(maxKey);
        return inside == on(includeKey);
    }

    /** Stored draws before drawId (all when 0), newest first, each sorted. */
    static List<int[]> readDraws(SQLiteDatabase db, int drawId) {
        Cursor c = db.rawQuery("select cast(draw_id as integer) id, cast(draw_number as integer) n from drawsnumbers"
                + " where cast(?1 as integer) = 0 or cast(draw_id as integer) < cast(?1 as integer) order by id desc, n", new String[]{String.valueOf(drawId)});
        List<int[]> draws = new ArrayList<>();
        int currentId = Integer.MIN_VALUE;
        ArrayList<Integer> numbers = new ArrayList<>();
        while (c.moveToNext()) {
            if (c.getInt(0) != currentId && !numbers.isEmpty()) {
                draws.add(toArray(numbers));
                numbers.clear();
            }
            currentId = c.getInt(0);
            numbers.add(c.getInt(1));
        }
        if (!numbers.isEmpty()) draws.add(toArray(numbers));
        c.close();
        return draws;
    }

    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    /**
     * The draws replayed oldest first: for every draw the allocations, digit shapes, odd count
     * and sums it had against the numbers' delays and appearances before it, where each value
     * was last seen, and the couples' appearance counts.
     */
    static final class History {
        static final int K_DECADES = 0, K_DELAY_ALLOC = 1, K_TOTAL_ALLOC = 2, K_DIGITS = 3, K_ENDINGS = 4, K_ODD_EVEN = 5,
                K_NUMBERS_SUM = 6, K_DELAY_SUM = 7, K_TOTAL_SUM = 8, K_DIFFERENCE_SUM = 9, FEATURES = 10;
        /** Classes a sum's observed range is split into when sums are matched. */
        static final int SUM_CLASSES = 10;

        final List<int[]> source;
        final int size, numbersCount;
        /** Oldest first. */
        final int[][] draws;
        final long[] masks;
        /**
         * Per feature and draw: the value (sums) or code (shapes), -1 when unknown. Appearance
         * sums grow with the draws, so they are scaled to the number of draws now stored.
         */
        final long[][] values;
        /** Per feature and draw: draws since the same value/class came before, -1 when never. */
        final int[][] gaps;
        /** Per draw: the couples' appearance sum and delay sum before it. */
        final int[][] couples;
        final int[] delay, total, width, minValue, maxValue;
        final int[][] pairCount, pairLast;
        final HashMap<Long, Integer> last = new HashMap<>();
        final HashMap<Long, Integer> counts = new HashMap<>();

        History(List<int[]> newestFirst, int numbersCount) {
            source = newestFirst;
            size = newestFirst.size();
            this.numbersCount = numbersCount;
            draws = new int[size][];
            masks = new long[size];
            for (int i = 0; i < size; i++) {
                draws[i] = newestFirst.get(size - 1 - i);
                masks[i] = mask(draws[i]);
            }
            values = new long[FEATURES][size];
            gaps = new int[FEATURES][size];
            couples = new int[2][size];
            delay = new int[numbersCount + 1];
            total = new int[numbersCount + 1];
            pairCount = new int[numbersCount + 1][numbersCount + 1];
            pairLast = new int[numbersCount + 1][numbersCount + 1];
            for (int[] row : pairLast) Arrays.fill(row, -1);
            width = new int[FEATURES];
            minValue = new int[FEATURES];
            maxValue = new int[FEATURES];
            Arrays.fill(minValue, Integer.MAX_VALUE);
            Arrays.fill(maxValue, Integer.MIN_VALUE);

            for (int t = 0; t < size; t++) {
                int[] d = draws[t];
                values[K_DECADES][t] = code(decades(d));
                values[K_DELAY_ALLOC][t] = code(groups(d, ranks(delay, false)));
                values[K_TOTAL_ALLOC][t] = code(groups(d, ranks(total, true)));
                values[K_DIGITS][t] = digits(d, false);
                values[K_ENDINGS][t] = digits(d, true);
                int odd = 0, nSum = 0, dSum = 0, tSum = 0;
                for (int x : d) {
                    if (x % 2 == 1) odd++;
                    nSum += x;
                    dSum += delay[x];
                    tSum += total[x];
                }
                values[K_ODD_EVEN][t] = odd;
                values[K_NUMBERS_SUM][t] = nSum;
                values[K_DELAY_SUM][t] = dSum;
                values[K_TOTAL_SUM][t] = t > 0 ? (long) tSum * size / t : -1;
                values[K_DIFFERENCE_SUM][t] = t > 0 ? difference(d, draws[t - 1]) : -1;
                int[] c = couplesAt(d, t);
                couples[0][t] = t > 0 ? (int) ((long) c[0] * size / t) : 0;
                couples[1][t] = c[1];

                for (int x = 1; x <= numbersCount; x++) delay[x]++;
                for (int i = 0; i < d.length; i++) {
                    delay[d[i]] = 0;
                    total[d[i]]++;
                    for (int j = i + 1; j < d.length; j++) {
                        pairCount[d[i]][d[j]]++;
                        pairLast[d[i]][d[j]] = t;
                    }
                }
            }
            for (int f = K_NUMBERS_SUM; f < FEATURES; f++) {
                for (int t = 0; t < size; t++) {
                    if (values[f][t] < 0) continue;
                    minValue[f] = Math.min(minValue[f], (int) values[f][t]);
                    maxValue[f] = Math.max(maxValue[f], (int) values[f][t]);
                }
                width[f] = minValue[f] > maxValue[f] ? 1 : Math.max(1, (maxValue[f] - minValue[f]) / SUM_CLASSES);
            }
            for (int f = 0; f < FEATURES; f++) {
                for (int t = 0; t < size; t++) {
                    if (values[f][t] < 0) {
                        gaps[f][t] = -1;
                        continue;
                    }
                    long key = key(f, f >= K_NUMBERS_SUM ? sumClass(f, (int) values[f][t]) : values[f][t]);
                    Integer before = last.get(key);
                    gaps[f][t] = before == null ? -1 : t - before - 1;
                    last.put(key, t);
                    Integer n = counts.get(key);
                    counts.put(key, n == null ? 1 : n + 1);
                }
            }
        }

        private static long key(int feature, long code) {
            return ((long) feature << 56) ^ code;
        }

        long sumClass(int feature, int value) {
            return Math.floorDiv(value, width[feature]);
        }

        /** Draws since the value last came (0 = in the newest draw); Integer.MAX_VALUE when never. */
        int lastAppear(int feature, long code) {
            Integer t = last.get(key(feature, code));
            return t == null ? Integer.MAX_VALUE : size - 1 - t;
        }

        int count(int feature, int value) {
            Integer n = counts.get(key(feature, sumClass(feature, value)));
            return n == null ? 0 : n;
        }

        /** Most numbers the column shares with one of the depth draws before draw index end. */
        int maxCommon(long columnMask, int end, int depth) {
            int most = 0;
            for (int t = Math.max(0, end - depth); t < end; t++) {
                most = Math.max(most, Long.bitCount(columnMask & masks[t]));
            }
            return most;
        }

        /** {sum of the couples' appearances, sum of the couples' delays} against all draws. */
        int[] couples(int[] column) {
            return couplesAt(column, size);
        }

        private int[] couplesAt(int[] column, int t) {
            int appear = 0, delays = 0;
            for (int i = 0; i < column.length; i++) {
                for (int j = i + 1; j < column.length; j++) {
                    int a = Math.min(column[i], column[j]), b = Math.max(column[i], column[j]);
                    appear += pairCount[a][b];
                    delays += pairLast[a][b] < 0 ? t : t - 1 - pairLast[a][b];
                }
            }
            return new int[]{appear, delays};
        }

        int[] decades(int[] column) {
            int[] c = new int[(numbersCount - 1) / 10 + 1];
            for (int x : column) c[(x - 1) / 10]++;
            return c;
        }

        /** rank[n]: position of n when the numbers are ordered by value (descending when asked). */
        static int[] ranks(int[] byNumber, boolean descending) {
            Integer[] order = new Integer[byNumber.length - 1];
            for (int i = 0; i < order.length; i++) order[i] = i + 1;
            Arrays.sort(order, (a, b) -> byNumber[a] != byNumber[b]
                    ? (descending ? byNumber[b] - byNumber[a] : byNumber[a] - byNumber[b]) : a - b);
            int[] rank = new int[byNumber.length];
            for (int i = 0; i < order.length; i++) rank[order[i]] = i;
            return rank;
        }

        static int[] groups(int[] column, int[] rank) {
            int[] c = new int[ALLOC_GROUPS];
            for (int x : column) c[rank[x] * ALLOC_GROUPS / (rank.length - 1)]++;
            return c;
        }

        /** Shape of the digits (or of the ending digits): the digit counts, largest first. */
        static long digits(int[] column, boolean endings) {
            int[] c = new int[10];
            for (int x : column) {
                c[x % 10]++;
                if (!endings && x >= 10) c[(x / 10) % 10]++;
            }
            sortDescending(c);
            return code(c);
        }

        static int difference(int[] column, int[] previous) {
            int d = 0;
            for (int i = 0; i < column.length; i++) {
                d += Math.abs(column[i] - previous[i * previous.length / column.length]);
            }
            return d;
        }

        /** {consecutive couples, runs of consecutive numbers}. */
        static int[] consecutive(int[] column) {
            int pairs = 0, runs = 0;
            for (int i = 0; i + 1 < column.length; i++) {
                if (column[i + 1] == column[i] + 1) {
                    pairs++;
                    if (i == 0 || column[i] != column[i - 1] + 1) runs++;
                }
            }
            return new int[]{pairs, runs};
        }

        static long mask(int[] column) {
            long m = 0;
            for (int x : column) m |= 1L << x;
            return m;
        }

        static long code(int[] counts) {
            long c = 0;
            for (int x : counts) c = c * 32 + Math.min(x, 31);
            return c;
        }

        static void sortDescending(int[] a) {
            Arrays.sort(a);
            for (int i = 0; i < a.length / 2; i++) {
                int t = a[i];
                a[i] = a[a.length - 1 - i];
                a[a.length - 1 - i] = t;
            }
        }
    }
}
