/*
 * Sends a bill entity and its schema list to the remote "idi" service through
 * DispatchServiceHelper and turns the JSON reply into a DecisionResult. The reply decides pass or
 * fail, and parseResult maps its status, score, isPass and notDetectedItem fields. Every
 * unsuccessful result is saved through RecordExceptionUtil with the task id, bill id, schema list
 * and raw reply. That includes call errors, empty replies and replies that did not pass.
 */
package kd.ssc.task.service.approve.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.smartApproval.enums.IDISchemaStatusEnum;
import kd.ssc.task.domain.RecordExceptionDO;
import kd.ssc.task.dto.approve.DecisionResult;
import kd.ssc.task.service.approve.IntelligentDecisionService;
import kd.ssc.task.util.RecordExceptionUtil;
import kd.ssc.task.util.SSCBosUtil;

/**
 * 智能决策服务
 *
 */
public class IntelligentDecisionServiceImpl implements IntelligentDecisionService {

    /**
     * Cap on the length of the error text. Longer text is cut to 1997 characters and "..." is
     * appended, giving exactly 2000.
     */
    private static final int MAX_ERROR_INFO = 2000;

    private static final Log log = LogFactory.getLog(IntelligentDecisionServiceImpl.class);

    /**
     * 智能洞察
     *
     * @return kd.ssc.task.dto.approve.DecisionResult
     */
    @Override
    public DecisionResult decisionAnalysis(Long taskId, String invoRecognize, DynamicObject billDataEntity, List<String> schemaList) {

        // A null bill returns null without calling the service and without recording an exception.
        if (billDataEntity == null) {
            return null;
        }

        // Default argument layout for the remote call: the entity itself, then the schema list.
        List<Object> params = new ArrayList<>(2);
        params.add(billDataEntity);
        params.add(schemaList);
        DecisionResult deciResult = null;
        Object resultStr = null;


        try {
            log.info(String.format("对任务%s进行智能洞察。", taskId));
            String needAIAttachmentResult = SSCBosUtil.getCtrlParam("smartApprovalNeedAIAttachmentResult");

            // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
            // other parameter value keeps the default layout.
            boolean isNeedAIAttachmentResult = Boolean.parseBoolean(needAIAttachmentResult);
            if (isNeedAIAttachmentResult) {
                // Attachment-result layout: bill id, entity type name and schema list, plus a map
                // that sets both attachment flags to true.
                params.clear();
                params.add(billDataEntity.get("id"));
                params.add(billDataEntity.getDataEntityType().getName());
                params.add(schemaList);
                Map<String, Object> customParamMap = new HashMap<>(2);
                customParamMap.put("needAiAttachmentResult", isNeedAIAttachmentResult);
                customParamMap.put("needAiAttachment", isNeedAIAttachmentResult);
                params.add(customParamMap);
            }
            resultStr = DispatchServiceHelper.invokeBizService("data", "idi",
                    "IDISchemaService", "executeSchemaNativeByList", params.toArray());


        } catch (Exception e) {
            // When the call throws, resultStr stays null, so the CALL_ERROR result built here is
            // not replaced by parsing below.
            log.error("调用智能洞察异常", e);
            deciResult = new DecisionResult();
            deciResult.setStatus(IDISchemaStatusEnum.CALL_ERROR.getValue());
            deciResult.setSucess(false);
            deciResult.setErrorInfo(ResManager.loadKDString("调用智能洞察异常。", "IntelligentDecisionServiceImpl_3", "ssc-task-formplugin"));
        }

        log.info("executeSchemaNativeByList return:" + resultStr);
        // A non-empty reply is parsed, and its result replaces any result built earlier.
        if (null != resultStr && StringUtils.isNotEmpty(resultStr + "")) {
            JSONObject resultJson = JSON.parseObject(resultStr + "");
            deciResult = parseResult(resultJson);
        }
        // Reached with null when the call returned nothing or an empty string and did not throw,
        // giving a NO_RESULT failure.
        if (deciResult == null) {
            log.error("智能洞察解析回应失败");
            deciResult = new DecisionResult();
            deciResult.setStatus(IDISchemaStatusEnum.NO_RESULT.getValue());
            deciResult.setSucess(false);
            deciResult.setErrorInfo(ResManager.loadKDString("智能决策分析异常", "IntelligentDecisionServiceImpl_0", "ssc-task-formplugin"));
        }
        String info = String.format("taskId = %s, billId = %s, schemaList = %s", taskId, billDataEntity.getPkValue(), schemaList);
        // Rejected decisions are recorded too, since parseResult marks them unsuccessful.
        if (!deciResult.isSucess()) {
            RecordExceptionDO recordExc = RecordExceptionDO.builder().appId("ssc_intelligentDecision")
                    .errorMsg(info)
                    .errorStack(new Date().toString() + ": " + resultStr).build();
            RecordExceptionUtil.saveRecordExcept(recordExc);
        }
        return deciResult;
    }


    /**
     * 解析决策方案校验结果
     *
     * @param resultJson
     * @return kd.ssc.task.dto.approve.DecisionResult
     */
    private DecisionResult parseResult(JSONObject resultJson) {
        DecisionResult deciResult = new DecisionResult();
        String status = resultJson.getString("status");
        // A reply without status is mapped to OLD_VERSION.
        deciResult.setStatus(status == null ? IDISchemaStatusEnum.OLD_VERSION.getValue() : status);
        deciResult.setScore(resultJson.getLong("score"));
        // A response without isPass is treated as not passed.
        boolean flag = Boolean.TRUE.equals(resultJson.getBoolean("isPass"));

        String errorMsg = StringUtils.getEmpty();
        if (flag) {
            deciResult.setSucess(true);
            deciResult.setErrorInfo(errorMsg);
            return deciResult;
        }

        // The unrecognised items become the error text. Without the array, the failure carries an
        // empty error text.
        JSONArray notDetectedItemArray = resultJson.getJSONArray("notDetectedItem");

        if (notDetectedItemArray != null) {
            // 未识别字段
            errorMsg = String.join(",", notDetectedItemArray.toJavaList(String.class));

            // For example, a joined list of 2500 characters keeps its first 1997 characters and
            // ends with "...".
            if (errorMsg.length() > MAX_ERROR_INFO) {
                errorMsg = errorMsg.substring(0, MAX_ERROR_INFO - 3) + "...";
            }
        }
        deciResult.setSucess(false);
        deciResult.setErrorInfo(errorMsg);
        return deciResult;
    }


}
