// Stand-in for the host platform's class: the editor of a field on a form.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
