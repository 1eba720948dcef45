package cn.dalbenor.lib;

import android.os.Environment;

import java.io.File;

/**
 * Folders of the app's files under the external storage; each getter makes its folder when missing.
 */
public class PathHelper {

    /**
     * Returns the path even when mkdirs fails, so the folder may not exist; name may contain "/"
     * for nested folders.
     */
    static String getFolderPath(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), "Dalbenor/" + name);
        if (!folder.isDirectory())
            folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static String getPhotoFolderPath() {
        return getFolderPath("Photo");
    }

    public static String getRecordedAudioFolderPath() {
        return getFolderPath("Audio");
    }

    public static String getRecordedVideoFolderPath() {
        return getFolderPath("Video");
    }

    public static String getIconFolderPath() {
        return getFolderPath("Icon");
    }

    /**
     * The MAC without colons plus "_.png", e.g. "AA:BB" gives "AABB_.png".
     */
    public static String getTagHeaderFileName(String tagMac) {
        // A null tagMac throws NullPointerException.
        return tagMac.replace(":", "") + "_.png";
    }

    /**
     * The tag's header picture in the icon folder, the file the lists show.
     */
    public static String getTagHeaderFilePath(String tagMac) {
        // Every call goes through getIconFolderPath, so it creates the icon folder when missing.
        return getIconFolderPath() + "/" + getTagHeaderFileName(tagMac);
    }
}
