/*
 * Registers EvaluativeDimensionDeleteValidator when the delete operation collects its validators,
 * so its checks run as part of every delete of an evaluative dimension.
 */
package kd.ssc.task.opplugin.satisfactionevaluation;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.ssc.task.opplugin.satisfactionevaluation.validator.EvaluativeDimensionDeleteValidator;

/**
 * @description: 评价维度删除操作插件
 */
public class EvaluativeDimensionDeletePlugin extends AbstractOperationServicePlugIn {

    /**
     * 在此事件里增加对评价维度的删除校验
     * @param e
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The base handler runs before this validator is appended to the list.
        super.onAddValidators(e);
        // 增加删除校验器
        e.getValidators().add(new EvaluativeDimensionDeleteValidator());
    }
}
