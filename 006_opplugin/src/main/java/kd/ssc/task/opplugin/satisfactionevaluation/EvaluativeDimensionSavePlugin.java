/*
 * Registers EvaluativeDimensionSaveValidator when the save operation collects its validators, so
 * saving an evaluative dimension is subject to that validator's checks.
 */
package kd.ssc.task.opplugin.satisfactionevaluation;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.ssc.task.opplugin.satisfactionevaluation.validator.EvaluativeDimensionSaveValidator;

/**
 * @program EvaluativeDimensionSavePlugin
 * @description: 评价维度保存插件
 */
public class EvaluativeDimensionSavePlugin extends AbstractOperationServicePlugIn{
 /**
   * 添加评价维度的保存校验器
   * @param e
   */
  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    // The base handler runs before the save validator is added.
    super.onAddValidators(e);
    e.getValidators().add(new EvaluativeDimensionSaveValidator());
  }
}
