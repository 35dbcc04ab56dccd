/*
 * Static validators for shared-service task approval. Each method reads a parameter map or
 * explicit arguments, stops at the first rule that fails, and returns a localized message from the
 * ssc-task-formplugin bundle; it returns the empty string when every rule holds. Most checks only
 * read their input. The submit checks for vouchers also query voucher states and configuration
 * through VoucherUtil. The return check also runs the bill's deletevoucher operation, so calling
 * it changes data. checkPriorityRequired checks that targetLevelId and adjustSource are present,
 * and checkTaskModifyPriority later relies on both.
 */
package kd.ssc.task.approveRebuild.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.ApproveOriginEnum;
import kd.ssc.task.common.TaskPropertyEnum;
import kd.ssc.task.formplugin.util.VoucherUtil;

public class TaskApproveValidateHelper {

    /**
     * Used only by voucherStrongVerifyByReturn, to record why a voucher deletion failed; the user
     * sees a generic message instead.
     */
    private static final Log log = LogFactory.getLog(TaskApproveValidateHelper.class);

    /**
     * Bill number whose operation "1" is checked for questionReply instead of opinion.
     */
    private static final String FORM_DHC_INQUIRYBILL = "dhc_inquirybill";

    /**
     * 共享任务评论必录校验
     */
    public static String checkCommentRequired(Map<String, Object> paramMap) {

        String msg = "";

        // The value must be stored as a Long, or the cast throws. Zero is treated the same as a
        // missing ID.
        Long taskId = (Long)paramMap.get("taskId");
        if(taskId == null || taskId == 0){
            msg = ResManager.loadKDString("请录入“共享任务ID”。", "TaskApproveValidateHelper_1",
                    "ssc-task-formplugin");
            return msg;
        }

        Long currentPersonId = (Long)paramMap.get("currentPersonId");
        if(currentPersonId == null || currentPersonId == 0){
            msg = ResManager.loadKDString("请录入“处理人”。", "TaskApproveValidateHelper_2",
                    "ssc-task-formplugin");
            return msg;
        }

        // Reached only when both the task ID and the handler ID are present and non-zero.
        return msg;
    }

    /**
     * 审批意见必录校验
     */
    public static String checkOperationRequired(Map<String, Object> paramMap) {

        String msg = "";

        // Operation is a string code. Any value other than "1" to "4", including null, skips every
        // check and passes.
        String operation = (String)paramMap.get("operation");
        if("1".equals(operation)){
            String billNumber = (String)paramMap.get("billNumber");
            // 问题询证单
            if (!FORM_DHC_INQUIRYBILL.equals(billNumber)) {
                String opinion = (String)paramMap.get("opinion");
                if(opinion != null){
                    // Removes runs of spaces and newline characters so that blank input fails. For
                    // example, "  \n " becomes "" and triggers the message. Tabs and other
                    // whitespace are kept, so text made only of them passes.
                    opinion = opinion.replaceAll(" +","").replaceAll("\n","");
                }
                if(StringUtils.isEmpty(opinion)){
                    msg = ResManager.loadKDString("请录入“审批意见”。", "TaskApproveValidateHelper_4",
                            "ssc-task-formplugin");
                    return msg;
                }
            }else {
                // For the inquiry bill only questionReply is required, and it is not stripped, so
                // a reply made only of spaces passes.
                String questionReply = (String)paramMap.get("questionReply");
                if(StringUtils.isEmpty(questionReply)){
                    msg = ResManager.loadKDString("问题回复不能为空。", "TaskApproveValidateHelper_11",
                            "ssc-task-formplugin");
                    return msg;
                }
            }
        }else if("2".equals(operation)){
            String opinion = (String)paramMap.get("opinion");
            if(opinion != null){
                opinion = opinion.replaceAll(" +","").replaceAll("\n","");
            }
            if(StringUtils.isEmpty(opinion)){
                msg = ResManager.loadKDString("请录入“审批意见”。", "TaskApproveValidateHelper_4",
                        "ssc-task-formplugin");
                return msg;
            }
            // Operation "2" needs both fields. The opinion is checked first, so its message wins
            // when both are missing.
            String decisionItem = (String)paramMap.get("decisionItem");
            if(StringUtils.isEmpty(decisionItem)){
                msg = ResManager.loadKDString("请录入“操作类型”。", "TaskApproveValidateHelper_9",
                        "ssc-task-formplugin");
                return msg;
            }
        }else if("3".equals(operation)){
            // A null list and an empty list both fail; the list entries themselves are not
            // inspected.
            List<Long> pendingOpinionList = (List<Long>)paramMap.get("pendingOpinionList");
            if(CollectionUtils.isEmpty(pendingOpinionList)){
                msg = ResManager.loadKDString("请录入“暂挂原因”。", "TaskApproveValidateHelper_7",
                        "ssc-task-formplugin");
                return msg;
            }
        }else if("4".equals(operation)){
            String rescanOpinion = (String)paramMap.get("rescanOpinion");
            if(rescanOpinion != null){
                // Same stripping of spaces and newlines as for the opinion, so a rescan reason
                // that is only whitespace is rejected.
                rescanOpinion = rescanOpinion.replaceAll(" +","").replaceAll("\n","");
            }
            if(StringUtils.isEmpty(rescanOpinion)){
                msg = ResManager.loadKDString("请录入“退扫原因”。", "TaskApproveValidateHelper_8",
                        "ssc-task-formplugin");
                return msg;
            }
        }

        return msg;
    }

