/*
 * Moves a finished quality-check task out of task_task into a new task_taskhistory row and
 * re-points the task's dependent records at that row. saveQualityHistoryTask drives the sequence.
 * insertQualityTaskHistory copies the complete-pool task and returns the new primary key. Quality
 * message records and attachments that referenced the old task id are then given the new id,
 * passed in a map under "newtaskid". Pending records are moved by TaskQcPendingRecordHelper. The
 * original task row is deleted only after all of these steps.
 */
package kd.ssc.task.common.quality;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.business.boardv2.helper.DataHelper;
import kd.ssc.task.business.task.TaskQcPendingRecordHelper;

/**
 * 处理质检处理历史记录类
 */
public class QualityTaskHelper {

    /**
     * 插入质检成功任务记录
     */
    public static Object saveQualityHistoryTask(long taskId) {
        // 插入完成节点
        Object newTaskId = insertQualityTaskHistory(taskId);
        // If the history save returned nothing, stop before re-linking any related records or
        // deleting the source task, so the original task row is left in place.
        if (newTaskId == null) {
            return null;
        }
        // Both update methods read the new id back from this key, so the key name must match
        // theirs.
        Map<String, Object> changeData = new HashMap<String, Object>();
        changeData.put("newtaskid", newTaskId);
        // 更新质检意见
        updateMessageRecord(taskId, changeData);
        // 更新质检附件
        updateAttachmentsRecord(taskId, changeData);
        // 更新质检挂起记录
        TaskQcPendingRecordHelper.updatePendingRecordToHistory(taskId, (Long) newTaskId);
        // 删除完成节点
        deleteCompleteTask(taskId);
        return newTaskId;
    }

