package kd.ssc.task.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

/**
 * Task lifecycle operations shared by workflow callbacks, image upload and the HR approval
 * endpoints.
 */
public interface ITaskService {
    /**
     * 图片未准备好，需要等待回调
     */
    void imageReady(String msg);

    /**
     * The raw map carries no type checks, so callers must supply whatever keys the implementation
     * reads.
     */
    long createTask(Map params);

    /**
     * 创建流程节点引起的任务
     * @param wfKey
     * @param wfState
     * @param userIds
     * @param wfName
     * @param nodeId
     * @param wfVersion
     * @return
     */
    long createTaskByWf(long billObjId, long billTypeId, String wfKey, long wfState,
                        String userIds, String wfName, long nodeId,
                        String wfVersion);

    /**
     * 处理流程节点引起的任务
     * @param bills
     * @param key
     * @param billHits
     */
    void execute(String key, String operate, DynamicObject[] bills, List billHits);

    /**
     * Turns a map of bill information into the audit message text shown for a task.
     */
    String getAuditMessage(Map bis);

    /**
     * 批量更新任务流程实例和流程名称
     * @param bills
     * @param wfName
     * @param wfKey
     * @param userId
     */
    @Deprecated
    void addWFCommon(DynamicObject[] bills, String wfName, String wfKey, Long userId);


    /**
     * 批量更新任务流程实例和流程名称
     * @param bills
     * @param wfKey
     */
    void updateWFNameAndPerson(DynamicObject[] bills, String wfKey);

    /**
     * 批量更新任务流程实例和流程名称，并且不校验缺人
     * @param bills
     * @param wfKey
     */
    void updateWFNameAndPersonNocheckPerson(DynamicObject[] bills, String wfKey);

    /**
     * 请求看板数据
     * @param params
     * @return
     */
    byte[] reqBoardData(Map<Object, Object> params);
    

    /**
     * 获取当前用户的微积分、分行排名、信用等级
     *
     * @param params
     * @return
     */
    String getCreditLevelByUserId(Map<String, Object> params);

    /**
     * 上报看板展示接口
     * @param params
     * @return
     */
    String getExpenseBoardShowData(Map<Object, Object> params);

    /**
     * 上报看板组织接口
     * @param params
     * @return
     */
    String getExpenseBoardOrgData(Map<Object, Object> params);

    /**
     * 收入看板接口
     * @param params
     * @return
     */
    String getIncomeReceiptBoardData(Map<Object, Object> params);

    /**
     * 获取当前用户相关数据用以渲染信用等级看板
     * @param params
     * @return
     */
    String getCreditInfoByUserId(Map<String, Object> params);

    /**
     * 本地任务流程和流程实例编辑
     * @param flowNumber
     * @param processInstId
     * @param taskId
     * @param nodeId
     * @return
     */
    public boolean createParTaskByWf(String flowNumber, Long processInstId, Long[] taskId, long nodeId);

    /**
     * 撤回与撤销时校验任务状态
     * @param billNo
     * @param entityId
     * @param subBillNo
     * @return
     */
    public boolean canWithdraw(String billNo, String entityId,long subBillNo) throws Exception;

    /**
     * 流程编辑任务、决策结果、审批意见
     * @param orgId
     * @param processInstId
     * @return
     */
    boolean modifyWfAuditMsg(Long orgId, Long processInstId, String wfKey, List<IApprovalRecordItem> auditList) throws Exception;
    /**
     * 流程流转后置逻辑：撤回与撤销
     * @param orgId
     * @param processInstId
     * @return
     */
    Map<String, Object> modifyWfAuditMsgNew(Long orgId, Long processInstId, String wfKey) throws Exception;

    /**
     * 上传影像，等待异步调用回调接口
     */
    boolean uploadImage(Map<String, ImageInfo> bizBillIdAndImageInfo);

    /**
     * 任务停分
     * @param parameter
     * @return
     */
    Map<String, Object> updateTaskSuspendedState(Map<String, Object> parameter);

