// Stand-in for the host platform's class: an entry (rows under the head) of a form's metadata.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name, boolean declared) {
        super(name, declared);
    }
}