    /**
     * 更新质检流程表为历史质检记录表
     */
    public static Object insertQualityTaskHistory(long taskId) {
        // Only a row with this id that also sits in the complete pool is copied.
        // deleteCompleteTask uses the same pair of filters, so the row it removes is the one
        // copied here.
        QFilter fiterTaskId = new QFilter("id", "=", taskId);
        QFilter fiterPoolType = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
        // These are the property names requested from task_task. The reads from taskData below use
        // these names, for example usergroup, whose id is later read as usergroup_id.
        String selectFields = "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,sscid,creator,subject,state,innermsg,apprevalmessage" +
                ",taskcreatetime,imageuploadtime,receivetime,completetime,personid,tasklevelid,imageok,flagmsg,autoprocess,pooltype,expirestate,bizdata_tag," +
                "billid,procinstid,coefficient,unpassreasondesc,qualitysamplelibrary,qualitystate,orignalperson,reformperson,qualityresult,qualitychecktime" +
                ",sysbillid,multistate,level,extenderp,source,auditor,assignid,oldtaskstate,recyclestate,unpassreasonid,info,consignerid,flowbackstgid" +
                ",waittime,pausewaittime,rescanwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,sourcetaskid" +
                ",autoprocessforcheck,matchrule,firstreceivetime,firstcostwaittime,billlongid,pausewaittime";

        DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", selectFields,
                new QFilter[]{fiterTaskId, fiterPoolType});
        DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
        historyTask.set("sourcetaskid", taskData.get("sourcetaskid"));
        historyTask.set("subject", taskData.get("subject"));
        historyTask.set("billno", taskData.get("billno"));
        historyTask.set("state", taskData.get("state"));
        historyTask.set("innermsg", taskData.get("innermsg"));
        historyTask.set("billnumber", taskData.get("billnumber"));
        historyTask.set("apprevalmessage", taskData.get("apprevalmessage"));
        // The completion time is stamped with the moment of archiving rather than copied from the
        // task.
        historyTask.set("completetime", new Date());
        historyTask.set("receivetime", taskData.get("receivetime"));
        historyTask.set("firstreceivetime", taskData.get("firstreceivetime"));
        historyTask.set("personid", taskData.get("personid"));
        historyTask.set("usergroup", taskData.get("usergroup"));
        historyTask.set("tasklevelid", taskData.get("tasklevelid"));
        historyTask.set("imageok", taskData.get("imageok"));
        historyTask.set("flagmsg", taskData.get("flagmsg"));
        historyTask.set("autoprocess", taskData.get("autoprocess"));
        historyTask.set("pooltype", taskData.get("pooltype"));
        historyTask.set("expirestate", taskData.get("expirestate"));
        historyTask.set("creator", taskData.get("creator"));
        historyTask.set("sscid", taskData.get("sscid"));
        historyTask.set("tasktypeid", taskData.get("tasktypeid"));
        historyTask.set("billtype", taskData.get("billtype"));
        historyTask.set("orgid", taskData.get("orgid"));
        // The history row's createtime takes the task's taskcreatetime, and the same value is also
        // written to taskcreatetime.
        historyTask.set("createtime", taskData.get("taskcreatetime"));
        historyTask.set("taskcreatetime", taskData.get("taskcreatetime"));
        historyTask.set("imageuploadtime", taskData.get("imageuploadtime"));
        historyTask.set("costwaittime", taskData.get("costwaittime"));
        historyTask.set("firstcostwaittime", taskData.get("firstcostwaittime"));
        historyTask.set("pausewaittime", taskData.get("pausewaittime"));
        historyTask.set("resttime", taskData.get("resttime"));
        historyTask.set("bizdata_tag", taskData.get("bizdata_tag"));
        historyTask.set("billid", taskData.get("billid"));
        historyTask.set("billlongid", taskData.get("billlongid"));
        historyTask.set("procinstid", taskData.get("procinstid"));
        historyTask.set("coefficient", taskData.get("coefficient"));
        historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));

        historyTask.set("qualitystate", taskData.get("qualitystate"));
        // For the reference fields qualitysamplelibrary, orignalperson and reformperson, the ".id"
        // path reads only the referenced object's id, and that id is what gets set on the history
        // row.
        historyTask.set("qualitysamplelibrary", taskData.get("qualitysamplelibrary.id"));
        historyTask.set("orignalperson", taskData.get("orignalperson.id"));
        historyTask.set("reformperson", taskData.get("reformperson.id"));
        historyTask.set("qualityresult", taskData.get("qualityresult"));
        historyTask.set("qualitychecktime", taskData.get("qualitychecktime"));

        historyTask.set("sysbillid", taskData.get("sysbillid"));
        historyTask.set("multistate", taskData.get("multistate"));
        historyTask.set("level", taskData.get("level"));
        historyTask.set("extenderp", taskData.get("extenderp"));
        historyTask.set("source", taskData.get("source"));
        historyTask.set("auditor", taskData.get("auditor"));
        historyTask.set("assignid", taskData.get("assignid"));
        historyTask.set("oldtaskstate", taskData.get("oldtaskstate"));

        historyTask.set("recyclestate", taskData.get("recyclestate"));
        historyTask.set("unpassreasonid", taskData.get("unpassreasonid"));
        historyTask.set("info", taskData.get("info"));
        historyTask.set("consignerid", taskData.get("consignerid"));
        historyTask.set("flowbackstgid", taskData.get("flowbackstgid"));
        historyTask.set("waittime", taskData.get("waittime"));
        // 历史暂停记录总时长
        historyTask.set("pausewaittime", taskData.getDate("pausewaittime"));
        // 历史影像重扫总时长
        historyTask.set("rescanwaittime", taskData.getDate("rescanwaittime"));
        historyTask.set("allocatecount", taskData.get("allocatecount"));
        historyTask.set("islastaudit", taskData.get("islastaudit"));
        historyTask.set("hasallocated", taskData.get("hasallocated"));
        historyTask.set("createruleid", taskData.get("createruleid"));
        historyTask.set("imagenumber", taskData.get("imagenumber"));
        historyTask.set("reverseoprt", taskData.get("reverseoprt"));
        historyTask.set("oprt", taskData.get("oprt"));
        historyTask.set("orglongnumber", taskData.get("orglongnumber"));

        historyTask.set("autoprocessforcheck", taskData.get("autoprocessforcheck"));
        historyTask.set("matchrule", taskData.get("matchrule"));

        // 记录工作组id
        historyTask.set("workgroup", DataHelper.getWorkgroupId(taskData.getLong("usergroup_id")));

        // 执行保存
        Object ret[] = SaveServiceHelper.save(new DynamicObject[]{historyTask});
        if (ret == null || ret.length <= 0) {
            return null;
        } else {
            DynamicObject newTask = (DynamicObject) ret[0];
            return newTask.getPkValue();
        }
    }

    /**
     * Loads every quality message record whose qualitycheck field holds the old task id, sets that
     * field to the new id and saves them in one batch. It returns false for a null map, and true
     * only when the save reports at least one saved object.
     */
    public static boolean updateMessageRecord(long taskId, Map<String, Object> changeData) {
        if (changeData == null) {
            return false;
        }
        Object newTaskId = changeData.get("newtaskid");

        // Records are matched on qualitycheck, which stores the task id. After this save they
        // point at the history row instead of the task being deleted.
        QFilter filterTaskId = new QFilter("qualitycheck", "=", taskId);
        DynamicObject[] checkRecords = BusinessDataServiceHelper.load("task_qualitymessagerecord",
                "point,qualitycheck, entryentity.message,entryentity.datetime,entryentity.messagetype,entryentity.usercheck",
                new QFilter[]{filterTaskId});
        for (DynamicObject item : checkRecords) {
            item.set("qualitycheck", newTaskId);
        }

        Object ret[] = SaveServiceHelper.save(checkRecords);
        if (ret != null && ret.length > 0) {
            return true;
        }
        return false;
    }

    // 更新qcattachment表中的taskid
    public static boolean updateAttachmentsRecord(long taskId, Map<String, Object> changeData) {
        if (changeData == null) {
            return false;
        }
        Object newTaskId = changeData.get("newtaskid");
        QFilter filterTaskId = new QFilter("taskid", "=", taskId);
        DynamicObject[] attachements = BusinessDataServiceHelper.load("task_qcattachment",
                "id,taskid,pointid",
                new QFilter[]{filterTaskId});
        for (DynamicObject item : attachements) {
            item.set("taskid", newTaskId);
        }

        Object ret[] = SaveServiceHelper.save(attachements);
        if (ret != null && ret.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Deletes only when the task is still in the complete pool, and returns true when at least one
     * row was removed. It returns false if no row matched, for example when the id is in another
     * pool.
     */
    public static boolean deleteCompleteTask(long taskId) {
        QFilter fiterTaskId = new QFilter("id", "=", taskId);
        QFilter fiterPoolType = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
        int ret = DeleteServiceHelper.delete("task_task",
                new QFilter[]{fiterTaskId, fiterPoolType});
        if (ret > 0) {
            return true;
        }
        return false;
    }
}
