// Stand-in for the host platform's class: a text column of a list.
package kd.bos.entity.list.column;

public class TextColumnDesc extends ColumnDesc {
    public TextColumnDesc(String key) {
        super(key);
    }
}
