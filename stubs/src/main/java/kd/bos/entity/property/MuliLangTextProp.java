// Stand-in for the host platform's class: a text field in several languages; a new object holds an empty OrmLocaleValue in it.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;

public class MuliLangTextProp extends DynamicLocaleProperty {
}
