// Stand-in for the host platform's class: a flexible (auxiliary-dimension) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {
}
