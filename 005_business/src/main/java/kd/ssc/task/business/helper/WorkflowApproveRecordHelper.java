/*
 * Collects a bill's workflow approval records and keeps the record with the latest time for each
 * approval node id. getLatestApprovalRecordMap fetches all record groups through
 * WorkflowServiceHelper. It hands each group's children to setIApprovalRecordItem, which fills one
 * map shared across all groups.
 */
package kd.ssc.task.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.sdk.annotation.SdkDeprecated;

public class WorkflowApproveRecordHelper {

    /**
     * 获取单据各审批节点最新的审批记录，按节点id分组
     * @param billId 单据id
     * @return 节点id -> 最新审批记录
     */
    @SdkDeprecated
    public static Map<String, ApprovalRecordItem> getLatestApprovalRecordMap(String billId) {
        Map<String, ApprovalRecordItem> latestApprovalRecordMap = new HashMap<>(8);;
        List<IApprovalRecordGroup> approvalRecordGroupList = WorkflowServiceHelper.getAllApprovalRecord(billId);
        // When the group list is null or empty, the empty map is returned.
        if(CollectionUtils.isNotEmpty(approvalRecordGroupList)){
            for(IApprovalRecordGroup approvalRecordGroup : approvalRecordGroupList){
                List<IApprovalRecordItem> iApprovalRecordItemList = approvalRecordGroup.getChildren();
                setIApprovalRecordItem(latestApprovalRecordMap, iApprovalRecordItemList);
            }
        }
        return latestApprovalRecordMap;
    }

    /**
     * 按节点保留审批时间最新的审批记录
     */
    private static void setIApprovalRecordItem(Map<String, ApprovalRecordItem> latestApprovalRecordMap, List<IApprovalRecordItem> iApprovalRecordItemList){
        if(CollectionUtils.isNotEmpty(iApprovalRecordItemList)){
            for(IApprovalRecordItem iApprovalRecordItem : iApprovalRecordItemList){
                String activityId = iApprovalRecordItem.getActivityId();
                ApprovalRecordItem oldItem = latestApprovalRecordMap.get(activityId);
                if(oldItem != null){
                    String time1 = oldItem.getTime();
                    String time2 = iApprovalRecordItem.getTime();
                    // Times are compared as strings, so a record wins only when its text sorts
                    // strictly after the kept one; for example, "10:05" replaces "09:30". On equal
                    // text, the first record seen stays.
                    if(time2.compareTo(time1) > 0){
                        // The cast needs the item to be an ApprovalRecordItem at runtime;
                        // otherwise a ClassCastException is thrown.
                        latestApprovalRecordMap.put(activityId, (ApprovalRecordItem)iApprovalRecordItem);
                    }
                }else{
                    latestApprovalRecordMap.put(activityId, (ApprovalRecordItem)iApprovalRecordItem);
                }
            }
        }
    }
}
