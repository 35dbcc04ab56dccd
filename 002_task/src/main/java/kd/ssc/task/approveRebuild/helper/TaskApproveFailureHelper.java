/*
 * Builds the failure maps returned to the approval front end and cleans up after an approval is
 * rejected. Each getFailureResult overload ends in the four-argument version; the shorter ones
 * default errCode to "SSC_400", the message type to WARN and data to null. getFailureResultByBatch
 * packs a message list as JSON under "SSC_3001" with POP type, and getErrorMsgByJson reverses that
 * by joining each entry's "msg". processCurTask archives the current task into task_taskhistory as
 * AUDIT_NOTPASSED and copies its state change, then deletes the listed tasks from task_task.
 * saveExceptionInfo2DB and deleteUnPassResion each run in a new transaction, so their outcome is
 * independent of the caller's transaction.
 */
package kd.ssc.task.approveRebuild.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.MsgTypeEnum;
import kd.ssc.exception.ExceptionPlatformUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.workcalendar.CalRemainingTime;
import kd.ssc.task.formplugin.util.WithdrawalSelectorUtil;
import kd.ssc.task.workcalendar.pojo.RemainingTimeInfo;

public class TaskApproveFailureHelper {

	private static final Log log = LogFactory.getLog(TaskApproveFailureHelper.class);

	public static Map<String, Object> getFailureResult(String msg) {
		return getFailureResult("SSC_400", msg, MsgTypeEnum.WARN);
	}
	
	public static Map<String, Object> getFailureResult(String errCode, String msg) {
		return getFailureResult(errCode, msg, MsgTypeEnum.WARN);
	}
    
	public static Map<String, Object> getFailureResult(String errCode, String msg, MsgTypeEnum msgType) {
		return getFailureResult(errCode, msg, msgType, null);
	}
	
	public static Map<String, Object> getFailureResult(String errCode, String msg, MsgTypeEnum msgType,
			Map<String, Object> data) {
		Map<String, Object> resultMap = new HashMap<>(8);
		// The flag is stored as the string "false", not a Boolean, so readers must compare
		// strings.
		resultMap.put("success", "false");
		resultMap.put("errCode", errCode);
		resultMap.put("msg", msg);
		// msgType must not be null, because getValue is called on it.
		resultMap.put("msgType", msgType.getValue());
		resultMap.put("data", data);
		return resultMap;
	}
    
    public static Map<String, Object> getFailureResultByBatch(List<Map<String, Object>> msgMapList, Map<String, Object> data) {
    	// A null list is serialized as "[]", so the popup message is always valid JSON.
    	if (msgMapList == null) {
    		msgMapList = new ArrayList<>();
		}
    	String msgJson = JSONObject.toJSONString(msgMapList);
    	return getFailureResult("SSC_3001", msgJson, MsgTypeEnum.POP, data);
    }
    
    /**
     * 通过json串获拼接错误信息
     */
    public static StringBuilder getErrorMsgByJson(String msgJson) {
		StringBuilder errorMsg = new StringBuilder();
		// For an empty input the builder stays empty; otherwise each entry appends its msg and a
		// newline, so entries "a" and "b" give "a\nb\n", and an entry without msg appends "null".
		if (StringUtils.isNotEmpty(msgJson)) {
			@SuppressWarnings("unchecked")
			List msgMapList = JSONObject.parseObject(msgJson, List.class);
			for (Iterator i = msgMapList.iterator(); i.hasNext();) {
				@SuppressWarnings("unchecked")
				Map<String, Object> msgMap = (Map<String, Object>)i.next();
				String itemMsg = (String)msgMap.get("msg");
				errorMsg.append(itemMsg).append('\n');
			}
		}
		return errorMsg;
	}
    
