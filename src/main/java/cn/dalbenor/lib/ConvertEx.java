package cn.dalbenor.lib;

import java.util.List;

/**
 * Byte conversions used by the parsers and packet builders.
 */
public class ConvertEx {

    /**
     * Two lowercase hex digits per byte, e.g. {0x0A, (byte)0xFF} gives "0aff".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * A null list gives null.
     */
    public static byte[] ByteListTobyteArray(List<Byte> list) {
        if (list == null)
            return null;
        byte[] ret = new byte[list.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = list.get(i);
        return ret;
    }
}