    /**
     * 提交时弱校验凭证
     */
    public static String voucherWeakVerifyBySubmit(Long billtypeid, Long tasktypeid, String billnumber,
        Long billid){

        String voucherMsg = "";

        // Voucher states are read before the configuration is checked, so this query runs even
        // when no configuration applies.
        List<String> voucherStates = VoucherUtil.getVoucherStateByBillId(billid);
        Map<String, String> voucherConfig = VoucherUtil.getVoucherConfig(billtypeid, tasktypeid, billnumber, billid);
        // An empty configuration means no voucher control applies, and the method passes.
        if(!voucherConfig.isEmpty()){
            String voucheroperation = voucherConfig.get("voucheroperation");
            String voucherstatctrl = voucherConfig.get("voucherstatctrl");
            // 弱校验
            if ("2".equals(voucherstatctrl)) {
                // Only control value "2" is evaluated here; "3" is handled by
                // voucherStrongVerifyBySubmit, so one configuration triggers at most one of the
                // two. The result string is read with Boolean.parseBoolean, so a missing result,
                // or any value other than "true" (case ignored), counts as a failure and the map's
                // message is returned.
                Map<String, String> map = VoucherUtil.getResultbyOperate(voucheroperation, voucherStates, false);
                boolean resultValue = Boolean.parseBoolean(map.get("result"));
                if (!resultValue) {
                    voucherMsg = map.get("message");
                }
            }
        }

        return voucherMsg;
    }

    /**
     * 提交时强校验凭证
     */
    public static String voucherStrongVerifyBySubmit(Long billtypeid, Long tasktypeid, String billnumber,
        Long billid){

        String voucherMsg = "";

        List<String> voucherStates = VoucherUtil.getVoucherStateByBillId(billid);
        Map<String, String> voucherConfig = VoucherUtil.getVoucherConfig(billtypeid, tasktypeid, billnumber, billid);
        if(!voucherConfig.isEmpty()){
            String voucheroperation = voucherConfig.get("voucheroperation");
            String voucherstatctrl = voucherConfig.get("voucherstatctrl");
            // 强校验
            if ("3".equals(voucherstatctrl)) {
                // Same evaluation as the weak check, but only for control value "3", and it passes
                // true where the weak check passes false.
                Map<String, String> map = VoucherUtil.getResultbyOperate(voucheroperation, voucherStates, true);
                boolean resultValue = Boolean.parseBoolean(map.get("result"));
                if (!resultValue) {
                    voucherMsg = map.get("message");
                }
            }
        }

        return voucherMsg;
    }

