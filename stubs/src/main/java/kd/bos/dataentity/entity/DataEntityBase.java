// Stand-in for the host platform's class: the base of data entities: their primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
