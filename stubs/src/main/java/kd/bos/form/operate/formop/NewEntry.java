// Stand-in for the host platform's class: the operation that adds an entry row to a form.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
}