    public static void saveExceptionInfo2DB(Exception e, String keyInfo) {
        // requiresNew commits the exception record even when the caller's transaction is later
        // rolled back.
        try (TXHandle tx = TX.requiresNew("ssc_taskApproval_saveExcInfo")) {
            try {
                ExceptionPlatformUtil.saveErrorInfo(TaskApprevalUtil.class.getName(), "doApproveOperation/autoDoApproveOperation", keyInfo, e);
            } catch (Exception ex) {
                log.warn("kd.ssc.task.approveRebuild.helper.TaskApproveFailureHelper.saveExceptionInfo2DB() excute failed! ", ex);
            }
        }
    }
    
    /**
     * 删除退回、驳回记录
     * @param taskid 被处理任务ID
     */
    public static void deleteUnPassResion(Long taskid) {

		WithdrawalSelectorUtil utils = new WithdrawalSelectorUtil();
		// Both deletes share one new transaction; if either throws, both are rolled back and the
		// exception is swallowed, so the caller is not told.
		try (TXHandle th = TX.requiresNew()) {
			try {
				utils.deleteTaskWithdrawalUnpassById(taskid);
				utils.deleteTaskUnpass(" ", taskid);
			} catch (Exception excption) {
				th.markRollback();
			}
		}
	}
    
    	
	/**
	 * 确认处理后，处理当前任务,
	 */
	public static Object[] processCurTask(Long taskId, DynamicObjectCollection taskList, String opinion,
			String withdrawal, String innerMsg) {
		// 为当前任务复制历史任务，并删除列表中的全部任务
		HashSet<Long> pkList = new HashSet<>();
		// If taskId is not among the listed task ids, no history is written and an empty array is
		// returned.
		Object[] keys = new Object[0];
		for (DynamicObject task : taskList) {
			Long taskIdTmp = task.getLong("taskid");
			// The set removes duplicate ids, so the current task is archived only once even if it
			// appears in several rows.
			if (!pkList.contains(taskIdTmp)) {
				pkList.add(taskIdTmp);
				// taskId must be non-null. Only the matching task is archived; the other listed
				// tasks are deleted without history.
				if (taskId.equals(taskIdTmp)) {
					keys = insertTaskHistoryAndStateChangeHis(taskIdTmp, Integer.parseInt(TaskStateEnum.AUDIT_NOTPASSED.getValue()), opinion,
							withdrawal, innerMsg);
				}
			}
		}
		// Deletion comes after archiving because insertTaskHistoryAndStateChangeHis reloads the
		// task row from task_task; deleting first would leave nothing to copy.
		QFilter qFilter = new QFilter("id", "in", pkList);
		DeleteServiceHelper.delete("task_task", new QFilter[] { qFilter });
		return keys;
	}
	/**
	 * 复制任务历史记录
	 */
	private static Object[] insertTaskHistoryAndStateChangeHis(long taskId, int state, String opinion,
			String withdrawal, String innerMsg) {

		QFilter fiterTaskId = new QFilter("id", "=", taskId);
		String selectFields = "id,billno,resttime,billnumber,orgid,usergroup,costwaittime,billtype,tasktypeid,sscid,creator,subject,state,innermsg,apprevalmessage,taskcreatetime,imageuploadtime,receivetime,completetime,personid,tasklevelid,imageok,flagmsg,autoprocess,pooltype,expirestate,bizdata_tag,billid,procinstid,coefficient,unpassreasondesc,qualitysamplelibrary,qualitystate,orignalperson,reformperson,qualityresult,qualitychecktime,sysbillid,multistate,level,extenderp,source,auditor,assignid,oldtaskstate,recyclestate,unpassreasonid,"
				+ "info,consignerid,flowbackstgid,waittime,pausewaittime,rescanwaittime,allocatecount,islastaudit,hasallocated,createruleid,imagenumber,reverseoprt,oprt,orglongnumber,sourcetaskid,autoprocessforcheck,decisionitem,pendingopinion,rescanopinion,firstreceivetime,billlongid";
		// The task must exist, since taskData is dereferenced below without a null check.
		DynamicObject taskData = BusinessDataServiceHelper.loadSingle("task_task", selectFields,
				new QFilter[] { fiterTaskId });
		DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("task_taskhistory");
		historyTask.set("sourcetaskid", taskId);
		historyTask.set("state", state);
		historyTask.set("billnumber", taskData.get("billnumber"));
		historyTask.set("subject", taskData.get("subject"));
		historyTask.set("innermsg", innerMsg);
		//审批意见太长则截取
		historyTask.set("apprevalmessage", opinion.length() > 2000 ? opinion.substring(0, 2000) : opinion);
		historyTask.set("decisionitem", "3");
		historyTask.set("unpassreasondesc", withdrawal);
		// 接收时间必需为历史任务的接收时间
		historyTask.set("receivetime", taskData.get("receivetime"));
		historyTask.set("firstreceivetime", taskData.get("firstreceivetime"));
		historyTask.set("completetime", new Date());
		historyTask.set("personid", taskData.get("personid"));
		historyTask.set("tasklevelid", taskData.get("tasklevelid"));
		historyTask.set("usergroup", taskData.get("usergroup"));
		historyTask.set("imageok", taskData.get("imageok"));
		historyTask.set("flagmsg", taskData.get("flagmsg"));
		historyTask.set("autoprocess", taskData.get("autoprocess"));
		historyTask.set("pooltype", 2);
		historyTask.set("creator", taskData.get("creator"));
		historyTask.set("sscid", taskData.get("sscid"));
		historyTask.set("tasktypeid", taskData.get("tasktypeid"));
		historyTask.set("billtype", taskData.get("billtype"));
		historyTask.set("orgid", taskData.get("orgid"));
		historyTask.set("taskcreatetime", taskData.get("taskcreatetime"));
		historyTask.set("imageuploadtime", taskData.get("imageuploadtime"));
		historyTask.set("bizdata_tag", taskData.get("bizdata_tag"));
		historyTask.set("billid", taskData.get("billid"));
		historyTask.set("billlongid", taskData.get("billlongid"));
		historyTask.set("procinstid", taskData.get("procinstid"));
		historyTask.set("coefficient", taskData.get("coefficient"));
		historyTask.set("unpassreasondesc", taskData.get("unpassreasondesc"));
		historyTask.set("imagenumber", taskData.get("imagenumber"));
		historyTask.set("iscalculated", "0");
		historyTask.set("assignid", taskData.get("assignid"));
		historyTask.set("orglongnumber", taskData.get("orglongnumber"));
		CalRemainingTime cal = new CalRemainingTime();
		// The long id is boxed for the lookup; if no timing info comes back, the five timing
		// fields below stay unset.
		RemainingTimeInfo remainingTimeInfo = cal
				.calCompletedTimeNoDB(Collections.singletonList(taskId)).get(taskId);

		if (remainingTimeInfo != null) {

			historyTask.set("costwaittime", remainingTimeInfo.getCostWorkTime());
			historyTask.set("resttime", remainingTimeInfo.getReminderTime());
			historyTask.set("waittime", remainingTimeInfo.getWaitTime());
			historyTask.set("expirestate", remainingTimeInfo.getExpireState());
			historyTask.set("firstcostwaittime", remainingTimeInfo.getFirstCostWorkTime());
		}

		DynamicObject[] hisTasks = new DynamicObject[] { historyTask };

		// The returned array holds the saved history object, whose generated id links the state
		// history below.
		Object result[] = SaveServiceHelper.save(hisTasks);

		// 如果历史任务生成，把创建的状态历史全部复制到历史状态表中
		if (result.length > 0) {

			DynamicObject stateChange = TaskApprevalUtil.createStateChange4ReturnSsc(taskData, historyTask);
			TaskApprevalUtil.insertDataToHistoryState(taskData.getLong("id"),
					((DynamicObject)result[0]).getLong("id"), stateChange, true);
		}
		return result;
	}
}
