/*
 * Decides whether a generated column of numbers, and separately a set of jokers, passes a
 * configurable list of filters measured against past draws. The settings live in one ordered map
 * whose keys and types come from SPEC. toJson and readJson persist that map, and equals and
 * hashCode compare it together with the draw and selection fields. readDraws loads past draws
 * newest first. accepts replays them once into a History, cached until a different list or size is
 * passed, which records per feature the code each draw produced, when it last came and how often;
 * each filter then compares the column's own code or sum against those records.
 */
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

public class FilterCriteria {

    // Type (b boolean, i int, a int array) and key of every criterion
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
        // Each token is "type:key", so substring(2) is the key and charAt(0) the type; the
        // LinkedHashMap keeps SPEC order, which fixes the order of values and of the JSON keys.
        for (String s : SPEC.split(" ")) TYPES.put(s.substring(2), s.charAt(0));
    }

    // Name, first check box and draws key of the allocations (features K_DECADES..K_TOTAL_ALLOC)
    static final String[][] ALLOCATIONS = {{"Decades", "filterDecadesAlloc", "filterDecadesLastAppearDelay"},
            {"DelayAlloc", "filterDelayAlloc", "filterDelayAllocationLastAppearDelay"},
            {"TotalAlloc", "filterTotalAlloc", "filterTotalAllocationLastAppearDelay"}};
    /**
     * SUMS follows the feature order K_NUMBERS_SUM..K_DIFFERENCE_SUM, and COUPLES the order of the
     * two results of couplesAt; both supply key prefixes spelled as in SPEC.
     */
    static final String[] SUMS = {"Numbers", "Delay", "Total", "Diffrence"}, COUPLES = {"couplesTotalAppear", "couplesDelayAppear"};
    /**
     * ALLOC_GROUPS is the number of delay and total rank groups and the default array length;
     * ODD_EVEN_PATTERNS is the length of oddEvenAllocLimitsValues, indexed by odd count.
     */
    static final int ALLOC_GROUPS = 5, ODD_EVEN_PATTERNS = 10;

    /**
     * One entry per SPEC key, in SPEC order, holding a Boolean, an Integer or an int[]; arrays are
     * filled in place by readJson, so arr returns the live array and allocation clones it before
     * sorting.
     */
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    final int numbersCount, numbersToPick, jokersCount, jokersToPick;

    public int numbersToGenerate, jokersToGenerate;
    public int drawId;
    public GenerateResult generateResult;
    public ArrayList<Integer> selectedNumbers, excludedNumbers, standardNumbers, selectedJokers, excludedJokers;
    public int numbersToFind;
    public boolean limitedByStandard;

    /**
     * History is rebuilt from the draws passed to accepts; rankedDelays and rankedTotals remember
     * the arrays the cached ranks were computed from.
     */
    private History history;
    private int[] rankedDelays, delayRanks, rankedTotals, totalRanks;

    public FilterCriteria(AppState appState) {
        AppState.FilterSettings s = appState.settings;
        numbersCount = s.numbersCount;
        numbersToPick = s.numbersToPick;
        jokersCount = s.jokersCount;
        jokersToPick = s.jokersToPick;
        numbersToGenerate = s.maxNumbers;
        jokersToGenerate = s.maxJokers;
        for (Map.Entry<String, Character> e : TYPES.entrySet()) {
            String k = e.getKey();
            // Defaults are false, 0, or a zeroed array: decadesSelected gets one slot per decade,
            // oddEvenAllocLimitsValues ODD_EVEN_PATTERNS slots, and every other array ALLOC_GROUPS
            // slots.
            values.put(k, e.getValue() == 'b' ? (Object) false : e.getValue() == 'i' ? (Object) 0 : new int[k.equals("decadesSelected")
                    ? decadeCount(numbersCount) : k.equals("oddEvenAllocLimitsValues") ? ODD_EVEN_PATTERNS : ALLOC_GROUPS]);
        }
    }

    static int decadeCount(int numbersCount) {
        // Numbers 1-10 fall in decade 0, 11-20 in decade 1 and so on, so 49 gives 48/10+1 = 5
        // decades and 51 gives 6.
        return (numbersCount - 1) / 10 + 1;
    }

    /**
     * The key must be one SPEC declares with type b; an unknown key yields null, which throws
     * NullPointerException on unboxing, as in val.
     */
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
                // Arrays are wrapped in a JSONArray; booleans and ints go in as their boxed
                // values.
                o.put(e.getKey(), e.getValue() instanceof int[] ? new JSONArray(e.getValue()) : e.getValue());
            }
            if (withCounts) o.put("numbersToGenerate", numbersToGenerate).put("jokersToGenerate", jokersToGenerate);
        } catch (JSONException e) {
            PrefsUtil.logError("FilterCriteria toJson", e.toString());
        }
        return o.toString();
    }

    /**
     * Null or empty input leaves every setting as it was.
     */
    void readJson(String json, boolean withCounts) {
        if (json == null || json.isEmpty()) return;
        try {
            JSONObject o = new JSONObject(json);
            for (Map.Entry<String, Object> e : values.entrySet()) {
                String k = e.getKey();
                // Keys missing from the JSON keep their current value.
                if (!o.has(k)) continue;
                if (e.getValue() instanceof int[]) {
                    JSONArray a = o.getJSONArray(k);
                    int[] t = (int[]) e.getValue();
                    // The array keeps its own length: stored elements beyond it are ignored, and
                    // missing ones become 0 through optInt.
                    for (int i = 0; i < t.length; i++) t[i] = a.optInt(i);
                } else {
                    // getBoolean or getInt throws on a wrong type; the catch below then ends the
                    // loop, leaving earlier keys updated and later ones untouched.
                    e.setValue(e.getValue() instanceof Boolean ? (Object) o.getBoolean(k) : o.getInt(k));
                }
            }
            if (withCounts) {
                numbersToGenerate = o.optInt("numbersToGenerate", numbersToGenerate);
                jokersToGenerate = o.optInt("jokersToGenerate", jokersToGenerate);
            }
        } catch (JSONException e) {
            PrefsUtil.logError("FilterCriteria readJson", e.toString());
        }
    }

    /**
     * Concatenates the settings JSON, with counts, and every selection field, so two criteria are
     * equal when all of these print the same; null lists print as "null", and generateResult and
     * the cached History play no part.
     */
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
        // Built from the same signature as equals, so equal criteria share a hash.
        return signature().hashCode();
    }

    private int scaled(String key, String relativeKey, int n, int base) {
        // Scales a count set for a full draw of base numbers to a column of n, truncating: a
        // minimum of 2 with n = 10 and base 6 becomes 2*10/6 = 3. With the relative flag off, or
        // base 0, the value is used as set.
        return on(relativeKey) && base > 0 ? val(key) * n / base : val(key);
    }

    /**
     * so[0] counts small numbers, those up to count/2, and so[1] odd ones; with count 49 the
     * column {3, 24, 25, 40} gives 2 small (3, 24) and 2 odd (3, 25).
     */
    static int[] smallOdd(int[] numbers, int count) {
        int[] so = new int[2];
        for (int x : numbers) {
            if (x <= count / 2) so[0]++;
            so[1] += x % 2;
        }
        return so;
    }

    // delays[n] / totals[n]: draws since n came out and times it came out; draws: newest first, each sorted
    public boolean accepts(int[] column, int[] delays, int[] totals, List<int[]> draws) {
        int n = column.length;
        // An empty column passes every filter.
        if (n == 0) return true;
        // The cache is keyed on list identity and size, so appending to the same list also forces
        // a rebuild.
        if (history == null || history.source != draws || history.size != draws.size()) history = new History(draws, numbersCount);
        History h = history;
        // Compared by reference: ranks are recomputed only when a different array object is
        // passed, not when the same array's contents change.
        if (rankedDelays != delays) delayRanks = History.ranks(rankedDelays = delays, false);
        if (rankedTotals != totals) totalRanks = History.ranks(rankedTotals = totals, true);
        // Last-appearance checks run only for full-size columns, whose codes are comparable with
        // those of past draws.
        boolean drawSize = n == numbersToPick;

        int[] so = smallOdd(column, numbersCount);
        String[] halves = {"SmallBig", "OddEven"};
        for (int k = 0; k < 2; k++) {
            // The smaller side must reach the minimum: with n = 6 and one small number, min(1, 5)
            // = 1 fails a minimum of 2.
            if (on("check" + halves[k]) && Math.min(so[k], n - so[k]) < scaled("minCount" + halves[k], "isRelative" + halves[k], n, numbersToPick)) return false;
        }
        // Order matches ALLOCATIONS and the indexes K_DECADES..K_TOTAL_ALLOC, so k doubles as the
        // feature passed to allocation.
        int[][] counts = {h.decades(column), History.groups(column, delayRanks), History.groups(column, totalRanks)};
        for (int k = 0; k < counts.length; k++) {
            if (!allocation(ALLOCATIONS[k], counts[k], k, drawSize, h)) return false;
        }

        // The difference is taken against h.draws[h.size - 1], the newest draw, and is 0 when
        // there is no history.
        int[] sums = {0, 0, 0, h.size > 0 ? History.difference(column, h.draws[h.size - 1]) : 0};
        for (int x : column) {
            sums[0] += x;
            sums[1] += delays[x];
            sums[2] += totals[x];
        }
        for (int k = 0; k < sums.length; k++) {
            // Each sum is scaled to a full draw first, so eight numbers summing to 200 with
            // numbersToPick 6 count as 200*6/8 = 150; feature K_NUMBERS_SUM + k relies on SUMS
            // having the same order.
            if (!sum(SUMS[k], sums[k] * numbersToPick / n, History.K_NUMBERS_SUM + k, h)) return false;
        }
        // The column's total-sum class must already have come at least totalsSumAppearCountValue
        // times in the history.
        if (on("filterTotalSummmaries") && on("totalsSumAppearCountFilter")
                && h.count(History.K_TOTAL_SUM, sums[2] * numbersToPick / n) < val("totalsSumAppearCountValue")) return false;

        if (drawSize && (late(h, "filterDigitsLastAppear", History.K_DIGITS, History.digits(column, false), "filterDigitsLastAppearDelay")
                || late(h, "filterEndingDigitsLastAppear", History.K_ENDINGS, History.digits(column, true), "filterEndingDigitsLastAppearDelay"))) return false;

        if (on("couplesFilter")) {
            // Pair sums grow with n(n-1), so they are rescaled to a full draw's
            // numbersToPick(numbersToPick-1): n = 8 with 6 to pick turns 112 into 112*30/56 = 60.
            // The longs keep the product from overflowing int.
            long pairs = (long) n * (n - 1), scale = (long) numbersToPick * (numbersToPick - 1);
            // Measured at h.size, so the pair tables include every past draw.
            int[] c = h.couplesAt(column, h.size);
            for (int k = 0; k < COUPLES.length; k++) {
                String name = COUPLES[k];
                if (on(name + "Filter") && !range((int) (c[k] * scale / pairs), name + "MinValue", name + "MaxValue", name + "IncludeFilter")) return false;
            }
        }

        int[] cons = History.consecutive(column);
        // cons[0] is the number of +1 steps and cons[1] the number of runs; see consecutive.
        if (on("filterConsecutiveNumbersCount") && cons[0] > val("consecutiveNumbersCountSelected")) return false;
        if (on("filterConsecutiveNumbersCountGroup") && cons[1] > val("consecutiveNumbersCountGroupSelected")) return false;

        if (on("filterCommonNumbers") && on("filterCommonNumbersCountSelectedValues")) {
            // Without the delay option the whole history is searched.
            int depth = on("filterCommonNumbersDelaySelectedValues") ? val("seekBarCommonNumbersDelaySelectedValue") : h.size;
            if (h.maxCommon(History.mask(column), h.size, depth) > val("seekBarCommonNumbersCountSelectedValue")) return false;
        }

        int odd = so[1];
        int[] excluded = arr("oddEvenAllocLimitsValues");
        // A non-zero entry at index odd excludes that odd count outright; counts at or beyond the
        // array length are not excluded this way.
        return !(on("oddEvenAllocationFilter") && (on("oddEvenAllocLimitsFilter") && odd < excluded.length && excluded[odd] != 0
                || drawSize && late(h, "oddEvenAllocLastAppearDelayFilter", History.K_ODD_EVEN, odd, "oddEvenAllocLastAppearDelayValue")));
    }

    /**
     * Unlike accepts, the joker filters demand an exact count, scaled by jokersToPick when
     * relative.
     */
    public boolean acceptsJokers(int[] jokers) {
        int[] so = smallOdd(jokers, jokersCount);
        int n = jokers.length;
        return !(on("filterSmallBigJoker") && so[0] != scaled("smallJokersSelected", "isRelativeSmallBigJoker", n, jokersToPick)
                || on("filterOddEvenJoker") && so[1] != scaled("oddJokersSelected", "isRelativeOddEvenJoker", n, jokersToPick));
    }

    private boolean late(History h, String onKey, int feature, long code, String delayKey) {
        // lastAppear is Integer.MAX_VALUE for a code never seen, so such a code is late for any
        // delay below that; otherwise a code last seen 7 draws ago fails a delay of 5.
        return on(onKey) && h.lastAppear(feature, code) > val(delayKey);
    }

    private boolean allocation(String[] names, int[] counts, int feature, boolean drawSize, History h) {
        String name = names[0];
        // names[0] builds the other keys: "DelayAlloc" gives filterDelayAllocFilterLimits,
        // delayAllocSelected, isSelectedDelayAllocRelative and filterDelayAllocLastAppear.
        if (!on(names[1])) return true;
        if (on("filter" + name + "FilterLimits")) {
            // Cloning keeps the sort below from touching the stored setting or the counts, which
            // History.code still needs in group order.
            int[] selected = arr(Character.toLowerCase(name.charAt(0)) + name.substring(1) + "Selected").clone(), c = counts.clone();
            // Relative mode sorts both ascending, so minimums apply to ranked counts rather than
            // fixed groups: counts {0,3,1,2,0} fail a selection {1,0,0,0,0} absolutely, since
            // group 0 has 0, but pass relatively, as sorted {0,0,1,2,3} meets {0,0,0,0,1}.
            if (on("isSelected" + name + "Relative")) {
                Arrays.sort(selected);
                Arrays.sort(c);
            }
            for (int g = 0; g < Math.min(c.length, selected.length); g++) {
                if (c[g] < selected[g]) return false;
            }
        }
        // The code is built from the unsorted counts, matching how History coded each past draw.
        return !(drawSize && late(h, "filter" + name + "LastAppear", feature, History.code(counts), names[2]));
    }

    private boolean sum(String name, int value, int feature, History h) {
        // Key names repeat SPEC's spelling, including "Summmaries", so they must stay in step with
        // it.
        if (!on("filter" + name + "Summmaries")) return true;
        if (on("filter" + name + "SumFilterLimits") && !range(value, "min" + name + "Sum", "max" + name + "Sum", "filter" + name + "SumInclude")) return false;
        // The last-appearance check looks up the class of the sum, not the exact value.
        return !late(h, "filter" + name + "SumLastAppear", feature, h.sumClass(feature, value), "filter" + name + "SumLastAppearDelay");
    }

    private boolean range(int value, String minKey, String maxKey, String includeKey) {
        // Include on requires the value inside [min, max] and include off requires it outside:
        // with min 10 and max 20, 25 fails when including and passes when excluding.
        return (value >= val(minKey) && value <= val(maxKey)) == on(includeKey);
    }

    /**
     * A drawId of 0 reads every draw, any other value only draws with a smaller id; rows come
     * newest draw first and, within a draw, in ascending number order, the shape accepts and
     * History expect.
     */
    static List<int[]> readDraws(SQLiteDatabase db, int drawId) {
        Cursor c = db.rawQuery("select cast(draw_id as integer) id, cast(draw_number as integer) n from drawsnumbers"
                + " where cast(?1 as integer) = 0 or cast(draw_id as integer) < cast(?1 as integer) order by id desc, n", new String[]{String.valueOf(drawId)});
        List<int[]> draws = new ArrayList<>();
        List<Integer> numbers = new ArrayList<>();
        // id holds the previous row's draw id, updated after each row; when it changes, the
        // numbers gathered so far form one draw. The empty check stops the first row, compared
        // with the starting 0, from adding an empty draw.
        for (int id = 0; c.moveToNext(); id = c.getInt(0)) {
            if (c.getInt(0) != id && !numbers.isEmpty()) {
                draws.add(toArray(numbers));
                numbers.clear();
            }
            numbers.add(c.getInt(1));
        }
        c.close();
        // The last draw has no following row to close it, so it is added here.
        if (!numbers.isEmpty()) draws.add(toArray(numbers));
        return draws;
    }

    private static int[] toArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    // The draws replayed oldest first, each measured against the numbers' delays and appearances before it
    static final class History {
        /**
         * Feature indexes into values and gaps; index 11, with no name, holds the couple delay
         * sum. SUM_CLASSES is how many classes each sum range is split into.
         */
        static final int K_DECADES = 0, K_DELAY_ALLOC = 1, K_TOTAL_ALLOC = 2, K_DIGITS = 3, K_ENDINGS = 4, K_ODD_EVEN = 5,
                K_NUMBERS_SUM = 6, K_DELAY_SUM = 7, K_TOTAL_SUM = 8, K_DIFFERENCE_SUM = 9, K_COUPLES = 10, FEATURES = 12, SUM_CLASSES = 10;

        /**
         * The list this History was built from, compared by identity in accepts.
         */
        final List<int[]> source;
        final int size, numbersCount;
        final int[][] draws;
        final long[] masks;
        // Per feature and draw: the value or code, -1 when unknown; and draws since the same value (class of sums) came, -1 when never
        final long[][] values;
        final int[][] gaps;
        /**
         * delay and total are the running per-number state during replay, indexed by number with
         * slot 0 unused; width, minValue and maxValue give each feature's class width and observed
         * range.
         */
        final int[] delay, total, width, minValue, maxValue;
        /**
         * For a pair a < b, pairCount[a][b] is how often it came and pairLast[a][b] the index of
         * its latest draw, -1 when never.
         */
        final int[][] pairCount, pairLast;
        /**
         * Keyed by feature and code or class: last holds the index of the latest draw with that
         * key, counts how many draws had it.
         */
        final HashMap<Long, Integer> last = new HashMap<>(), counts = new HashMap<>();

        History(List<int[]> newestFirst, int numbersCount) {
            source = newestFirst;
            size = newestFirst.size();
            this.numbersCount = numbersCount;
            draws = new int[size][];
            masks = new long[size];
            values = new long[FEATURES][size];
            gaps = new int[FEATURES][size];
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
                // Draws are replayed oldest first, so a larger t is newer and draws[size - 1] is
                // the newest.
                int[] d = draws[t] = newestFirst.get(size - 1 - t);
                masks[t] = mask(d);
                // Pair tables and the delay and total arrays are read before this draw updates
                // them, so each draw is measured only against earlier ones.
                int[] c = couplesAt(d, t);
                // Order follows the K_ constants; sum slots start at 0 and are filled below, the
                // couple total over t draws is scaled by size/t, and -1 marks values the first
                // draw cannot have.
                long[] v = {code(decades(d)), code(groups(d, ranks(delay, false))), code(groups(d, ranks(total, true))), digits(d, false),
                        digits(d, true), smallOdd(d, numbersCount)[1], 0, 0, 0, t > 0 ? difference(d, draws[t - 1]) : -1,
                        t > 0 ? (long) c[0] * size / t : 0, c[1]};
                for (int x : d) {
                    v[K_NUMBERS_SUM] += x;
                    v[K_DELAY_SUM] += delay[x];
                    v[K_TOTAL_SUM] += total[x];
                }
                // Totals after t draws are scaled by size/t to the history's full length; at t = 0
                // nothing has been counted, so the value is -1.
                v[K_TOTAL_SUM] = t > 0 ? v[K_TOTAL_SUM] * size / t : -1;
                for (int f = 0; f < FEATURES; f++) {
                    values[f][t] = v[f];
                    // Ranges are kept only from K_NUMBERS_SUM on, skipping unknown values; earlier
                    // features keep min above max.
                    if (f >= K_NUMBERS_SUM && v[f] >= 0) {
                        minValue[f] = (int) Math.min(minValue[f], v[f]);
                        maxValue[f] = (int) Math.max(maxValue[f], v[f]);
                    }
                }

                // Every number ages by one draw, then the drawn ones reset to 0.
                for (int x = 1; x <= numbersCount; x++) delay[x]++;
                for (int i = 0; i < d.length; i++) {
                    delay[d[i]] = 0;
                    total[d[i]]++;
                    // Pairs are stored as [d[i]][d[j]] with i < j, which is [smaller][larger]
                    // because each draw is sorted.
                    for (int j = i + 1; j < d.length; j++) {
                        pairCount[d[i]][d[j]]++;
                        pairLast[d[i]][d[j]] = t;
                    }
                }
            }
            for (int f = 0; f < FEATURES; f++) {
                // A feature with no values gets width 1; otherwise the range is split into
                // SUM_CLASSES classes of at least 1: sums from 60 to 260 give width 20, and
                // sumClass puts 150 in class 7. Classes count from 0, not from minValue.
                width[f] = minValue[f] > maxValue[f] ? 1 : Math.max(1, (maxValue[f] - minValue[f]) / SUM_CLASSES);
                for (int t = 0; t < size; t++) {
                    gaps[f][t] = -1;
                    // Unknown values get no gap and are not counted.
                    if (values[f][t] < 0) continue;
                    // Features before K_NUMBERS_SUM use their code directly, later ones the class
                    // of the value.
                    long key = key(f, f >= K_NUMBERS_SUM ? sumClass(f, (int) values[f][t]) : values[f][t]);
                    // As t rises, last ends holding the newest index per key, and a gap counts the
                    // draws between two equal keys: seen at 3 and again at 7 gives 3.
                    Integer before = last.put(key, t);
                    if (before != null) gaps[f][t] = t - before - 1;
                    counts.put(key, count(key) + 1);
                }
            }
        }

        private static long key(int feature, long code) {
            // The feature sits in the top byte, so codes of different features stay apart while
            // they fit in 56 bits.
            return ((long) feature << 56) ^ code;
        }

        private int count(long key) {
            Integer n = counts.get(key);
            return n == null ? 0 : n;
        }

        long sumClass(int feature, int value) {
            return value / width[feature];
        }

        int lastAppear(int feature, long code) {
            Integer t = last.get(key(feature, code));
            // Draws since the key last came, 0 for the newest draw, or Integer.MAX_VALUE when it
            // never came.
            return t == null ? Integer.MAX_VALUE : size - 1 - t;
        }

        /**
         * How many past draws fall in the same class as value for this feature.
         */
        int count(int feature, int value) {
            return count(key(feature, sumClass(feature, value)));
        }

        int maxCommon(long columnMask, int end, int depth) {
            int most = 0;
            // Looks at draws end - depth up to end - 1, clamped at 0, counting shared numbers
            // through the bit masks.
            for (int t = Math.max(0, end - depth); t < end; t++) most = Math.max(most, Long.bitCount(columnMask & masks[t]));
            return most;
        }

        /**
         * c[0] sums how often each pair of the column came in the tables as they stand, c[1] the
         * draws since each pair last came, counting t for a pair never seen: at t = 10 a pair last
         * seen at 7 adds 2.
         */
        int[] couplesAt(int[] column, int t) {
            int[] c = new int[2];
            for (int i = 0; i < column.length; i++) {
                for (int j = i + 1; j < column.length; j++) {
                    // Ordering the pair lets an unsorted column use the [smaller][larger] tables.
                    int a = Math.min(column[i], column[j]), b = Math.max(column[i], column[j]);
                    c[0] += pairCount[a][b];
                    c[1] += pairLast[a][b] < 0 ? t : t - 1 - pairLast[a][b];
                }
            }
            return c;
        }

        int[] decades(int[] column) {
            int[] c = new int[decadeCount(numbersCount)];
            // Each number x falls in decade (x - 1) / 10, so 10 is in decade 0 and 11 in decade 1.
            for (int x : column) c[(x - 1) / 10]++;
            return c;
        }

        /**
         * byNumber is indexed by number from 1, slot 0 unused. Numbers are ordered by value,
         * ascending for delays or descending for totals, ties by the smaller number, and
         * rank[number] is the position: delays 3,0,2,0,1 for numbers 1..5 give ranks 4,0,3,1,2.
         */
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
            // Ranks 0..numbersCount-1 map onto ALLOC_GROUPS equal groups: with 49 numbers rank 9
            // is in group 0, rank 10 in group 1 and rank 48 in group 4.
            for (int x : column) c[rank[x] * ALLOC_GROUPS / (rank.length - 1)]++;
            return c;
        }

        /**
         * Counts units digits, plus tens digits for numbers 10 and up unless only endings are
         * wanted, then sorts so the code depends on how the counts are spread, not which digits:
         * {5, 15, 25} as endings is one digit three times.
         */
        static long digits(int[] column, boolean endings) {
            int[] c = new int[10];
            for (int x : column) {
                c[x % 10]++;
                if (!endings && x >= 10) c[(x / 10) % 10]++;
            }
            Arrays.sort(c);
            return code(c);
        }

        static int difference(int[] column, int[] previous) {
            int d = 0;
            // Pairs each number with the previous draw's number at the same relative position, so
            // equal lengths compare element by element: {1,5,9} against {2,5,12} gives 1 + 0 + 3 =
            // 4.
            for (int i = 0; i < column.length; i++) d += Math.abs(column[i] - previous[i * previous.length / column.length]);
            return d;
        }

        /**
         * The column must be sorted ascending; c[0] counts +1 steps, c[1] runs: {3,4,5,9,10,20}
         * gives 3 steps and 2 runs.
         */
        static int[] consecutive(int[] column) {
            int[] c = new int[2];
            for (int i = 0; i + 1 < column.length; i++) {
                if (column[i + 1] == column[i] + 1) {
                    c[0]++;
                    if (i == 0 || column[i] != column[i - 1] + 1) c[1]++;
                }
            }
            return c;
        }

        static long mask(int[] column) {
            long m = 0;
            // A long shift uses only the low six bits of x, so only numbers up to 63 get distinct
            // bits.
            for (int x : column) m |= 1L << x;
            return m;
        }

        static long code(int[] counts) {
            long c = 0;
            // Base-32 digits, each count capped at 31, first count most significant: {1,0,3} gives
            // (1*32 + 0)*32 + 3 = 1027.
            for (int x : counts) c = c * 32 + Math.min(x, 31);
            return c;
        }
    }
}
