/*
 * Removes the rows selected in a form's entry grid, or shows a tip when none are selected.
 */
package kd.ssc.task.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;

/**
 * 表单操作工具
 */
public class OperationUtil {

    /**
     * 删除分录中选中的行；未选中行时提示
     *
     * @param entryKey 分录标识
     * @param model    数据模型
     * @param view     页面
     */
    public static void deleteEntry(String entryKey, IDataModel model, IFormView view) {
        AbstractGrid grid = view.getControl(entryKey);
        int[] selectRows = grid.getSelectRows();
        // A null or empty selection only shows the tip and leaves the model untouched.
        if (selectRows == null || selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要删除的行。", "OperationUtil_0", "ssc-task-formplugin"));
            return;
        }
        // All selected indexes are removed in one call.
        model.deleteEntryRows(entryKey, selectRows);
    }
}
