package cn.dalbenor.ala.utils;

import cn.dalbenor.ala.R;
import cn.dalbenor.ala.data.Const;

import java.io.File;

public class Utils {

    /**
     * The raw resource of a ring name; an unknown name gives the first ring.
     */
    public static int getRingRes(String ringName) {
        // equals is called on the constant, so a null name is fine and gives ring 1.
        if (Const.Ring02.equals(ringName))
            return R.raw.ring02;
        else if (Const.Ring03.equals(ringName))
            return R.raw.ring03;
        else if (Const.Ring04.equals(ringName))
            return R.raw.ring04;
        return R.raw.ring01;
    }

    /**
     * Renames folder/oldName to folder/newName; false when the file is missing or the rename fails.
     */
    public static boolean renameFile(String folder, String oldName, String newName) {
        // Both files are resolved inside the same folder, so this renames without moving.
        return new File(folder, oldName).renameTo(new File(folder, newName));
    }
}
