// Stand-in for the host platform's class: an operation that does nothing itself (type "donothing"), left to the plug-ins.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    private final OperateOption option = OperateOption.create();

    /** The variables the operation carries (set by whoever invokes it). */
    public OperateOption getOption() {
        return option;
    }
}
