/*
 * Applies an image upload to the shared-service tasks of the uploaded bills, then updates
 * workflow. updateTaskInfo loads the non-quality-check tasks whose bill ids are keys of the map
 * and marks every one of them as having images. Tasks in RESCAN move to REUPLOAD_IMAGE with a
 * state-change log row, and tasks in the TO_UPLOAD_IMAGE pool move to the TO_BE_DIS state and
 * pool. All tasks are saved in one batch. A second loop then handles each task whose bill type
 * links to the KDCC external system, updating workflow for tasks that left the upload pool;
 * oldPoolTypeMap carries that fact from the first loop to the second.
 */
package kd.ssc.task.image;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.ext.ssc.enums.ImageScannerShowTypeEnum;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.util.TaskWorkFlowUtil;

public class TaskUploadImage {
    private static final Log log = LogFactory.getLog(TaskUploadImage.class);

    /**
     * 根据影像集合更新任务
     */
    public void updateTaskInfo(Map<String, ImageInfo> billImageMap) throws Exception {

        if (billImageMap == null || billImageMap.size() == 0) {
            log.info(".updateTaskInfo().billImageMap is null or billImageMap.size() = 0");
            return;
        }
        // Map keys are bill ids; each ImageInfo value later supplies the scan user and the
        // creator.
        QFilter billIdFil = new QFilter("billid", "in", billImageMap.keySet());
        // qualitysamplelibrary = 0 excludes quality-check tasks.
        QFilter notQuaCheckFil = new QFilter("qualitysamplelibrary", "=", 0);//非质检任务

        DynamicObject[] tasks;
        tasks = BusinessDataServiceHelper.load("task_task",
                "sscid,oldtaskstate,state,imageuploadtime,pooltype,tasktypeid,billtype,personid,createtime,billid,imageok,source,assignid",
                new QFilter[]{billIdFil, notQuaCheckFil});
        if (tasks == null || tasks.length == 0) {
            log.info(".updateTaskInfo().task is null or task.size() = 0");
            return;
        }
        Date now = new Date();
        // key:taskId,value:taskPoolType
        HashMap<String, String> oldPoolTypeMap = new HashMap<>();
        for (DynamicObject task : tasks) {
            // imageok is set on every loaded task, including those whose state stays unchanged.
            task.set("imageok", "1");

            if (TaskStateEnum.RESCAN.getValue().equals(task.getString("state"))) {
                // The log row must be written before state is overwritten, because addJobStateTime
                // records the current state as oldjobstate; it is inserted at once, apart from the
                // batch save below.
                this.addJobStateTime(task, "16", TaskStateEnum.REUPLOAD_IMAGE.getValue(), "0", "", null);
                task.set("oldtaskstate", task.getString("state"));
                task.set("state", TaskStateEnum.REUPLOAD_IMAGE.getValue());
                task.set("imageuploadtime", now);//上传影像时间*

            } else if (TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(task.getString("pooltype"))) {
                // Recorded before pooltype is overwritten, because the second loop needs the old
                // pool to decide whether to update workflow.
                oldPoolTypeMap.put(task.getString("id"), task.getString("pooltype"));
                // 更新任务状态--待分配
                task.set("imageuploadtime", now);//上传影像时间*
                task.set("oldtaskstate", task.getString("state"));
                task.set("state", TaskStateEnum.TO_BE_DIS.getValue());
                task.set("pooltype", TaskPoolTypeEnum.TO_BE_DIS.getValue());
            }
        }
        // 批量保存*
        SaveServiceHelper.save(tasks);
        //通知工作流
        for (DynamicObject task : tasks) {
            // 一级审批服务只需要处理 待上传影像的任务
            try {
            	String billId = task.getString("billid");
				// The task was found by a bill id taken from the map's keys, so this get finds an
				// entry.
				String scanUserID = billImageMap.get(billId).getScanuserId();
				// Runs two queries per task; an empty result, meaning no task was found, never
				// matches "KDCC".
				String extendErp = getExternalerp(billId);
				if ("KDCC".equalsIgnoreCase(extendErp)) {
					//影像预览人员展示设置
					String param = SscImageServiceUtil.getScannerShowControlParam();
					// -1 marks an unresolved user: it stays -1 for SUBMITTER with an empty creator
					// and for any other parameter value.
					long userId = -1L;
					if(ImageScannerShowTypeEnum.SCANNER.getShowType().equals(param)){
						//通过扫描人ID查询对外数据映射找到星空用户ID
						userId = getDataMapping(scanUserID);
						if(userId == -1L){
							if (scanUserID != null) {
								if (StringUtils.isNumberString(scanUserID)) {
									userId = Long.parseLong(scanUserID);
								}else{
									userId = RequestContext.get().getCurrUserId();
								}
							}else{
								userId = 0L;
							}
						}

					}else if(ImageScannerShowTypeEnum.SUBMITTER.getShowType().equals(param)){
						String creator = billImageMap.get(billId).getCreator();
						if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(creator)){
							// A non-numeric creator makes parseLong throw, which the catch below
							// logs and rethrows.
							userId = Long.parseLong(creator);
						}
					}

					// Only tasks moved out of the upload pool in the first loop have an entry
					// here; RESCAN tasks get no workflow update.
					String oldPoolType = oldPoolTypeMap.get(task.getString("id"));
					if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(oldPoolType)) {
						if (TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(oldPoolType)) {
							// 更新流程的人员和消息
							TaskWorkFlowUtil.updateWfMsg(task, true);
							// 更新审批意见
							TaskWorkFlowUtil.updatePersonAndMsgWithCheck(new DynamicObject[]{task},
									ResManager.loadKDString("一级审批", "TaskUploadImage_1", "ssc-task-common"), false);
						}
					}
				}
            } catch (Exception e) {
                log.error("上传影像通知工作流失败：" + e.getMessage(), e);
                // The batch save has already run, so the earlier state changes persist, while
                // tasks after the failing one are not processed.
                throw e;
            }
        }

    }

    /**
     * 写任务日志
     *
     * @param jobObj   任务对象
     * @param newJobState 新任务状态
     * @throws KDException
     */
    private void addJobStateTime(DynamicObject jobObj, String operation, String newJobState, String messageState, String message, String innerMsg) throws KDException {
        // Inserts the state-change row directly through ORM, separate from the batch save of
        // tasks.
        ORM orm = ORM.create();
        DynamicObject stateChangeObj = orm.newDynamicObject("task_statechange");
        stateChangeObj.set("jobid", jobObj.getString("id"));
        stateChangeObj.set("oldjobstate", jobObj.getString("state"));
        stateChangeObj.set("newjobstate", newJobState);
        stateChangeObj.set("message", message);
        stateChangeObj.set("messagestate", messageState);
        // The operator, task type and bill type are read as reference ids from the loaded task.
        stateChangeObj.set("operatorid", jobObj.getLong("personid.id"));
        stateChangeObj.set("operation", operation);
        stateChangeObj.set("tasktype", jobObj.getLong("tasktypeid.id"));
        stateChangeObj.set("billtype", jobObj.getLong("billtype.id"));
        stateChangeObj.set("changetime", new Date());
        stateChangeObj.set("innermsg", innerMsg);
        orm.insert(stateChangeObj);
    }

	/**
	 * 根据单据ID获取对应影像系统对接外部系统Number
	 *
	 * @param billid
	 * @return
	 */
	private String getExternalerp(Object billid) {
		// The first task found for the bill decides the bill type; an empty string is returned
		// when the bill has no task.
		QFilter idFilter = new QFilter("billid", "=", billid);
		QFilter[] filters = new QFilter[]{idFilter};
		DynamicObject taskObject = QueryServiceHelper.queryOne("task_task", "billtype", filters);
		if (taskObject == null) {
			return "";
		} else {
			idFilter = new QFilter("id", "=", taskObject.getLong("billtype"));
			filters = new QFilter[]{idFilter};
			DynamicObject taskbillObject = QueryServiceHelper.queryOne("task_taskbill", "externalerp.number", filters);
			return taskbillObject.getString("externalerp.number");
		}

	}

	/**
	 * 通过对外数据映射获取对外系统用户ID对应星空用户ID
	 *
	 * @param scanUserID 对外系统ID
	 * @return 星空用户ID
	 */
	public static long getDataMapping(String scanUserID) {
		// Matches the external id against extdataid and returns the mapped dataid, or -1 when
		// there is no mapping.
		QFilter idFilter = new QFilter("extdataid", "=", scanUserID);
		QFilter[] filters = new QFilter[]{idFilter};
		DynamicObject datamapping = QueryServiceHelper.queryOne("bas_datamapping", "dataid", filters);
		if (datamapping == null) {
			return -1;
		}
		return datamapping.getLong("dataid");
	}
}