    /**
     * 打回任务强校验是否删除凭证
     */
    public static String voucherStrongVerifyByReturn(String billnumber, Long billid){

        String voucherMsg = "";

        List<String> voucherStates = VoucherUtil.getVoucherStateByBillId(billid);
        // With no voucher states there is nothing to delete, so the return is allowed and no
        // operation is run.
        if(voucherStates.isEmpty()){
            return voucherMsg;
        }

        // A state of "C" blocks the return at once, before any deletion is attempted.
        if(voucherStates.contains("C")){
            // The newline is substituted at %1$s, so the two sentences of the message appear on
            // separate lines.
            voucherMsg = String.format(ResManager.loadKDString(
                "按总账凭证接口校验规则提示，凭证不能删除；%1$s单据已生成凭证，凭证未删除时不能打回任务。",
                "TaskApproveValidateHelper_12",
                "ssc-task-formplugin"), "\n");
            return voucherMsg;
        }

        try {

            OperateOption option = OperateOption.create();

            // The operation key is looked up from the bill's entity metadata and run on this
            // single bill. A successful run deletes the vouchers, so this validation has a lasting
            // effect.
            Map<String, Object> voucherOperate =
                EntityMetadataCache.getDataEntityOperate(billnumber, "deletevoucher");

            OperationResult operationResult =
                OperationServiceHelper.executeOperate((String)voucherOperate.get("key"), billnumber,
                    new Object[] {billid}, option);

            if (operationResult.isSuccess()) {
                return voucherMsg;
            }

            // The detailed errors are concatenated into the log only; the caller gets a fixed
            // message telling the user to delete the voucher by hand.
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();

            StringBuilder sb = new StringBuilder();
            allErrorInfo.forEach(error -> sb.append(error.getMessage()));
            log.info("删除凭证失败，单据id：" + billid +"，失败原因："+sb);
            voucherMsg = ResManager.loadKDString("凭证删除未成功，请手工删除凭证后，再打回任务至共享审核之前的节点。",
                "TaskApproveValidateHelper_13", "ssc-task-formplugin");

        }catch (Exception e){
            // Any exception from the metadata lookup or the operation call is turned into the same
            // message as a failed result, so callers cannot tell the two apart.
            voucherMsg = ResManager.loadKDString("凭证删除未成功，请手工删除凭证后，再打回任务至共享审核之前的节点。",
                "TaskApproveValidateHelper_13", "ssc-task-formplugin");
            log.info("删除凭证失败，单据id：" + billid +"，失败原因："+e.getMessage());
        }

        return voucherMsg;
    }

    /**
     * 暂挂、退回、拒绝、作业单保存提交操作校验
     */
    public static String checkBillOperationRequired(Map<String, Object> paramMap) {

        String msg = "";

        // Only an explicit false skips the checks; a missing flag is validated like true.
        Boolean billOpr = (Boolean)paramMap.get("billOpr");
        if(billOpr != null && !billOpr){
            return msg;
        }

        String origin = (String)paramMap.get("origin");
        if(StringUtils.isEmpty(origin)){
            msg = ResManager.loadKDString("origin参数为空。", "TaskApproveValidateHelper_16",
                    "ssc-task-formplugin");
            return msg;
        }

        // Only the FORM origin needs page context: subPageId is checked first, then appId.
        if(ApproveOriginEnum.FORM.getValue().equals(origin)){
            String subPageId = (String)paramMap.get("subPageId");
            if(StringUtils.isEmpty(subPageId)){
                msg = ResManager.loadKDString("subPageId参数为空。", "TaskApproveValidateHelper_17",
                        "ssc-task-formplugin");
                return msg;
            }
            String appId = (String)paramMap.get("appId");
            if(StringUtils.isEmpty(appId)){
                msg = ResManager.loadKDString("appId参数为空。", "TaskApproveValidateHelper_18",
                    "ssc-task-formplugin");
                return msg;
            }
        }

        return msg;
    }

