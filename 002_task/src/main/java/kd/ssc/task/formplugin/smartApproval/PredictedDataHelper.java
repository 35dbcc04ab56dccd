/*
 * Reads one task's saved prediction row and maps its pass flag, four JSON string lists and the
 * suggestion detail onto a result object. Callers get an object even when nothing was predicted.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.smartApproval.enums.IsPassEnum;
import kd.ssc.smartApproval.pojo.SmartApprovalPredictedResult;

/**
 * 读取任务已保存的审核预测结果（task_approval_result）
 */
public class PredictedDataHelper {

    /**
     * 任务的预测结果；没有预测时结果的 isPass 为 null
     */
    public static SmartApprovalPredictedResult getPredictedDataByTask(Long taskId) {
        SmartApprovalPredictedResult result = new SmartApprovalPredictedResult();
        DynamicObject row = QueryServiceHelper.queryOne("task_approval_result",
                "predictpass,breakrule,operation,withdrawal,similartask,suggestdetail",
                new QFilter("taskid", "=", taskId).toArray());
        // With no saved row, every field of the result keeps its default, which is how callers see
        // isPass as null.
        if (row == null) {
            return result;
        }
        result.setIsPass(IsPassEnum.getByValue(row.getString("predictpass")));
        result.setBreakrule(toList(row.getString("breakrule")));
        result.setOperation(toList(row.getString("operation")));
        result.setWithdrawal(toList(row.getString("withdrawal")));
        result.setSimilartask(toList(row.getString("similartask")));
        result.setSuggestDetail(row.getString("suggestdetail"));
        return result;
    }

    /**
     * Blank text gives an empty mutable list; any other text must be a JSON array, read as
     * strings.
     */
    private static List<String> toList(String json) {
        return StringUtils.isBlank(json) ? new ArrayList<>() : JSON.parseArray(json, String.class);
    }
}
