/*
 * Maps column visibility to the integer codes returned by getValue.
 */
package kd.ssc.task.common;

/**
 * 列表列的显示状态
 */
public enum ListColumnDisplay {

    hide(0),  //隐藏
    show(11);  //显示

    private int value;

    ListColumnDisplay(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
