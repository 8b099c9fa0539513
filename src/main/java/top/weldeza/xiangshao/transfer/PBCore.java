/*
 * Decides whether a fitness-test result beats a stored personal best, builds the updated map of
 * bests, and formats a celebration message. isImprovement is the shared check: it rejects items
 * outside MeasuredEntryValue.ITEMS and non-finite values, treats a missing best as an improvement,
 * and compares downward for LOWER_BETTER items and upward for all others. nextBests applies that
 * check to each JSON entry, and pbMessage uses it before formatting with NAMES and trim.
 */
package top.weldeza.xiangshao.transfer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 体测 PB 纯逻辑：方向、当前/下次最好、提示信息。
 */
public final class PBCore {
    public static final class PBException extends Exception { public PBException(String m){ super(m); } }

    /**
     * Items where a smaller value is better; any tracked item not listed here is compared as
     * larger is better.
     */
    private static final Set<String> LOWER_BETTER = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "run_50m_s",        // 50米跑（越少越好）
        "shuttle_run_50x8_ms", // 50×8往返跑（越少越好）
        "run_800m_ms",      // 800米
        "run_1000m_ms",     // 1000米
        "football_dribble_20m_s" // 足球绕杆（越少越好）
    )));

    /**
     * isImprovement throws for items outside this set, while nextBests silently skips them.
     */
    private static final Set<String> MEASURED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(MeasuredEntryValue.ITEMS)));

    private static final Map<String, String> NAMES;
    static {
        Map<String, String> m = new HashMap<>();
        m.put("run_50m_s", "50米跑");
        m.put("sit_and_reach_cm", "坐位体前屈");
        m.put("rope_skip_1min", "一分钟跳绳");
        m.put("vital_capacity_ml", "肺活量");
        m.put("situps_1min", "仰卧起坐");
        m.put("shuttle_run_50x8_ms", "50×8往返跑");
        m.put("run_800m_ms", "800米跑");
        m.put("run_1000m_ms", "1000米跑");
        m.put("pull_up", "引体向上");
        m.put("football_dribble_20m_s", "足球绕杆");
        m.put("standing_long_jump_cm", "立定跳远");
        NAMES = Collections.unmodifiableMap(m);
    }

    /**
     * 判断 newValue 是否严格优于 oldBest。
     * oldBest 为 null（无 PB）时视为第一次纳入追踪，返回 true（值本身有效）。
     */
    public static boolean isImprovement(String item, double newValue, Double oldBest) throws PBException {
        if (!MEASURED.contains(item)) throw new PBException("PB_ITEM_NOT_MEASURED");
        if (!Double.isFinite(newValue)) throw new PBException("PB_VALUE_INVALID");
        if (oldBest == null) return true;
        if (LOWER_BETTER.contains(item)) return newValue < oldBest;
        return newValue > oldBest;
    }

    /**
     * 遍历 entries，返回下一次最好的 Map；没有变化返回 null。
     */
    public static Map<String, Double> nextBests(Map<String, Double> currentBests, JSONArray entries) throws PBException {
        if (currentBests == null || entries == null) throw new PBException("PB_INPUT_INVALID");
        // Stays null until the first improvement, so a null return means nothing changed, and
        // currentBests itself is never modified because changes go into a copy.
        Map<String, Double> next = null;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject o = entries.optJSONObject(i);
            // A non-object entry aborts the whole batch, whereas an entry with a missing or
            // untracked item is only skipped.
            if (o == null) throw new PBException("PB_INPUT_INVALID");
            String item = o.optString("item", null);
            if (item == null || !MEASURED.contains(item)) continue;
            double v = o.optDouble("value", Double.NaN);
            // A missing or non-numeric value becomes NaN and aborts the batch; infinite values
            // pass here but are rejected inside isImprovement.
            if (Double.isNaN(v)) throw new PBException("PB_VALUE_INVALID");
            Double inBest = currentBests.get(item);
            if (isImprovement(item, v, inBest)) {
                if (next == null) next = new HashMap<>(currentBests);
                // previous could be undefined; still take v as best if first or improvement
                Double existing = next.get(item);
                // The second check compares against next, which may already hold an earlier
                // entry's value, so duplicates keep the best one: for run_50m_s with a best of
                // 9.0, entries 8.5 then 8.7 both beat 9.0, but only 8.5 is stored.
                if (existing == null || isImprovement(item, v, existing)) {
                    next.put(item, v);
                }
            }
        }
        return next;
    }

    public static String pbMessage(String item, double newValue, Double oldBest) throws PBException {
        if (!isImprovement(item, newValue, oldBest)) return null;
        return "🎉 新纪录！" + NAMES.get(item) + (oldBest == null ? " 首个成绩 " : " 超越原最好 ")
            + trim(newValue) + (oldBest == null ? "" : "（原 " + trim(oldBest) + "）");
    }

    private static String trim(double n) {
        // Whole numbers print with no decimals, e.g. 12.0 gives "12"; infinity is excluded because
        // floor of infinity equals itself.
        if (n == Math.floor(n) && !Double.isInfinite(n)) return String.valueOf((long) n);
        // Rounds to two decimals, then strips trailing zeros and a bare dot, e.g. 8.50 gives "8.5"
        // and 8.004 gives "8".
        return String.format(Locale.US, "%.2f", n).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
