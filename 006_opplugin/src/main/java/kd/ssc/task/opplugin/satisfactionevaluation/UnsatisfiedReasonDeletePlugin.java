/*
 * Registers UnsatisfiedReasonDeleteValidator when the delete operation collects its validators, so
 * deleting an unsatisfied reason goes through that validator.
 */
package kd.ssc.task.opplugin.satisfactionevaluation;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.ssc.task.opplugin.satisfactionevaluation.validator.UnsatisfiedReasonDeleteValidator;

/**
 * @description: 不满意原因删除插件
 */
public class UnsatisfiedReasonDeletePlugin extends AbstractOperationServicePlugIn {

  /**
   * 此处添加删除不满意原因的校验器
   * @param e
   */
  @Override
  public void onAddValidators(final AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    e.getValidators().add(new UnsatisfiedReasonDeleteValidator());
  }
}
