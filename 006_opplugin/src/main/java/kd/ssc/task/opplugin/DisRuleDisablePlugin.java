/*
 * After distribution rules are disabled, hands them to RuleChange4PreDis.change so the preset
 * rule-query and pre-distribution-result entities can update their copied fields.
 */
package kd.ssc.task.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.ssc.task.opplugin.util.RuleChange4PreDis;

/**
 *@Description    分配规则禁用后，同步地预置的规则查询、预分配结果实体的冗余字段
 */
public class DisRuleDisablePlugin extends AbstractOperationServicePlugIn {


    /**
     * onPreparePropertys:
     *@Description    执行前添加属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads ssccenter, tasktype and each entry's billtype so the disabled rules carry them
        // into RuleChange4PreDis.
        List<String> fields = e.getFieldKeys();
        fields.add("ssccenter");
        fields.add("tasktype");
        fields.add("entryentity.billtype");
    }

    /**
     * afterExecuteOperationTransaction:
     *@Description    操作成功之后，业务处理
     *
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        // Skipped when the operation returns no entities.
        if (dyns != null && dyns.length > 0) {
            RuleChange4PreDis.change(dyns);
        }
    }
}
