/*
 * Forces feedback-setting imports into override mode keyed on id. It locks radiofield and
 * radiofield2, defaults the import type to "override", limits the override field choices to the
 * item whose value is "id", and makes "id" the default key field.
 */
package kd.ssc.task.opplugin.satisfactionevaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * @description: 回访设置数据批量导入插件
 */
public class FeedbackSetImportPlugin extends BatchImportPlugin {

  /**
   * 重写方法，控制操作类型的选择项
   * @return
   */
  @Override
  public List<String> getDefaultLockUIs() {

    List<String> records = new ArrayList<String>(2);
    records.add("radiofield");
    records.add("radiofield2");
    return records;
  }

  /**
   * 默认操作类型
   * @return
   */
  public String getDefaultImportType() {
    return "override";
  }

  /**
   * 覆盖导入依据的可选字段
   */
  @Override
  public List<ComboItem> getOverrideFieldsConfig() {
    // 重写父类的方法，获取覆盖导入的方式下只有id标识
    List<ComboItem> comboItems = super.getOverrideFieldsConfig();
    // Only the combo item whose value equals "id" is kept; if the base list has no such item, the
    // result is empty.
    comboItems = comboItems.stream().filter(x -> x.getValue().equals("id")).collect(Collectors.toList());
    return comboItems;
  }

  /**
   * 覆盖导入依据字段
   * @return
   */
  public String getDefaultKeyFields() {
    return "id";
  }
}
