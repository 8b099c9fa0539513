/*
 * Maps numeric pet ids and growth levels to display names and image paths. Both methods validate
 * through integer, which returns -1 for anything but a whole Number from 0 to 21.
 */
package top.weldeza.xiangshao.transfer;

final class PetArtwork {
    private static final String[] KEYS = {"01-qinglan-dragon", "02-yaojin-qilin", "03-chiyan-phoenix",
            "04-shuangya-wolf", "05-leiwen-tiger", "06-jifeng-hound", "07-zhujia-guardian", "08-xinghuo-spirit",
            "09-cangqiong-mecha", "10-chiyao-mecha"};
    /**
     * Indices 0 to 11 have no artwork; indices 12 to 21 line up with KEYS shifted by 12.
     */
    private static final String[] NAMES = {"子鼠", "丑牛", "寅虎", "卯兔", "辰龙", "巳蛇", "午马", "未羊", "申猴", "酉鸡", "戌狗", "亥猪",
            "青岚龙", "曜金麒麟", "赤焰凤凰", "霜牙狼", "雷纹虎", "疾风猎犬", "竹甲守卫", "星火精灵", "苍穹机甲", "赤曜机甲"};

    private static int integer(Object value){
        if(!(value instanceof Number)) return -1;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= 0 && number <= 21 && number == Math.rint(number)
            ? (int) number : -1;
    }

    static String assetPath(Object petId, Object level){
        int id = integer(petId), safeLevel = integer(level);
        // Only ids 12 to 21 with levels 1 to 8 resolve, e.g. id 14 at level 3 gives
        // ".../03-chiyan-phoenix-lv03.png".
        return id >= 12 && id <= 21 && safeLevel >= 1 && safeLevel <= 8
                ? "public/pe/assets/pets/growth/" + KEYS[id - 12] + "-lv0" + safeLevel + ".png" : null;
    }

    static String name(Object petId){
        int id = integer(petId);
        // Any invalid id falls back to a generic pet name.
        return id >= 0 ? NAMES[id] : "宠物";
    }
}
