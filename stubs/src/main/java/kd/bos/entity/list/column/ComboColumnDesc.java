// Stand-in for the host platform's class: a drop-down column of a list.
package kd.bos.entity.list.column;

public class ComboColumnDesc extends ColumnDesc {
    public ComboColumnDesc(String key) {
        super(key);
    }
}
