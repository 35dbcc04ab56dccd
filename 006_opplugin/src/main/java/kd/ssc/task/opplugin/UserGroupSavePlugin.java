/*
 * Runs after user groups are saved and registers UserGroupSaveValidator for the save. It first
 * resyncs every distribution rule that references one of the saved groups. It then sends a message
 * to the work calendar queue listing each group's users.
 */
package kd.ssc.task.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.task.common.DisRuleDataSyncHelper;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;

public class UserGroupSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new UserGroupSaveValidator());
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        // The ids are gathered first so that all rule syncs run before any calendar message is
        // sent.
        List<Object> userGroupIds = Arrays.stream(dataEntities).map(dyn -> dyn.get("id")).collect(Collectors.toList());
        checkAndKeepDataDync(userGroupIds);
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
            Long groupId = dynamicObject.getLong("id");
            synchroData(createOrg, groupId);
        }
    }

    /**
     * 保持引用该用户组的分配规则数据同步
     *
     * @param userGroupIDs 用户组IDs
     */
    private void checkAndKeepDataDync(List<Object> userGroupIDs) {
        if (CollectionUtils.isEmpty(userGroupIDs)) {
            return;
        }
        String entityName = "task_disrule";
        String selectProperties = "id,number,name,ssccenter,priority,tasktype,entryentity.billtype,entryentity.filterrule,entryentity.filterrulejson_tag,entryentity.applycreditleveljoson_tag,entryentity1.usergroup,entryentity1.orgrange";
        DisRuleDataSyncHelper disRuleDataSyncHelper = new DisRuleDataSyncHelper();
        for (Object groupIdObj : userGroupIDs) {
            // The cast requires each saved id to be a Long.
            Long userGroupId = (Long) groupIdObj;
            QFilter userGroupFilter = new QFilter("entryentity1.usergroup", "=", userGroupId);
            // Loads every task_disrule whose entryentity1 references this group, with the fields
            // the sync helper reads. Each loaded rule is then passed to keepDataSyncByGroup
            // together with the group id.
            DynamicObject[] disRuleDos = BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[]{userGroupFilter});

            if (disRuleDos != null) {
                for (DynamicObject disRuleDo : disRuleDos) {
                    disRuleDataSyncHelper.keepDataSyncByGroup(disRuleDo, userGroupId);
                }
            }
        }
    }


    /**
     * 通过消息队列通知工作日历同步用户组成员
     *
     * @param ssc     创建组织
     * @param groupId 用户组ID
     */
    private void synchroData(DynamicObject ssc, Long groupId) {
        List<Long> userIds = SscWorkCalendarLoadService.getUserIdList(groupId + "");
        // A group with no users sends no message.
        if (!userIds.isEmpty()) {
            MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
            try {
                // The message carries the creating organization's primary key, the group id and
                // its user ids, and is tagged usergroup.
                pub.publish(new WorkCalendarTaskMessage(ssc.getPkValue() + "", groupId + "", userIds, null, null, "usergroup"));
            } catch (Exception exp) {
                // A publish failure is rethrown as a system error, and the finally block closes
                // the publisher in either case.
                throw new KDException(BosErrorCode.systemError, new Object[]{exp});
            } finally {
                pub.close();
            }
        }
    }

}
