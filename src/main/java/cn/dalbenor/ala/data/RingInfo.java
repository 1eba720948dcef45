package cn.dalbenor.ala.data;

/**
 * One ring in the ring chooser: its raw resource, display name and checked flag.
 */
public class RingInfo {
    int _resId;
    String _name;
    boolean _check;

    public RingInfo(int resId, String name, boolean check) {
        _resId = resId;
        _name = name;
        _check = check;
    }

    public int getResours() {
        return _resId;
    }

    public String getName() {
        return _name;
    }

    public boolean isCheck() {
        return _check;
    }

    /**
     * Changes only this item; the other rings keep their flags.
     */
    public void setCheck(boolean check) {
        _check = check;
    }
}
