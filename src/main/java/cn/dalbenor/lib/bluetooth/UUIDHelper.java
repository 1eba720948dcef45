/*
 * Turns UUID strings written in different forms into comparable ones. formatShort strips dashes,
 * spaces, dots and commas, lowercases the result, and accepts it only at exactly 32 characters.
 * formatNormal and equalUUID both build on that short form: one adds dashes back, the other
 * compares the two short forms.
 */
package cn.dalbenor.lib.bluetooth;

/**
 * 标签的全局唯一标识UUID还具有多种形态：32位（无横线符号）/标准；为便于进行管理，对多种形态的UUID进行格式化处理
 */
public class UUIDHelper {

    /**
     * 判断给定的UUID是否有效：格式化后长度为32时才有效
     *
     * @param uuid 32位标准/32位无横线符号UUID
     */
    public static boolean isValidUUID(String uuid) {
        boolean ret = false;

        if (uuid != null) {
            String formatedUuid = formatShort(uuid);

            // formatShort already returns null unless the result is 32 characters long, so in
            // effect only the null check decides this.
            if (formatedUuid != null && formatedUuid.length() == 32) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 生成一个去除了横线符号（-和.等等）的UUID，以方便作为dictionary的key
     *
     * @param uuid 32位标准/无横线符号UUID
     * @return 去除横线符号的UUID
     */
    public static String formatShort(String uuid) {
        String ret = null;
        if (uuid == null || uuid.isEmpty()) {
            ret = null;
        } else {
            // A 36-character dashed UUID becomes 32 lowercase characters; a result of any other
            // length gives null.
            ret = uuid.replace("-", "")
                    .replace(" ", "")
                    .replace(".", "")
                    .replace(",", "")
                    .toLowerCase();

            if (ret.length() != 32)
                ret = null;
        }

        return ret;
    }

    /**
     * 生成Normal标准形态的UUID
     *
     * @param uuid 32位标准/无横线符号UUID
     */
    public static String formatNormal(String uuid) {
        String ret = null;

        if (uuid == null || uuid.isEmpty()) {
            ret = null;
        } else {
            String s = UUIDHelper.formatShort(uuid);

            if (s != null) {
                StringBuilder sb = new StringBuilder();
                // Joins four 8-character blocks, then dashes them in the standard 8-4-4-4-12 form.
                for (int i = 0; i < 4; i++) {
                    sb.append(s.substring(i * 8, 8 + i * 8));
                }
                // Inserting from the highest offset down keeps the lower offsets valid: dashes go
                // in at 20, 16, 12 and 8 of the 32 characters, giving the 36-character 8-4-4-4-12
                // layout.
                sb.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-');
                ret = sb.toString().toLowerCase();
            }
        }
        return ret;
    }

    /**
     * Separators and case are ignored, so a dashed uppercase UUID equals its short lowercase form.
     */
    public static boolean equalUUID(String uuid1, String uuid2){
        boolean ret = false;
        if (uuid1 != null && uuid2 != null) {
            // formatShort gives null for a non-32-character input, which equals nothing.
            String formattedUUID1 = UUIDHelper.formatShort(uuid1);
            String formattedUUID2 = UUIDHelper.formatShort(uuid2);

            ret = formattedUUID1 != null && formattedUUID1.equals(formattedUUID2);
        }
        return ret;
    }
}