    /**
     * 共享任务校验能否完成
     */
    public static String checkTaskComplete(Map<String, Object> paramMap) {

        String msg = "";

        String sscType = (String)paramMap.get("sscType");
        // A null sscType also fails, because equals is called on the enum value.
        if(!SSCTypeEnum.HR.getValue().equals(sscType)){
            msg = ResManager.loadKDString("非“人力共享中心”的“办理任务”不能进行任务完成。", "TaskApproveValidateHelper_19",
                "ssc-task-formplugin");
            return msg;
        }

        String taskProperty = (String)paramMap.get("taskProperty");
        // Both rules return the same message, so the caller cannot tell which condition failed.
        if(!TaskPropertyEnum.HANDLE_TASK.getValue().equals(taskProperty)){
            msg = ResManager.loadKDString("非“人力共享中心”的“办理任务”不能进行任务完成。", "TaskApproveValidateHelper_19",
                "ssc-task-formplugin");
            return msg;
        }

        return msg;
    }

    /**
     * 校验任务能否进行终止
     */
    public static String checkTaskTerminate(Map<String, Object> paramMap) {

        String msg = "";

        String sscType = (String)paramMap.get("sscType");
        if(!SSCTypeEnum.HR.getValue().equals(sscType)){
            msg = ResManager.loadKDString("非“人力共享中心”的“审单任务”和“办理任务”，不能进行任务终止。", "TaskApproveValidateHelper_20",
                "ssc-task-formplugin");
            return msg;
        }

        String taskProperty = (String)paramMap.get("taskProperty");

        // The allowed task properties are the approve, inquiry and handle tasks; any other value,
        // or an empty one, is rejected.
        List<String> allowList = new ArrayList<>();
        allowList.add(TaskPropertyEnum.APPROVETASK.getValue());
        allowList.add(TaskPropertyEnum.INQUIRY_TASK.getValue());
        allowList.add(TaskPropertyEnum.HANDLE_TASK.getValue());

        if(StringUtils.isEmpty(taskProperty) || !allowList.contains(taskProperty)){
            msg = ResManager.loadKDString("非“人力共享中心”的“审单任务”和“办理任务”，不能进行任务终止。", "TaskApproveValidateHelper_20",
                "ssc-task-formplugin");
            return msg;
        }

        return msg;
    }

    /**
     * 校验保存的人工检查项属性
     */
    public static String checkSaveCheckPointInfo(Map<String, Object> paramMap) {

        String msg = "";

        List<Map<String, Object>> recordList = (List<Map<String, Object>>)paramMap.get("recordList");
        // A null or empty record list passes with no query.
        if(CollectionUtils.isEmpty(recordList)){
            return msg;
        }

        // Records are checked in order and the first failure ends the loop. Each record costs one
        // exists query, so long lists mean as many database round trips.
        for(Map<String, Object> recordMap : recordList){

            Long artiCheckPointId = (Long)recordMap.get("artiCheckPointId");
            if(artiCheckPointId == null || artiCheckPointId == 0){
                msg = ResManager.loadKDString("artiCheckPointId参数为空。",
                    "TaskApproveValidateHelper_22", "ssc-task-formplugin");
                return msg;
            }

            QFilter idFilter = new QFilter("id", "=", artiCheckPointId);
            // Looks for a task_checkpoint row whose ID matches, so a check point deleted since the
            // page loaded is reported with its ID.
            boolean exists = QueryServiceHelper.exists("task_checkpoint", new QFilter[] {idFilter});
            if(!exists){
                msg = String.format(ResManager.loadKDString("该人工检查项已不存在，ID：%1$s。",
                    "TaskApproveValidateHelper_23", "ssc-task-formplugin"), artiCheckPointId);
                return msg;
            }

            // Only presence is required; true and false are both accepted.
            Boolean isContented = (Boolean)recordMap.get("isContented");
            if(isContented == null){
                msg = ResManager.loadKDString("isContented参数为空。",
                    "TaskApproveValidateHelper_24", "ssc-task-formplugin");
                return msg;
            }

        }

        return msg;
    }

