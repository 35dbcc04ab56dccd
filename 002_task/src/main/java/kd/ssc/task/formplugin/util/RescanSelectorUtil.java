/*
 * Handles the reasons for a fresh ruling on a task. It reads enabled reasons from
 * task_rescanreason, joins reason names for display, and saves or deletes the links between a task
 * and a reason in task_withdrawal_unpass. Callers can clear a task's links with
 * deleteTaskWithdrawalUnpassById and then write new ones with saveTaskWithdrawalUnpass. The save
 * method does not remove links that already exist.
 */
package kd.ssc.task.formplugin.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 功能说明：重新判定定制控件类
 *
 */
public class RescanSelectorUtil {
    /**
     * 获取重新判定id集合
     * @param billtypeid 单据类型id
     * @param tasktypeid 任务类型id
     * @return
     */
    @SdkDeprecated
    public Set<Long> getRescanIdBybilltypeAndTasktype(long billtypeid, long tasktypeid) {
        // Both parameters are ignored; each caller gets every rescan reason whose enable field is
        // "1".
        Set<Long> set = new HashSet<>(16);
        String selectField = "id";
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc.RescanSelectorListPlugin.setData",
                "task_rescanreason", selectField, new QFilter[] {
                        enableFilter }, null);
        for (int i = 0; i < collection.size(); i++) {
            set.add(collection.get(i).getLong("id"));
        }
        return set;
    }

    /**
     * 删除重新判定退回数据
     * @param taskid 任务id
     * @return
     */
    public boolean deleteTaskWithdrawalUnpassById(Long taskid) {
        // 查询参数
        String selectField = "id";
        // Matches on taskid, not the row id, so every link of the task is selected.
        QFilter idFilter = new QFilter("taskid", QCP.equals, taskid);
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc.WithdrawalSelectorListPlugin.deleteTaskWithdrawalUnpassById", "task_withdrawal_unpass", selectField, new QFilter[] { idFilter }, null);
        // A task with no links counts as success and skips the delete call.
        if(collection.size() == 0){
            return true;
        }
        // The ids are gathered first so that one batch delete can remove all rows.
        Object[] ids = new Object[collection.size()];
        for(int i = 0 ;i< collection.size() ;i++){
            DynamicObject taskWithdrawalUnpass = collection.get(i);
            ids[i] = taskWithdrawalUnpass.get("id");
        }
        ORM orm = ORM.create();
        // Deletes through BusinessDataWriter straight by entity type and id array; the method
        // returns true as long as nothing throws.
        BusinessDataWriter.delete(orm.getDataEntityType("task_withdrawal_unpass"),ids);
        return true;
    }

    /**
     * 保存重新判定原因数据
     * @param withdrawalIDList 退回原因id集合
     * @param taskId 任务id
     */
    public boolean saveTaskWithdrawalUnpass(List<Long> withdrawalIDList, long taskId) {
        ORM orm = ORM.create();
        // One new row per reason id, each holding the task id and the reason id. An empty list
        // saves an empty array.
        DynamicObject[] dataEntities = new DynamicObject[withdrawalIDList.size()];
        for(int i =0;i<withdrawalIDList.size();i++) {
            Long withdrawal = withdrawalIDList.get(i);
            DynamicObject taskWithdrawalUnpass = orm.newDynamicObject("task_withdrawal_unpass");
            taskWithdrawalUnpass.set("taskid", taskId);
            taskWithdrawalUnpass.set("withdrawal", withdrawal);
            dataEntities[i] = taskWithdrawalUnpass;
        }
        // Saves all rows in one call. Repeated reason ids in the list give repeated rows.
        SaveServiceHelper.save(dataEntities);
        return true;
    }

    /**
     * 转换重新判定特殊原因名称
     *
     * @param withdrawalIDList
     */
    @SdkDeprecated
    public <T> String transformRescan(List<T> withdrawalIDList) {
        QFilter idFilter = new QFilter("id", QCP.in, withdrawalIDList);
        QFilter[] filters = new QFilter[] { idFilter };
        // Same as the return-reason version but reads task_rescanreason, so names come from rescan
        // reasons.
        DynamicObjectCollection withdrawalcols = QueryServiceHelper.query("ssc.RescanSelectorListPlugin.saveTaskUnpass", "task_rescanreason", "id,name",
                filters, null);
        StringBuilder withdrawalStr = new StringBuilder();
        // No matches gives an empty string; otherwise names are joined with ';', for example
        // "A;B".
        if (withdrawalcols == null || withdrawalcols.isEmpty()) {
            return withdrawalStr.toString();
        }
        withdrawalStr.append(withdrawalcols.get(0).getString("name"));
        for (int i = 1; i < withdrawalcols.size(); i++) {
            withdrawalStr.append(';').append(withdrawalcols.get(i).getString("name"));
        }
        return withdrawalStr.toString();
    }
}
