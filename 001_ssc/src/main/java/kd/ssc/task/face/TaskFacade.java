package kd.ssc.task.face;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 任务接口，用于外部系统使用
 */
public interface TaskFacade {

    /**
     * 获取共享任务审批页面地址
     * @param taskId
     * @param formId
     * @param isEmbedPage
     */
    @SdkDeprecated
    String getEmbedViewUrl(String taskId, String formId, boolean isEmbedPage);

    /**
     * 审批执行接口
     * @param jobID
     * @param formId
     * @param isPass
     * @param operationId
     * @param params
     * @param approveType	路由审批类型(3：路由审批 4：路由审批+邮件通知发件人)
     * @param failReason	审批不通过原因
     * @param isAdmin			是否是管理员操作
     * @param view
     * @return
     * @throws Exception
     */
	boolean approve(long jobID, String formId, boolean isPass, String operationId,
                    DynamicObject params, int approveType, String failReason, boolean isAdmin,
                    IFormView view) throws Exception;

    /**
     * 审批执行接口
     * @param jobID    任务分配记录id
     * @param handlerID   处理人标识
     * @param isPass   是否通过
     * @param messages 审批意见
     * @param bizData 业务单据实体
     * @param decision 审批类型 0：全量，共享管理员；1：调岗规则，当前处理人相同则审批通过；2：转交规则，单据内转交人相同则审批通过；3：路由审批 4：路由审批+邮件通知发件人
     * @param decisionValue 审批不通过原因
     * @param isTaskAdministor 是否是管理员操作
     * @param subView 调用的页面
     * @param paramMap 存放其他额外信息，如表单数据改变
     * @return true：审批成功 false：审批失败
     * @throws Exception
     */
    default boolean approve(long jobID, String handlerID, boolean isPass, String messages,
                            DynamicObject bizData, int decision, String decisionValue, boolean isTaskAdministor,
                            IFormView subView, Map<String, Object> paramMap) throws Exception {
        // Without an override this overload always returns false, which callers read as "approval
        // failed"; implementations must override it to support paramMap.
        return false;
    };

    /**
     * 仅表单审批接口
     * @param jobID 任务分配id
     * @param isPass 是否通过
     * @param messages 审批意见
     * @param decision 审批类型 0：全量，共享管理员；1：调岗规则，当前处理人相同则审批通过；2：转交规则，单据内转交人相同则审批通过；3：路由审批 4：路由审批+邮件通知发件人
     * @param decisionValue 审批不通过原因
     * @param paramMap 存放其他额外信息，如表单数据改变
     * @return true：审批成功 false：审批失败
     * @throws Exception
     */
    default boolean approve(long jobID, boolean isPass, String messages,
                            int decision, String decisionValue, Map<String, Object> paramMap) throws Exception {
        // Same default as the overload above: false ("approval failed") unless an implementation
        // overrides this form-only overload.
        return false;
    }

    /**
     * 业务嵌入共享任务审批页面执行同意驳回接口
     * @param jobID
     * @param formId
     * @param isPass
     * @param operationId
     * @param params
     * @param approveType	路由审批类型(3：路由审批 4：路由审批+邮件通知发件人)
     * @param failReason 审批不通过原因
     * @param isAdmin			是否是管理员操作
     * @param view
     * @return
     * @throws RemoteException
     */
	boolean embedApprove(long jobID, String formId, boolean isPass, String operationId,
                             DynamicObject params, int approveType, String failReason,
                             boolean isAdmin, IFormView view) throws RemoteException;

    /**
     * 业务嵌入共享任务审批页面执行完成接口
     * @param formId
     * @param taskId
     * @param failReason
     * @return
     */
	boolean workDone(String formId, BigInteger taskId, String failReason);

	/**
	 * 流程退回或回退
	 * @param taskId
	 * @param formId
	 * @param failReason
	 * @param approveType
	 * @param transType
	 * @return
	 */
	boolean flowBack(BigInteger taskId, String formId, String failReason, int approveType,
					 int transType);

	/**
	 * 废弃
	 * @param taskId
	 * @param formId
	 * @param failReason
	 * @return
	 */
	boolean discard(BigInteger taskId, String formId, String failReason);

	/**
	 * 挂起
	 * @param taskId
	 * @param formId
	 * @param failReason
	 * @param operationId
	 * @return
	 */
	boolean pause(BigInteger taskId, String formId, String failReason, String operationId);

	/**
	 * 获取单据最新审批记录
	 * @param formId
	 * @param operationId
	 * @param jobID
	 * @return
	 * @throws Exception
	 */
    String getApprovalOpinion(String formId, String operationId, long jobID) throws Exception;

	/**
	 * 获取附件信息
	 * @param param
	 * @return
	 */
	Map getAttachment(Map<String, Object> param);

	/**
	 * 将附件信息同步到外围系统
	 * @param formId
	 * @param jobID
	 * @param operationId
	 * @param paramMap
	 */
	void synAttachmentToExternal(String formId, long jobID, String operationId, Map<String, Object> paramMap);

	/**
	 * 更新单据当前处理人
	 * @param signedId
	 * @param formId
	 * @param jobID
	 * @throws Exception
	 */
	void updateAssignmentPerformer(Long signedId, String formId, long jobID) throws Exception;

    /**
     * 获取共享任务实例嵌入式页面地址
     *
     * @param taskId
     * @param isBizPage
     * @return
     */
	@SdkDeprecated
	String getEmbedWFUrl(Long taskId, boolean isBizPage);

}
