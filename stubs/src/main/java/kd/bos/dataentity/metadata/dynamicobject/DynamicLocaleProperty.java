// Stand-in for the host platform's class: a property holding a text in several languages.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
}
