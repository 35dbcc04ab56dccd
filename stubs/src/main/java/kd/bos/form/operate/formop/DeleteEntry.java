// Stand-in for the host platform's class: the operation that deletes entry rows of a form.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
}
