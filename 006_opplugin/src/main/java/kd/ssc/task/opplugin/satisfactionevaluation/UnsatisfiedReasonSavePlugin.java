/*
 * Registers UnsatisfiedReasonSaveValidator when the save operation collects its validators, so
 * saving an unsatisfied reason goes through that validator.
 */
package kd.ssc.task.opplugin.satisfactionevaluation;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.ssc.task.opplugin.satisfactionevaluation.validator.UnsatisfiedReasonSaveValidator;

/**
 * @description: 不满意原因保存插件
 */
public class UnsatisfiedReasonSavePlugin extends AbstractOperationServicePlugIn {
  /**
   * 添加不满意原因的校验器
   *
   * @param e
   */
  @Override
  public void onAddValidators(final AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    e.getValidators().add(new UnsatisfiedReasonSaveValidator());
  }
}