    /**
     * 调整指定任务优先级
     * @param taskIdList
     * @param priority
     * @return
     */
    List<Map<String, Object>> updateTaskPriority(List<Map<String, Object>> taskIdList, Integer priority);

    /**
     * 删除挂起后作废流程关联的任务
     * @param ids
     * @return
     */
    @Deprecated
    Long[] deleteTaskAfterProcessAbandon(List<Long> ids);

    /**
     * 删除挂起后作废流程关联的任务和流程
     * @param wfKey
     * @param ids
     * @return
     */
    Long[] deleteTaskAfterProcessAbandon(Long wfKey, List<Long> ids);

    /**
     * 退回后的任务调整为退回
     * @param billNo
     * @param entityId
     * @return
     */
    public boolean taskWithdrawFromSSC(String billNo, String entityId);

    /**
     * 撤回后重新建任务
     * @return
     */
    public boolean createTaskAfterWithdraw(Long orgId, Long processId) throws Exception;

    /**
     * 发起HR发双
     * @param reqByteData
     * @return
     */
    Map<String, Object> createTask4HRActivity(Map<String, Object> reqByteData);

    /**
     * HR发双与HR单据审批同步  HR发薪合并审批1批量发起
     * @param reqByteData
     * @return
     */
    Map<String, Object> createTask4HRNotActivity(Map<String, Object> reqByteData);

    /**
     * HR发双与HR单据审批同步  HR发薪合并审批1精确发起
     * @param reqByteData
     * @return
     */
    Map<String, Object> exactCreateTask4HRVerify(Map<String, Object> reqByteData) ;

    /**
     * HR审批提交接口
     * @param reqByteData
     * @return
     */
    Map<String, Object> taskApproveSubmit(Map<String, Object> reqByteData);

    /**
     * HR审批提交接口（通过）
     * @param reqByteData
     * @return
     */
    Map<String, Object> taskApproveSubmitByPass(Map<String, Object> reqByteData);

    /**
     * HR审批提交接口（驳回）
     * @param reqByteData
     * @return
     */
    Map<String, Object> taskApproveSubmitByNoPass(Map<String, Object> reqByteData);

    /**
     * Puts the HR approval task into a pending state; undone by taskApproveByCancelPend.
     */
    Map<String, Object> taskApproveByPend(Map<String, Object> reqByteData);

    /**
     * Reverses taskApproveByPend, so it should follow a matching pend call for the same task.
     */
    Map<String, Object> taskApproveByCancelPend(Map<String, Object> reqByteData);

    /**
     * 处理HR审批退回
     * @param reqByteData
     * @return
     */
    Map<String, Object> taskApproveBySave(Map<String, Object> reqByteData);

    /**
     * 保存检查点信息
     * @return
     */
    Map<String, Object> saveArtiCheckPointInfo(Map<String, Object> reqByteData);

    /**
     * Completes the HR approval task; the request and result are both loosely typed maps, as in
     * the other HR endpoints.
     */
    Map<String, Object> taskApproveByComplete(Map<String, Object> reqByteData);

    /**
     * Terminates the HR approval task instead of completing it, taking the same map-based request
     * shape.
     */
    Map<String, Object> taskApproveByTerminate(Map<String, Object> reqByteData);

    /**
     * Looks up tasks by the bill id given in the request map.
     */
    Map<String, Object> taskQueryByBillId(Map<String, Object> reqByteData);

    /**
     * Deletes a task by the task id given in the request map.
     */
    Map<String, Object> taskDeleteByTaskId(Map<String, Object> reqByteData);

    /**
     * Runs distribution ahead of time for the tasks named in the request map.
     */
    Map<String, Object> taskPreDistribute(Map<String, Object> reqByteData);

    /**
     * 调整单据优先级
     *
     * @param reqByteData
     * @return
     */
    Map<String, Object> taskModifyPriority(Map<String, Object> reqByteData);
}
