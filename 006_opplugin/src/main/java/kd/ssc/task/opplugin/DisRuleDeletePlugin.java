/*
 * After distribution rules are deleted, passes them to RuleChange4PreDis.change so the preset
 * rule-query and pre-distribution-result entities can update the fields they copy from the rules.
 * It also sets the ignorerefentityids option to those two entity ids.
 */
package kd.ssc.task.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.ssc.task.opplugin.util.RuleChange4PreDis;

/**
 * 分配规则删除后，同步预置的规则查询、预分配结果实体的冗余字段
 */
public class DisRuleDeletePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //忽略以下实体校验引用
        this.getOption().setVariableValue("ignorerefentityids", "task_disrule_query,task_predis_result");
    }

    /**
     * 执行前添加属性.
     *
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // ssccenter, tasktype and each entry's billtype are loaded so the deleted rules handed to
        // RuleChange4PreDis carry them.
        List<String> fields = e.getFieldKeys();
        fields.add("ssccenter");
        fields.add("tasktype");
        fields.add("entryentity.billtype");
    }

    /**
     * 操作成功之后，业务处理；
     *
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        // A null or empty batch skips the sync.
        if (dyns != null && dyns.length > 0) {
            //修改预置的 规则查询、预分配结果实体的冗余字段
            RuleChange4PreDis.change(dyns);
        }
    }
}
