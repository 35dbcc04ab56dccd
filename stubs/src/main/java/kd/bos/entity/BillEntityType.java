// Stand-in for the host platform's class: the head entity of a bill's metadata.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, boolean declared) {
        super(name, declared);
    }
}
