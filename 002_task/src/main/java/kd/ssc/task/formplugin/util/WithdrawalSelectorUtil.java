/*
 * Keeps the withdrawal reasons chosen for a task in step across three entities.
 * getWithdrawalIdBybilltypeAndTasktype reads the enabled reason ids linked to a bill type and task
 * type. deleteTaskWithdrawalUnpassById and saveTaskWithdrawalUnpass remove and insert the task's
 * rows in task_withdrawal_unpass. saveTaskUnpass and deleteTaskUnpass write text into the task's
 * unpassreasondesc field, and transformWithdrawal builds that text from reason names. The class
 * has no fields, so each call stands alone; because saving always inserts new rows, deleting first
 * turns a save into a replacement.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class WithdrawalSelectorUtil {
    /**
     * 根据任务类型和应用类型获取情况
     * @param billtypeid    应用类型id
     * @param tasktypeid    任务类型id
     * @return Set<Long>    情况id集合
     */
    public Set<Long> getWithdrawalIdBybilltypeAndTasktype(long billtypeid,long tasktypeid) {
        // A set, so a reason linked twice yields one id.
        Set<Long> set = new HashSet<>(16);
        // 查询字段
        String selectField = "withdrawalid";
        QFilter billtypeidFilter = new QFilter("billtypeid", QCP.equals, billtypeid);
        QFilter tasktypeidFilter = new QFilter("tasktypeid", QCP.equals, tasktypeid);
        // Only links whose enable field is "1" are counted.
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc.WithdrawalSelectorListPlugin.setData", "task_withdrawal_re", selectField, new QFilter[] { billtypeidFilter, tasktypeidFilter, enableFilter }, null);
        for (int i = 0; i < collection.size(); i++) {
            set.add(collection.get(i).getLong("withdrawalid"));
        }
        return set;
    }

    /**
     * @param taskid    任务id
     * @return boolean  true删除成功
     * @description 删除taskid相同的task_withdrawal_unpass信息
     */
    public boolean deleteTaskWithdrawalUnpassById(Long taskid) {
        // 查询字段
        String selectField = "id";
        QFilter idFilter = new QFilter("taskid", QCP.equals, taskid);
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc.WithdrawalSelectorListPlugin.deleteTaskWithdrawalUnpassById", "task_withdrawal_unpass", selectField, new QFilter[] { idFilter }, null);
        // Having nothing to delete still reports success; the method never returns false.
        if (collection.size() == 0)
            return true;
        Object[] ids = new Object[collection.size()];
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject taskWithdrawalUnpass = collection.get(i);
            ids[i] = taskWithdrawalUnpass.get("id");
        }
        ORM orm = ORM.create();
        // Deletes by the queried ids directly through the data writer.
        BusinessDataWriter.delete(orm.getDataEntityType("task_withdrawal_unpass"), ids);
        return true;
    }

    /**
     * @param withdrawalIDList  备注选中的id集合
     * @param taskId    任务id
     * @return boolean  true插入成功
     * @description 将备注选中的信息插入task_withdrawal_unpass表中
     */
    public boolean saveTaskWithdrawalUnpass(List<Long> withdrawalIDList, long taskId) {
        ORM orm = ORM.create(); // ORM是面向对象的增删改查框架
        // Builds one new row per id, in list order; an empty list saves an empty array.
        DynamicObject[] dataEntities = new DynamicObject[withdrawalIDList.size()];
        for (int i = 0; i < withdrawalIDList.size(); i++) {
            Long withdrawal = withdrawalIDList.get(i);
            // 创建一个empty dynamic object
            DynamicObject taskWithdrawalUnpass = orm.newDynamicObject("task_withdrawal_unpass");
            taskWithdrawalUnpass.set("taskid", Long.valueOf(taskId));
            taskWithdrawalUnpass.set("withdrawal", withdrawal);
            dataEntities[i] = taskWithdrawalUnpass;
        }
        // All rows are saved in one call, and true is returned regardless.
        SaveServiceHelper.save(dataEntities);
        return true;
    }

    /**
     * @param withdrawalIDList 备注选中的id集合
     * @param taskId   任务id
     * @description 将备注选中的信息插入task_task表中
     */
    public void saveTaskUnpass(List<Long> withdrawalIDList, long taskId) {
        // A null or empty list leaves the task's existing description untouched.
        if(withdrawalIDList==null||withdrawalIDList.isEmpty()){
            return;
        }
        String withdrawalStr = transformWithdrawal(withdrawalIDList);
        // Only unpassreasondesc is loaded. The task with this id must exist, because element 0 is
        // used without a check.
        DynamicObject [] taskObjs=BusinessDataServiceHelper.load("task_task", "unpassreasondesc", new QFilter[] { new QFilter("id", QCP.equals, taskId) });

        // 得到要更新数据的本地对象
        taskObjs[0].set("unpassreasondesc", withdrawalStr);
        SaveServiceHelper.save(new DynamicObject[] { taskObjs[0] });
    }

    /**
     * @param withdrawalIDList 备注id集合
     * @description 查询task_withdrawal，信息加";"返回
     */
    public String transformWithdrawal(List<Long> withdrawalIDList) {
        // Names are joined with ';' in the order the query returns them; for example, reasons
        // named A, B and C give "A;B;C". No matching rows give an empty string.
        QFilter idFilter = new QFilter("id", QCP.in, withdrawalIDList);
        QFilter[] filters = { idFilter };
        DynamicObjectCollection withdrawalcols = QueryServiceHelper.query("ssc.WithdrawalSelectorListPlugin.saveTaskUnpass", "task_withdrawal", "id,name", filters, null);
        StringBuilder withdrawalStr = new StringBuilder();
        if (withdrawalcols != null && !withdrawalcols.isEmpty()) {
            withdrawalStr.append(withdrawalcols.get(0).getString("name"));
            for (int i = 1; i < withdrawalcols.size(); i++) {
                withdrawalStr.append(';').append(withdrawalcols.get(i).getString("name"));
            }
            return withdrawalStr.toString();
        }
        return withdrawalStr.toString();
    }

    /**
     * @param withdrawalStr 备注
     * @param taskId    任务id
     * @description 将备注信息插入task_task表中
     */
    public void deleteTaskUnpass(String withdrawalStr, long taskId) {
        // Sets unpassreasondesc to the given text as it is and saves every loaded object; element
        // 0 must exist.
        DynamicObject[] taskObjs=BusinessDataServiceHelper.load("task_task", "unpassreasondesc", new QFilter[] { new QFilter("id", QCP.equals, taskId) });

        //得到要更新数据的本地对象
        taskObjs[0].set("unpassreasondesc", withdrawalStr);
        SaveServiceHelper.save(taskObjs);
    }
}
