/*
 * Lists the fitness item keys and checks a measured value for one of them: it must be finite,
 * whole where the item is timed in milliseconds or counted, and inside that item's range.
 */
package top.weldeza.xiangshao.transfer;

final class MeasuredEntryValue {
    static final String[] ITEMS = {
            "run_50m_s", "sit_and_reach_cm", "rope_skip_1min", "vital_capacity_ml",
            "situps_1min", "shuttle_run_50x8_ms", "run_800m_ms", "run_1000m_ms",
            "pull_up", "football_dribble_20m_s", "standing_long_jump_cm"
    };

    private MeasuredEntryValue() { }

    static boolean isMillisecondItem(String item) {
        return "shuttle_run_50x8_ms".equals(item) || "run_800m_ms".equals(item)
                || "run_1000m_ms".equals(item);
    }

    static boolean isCountItem(String item) {
        return "rope_skip_1min".equals(item) || "situps_1min".equals(item)
                || "pull_up".equals(item) || "vital_capacity_ml".equals(item);
    }

    /**
     * Example: run_800m_ms with 185000 passes as whole and within 90_000–600_000, while 185000.5
     * fails the whole-number check. Any key not listed falls through to the last line and returns
     * false.
     */
    static boolean valid(String item, double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return false;
        }
        // vital_capacity_ml is grouped with the counts here, so millilitres must be whole.
        if ((isMillisecondItem(item) || isCountItem(item)) && v != Math.floor(v)) {
            return false;
        }
        if ("sit_and_reach_cm".equals(item)) {
            return v >= -20 && v <= 40;
        }
        if ("run_50m_s".equals(item)) {
            return v > 0 && v <= 30;
        }
        if ("rope_skip_1min".equals(item)) {
            return v >= 0 && v <= 1000;
        }
        if ("vital_capacity_ml".equals(item)) {
            return v >= 100 && v <= 9000;
        }
        if ("situps_1min".equals(item)) {
            return v >= 0 && v <= 100;
        }
        if ("shuttle_run_50x8_ms".equals(item)) {
            return v >= 20_000 && v <= 360_000;
        }
        if ("run_800m_ms".equals(item)) {
            return v >= 90_000 && v <= 600_000;
        }
        if ("run_1000m_ms".equals(item)) {
            return v >= 120_000 && v <= 900_000;
        }
        if ("pull_up".equals(item)) {
            return v >= 0 && v <= 60;
        }
        if ("football_dribble_20m_s".equals(item)) {
            return v > 0 && v <= 60;
        }
        return "standing_long_jump_cm".equals(item) && v >= 50 && v <= 350;
    }
}
