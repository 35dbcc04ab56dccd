/*
 * Keeps the user groups of a work-group form unique across work groups. A new form takes its
 * creating organization from the customParamOrgId parameter. The usergroup picker then offers only
 * that organization's user groups that none of its work groups hold and that this form's entries
 * do not already use. On save, any entry user group held by another work group cancels the save,
 * with a message that lists the groups under the work group holding them.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工作组form插件
 */
public class WorkGroupFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Only new forms are seeded. customParamOrgId is parsed as a long from its string form, or
     * null when absent, and the dirty flag is then cleared so the default is not treated as a user
     * edit.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            // 用传入的组织参数设置创建组织，无参数时清空
            Object orgId = getView().getFormShowParameter().getCustomParam("customParamOrgId");
            Long orgIdL = orgId == null ? null : Long.valueOf(Long.parseLong(orgId.toString()));
            getModel().setValue("createorg", orgIdL);
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens on the usergroup control so the picker can be filtered before it opens.
        BasedataEdit orgF7 = this.getControl("usergroup");
        orgF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("usergroup".equalsIgnoreCase(name)) {
            Object orgId = getModel().getValue("createorg_id");
            // A missing or zero createorg cancels the picker with a tip, because every filter
            // below depends on the organization.
            if (orgId != null && Long.parseLong(orgId.toString()) != 0) {
                ListShowParameter showParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
                // The same createorg filter limits the picker and is reused to query that
                // organization's work groups.
                QFilter filter = new QFilter("createorg", "=", orgId);
                qFilters.add(filter);
                //从当前组织下的工作组的用户组中排除
                Set<Object> set = new HashSet<>(16);
                DynamicObjectCollection group = QueryServiceHelper.query("task_workgroup",
                        "id,entryentity.usergroup.id usergroupid",
                        filter.toArray());
                if (group != null && !group.isEmpty()) {
                    for (DynamicObject dyo : group) {
                        set.add(dyo.get("usergroupid"));
                    }
                }
                //未保存时也不能选择之前已选择的用户组
                DynamicObjectCollection entryDyoCol = getModel().getEntryEntity("entryentity");
                if (entryDyoCol != null && !entryDyoCol.isEmpty()) {
                    for (DynamicObject dyo : entryDyoCol) {
                        set.add(dyo.get("usergroup_id"));
                    }
                }
                if (!set.isEmpty()) {
                    qFilters.add(new QFilter("id", "not in", set));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择共享中心。", "WorkGroupFormPlugin_0", "ssc-task-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Only save is checked, and an empty entry list skips the check.
        if ("save".equalsIgnoreCase(operateKey)) {
            // 判断一个用户组不能存在多个工作组的成员中
            DynamicObjectCollection entryDyoCol = getModel().getEntryEntity("entryentity");
            if (entryDyoCol == null || entryDyoCol.isEmpty()) {
                return;
            }
            // 收集选择的用户组
            Set<Object> userGroupIdSet = new LinkedHashSet<>(entryDyoCol.size());
            for (DynamicObject dyo : entryDyoCol) {
                userGroupIdSet.add(dyo.get("usergroup_id"));
            }
            // 查询符合的工作组
            QFilter qFilter = new QFilter("entryentity.usergroup.id", "in", userGroupIdSet).
                    and("id", "!=", getModel().getDataEntity().get("id"));
            DynamicObjectCollection workGroupDyoCol = QueryServiceHelper.query("task_workgroup",
                    "id,name,entryentity.usergroup.id usergroupid",
                    qFilter.toArray());
            if (workGroupDyoCol == null || workGroupDyoCol.isEmpty()) {
                return;
            }
            // 收集用户组、工作组信息
            Map<Object, String> userGroupIdWorkNameMap = new HashMap<>(workGroupDyoCol.size());
            Set<Object> dupSet = new HashSet<>(workGroupDyoCol.size());
            for (DynamicObject dyo : workGroupDyoCol) {
                userGroupIdWorkNameMap.put(dyo.get("usergroupid"), dyo.getString("name"));
                dupSet.add(dyo.get("usergroupid"));
            }
            // 收集重复的用户组
            userGroupIdSet.retainAll(dupSet);
            // 根据重复用户组id，组装提示信息
            Map<Object, DynamicObject> userGroupDyoMap = BusinessDataServiceHelper.loadFromCache(userGroupIdSet.toArray(),
                    "task_usergroup");
            Map<String, List<String>> dupMap = new LinkedHashMap<>(userGroupIdSet.size());
            for (Object userGroupId : userGroupIdSet) {
                DynamicObject dyo = userGroupDyoMap.get(userGroupId);
                if (dyo != null) {
                    // Groups quoted user-group names under the holding work group's name, so
                    // groups "x" and "y" both held by "A" produce one sentence naming "x"、"y" and
                    // "A".
                    dupMap.computeIfAbsent(userGroupIdWorkNameMap.get(userGroupId),
                                     p -> new ArrayList<>(userGroupIdSet.size())).add('"' + dyo.getString("name") + '"');
                }
            }
            // 返回提示
            if (!dupMap.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                dupMap.forEach((k, v) -> sb.append(String.format(ResManager.loadKDString("用户组“%1$s”已被工作组“%2$s”引用。",
                        "WorkGroupFormPlugin_1", "ssc-task-formplugin", new Object[0]),
                        String.join("、", v), '"' + k + '"')));
                // All sentences are joined into one tip, and the save is cancelled.
                this.getView().showTipNotification(sb.toString());
                args.setCancel(true);
            }
        }
    }
}
