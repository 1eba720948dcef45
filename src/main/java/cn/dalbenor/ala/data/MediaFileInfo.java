package cn.dalbenor.ala.data;

/**
 * One recorded file: recording date, full path, file name and length ("m:s").
 */
public class MediaFileInfo {
    String _dates;
    String _path;
    String _name;
    String _time;

    /**
     * Stored as given, with nothing parsed or checked, so name and path need not agree.
     */
    public MediaFileInfo(String dates, String path, String name, String time) {
        _dates = dates;
        _path = path;
        _name = name;
        _time = time;
    }

    public String getDates() {
        return _dates;
    }

    public String getPath() {
        return _path;
    }

    public String getName() {
        return _name;
    }

    public String getTime() {
        return _time;
    }
}