    /**
     * 校验修改任务优先级传参数
     */
    public static String checkPriorityRequired(Map<String, Object> paramMap) {

        String msg = "";

        // Checks run in a fixed order: task list, handler, target level, then adjust source. Only
        // the first missing value is reported.
        List<Long> taskIdList = (List<Long>)paramMap.get("taskIdList");
        if(CollectionUtils.isEmpty(taskIdList)){
            msg = ResManager.loadKDString("taskIdList参数为空。",
                "TaskApproveValidateHelper_25", "ssc-task-formplugin");
            return msg;
        }

        Long currentPersonId = (Long)paramMap.get("currentPersonId");
        if(currentPersonId == null || currentPersonId == 0){
            msg = ResManager.loadKDString("请录入“处理人”。",
                "TaskApproveValidateHelper_2", "ssc-task-formplugin");
            return msg;
        }

        Long targetLevelId = (Long)paramMap.get("targetLevelId");
        if(targetLevelId == null || targetLevelId == 0){
            msg = ResManager.loadKDString("targetLevelId参数为空。",
                "TaskApproveValidateHelper_26", "ssc-task-formplugin");
            return msg;
        }

        String adjustSource = (String) paramMap.get("adjustSource");
        if (StringUtils.isEmpty(adjustSource)) {
            msg = ResManager.loadKDString("adjustSource参数为空。",
                "TaskApproveValidateHelper_27", "ssc-task-formplugin");
            return msg;
        }

        return msg;
    }

    /**
     * 校验任务能否修改优先级
     */
    public static String checkTaskModifyPriority(String state, Long qualitySampleLibrary, Integer currLevel,
                                          Set<Long> canSelectPriority, Long targetLevelId,
                                          DynamicObject targetLevelDo, String downAdjustStr, String adjustSource) {

        String msg = "";

        // Only four states allow a priority change; every other state, and null, is rejected
        // first.
        if(!TaskStateEnum.TO_BE_DIS.getValue().equals(state)
                && !TaskStateEnum.DIS_EXCEPTION.getValue().equals(state)
                && !TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)){
            msg = ResManager.loadKDString("只有“待分配”、“分配异常”、“待处理”或“影像重传”状态的任务可以修改优先级。", "TaskApproveValidateHelper_28",
                    "ssc-task-formplugin");
            return msg;
        }

        // The argument is unboxed, so it must be non-null. Any non-zero value marks a
        // quality-check task, which cannot be changed.
        if(qualitySampleLibrary != 0){
            msg = ResManager.loadKDString("“质检任务”不能修改优先级。", "TaskApproveValidateHelper_30",
                    "ssc-task-formplugin");
            return msg;
        }

        // The target must be one of the priority IDs the caller has already resolved as selectable
        // for this task.
        if(!canSelectPriority.contains(targetLevelId)){
            msg = ResManager.loadKDString("任务没有配置目标优先级。", "TaskApproveValidateHelper_33",
                "ssc-task-formplugin");
            return msg;
        }

        // Per the message, a smaller priority number means a higher priority. currLevel is unboxed
        // and must be non-null.
        int targetLevel = targetLevelDo.getInt("priority");
        if(currLevel < targetLevel) {
            // A downgrade is allowed only when downAdjustStr contains adjustSource as a substring.
            // For example, currLevel 1 and targetLevel 3 with downAdjustStr null is rejected,
            // while downAdjustStr "A,B" with adjustSource "B" passes. A null adjustSource makes
            // contains throw.
            if (Objects.isNull(downAdjustStr) || !downAdjustStr.contains(adjustSource)) {
                msg = ResManager.loadKDString("任务优先级高于目标优先级，不允许修改为低优先级。",
                    "TaskApproveValidateHelper_34", "ssc-task-formplugin");
                return msg;
            }
        }

        // An equal level is rejected as a no-op; it cannot reach the downgrade branch above.
        if(currLevel == targetLevel){
            msg = ResManager.loadKDString("任务已是目标优先级。", "TaskApproveValidateHelper_35",
                    "ssc-task-formplugin");
            return msg;
        }

        // An upgrade (currLevel greater than targetLevel) passes with no further checks.
        return msg;
    }

}
