/*
 * For a batch of undistributed quality-check tasks, this code works out three things: which tasks
 * belong to auto-audited sample libraries with an intelligent or source-bill distribution rule,
 * what task type their source task had, and who handled their source task. The constructor only
 * stores the batch. prepareData must then run once, filling the shared sets and maps with three
 * loads. After that, getQjobSourceType and getQjobSourcePerson answer each task from memory and
 * return -1 for anything not found, including every task if prepareData has not run. isAutoAdtQJb
 * is the per-task test that decides which sample libraries are considered at all.
 */
package kd.ssc.task.dis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.enums.CheckSchemaDisParamEnum;

/**
 * <p>类描述: 质检任务的帮助类，用于获取质检方案中分配规则和质检任务的审核策略 </p><br>
 */
public class QulityJob {
    private static final Log log = LogFactory.getLog(QulityJob.class);

    private DynamicObject[] unDisTaskcol = null;

    private static final String TASK_QUALITYSAMPLELIBRARY = "task_qualitysamplelibrary";

    //自动审核且分配方案为“智能”或“按来源任务处理人”的质检方案
    private Set<Long> qJobAllOrSourcelibSet = new HashSet<>();


    private static final String TASK_TASHHISTORY = "task_taskhistory";
    //质检任务id和源任务类型的映射
    private Map<Long, Long> taskIdHisTaskType = new HashMap<>();

    //质检任务的源任务id和 源任务处理人的映射
    private Map<Long, Long> sourceTaskPerson = new HashMap<>();

    private boolean printLog;

    /**
     * 为了避免每一个任务去查询数据库，需要预先准备和查询的数据
     */
    public void prepareData() {
        // 1. 找到质检任务方案 为 自动审核 且分配方案为(智能、按来源任务处理人）的schema id
        Map<String, Set<Long>> qLibMap = buildAdtQLibs(unDisTaskcol);
        // The first set holds library ids of tasks that pass isAutoAdtQJb. The second holds source
        // task ids of every task with a library id above zero, whether auto-processed or not.
        Set<Long> unDisTaskQLibAudit = qLibMap.get("auditQLib");
        Set<Long> qSourceTaskIds = qLibMap.get("qSourceTask");
        QFilter unDisQjobLibrary = new QFilter("id", "in", unDisTaskQLibAudit);

        QFilter qJobAllOrSourceSchmFilter = buildChkSchmAiSBFilter();

        // Keeps only those auto-audit libraries whose check scheme or smart check scheme uses one
        // of the two distribution rule codes; both filters apply to the load.
        DynamicObject[] atAdtQjbAiSBLibs = BusinessDataServiceHelper.load(TASK_QUALITYSAMPLELIBRARY,
                "id", new QFilter[]{unDisQjobLibrary, qJobAllOrSourceSchmFilter});
        for (DynamicObject qJobAllOrSourcelib : atAdtQjbAiSBLibs) {
            qJobAllOrSourcelibSet.add(qJobAllOrSourcelib.getLong("id"));
        }

        // 2. unDisTask集合中，属于上述质检方案的质检任务
        Set<Long> undisSourceIds = new HashSet<>();
        // Maps source task id to the task's position in unDisTaskcol, so the history rows loaded
        // below can be tied back to their quality task. If two tasks share a source task id, the
        // later position overwrites the earlier one and only that task gets a type entry.
        Map<Long, Integer> unDsTskJbIdIndexMap = new HashMap<>();

        int unDisTaskcolLenth = unDisTaskcol.length;
        for (int index = 0; index < unDisTaskcolLenth; index++) {
            DynamicObject unDisTask = unDisTaskcol[index];
            if (qJobAllOrSourcelibSet.contains(unDisTask.getLong("qualitysamplelibrary.id"))) {
                undisSourceIds.add(unDisTask.getLong("sourcetaskid"));
                unDsTskJbIdIndexMap.put(unDisTask.getLong("sourcetaskid"), index);
            }
        }

        // 3. 查询历史任务表中，上述质检任务的原始任务的任务类型
        QFilter atAdtQjbScTkFilter = new QFilter("id", "in", undisSourceIds);

        DynamicObject[] qJobAllOrSourceHisTasks = BusinessDataServiceHelper.load(TASK_TASHHISTORY,
                "id,tasktypeid", new QFilter[]{atAdtQjbScTkFilter});

        // 记录原始任务的任务类型，key为质检task的id

        for (DynamicObject qJobAllOrSourceHisTask : qJobAllOrSourceHisTasks) {
            Long hisTaskId = qJobAllOrSourceHisTask.getLong("id");
            // Example: task id 7 sits at position 0 with source 70 in a selected library, and
            // history row 70 has type 3, so taskIdHisTaskType gets 7 -> 3.
            Integer unDisTaskIndex = unDsTskJbIdIndexMap.get(hisTaskId);
            if (unDisTaskIndex != null) {
                //获取质检任务的id
                long unDisTaskID = unDisTaskcol[unDisTaskIndex].getLong("id");
                long unDisTaskIDSourceType = qJobAllOrSourceHisTask.getLong("tasktypeid.id");
                taskIdHisTaskType.put(unDisTaskID, unDisTaskIDSourceType);
            }
        }

        //获取质检任务的原始任务的处理人
        DynamicObject[] sourceTasks = BusinessDataServiceHelper.load(TASK_TASHHISTORY, "id,personid",
                new QFilter[]{new QFilter("id", "in", qSourceTaskIds)});
        for (DynamicObject task : sourceTasks) {
            sourceTaskPerson.put(task.getLong("id"), task.getLong("personid.id"));
        }
    }

