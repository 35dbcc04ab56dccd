// Stand-in for the host platform's class: a multi-select drop-down field (its items as a drop-down's).
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
