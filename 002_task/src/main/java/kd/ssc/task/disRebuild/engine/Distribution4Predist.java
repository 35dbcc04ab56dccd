/*
 * Pre-distributes one task. It matches distribution rules against the task, then writes one
 * task_predis_result record for each matched rule and user group pair. preDistribution hands the
 * match result to saveMatchResult. saveMatchResult reads the task and the rule priorities from the
 * shared DisRequestCtx, and gathers previous handlers through getBeforeDealer. getBeforeDealer
 * merges reassignment handlers from getPartaskDealer with the SSC-node ahead handlers from
 * WorkFlowInfoHelper. Failures while saving or looking up handlers are logged and become a false
 * result or an empty handler set, not an exception.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.business.helper.WorkFlowInfoHelper;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;

public class Distribution4Predist {
    private static final Log log = LogFactory.getLog(Distribution4Predist.class);

    /**
     * 单个任务的预分配
     * @param taskId 作业ID
     * @param ctx 任务上下文
     * @return 是否成功
     */
    public static boolean preDistribution(Long taskId, DisRequestCtx ctx) {
        // B-1 分配规则匹配
        // 返回结果内容：<规则ID，人员组ID列表>
        Map<Long, Set<Long>> rtn = Distribution4Redist.matchAllRule4Single(ctx, taskId, false, new ArrayList<>());

        // B-2 如果有返回规则，则写表
        if(rtn != null && !rtn.isEmpty()) {
            // Reached only when at least one rule matched; the result then says whether the whole
            // batch of records was saved.
            return saveMatchResult(ctx, rtn);
        }

        // A null or empty match result means no rule applied, so nothing is written and the task
        // counts as not pre-distributed.
        return false;
    }

    /**
     * 保存匹配结果，强制持久化
     * @param ctx 任务上下文
     * @param rtn 匹配结果
     * @return 是否保存成功
     */
    private static boolean saveMatchResult(DisRequestCtx ctx, Map<Long, Set<Long>> rtn) {
        // Loading the task through ctx.getDisTask() sits inside the try, so a zero or unknown task
        // id, or a null rule map, ends as a logged error and a false return instead of an
        // exception.
        try {
            // 初始化
            List<DynamicObject> saveResults = new ArrayList<>(128);
            DynamicObject task = ctx.getDisTask();
            long typeId = task.getLong("tasktypeid.id");
            long bizBillId = task.getLong("billtype.id");
            long taskId = task.getLong("id");
            long sscId = task.getLong("sscid.id"); // 任务对应共享中心ID
            long applier = task.getLong("creator.id"); // 申请人ID
            // Computed once per task and copied into every record, since the handlers do not
            // depend on the rule or the group.
            List<Long> beforeDealers = getBeforeDealer(task); // 前置处理人
            Map<Long, CusDisrulePojo> ruleInfos = ctx.getRuleInfos(); // 规则信息，key-id

            // B-2.遍历记录每个规则下的人员组
            Iterator<Map.Entry<Long, Set<Long>>> iterator = rtn.entrySet().iterator();
            while (iterator.hasNext()) {
                // B-3 准备
                // 获取规则
                Map.Entry<Long, Set<Long>> entry = iterator.next();
                long disRuleId = entry.getKey();
                CusDisrulePojo ruleInfo = ruleInfos.get(disRuleId);
                // Rules with no entry in the context's rule map are skipped, so a match whose rule
                // ids are all unknown builds no records yet still returns true.
                if(ruleInfo == null) {
                    continue;
                }

                // 获取其他参数
                int priority = ruleInfo.getPriority();

                // B-4 遍历人员组
                for(long groupId : entry.getValue()) {
                    // 新建单据
                    DynamicObject newDyo = BusinessDataServiceHelper
                            .newDynamicObject("task_predis_result");

                    // 填充字段
                    newDyo.set("tasktypeid", typeId);
                    newDyo.set("billtype", bizBillId);
                    newDyo.set("taskid", taskId);
                    newDyo.set("sscid", sscId);
                    newDyo.set("creator", applier);
                    // Stored as the list's text form: handlers 11 and 22 become "[11, 22]", and no
                    // handlers become "[]".
                    newDyo.set("bfdealer", beforeDealers.toString());
                    newDyo.set("matchrule", disRuleId);
                    newDyo.set("rulepriority", priority);
                    newDyo.set("usergroup", groupId);
                    newDyo.set("predistime", new Date());

                    // 添加
                    saveResults.add(newDyo);
                }
            }

            // B-5强制保存
            SaveServiceHelper.save(saveResults.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            log.error("预分配-分配结果保存异常", e);

            return false;
        }

        return true;
    }

    /**
     * 获取前置处理人（退回或改派）
     * @param task 作业
     * @return 人员列表
     */
    private static List<Long> getBeforeDealer(DynamicObject task) {
        // Reassignment handlers come first, then SSC-node ahead handlers. The list is not
        // de-duplicated, so a person found in both sources appears twice.
        List<Long> beforeDealer = new ArrayList<>(4);

        // 改派前置处理人
        Set<Long> persons = getPartaskDealer(task);
        // getPartaskDealer never returns null, so only emptiness is checked.
        if(!persons.isEmpty()) {
            beforeDealer.addAll(persons);
        }

        // 退回前置处理人
        Set<Long> aheadHandlerOfSSCNode =
                WorkFlowInfoHelper.getAheadHandlerOfSSCNode(task.getLong("assignid"));
        // The helper's result is not assumed non-null; a null result adds nothing.
        if (aheadHandlerOfSSCNode != null) {
            beforeDealer.addAll(aheadHandlerOfSSCNode);
        }

        return beforeDealer;
    }

    /**
     * 查询指定Id任务的改派信息中，获得改派人员集合（即前置处理）
     * @param task 作业
     * @return 多个前置处理人
     */
    private static Set<Long> getPartaskDealer(DynamicObject task) {
        // 初始化
        Set<Long> bfDealer = new HashSet<>(2);

        try {
            // assignid is read as text and parsed. A null or non-numeric value throws
            // NumberFormatException, which the catch below logs, leaving the set empty.
            String wfTaskIdStr = task.getString("assignid");
            long wfTaskId = Long.parseLong(wfTaskIdStr);

            // Each task_partaskinstnode row whose workflowid equals the parsed id contributes its
            // personid; the HashSet drops repeats, so rows 7, 7, 9 give {7, 9}.
            DynamicObjectCollection parTaskInfos =
                    QueryServiceHelper.query(
                            "task_partaskinstnode"
                            , "personid"
                            , new QFilter[]{
                                    new QFilter("workflowid",
                                            "=", wfTaskId)
                            });
            if(parTaskInfos != null) {
                parTaskInfos.forEach(d -> {
                    bfDealer.add(d.getLong("personid"));
                });
            }
        } catch (Exception e) {
            log.error("任务预分配-获取前置处理人报错："
                    + e.getMessage(), e);
        }

        // Never null: on an error or when no rows match, the empty set is returned.
        return bfDealer;
    }
}
