// Stand-in for the host platform's class: the property that holds a sub-entry's rows.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
