// Stand-in for the host platform's class: the property holding the entity type of a multi-type base-data field, with its items.
package kd.bos.entity.property;

public class ItemClassTypeProp extends ComboProp {
}
