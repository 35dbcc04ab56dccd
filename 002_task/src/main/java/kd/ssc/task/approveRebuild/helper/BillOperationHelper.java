/*
 * Runs a configured operation on the source bill during approval and turns a failed operation
 * result into a failure map for the front end. doBillOperationResult copies the request parameters
 * into a String map and acts only for the KDCC ERP number. saveKDCCBillData looks up the operation
 * key through TaskApprevalUtil and invokes FormService.invokeOperationFromService on the given
 * app. tranServiceResultMap deserializes the returned "operationResult" string into an
 * OperationResult. At each step a null return means there is nothing to report: either no
 * operation ran or it succeeded.
 */
package kd.ssc.task.approveRebuild.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.FormService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.task.common.TaskApprevalUtil;

import org.apache.commons.lang3.StringUtils;

public class BillOperationHelper {

	private static final Log log = LogFactory.getLog(BillOperationHelper.class);
	
	/**
     * 根据原单单据类型保存原单
     */
    public static Map<String, Object> doBillOperationResult(Map<String, Object> paramMap) {
    	
    	// Only String values are kept, so each cast below needs the caller to have stored a String
    	// under that key; any other type throws ClassCastException.
    	Map<String,String> map = new HashMap<>();
    	map.put("origin", (String)paramMap.get("origin"));
    	map.put("subPageId", (String)paramMap.get("subPageId"));
    	map.put("appId", (String)paramMap.get("appId"));
    	// ignoreWarn is copied only when the key is present, and saveKDCCBillData forwards it only
    	// when it is also non-empty.
    	if (paramMap.containsKey("ignoreWarn")) {
    		map.put("ignoreWarn", (String)paramMap.get("ignoreWarn"));
		}
    	// billTypeId is passed on as the taskBillId argument of saveKDCCBillData.
    	Long billTypeId = (Long)paramMap.get("billTypeId");
    	Long taskTypeId = (Long)paramMap.get("taskTypeId");
    	String operation = (String)paramMap.get("operation");
    	String erpNumber =(String)paramMap.get("erpNumber");
    	Map<String, Object> billOpResultMap = null;
		
    	// The literal is the receiver, so a null erpNumber simply fails the test; "kdcc" or "Kdcc"
    	// also match.
    	if ("KDCC".equalsIgnoreCase(erpNumber)) {
    		billOpResultMap = saveKDCCBillData(map, billTypeId, taskTypeId, operation);
    		Map<String, Object> failureResult = tranServiceResultMap(billOpResultMap) ;
    		if (failureResult != null) {
				return failureResult;
			}
        }
    	
    	// Null tells the caller that approval can go on, whether the bill operation was skipped or
    	// succeeded.
    	return null;
	}
    
    public static Map<String, Object> tranServiceResultMap(Map<String, Object> billOpResultMap) {

    	// This covers the null that saveKDCCBillData returns when it skips the operation.
    	if (billOpResultMap == null || billOpResultMap.size() == 0) {
				return null;
		}

		String opResultStr = (String)billOpResultMap.get("operationResult");

		// A missing or empty "operationResult" is treated as no failure.
		if (StringUtils.isNotEmpty(opResultStr)) {

			Object opResultObj = DataEntitySerializer.deSerializerFromString(opResultStr,
					OrmUtils.getDataEntityType(OperationResult.class));
			OperationResult opResult = (OperationResult)opResultObj;

			// Only a deserialized result that reports failure produces a failure map; a successful
			// one falls through to null.
			if (opResult != null && !opResult.isSuccess()) {

				String opResultMessage = opResult.getMessage();

				// The fallback text is also set on opResult, so the "billOpResult" entry carries
				// the same message as "msg".
				if (StringUtils.isEmpty(opResultMessage)) {
					opResultMessage = ResManager.loadKDString("调用源单操作失败。", "BillOperationHelper_1", "ssc-task-formplugin");
					opResult.setMessage(opResultMessage);
					log.info("BillOperationHelper.tranServiceResultMap(): {}, billOpResultMap = {}", opResultMessage,
							JSONObject.toJSONString(billOpResultMap));
				}

				// 返回前端(根据输入参数billOpResultMap)操作失败
				Map<String, Object> failureResult = TaskApproveFailureHelper.getFailureResult("SSC_2005", opResultMessage) ;
				failureResult.put("billOpResult", opResult);
				@SuppressWarnings("unchecked")
				List<Object> actionResult = (List<Object>)billOpResultMap.get("actionResult");
				failureResult.put("billActionResult", actionResult);
				return failureResult;
			}
		}
		return null;
    }
    
    /**
     * 非列表来源时，通过subPageId和appId调用配置的原单操作，返回原单操作结果
     * @param map
     * @return
     */
    public static Map<String, Object> saveKDCCBillData(Map<String,String> map, Long taskBillId,Long taskTypeId,String operation) {
    	
        String origin = map.get("origin");
        // A null origin or a list origin skips the operation entirely.
        if (origin == null || ApproveOriginEnum.LIST.getValue().equals(origin) ) {
            return null;
        }
        String subPageId = map.get("subPageId");
        String appId = map.get("appId");
        if (StringUtils.isEmpty(subPageId) || StringUtils.isEmpty(appId)) {
            log.info("未读取到subPageId和appId参数，不执行原单操作");
            return null;
        }
        // 获取原单操作 
        String operationKey = TaskApprevalUtil.getOriginBillOp(taskBillId, taskTypeId,operation,false);
        // No configured operation for this bill type, task type and approval operation means
        // nothing is invoked.
        if (StringUtils.isEmpty(operationKey)) {
            log.info("未读取到审批操作配置，不执行原单操作");
            return null;
        }
        log.info("读取到审批操作配置：" + operationKey);

        try {
            Map<String,String> variable = new HashMap<>(1);
            // The flag is always sent as the string "true"; the keys are lowercase, unlike the
            // request keys above.
            variable.put("ishasright", String.valueOf(true));
            String ignoreWarn = map.get("ignoreWarn");
            if (StringUtils.isNotEmpty(ignoreWarn)) {
                variable.put("ignorewarn", ignoreWarn);
            }
            @SuppressWarnings("unchecked")
			Map<String,Object> billOpResultMap = (Map<String,Object>)DispatchServiceHelper.invokeBOSService(appId, FormService.class.getSimpleName(),
                    "invokeOperationFromService", new Object[] { subPageId, operationKey, variable });
            return billOpResultMap;

        } catch (Exception e) {
            // Any failure of the dispatch, including the result cast, is logged with the operation
            // key and rethrown as a localized KDBizException.
            log.error("Error on invoking \"{}\" operation", operationKey, e);
            throw new KDBizException(
            		ResManager.loadKDString("审批调用操作报错，请检查业务单据配置。", "TaskApprevalUtil_16", "ssc-task-formplugin"));
        }
    }
	
}
