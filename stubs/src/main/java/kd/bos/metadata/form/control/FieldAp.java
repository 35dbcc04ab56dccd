// Stand-in for the host platform's class: a field in the form's design metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
}
