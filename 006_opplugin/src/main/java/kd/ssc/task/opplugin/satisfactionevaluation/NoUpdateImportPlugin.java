/*
 * Limits batch import to creating records: the default import type is "new", and the radiofield1
 * and radiofield2 controls are locked, as the class comment says updates are not allowed.
 */
package kd.ssc.task.opplugin.satisfactionevaluation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * @description: 不可更新导入控件控制
 * 1.仅允许新增数据，不允许修改数据。
 */
public class NoUpdateImportPlugin extends BatchImportPlugin {

  @Override
  public List<String> getDefaultLockUIs() {
    List<String> records = new ArrayList<String>(2);
    records.add("radiofield1");
    records.add("radiofield2");
    return records;
  }

  /**
   * 默认导入类型为新建
   * @return
   */
  public String getDefaultImportType() {
    return "new";
  }
}
