/*
 * Registers EvaluativeDimensionEnableValidator when the enable operation collects its validators,
 * so each enable of an evaluative dimension goes through that validator's checks.
 */
package kd.ssc.task.opplugin.satisfactionevaluation;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.ssc.task.opplugin.satisfactionevaluation.validator.EvaluativeDimensionEnableValidator;

/**
 * @description: 评价维度的启用插件
 */
public class EvaluativeDimensionEnablePlugin extends AbstractOperationServicePlugIn {

    /**
     * 在此事件里增加对评价维度的启用校验
     *
     * @param e
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The base handler runs first, and then the enable validator is appended.
        super.onAddValidators(e);
        // 增加启用校验器
        e.getValidators().add(new EvaluativeDimensionEnableValidator());
    }
}
