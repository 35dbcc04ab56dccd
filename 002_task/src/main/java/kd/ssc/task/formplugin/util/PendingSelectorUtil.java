/*
 * Reads the enabled return reasons (task_pendingreason) as an id set, and turns a list of reason
 * ids into one display string of their names. Each method runs its own query and keeps no state
 * between calls.
 */
package kd.ssc.task.formplugin.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 功能说明：退回填写原因获取方法
 */
public class PendingSelectorUtil {

    /**
     * 获取处理结果id集合
     * @param billtypeid 单据类型id
     * @param tasktypeid 任务类型id
     * @return
     */
    @Deprecated
    public Set<Long> getPendingIdBybilltypeAndTasktype(long billtypeid, long tasktypeid) {
        // The bill type and task type are ignored; the result is the same enabled-reason set for
        // every caller.
        return getPendingIdBybilltypeAndTasktype();
    }
    /**
     * 获取处理结果id集合
     * @param
     * @return
     */
    public Set<Long> getPendingIdBybilltypeAndTasktype() {
        Set<Long> set = new HashSet<>(16);
        String selectField = "id";
        // Only rows whose enable field equals "1" are kept; no other filter applies, so every
        // enabled reason is returned.
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc.PendingSelectorListPlugin.setData",
                "task_pendingreason", selectField, new QFilter[] {
                        enableFilter }, null);
        for (int i = 0; i < collection.size(); i++) {
            set.add(collection.get(i).getLong("id"));
        }
        return set;
    }

    /**
     * 退回填写定制
     * @param withdrawalIDList 退回原因id集合
     * @param taskId 任务id
     */
    @Deprecated
    public void saveTaskUnpass(List<Long> withdrawalIDList, long taskId) { 
    }

    /**
     * 转换退回特殊原因名称
     *
     * @param withdrawalIDList
     */
    @SdkDeprecated
    public <T> String transformPending(List<T> withdrawalIDList) {
        // Uses an IN filter on the given ids, so unknown ids just drop out; the names follow the
        // query's row order, not the list's order.
        QFilter idFilter = new QFilter("id", QCP.in, withdrawalIDList);
        QFilter[] filters = new QFilter[] { idFilter };
        DynamicObjectCollection withdrawalcols = QueryServiceHelper.query("ssc.PendingSelectorListPlugin.saveTaskUnpass", "task_pendingreason",
                "id,name", filters, null);
        StringBuilder withdrawalStr = new StringBuilder();
        // No matching rows gives an empty string rather than null.
        if (withdrawalcols == null || withdrawalcols.isEmpty()) {
            return withdrawalStr.toString();
        }
        // Names are joined with ';' and no trailing separator, for example rows "A" and "B" give
        // "A;B".
        withdrawalStr.append(withdrawalcols.get(0).getString("name"));
        for (int i = 1; i < withdrawalcols.size(); i++) {
            withdrawalStr.append(';').append(withdrawalcols.get(i).getString("name"));
        }
        return withdrawalStr.toString();
    }
}
