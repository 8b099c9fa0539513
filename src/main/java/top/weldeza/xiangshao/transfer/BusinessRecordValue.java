/*
 * Names, units, shown values and input hints of the business records: classroom roll call and
 * training attendance (statuses 1 到场, 2 迟到, 3 缺勤, 4 请假), class points and match placement.
 * Fitness-test items are not business records, so every method gives null for them.
 */
package top.weldeza.xiangshao.transfer;

final class BusinessRecordValue {
    /** The status names, status n at index n - 1. */
    static final String[] STATUSES = {"到场", "迟到", "缺勤", "请假"};

    private BusinessRecordValue() { }

    static String label(String item) {
        switch (item) {
            case "attendance_status": return "课堂点名";
            case "training_attendance_status": return "训练考勤";
            case "class_points": return "课堂积分";
            case "match_placement": return "赛事名次";
            default: return null;
        }
    }

    static String unit(String item) {
        switch (item) {
            case "attendance_status": case "training_attendance_status": return "status";
            case "class_points": return "point";
            case "match_placement": return "place";
            default: return null;
        }
    }

    static String display(String item, double value) {
        if (unit(item) == null) return null;
        if (Double.isNaN(value) || value != Math.rint(value)) return "数值待核对";
        if ("status".equals(unit(item))) return value >= 1 && value <= 4 ? STATUSES[(int) value - 1] : "状态待核对";
        if ("class_points".equals(item)) return (value > 0 ? "+" : "") + (long) value + " 分";
        return "第 " + (long) value + " 名";
    }

    static String hint(String item) {
        if ("class_points".equals(item)) return "加减分范围为 -1000 到 1000 且不能为 0";
        if ("match_placement".equals(item)) return "名次必须是 1—999 的整数";
        return "status".equals(unit(item)) ? "请选择到场、迟到、缺勤或请假" : null;
    }
}
