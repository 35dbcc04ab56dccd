// Stand-in for the host platform's class: the field that picks the entity type of a multi-type base-data field; its items are recorded.
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
}
