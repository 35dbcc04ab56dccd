// Stand-in for the host platform's class: the save operation of a form (an operation of that type).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
