/*
 * Registers EvaluativeDimensionDisableValidator when the disable operation collects its
 * validators, so each disable of an evaluative dimension passes through that validator's checks.
 */
package kd.ssc.task.opplugin.satisfactionevaluation;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.ssc.task.opplugin.satisfactionevaluation.validator.EvaluativeDimensionDisableValidator;

/**
 * @description: 评价维度禁用操作插件
 */
public class EvaluativeDimensionDisablePlugin extends AbstractOperationServicePlugIn {
    /**
     * 在此接口中添加禁用评价维度的校验器
     * @param e
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The base handler runs first, and then the disable validator is added to the same list.
        super.onAddValidators(e);
        // 添加对于禁用操作校验器
        e.getValidators().add(new EvaluativeDimensionDisableValidator());
    }
}
