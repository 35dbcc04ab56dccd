// Stand-in for the host platform's class: a sub-entry (rows under an entry row) of a form's metadata.
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, boolean declared) {
        super(name, declared);
    }
}
