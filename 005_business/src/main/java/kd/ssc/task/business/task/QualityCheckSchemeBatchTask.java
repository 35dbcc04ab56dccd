/*
 * Runs a batch of quality check schemes chosen on a list page as a scheduled task, reporting
 * progress per scheme and a final summary. execute loads the selected schemes and passes each
 * through getCheckScheme, which moves an older single-bill setup into the multi-bill entry and
 * saves it. It then runs the "excutedonothing" operation on enabled schemes and sorts each outcome
 * into success, failure, disabled, no-task or error groups. The groups are joined into one message
 * and handed, with counts, to feedbackResult.
 */
package kd.ssc.task.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description:质检方案列表界面批量执行
 */
public class QualityCheckSchemeBatchTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(QualityCheckSchemeBatchTask.class);

    /**
     * Expects params to carry "selectedIds" as a list of scheme ids. Progress is fed before each
     * scheme, and the summary only after all are processed.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 通知进度条，开始处理
        feedbackProgress(0, ResManager.loadKDString("开始批量执行质检方案","QualityCheckSchemeBatchTask_0", "ssc-task-business"), null);

        // 获取质检方案Id集合
        List<Long> pkIds = (List<Long>) params.get("selectedIds");
        //查询质检方案动态对象数组
        DynamicObject[] selectedRows = queryQualityCheckSchemesByIds(pkIds);
        int totalCount = selectedRows.length;
        int successCount = 0;
        // Scheme names are gathered per outcome so each group is reported once as a list, while
        // successes and errors are kept as full per-scheme sentences.
        List<String> schemeExeFailList = new ArrayList<>(selectedRows.length);
        List<String> unableSchemeList = new ArrayList<>(selectedRows.length);
        List<String> noTaskSchemeList = new ArrayList<>(selectedRows.length);
        StringBuilder schemeSuccessMessage = new StringBuilder();
        StringBuilder schemeErrorMessage = new StringBuilder();
        int progress = 0;
        int totalAmt = selectedRows.length;
        for (int i = 0; i < totalAmt; i++) {
            //开始执行设置进度
            long nextAmt = i + 1;
            String desc = String.format(ResManager.loadKDString("开始执行第%1$s/%2$s个质检方案。","QualityCheckSchemeBatchTask_1", "ssc-task-business"), nextAmt, totalAmt);
            // Progress is the share of schemes started before this one: with 4 schemes it reports
            // 0, 25, 50 and 75, so the loop never reports 100 itself.
            progress = 100 * i / totalAmt;
            feedbackProgress(progress, desc, null);
            //判断是否停止
            if (this.isStop()) {
                // The stop request is checked once per scheme, before that scheme is loaded and
                // run.
                this.stop();
            }
            //获取质检方案对象
            DynamicObject checkScheme = selectedRows[i];
            String schemeName = checkScheme.getString("name");
            //兼容旧数据，执行前先保存，获取质检方案对象
            DynamicObject checkSchemeInfo = getCheckScheme(((Long) checkScheme.getPkValue()));
            // A null result comes from a scheme whose referenced bill was deleted, found during
            // migration; it counts as a failed execution.
            if (checkSchemeInfo == null) {
                schemeExeFailList.add(schemeName);
            }else {
                Boolean enable =  checkSchemeInfo.getBoolean("enable");
                // Disabled schemes are listed and skipped without running the operation.
                if (!enable){
                    unableSchemeList.add(schemeName);
                }else {
                    OperationResult operationResult = OperationServiceHelper.executeOperate("excutedonothing", "task_qualitycheckscheme", new Object[]{checkSchemeInfo.getLong("id")}, OperateOption.create());
                    // 解析操作返回结果
                    Map<String, Object> result = (Map<String, Object>) SerializationUtils.fromJsonString(operationResult.getMessage(), HashMap.class);
                    String message = "";
                    if (!result.isEmpty()) {
                        // A num below 0 marks an error, and 0 leaves message empty. A positive
                        // count, say 3, adds a success sentence for 3 tasks and raises
                        // successCount.
                        int num = Integer.parseInt(result.get("num") + "");
                        if (num > -1) {
                            if (num > 0) {
                                message = String.format(ResManager.loadKDString("质检方案“%1$s”已执行结束，共生成%2$s条质检任务。", "QualityCheckSchemeListPlugin_13", "ssc-task-formplugin"), schemeName, num);
                                schemeSuccessMessage.append(message).append("\r\n");
                                successCount++;
                            }
                        } else {
                            message = String.format(ResManager.loadKDString("质检方案“%1$s”执行出错，请联系管理员。错误信息：%2$s", "QualityCheckSchemeListPlugin_22", "ssc-task-formplugin"), schemeName, result.get("error"));
                            schemeErrorMessage.append(message).append("\r\n");
                        }
                    }
                    // An empty message covers both num 0 and an empty result map; both are
                    // reported as schemes that drew no tasks.
                    if (StringUtils.isBlank(message)) {
                        noTaskSchemeList.add(schemeName);
                    }
                }
            }
        }
        // The summary lists successes first, then failed, disabled and no-task scheme names, with
        // the per-scheme error sentences last.
        StringBuilder showMessage = new StringBuilder();
        //看成功有哪些
        if (StringUtils.isNotBlank(schemeSuccessMessage.toString())) {
            showMessage.append(schemeSuccessMessage);
        }
        if (!schemeExeFailList.isEmpty()){
            String message = String.format(ResManager.loadKDString("质检方案%s：执行失败，请联系管理员。", "QualityCheckSchemeListPlugin_20", "ssc-task-formplugin"), schemeExeFailList.toString());
            showMessage.append(message);
            showMessage.append("\r\n");
        }
        if (!unableSchemeList.isEmpty()) {
            String message = String.format(ResManager.loadKDString("%s：数据已禁用，无法执行。", "QualityCheckSchemeListPlugin_12", "ssc-task-formplugin"), unableSchemeList.toString());
            showMessage.append(message);
            showMessage.append("\r\n");
        }
        if (!noTaskSchemeList.isEmpty()) {
            String message = String.format(ResManager.loadKDString("质检方案%s：未抽取到质检任务，请重新设置抽检参数。", "QualityCheckSchemeListPlugin_16", "ssc-task-formplugin"), noTaskSchemeList.toString());
            showMessage.append(message);
            showMessage.append("\r\n");
        }
        // 看失败有哪些
        if (StringUtils.isNotBlank(schemeErrorMessage.toString())) {
            showMessage.append(schemeErrorMessage);
        }
        //回写反馈结果信息
        feedbackResult(totalCount, successCount, showMessage.toString());
    }


    //回写反馈结果信息
    private void feedbackResult(int totalCount, int successCount, String showMessage) {
        // The keys successCount, failureCount and showMessage match the ones
        // QualityCheckSchemeBatchTaskClick reads from the ended task's data.
        HashMap<String, Object> result = new HashMap<>();
        result.put("successCount", successCount);
        result.put("failureCount", totalCount - successCount);
        result.put("showMessage", showMessage);
        this.feedbackCustomdata(result);
    }

    /**
     * 根据质检方案id查询质检方案
     *
     * @param pkIds
     * @return 质检方案数组
     */
    public static DynamicObject[] queryQualityCheckSchemesByIds(List<Long> pkIds) {
        // Loads only id, name, status and enable for every scheme whose id is in pkIds;
        // getCheckScheme later loads the full object.
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", pkIds)};
        return BusinessDataServiceHelper.load("task_qualitycheckscheme", "id,name,status,enable", qFilters);
    }

    /**
     * 获取质检方案动态对象：兼容旧数据执行前先保存,过滤已经过执行前保存的
     * @param checkSchemeID
     * @return
     */
    private DynamicObject getCheckScheme(long checkSchemeID) {
        DynamicObject checkScheme = BusinessDataServiceHelper.loadSingle(checkSchemeID, "task_qualitycheckscheme");
        DynamicObjectCollection taskBillEntry = checkScheme.getDynamicObjectCollection("taskbillentry");
        // Migration runs only when the multi-bill entry is empty; a scheme that already has rows
        // is returned as loaded, without saving.
        if (taskBillEntry.size() < 1){
            log.info("多选业务单据，执行该质检方案时先保存，兼容旧数据" + checkScheme.getPkValue());
            DynamicObject taskBill = checkScheme.getDynamicObject("taskbill");
            if (taskBill == null) {
                log.info("该质检方案引用的业务单据已经被删除，" + checkScheme.getPkValue());
                return null;
            }
            // The old bill and its sample settings, percentage and sample size, are copied into
            // one new entry row.
            DynamicObject mulTaskBill = taskBillEntry.addNew();

            String condition = checkScheme.getString("taskbillcondiontion");
            String conditionJson = checkScheme.getString("taskbillcondiontionjson");
            //将旧数据的业务单据及抽样参数迁移到多选业务单据分录
            mulTaskBill.set("multaskbill", taskBill.getPkValue());
            mulTaskBill.set("scale", checkScheme.getString("percentage"));
            mulTaskBill.set("samplenum", checkScheme.getString("samplesize"));
            // Filter conditions move only when both the display text and its JSON are present.
            // Otherwise the new row carries just the bill and sample settings.
            if (StringUtils.isNotEmpty(condition) && StringUtils.isNotEmpty(conditionJson)) {
                Map<String, String> filterConditionMap = (Map<String, String>) SerializationUtils.fromJsonString(conditionJson, Map.class);
                String taskFilterJson = filterConditionMap.get("taskparamfiler"); //任务单据过滤条件json
                String billFilterJson = filterConditionMap.get("billparamfiler"); //业务单据过滤条件json
                // 单据过滤条件和任务过滤条件都为空
                if (StringUtils.isEmpty(billFilterJson) && StringUtils.isEmpty(taskFilterJson)) {
                    mulTaskBill.set("conditionjson", billFilterJson);
                    mulTaskBill.set("condition", condition);
                    checkScheme.set("taskbillcondiontion", null);
                    checkScheme.set("taskbillcondiontionjson", null);
                }
                // 没有勾选任务参数，则单据过滤条件复制
                if (StringUtils.isNotEmpty(billFilterJson) && StringUtils.isBlank(taskFilterJson)) {
                    mulTaskBill.set("conditionjson", billFilterJson);
                    // replaceAll removes every parenthesis, so "(a)" becomes "a".
                    mulTaskBill.set("condition", condition.replaceAll("\\(","").replaceAll("\\)","")); // 去除括号
                    checkScheme.set("taskbillcondiontionjson", null);
                    checkScheme.set("taskbillcondiontion", null);
                }
                // 只有勾选任务参数
                if (StringUtils.isEmpty(billFilterJson) && StringUtils.isNotEmpty(taskFilterJson)) {
                    mulTaskBill.set("conditionjson", null);
                    mulTaskBill.set("condition", null);
                    checkScheme.set("taskbillcondiontionjson", taskFilterJson);
                    checkScheme.set("taskbillcondiontion", condition.replaceAll("\\(","").replaceAll("\\)","")); // 去除括号
                }
                // 勾选了任务参数和单据参数
                if (StringUtils.isNotEmpty(billFilterJson) && StringUtils.isNotEmpty(taskFilterJson)) {
                    mulTaskBill.set("conditionjson", billFilterJson);
                    checkScheme.set("taskbillcondiontionjson", taskFilterJson);

                    // 分离条件字符串，单据拼接条件，任务单据拼接条件
                    String and = ResManager.loadKDString("并且", "QualityCheckSchemePlugin_9", "ssc-task-formplugin");
                    String or = ResManager.loadKDString("或者", "QualityCheckSchemePlugin_10", "ssc-task-formplugin");
                    // The plain separators test whether the text contains ")<and>(" or ")<or>("
                    // with the localized word. The escaped copies are for String.split, which
                    // takes a regex.
                    String splitTextAnd = ")" + and + "(";
                    String splitTextOr = ")" + or + "(";
                    String splitTextAnd2 = "\\)" + and + "\\(";
                    String splitTextOr2 = "\\)" + or + "\\(";
                    if (condition.contains(splitTextAnd)) {
                        // For "(p)<and>(q)", the split gives "(p" and "q)", and stripping the
                        // leftover bracket yields p for the bill row and q for the scheme. Only
                        // the first two pieces are used, and when neither separator occurs, the
                        // row's condition is left unset.
                        String billCondition = condition.split(splitTextAnd2)[0];
                        String taskCondition = condition.split(splitTextAnd2)[1];
                        mulTaskBill.set("condition", billCondition.replaceAll("\\(", "")); // 去除括号
                        checkScheme.set("taskbillcondiontion", taskCondition.replaceAll("\\)", "")); // 去除括号
                    } else if (condition.contains(splitTextOr)) {
                        String billCondition = condition.split(splitTextOr2)[0];
                        String taskCondition = condition.split(splitTextOr2)[1];
                        mulTaskBill.set("condition", billCondition.replaceAll("\\(", "")); // 去除括号
                        checkScheme.set("taskbillcondiontion", taskCondition.replaceAll("\\)", "")); // 去除括号
                    }
                }
            }
            // The scheme is saved with the new entry row and any rewritten filter fields before it
            // is returned.
            SaveServiceHelper.save(new DynamicObject[]{checkScheme});
        }
        return checkScheme;
    }

}