    public QulityJob(DynamicObject[] unDisTaskcol) {
        this.unDisTaskcol = unDisTaskcol;

    }

    public long getQjobSourceType(DynamicObject task) {
        long id = -1;
        // Keyed by the quality task's own id, matching how prepareData filled taskIdHisTaskType.
        id = task.getLong("id");

        //如果查询不到，任务类型填为-1
        Long hisTaskType = taskIdHisTaskType.get(id);
        if (hisTaskType == null) {
            return -1L;
        }
        return hisTaskType;
    }

    public long getQjobSourcePerson(DynamicObject task) {
        // Unlike getQjobSourceType, this lookup uses the source task id, because sourceTaskPerson
        // is keyed that way.
        long id = task.getLong("sourcetaskid");

        //如果查询不到，处理人填为-1
        Long person = sourceTaskPerson.get(id);
        if (person == null) {
            person = -1L;
        }
        return person;
    }

    /**
     * 获取质检任务的自动审核质检方案id集合及质检任务的源任务id集合
     *
     * @param unDisTasks 待分配任务列表
     * @return Map<String, Set<Long>>
     */
    private Map<String, Set<Long>> buildAdtQLibs(DynamicObject[] unDisTasks) {

        Set<Long> unDisTaskQLibAudit = new HashSet<>(16);
        Set<Long> qSourceTask = new HashSet<>(16);
        Map<String, Set<Long>> qLibMap = new HashMap<>(2);

        // With no tasks, the map comes back with neither key.
        if (unDisTasks == null || unDisTasks.length == 0) {
            logInfo("unDisTask is null or is empty");
            return qLibMap;
        }



        for (DynamicObject unTask : unDisTasks) {
            //获取质检方案
            Long sLib = unTask.getLong("qualitysamplelibrary.id");
            //若需自动审核,添加质检方案到集合中
            if (isAutoAdtQJb(unTask)) {
                unDisTaskQLibAudit.add(sLib);
            }

            // Source ids are collected for any task linked to a sample library, whatever the
            // auto-process flag checked above says.
            if (sLib > 0) {
                qSourceTask.add(unTask.getLong("sourcetaskid"));
            }
        }

        qLibMap.put("auditQLib", unDisTaskQLibAudit);
        qLibMap.put("qSourceTask", qSourceTask);

        return qLibMap;
    }

    /**
     * buildChkSchmAiSBFilter
     * 质检任务的分配方案是 “智能”或者 “按照来源任务处理人”的filter
     *
     * @return QFilter
     *
     */
    private QFilter buildChkSchmAiSBFilter() {
        // Both enum codes go into one set so a single in condition covers either rule.
        Set<String> chkSchmAiSBSet = new HashSet<>();
        chkSchmAiSBSet.add(CheckSchemaDisParamEnum.INTELLIGENT.getCode());
        chkSchmAiSBSet.add(CheckSchemaDisParamEnum.SOURCEBILLRULE.getCode());

        QFilter chkSchmAiSBFilter = new QFilter("checkscheme.disrule", "in", chkSchmAiSBSet);
        chkSchmAiSBFilter.or(new QFilter("smartcheckscheme.disrule", "in", chkSchmAiSBSet));

        return chkSchmAiSBFilter;
    }

    public boolean isAutoAdtQJb(DynamicObject job) {
        boolean result = false;
        String billNumber = job.getString("billnumber");
        logInfo("current waitDisTask billNo: " + billNumber + ";");

        //是否自动审核
        boolean isOriJobAD = job.getBoolean("autoprocess");
        logInfo("waitDisTask autoApproveTag: " + isOriJobAD);

        //是否有质检方案
        boolean isQulityJob = job.getLong("qualitysamplelibrary.id") > 0;
        logInfo("waitDis qualityLib: " + isQulityJob);
        // True only when the task is auto-processed and carries a sample library id above zero;
        // each check is logged when printLog is on.
        if (isOriJobAD && isQulityJob) {
            result = true;
        }
        return result;
    }

    private void logInfo(String msg) {
        // Messages are written only after setPrintLog(true), and they go out at error level.
        if (printLog) {
            log.error(msg);
        }
    }

    public void setPrintLog(boolean printLog) {
        this.printLog = printLog;
    }
}
