/*
 * Vibration patterns for the haptic kinds that the page may ask for: alternating off and on
 * durations in milliseconds, starting with the delay before the first pulse.
 */
package top.weldeza.xiangshao.account;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HapticPatterns {
    private static final Map<String, long[]> PATTERNS;

    static {
        Map<String, long[]> map = new HashMap<>();
        map.put("light", new long[]{0, 20});
        map.put("medium", new long[]{0, 40});
        map.put("heavy", new long[]{0, 80});
        map.put("success", new long[]{0, 30, 60, 30});
        map.put("warning", new long[]{0, 60, 80, 60});
        map.put("error", new long[]{0, 80, 60, 80, 60, 80});
        PATTERNS = Collections.unmodifiableMap(map);
    }

    private HapticPatterns() {
    }

    public static boolean isKnownKind(String kind) {
        return kind != null && PATTERNS.containsKey(kind);
    }

    /** A fresh copy of the pattern, or null for an unknown kind. */
    public static long[] patternFor(String kind) {
        long[] pattern = kind == null ? null : PATTERNS.get(kind);
        return pattern == null ? null : pattern.clone();
    }
}
