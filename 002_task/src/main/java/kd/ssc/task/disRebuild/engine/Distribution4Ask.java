/*
 * Lets a user pull tasks to themselves instead of waiting for push distribution. The main path
 * loads candidate tasks and finds the user's enabled, non-robot user groups in the shared-service
 * center, each with its cap. It reads the pre-distribution rows for those groups and candidates,
 * keeps one row per task, and counts the user's current processing load per group. It then sorts
 * by task level and creation time and picks up to the requested number that pass the applicant,
 * prior-dealer and cap checks. Each pick is then locked, the workflow is notified, the task is
 * saved in its own transaction, and its pre-distribution rows are deleted. A per-thread cache
 * entry keyed "askTask" plus the thread sums workflow notification time; distribution creates and
 * removes it, and distribute reads and updates it.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.dis.WorkLoadUtil;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.core.CoreDistribution;
import kd.ssc.task.disRebuild.core.CoreDistributionExceptionWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionMetricWrapper;
import kd.ssc.task.disRebuild.core.CoreDistributionSyncWrapper;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;
import kd.ssc.task.disRebuild.util.DistributionLockUtil;
import kd.ssc.task.disRebuild.util.OtherUtil;

/**
 * 主动获取
 */
public class Distribution4Ask{

    private static final Log logger = LogFactory.getLog(Distribution4Ask.class);


    /**
     * Distributes the given task ids in list order through the core engine and stops once taskNum
     * tasks have matched. Because the same ctx is passed to every call, ctx.getDisTask() is read
     * right after each successful match, before the next call reuses the context. With taskNum of
     * zero or less the loop stops at once.
     */
    public static List<Long> distribute4GivenUser(DisRequestCtx ctx, List<Long> taskIds, int taskNum) {
        List<Long> result = new ArrayList<>();
        boolean matched = false;
        List<DynamicObject> disTaskList = new ArrayList<>(16);
        // Decorators are nested so exception handling is outermost, metrics sit in the middle and
        // the synchronous core does the work.
        CoreDistribution distribution=new CoreDistributionExceptionWrapper(new CoreDistributionMetricWrapper(new CoreDistributionSyncWrapper()));
        for (long l : taskIds) {
            long taskId = l;
            if (result.size() >= taskNum) {
                break;
            }
            matched = distribution.distribute4Single(ctx, taskId);
            if(matched){
                disTaskList.add(ctx.getDisTask());
                result.add(taskId);
            }
        }
        // Runs even when nothing matched, in which case it receives an empty list.
        OtherUtil.afterDisBatch(ctx.getDisType(), disTaskList);
        return result;
    }

    /**
     *
     * @param taskNum 要获取的任务个数
     * @return 返回任务ID列表
     */
    public static List<Long> distribute4GivenUser(Long userId, Long sscId, QFilter extQFilter, int taskNum){
        // Every early return below yields an empty list, so callers cannot tell which stage found
        // nothing.
        long startTime = System.currentTimeMillis();
        List<Long> taskIds = new ArrayList<>();
        // 获取备选任务
        List<DynamicObject> allTasks = OtherUtil.getAllTask(sscId, extQFilter, DisTaskSourceEnum.GET_DIS_1);
        if(allTasks.isEmpty()){
            return taskIds;
        }
        long endTime = System.currentTimeMillis();
        logger.info("获取任务耗时：" + (endTime - startTime));
        startTime = endTime;
        List<Long> allTaskIds = allTasks.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        // Limits the pre-distribution rows to tasks that are still candidates. This also
        // guarantees every row's taskid has an entry in taskInfoMap, which the comparator and
        // match rely on.
        QFilter taskFilter = new QFilter("taskid", "in", allTaskIds);
        // 用户所在用户组
        Map<Long,Integer> groupIds = getGroupIncludeCurrentUser(userId, sscId);
        // Keys are group ids and values are the user's task cap in that group, later compared
        // against current load in match.
        if(groupIds.isEmpty()){
            return taskIds;
        }
        // 在这个用户用户组下的预分配结果
        List<DynamicObject> toDealTasks = getTasks(sscId, groupIds.keySet(), taskFilter);
        if(toDealTasks.isEmpty()){
            return taskIds;
        }
        endTime = System.currentTimeMillis();
        logger.info("获取预分配结果耗时：" + (endTime - startTime));
        startTime = endTime;
        // 去除重复任务
        List<DynamicObject> tasks = filterTask(toDealTasks);
        // filterTask returns one row per distinct task id, so this is empty only when toDealTasks
        // was.
        if(tasks.isEmpty()){
            return taskIds;
        }
        // 获取用户所在组的负载情况
        Map<Long, WorkerStatusPojo> workStatistics = buildWorkStatistics4Groups(userId, groupIds);
        // 构建任务优先级
        Map<Long, TaskInnerInfo> taskInfoMap = constructTaskInfoMap(allTasks);
        // 选择任务
        tasks = findTopKTask(tasks, workStatistics, taskNum, userId, taskInfoMap);
        // Empty when every row was rejected by match or taskNum is zero or less.
        if(tasks.isEmpty()){
            return taskIds;
        }
        endTime = System.currentTimeMillis();
        logger.info("任务匹配耗时：" + (endTime - startTime));
        startTime = endTime;
        // 分配
        List<DynamicObject> disTasks = distribution(tasks, userId);
        endTime = System.currentTimeMillis();
        logger.info("任务分配耗时：" + (endTime - startTime));
        // May hold fewer tasks than were selected, because tasks whose lock could not be taken or
        // whose distribution threw are dropped.
        if(disTasks.isEmpty()){
            return taskIds;
        }
        // Only tasks actually assigned are passed on and have their pre-distribution rows deleted.
        // Rows for tasks that were not assigned stay for later requests.
        OtherUtil.afterDisBatch(DisTypeEnum.MANUAL_GET, disTasks);
        taskIds = disTasks.stream().map(k -> k.getLong("id")).collect(Collectors.toList());
        // 分配成功后，删除预分配结果
        removeTasks(taskIds);
        return taskIds;
    }

    /**
     * Builds the per-task data used for ordering (task level priority, create time) and for
     * eligibility (whether any applicier is allowed, the same-dealer flag). beforeDeal stays null
     * when no matching bill configuration exists.
     */
    private static Map<Long, TaskInnerInfo> constructTaskInfoMap(List<DynamicObject> allTasks) {
        Map<Long, Boolean> beforeDealMap = constructBeforeDealMap(allTasks);
        Map<Long, TaskInnerInfo> taskInfoMap=new HashMap<>(allTasks.size());
        for(DynamicObject task: allTasks){
            int taskLevel = task.getInt("tasklevelid.priority");
            Date createTime = task.getDate("createtime");
            Boolean allowAny = task.getBoolean("billtype.allowanyapplier");
            Long taskId = task.getLong("id");
            Boolean beforeDeal = beforeDealMap.get(taskId);
            TaskInnerInfo info = new TaskInnerInfo(taskLevel, createTime, allowAny, beforeDeal);
            taskInfoMap.put(taskId, info);
        }
        return taskInfoMap;
    }

    /**
     * Resolves each task's same-dealer flag by joining its bill type and task type to
     * task_taskbill entries, and each entry's child id to task_taskbill_child.issame. The two in
     * filters are independent, so extra bill type and task type combinations may come back.
     * Lookups by the exact "billtypeId_tasktypeId" key, for example "10_3", pick only the matching
     * entry.
     */
    private static Map<Long, Boolean> constructBeforeDealMap(List<DynamicObject> allTasks) {
        // 单据+任务类型
        List<Long> typeList = allTasks.stream().map(d -> d.getLong("tasktypeid.id")).collect(Collectors.toList());
        List<Long> bizList = allTasks.stream().map(d -> d.getLong("billtype.id")).collect(Collectors.toList());
        String selectFields = "id, entryentity.tasktype, entryentity.childpkid";
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", bizList),
                new QFilter("entryentity.tasktype", "in", typeList)
        };
        DynamicObjectCollection tmpResult = QueryServiceHelper.query("task_taskbill", selectFields, filters);
        List<Long> childIds = tmpResult.stream().map(d -> d.getLong("entryentity.childpkid")).collect(Collectors.toList());
        DynamicObjectCollection result = QueryServiceHelper.query("task_taskbill_child", "id,issame", new QFilter[]{new QFilter("id","in", childIds)});
        Map<Long, Boolean> map1 = new HashMap<>();
        result.forEach(d -> {
            // Maps child id to its issame flag.
            Boolean b = map1.put(d.getLong("id"), d.getBoolean("issame"));
        });
        Map<String, Boolean> map2 = new HashMap<>();
        tmpResult.forEach(d -> {
            // The value is null when the child row was not found. When the same key repeats, the
            // later row overwrites the earlier one.
            Boolean b = map2.put(d.getLong("id") + "_" + d.getLong("entryentity.tasktype"), map1.get(d.getLong("entryentity.childpkid")));
        });
        Map<Long, Boolean> resultMap = new HashMap<>();
        allTasks.forEach(d -> {
            // Tasks with no matching bill entry map to null, which match treats as no restriction.
            Boolean b = resultMap.put(d.getLong("id"), map2.get(d.getLong("billtype.id") + "_" + d.getLong("tasktypeid.id")));
        });
        return resultMap;
    }

    /**
     * Loads the full task_task objects for the selected rows in one call. It then distributes each
     * task under a per-task lock. Tasks whose lock is refused are skipped silently.
     */
    private static List<DynamicObject> distribution(List<DynamicObject> tasks, Long userId) {
        DistributionLockUtil lock = new DistributionLockUtil();
        DynamicObjectType taskType = BusinessDataServiceHelper.newDynamicObject("task_task").getDynamicObjectType();

        Object[] ids = tasks.stream().map(d -> d.getLong("taskid")).toArray(Object[]::new);
        DynamicObject[] taskAllInfos = BusinessDataServiceHelper.load(ids, taskType);
        Map<Long, DynamicObject> taskMap = buildTaskMap(taskAllInfos);

        ProxyPOJO proxy = new ProxyPOJO();
        List<DynamicObject> disTask = new ArrayList<>();
        // Must be set to 0 before the loop, because distribute reads this per-thread counter and
        // adds to it.
        SscDistributeCache.put("askTask" + Thread.currentThread(), 0);
        DisTypeEnum disType = DisTypeEnum.MANUAL_GET;
        for(DynamicObject task : tasks) {
            long taskId = task.getLong("taskid");
            long ruleId = task.getLong("matchrule");
            long groupId = task.getLong("usergroup");
            DynamicObject taskAllInfo = taskMap.get(taskId);
            String poolType = taskAllInfo.getString("pooltype");
            String taskState = taskAllInfo.getString("state");

            // The lock check uses the task's current pool type and state. If it fails, the task is
            // not attempted.
            if (lock.getLock(taskId, poolType, taskState, disType)) {
                try {
                    if (distribute(disType, ruleId, groupId, userId, taskAllInfo, proxy)) {
                        disTask.add(taskAllInfo);
                    }
                } catch (Exception e) {
                    logger.error("主动获取异常，" + e.getMessage(), e);
                } finally {
                    // Released in finally so a failed distribution does not keep the task locked.
                    lock.releaseLock(taskId);
                }
            }
        }
        logger.info("通知工作流耗时：" + SscDistributeCache.get("askTask" + Thread.currentThread()));
        // Removed so the thread-keyed entry does not outlive this call.
        SscDistributeCache.remove("askTask" + Thread.currentThread());
        return disTask;
    }

    private static Map<Long, DynamicObject> buildTaskMap(DynamicObject[] taskAllInfos) {
        Map<Long, DynamicObject> taskMap = new HashMap<>(16);
        for(DynamicObject task : taskAllInfos){
            taskMap.put(task.getLong("id"), task);
        }
        return taskMap;
    }

    /**
     * Captures the old state before any change, then notifies the workflow, then saves and changes
     * state in a fresh transaction, and only after commit runs the single-task follow-up. It
     * either returns true or throws.
     */
    private static boolean distribute(DisTypeEnum disType, long ruleId, long groupId, Long userId, DynamicObject task, ProxyPOJO proxy) {
        // 转换后的信息
        Map<String, Object> oldState = OtherUtil.transDyn(ruleId, groupId, userId, task, false);
        Long startTime = System.currentTimeMillis();
        // 通知工作流
        OtherUtil.notifyWf(disType, task, proxy);
        Long endTime = System.currentTimeMillis();
        // Relies on distribution having stored 0 under this key first. Otherwise the unboxing in
        // the next line would fail.
        Long costTime = (Long) SscDistributeCache.get("askTask" + Thread.currentThread(), Long.class);
        costTime += (endTime - startTime);
        SscDistributeCache.put("askTask" + Thread.currentThread(), costTime);
        // requiresNew makes each task commit or roll back on its own, independent of the other
        // tasks in the batch.
        try(TXHandle h = TX.requiresNew("Distribution4Ask.distribute")){
            try {
                // 保存到数据库
                OtherUtil.saveTask(disType, task, proxy);
                // 状态修改
                OtherUtil.stateChange(disType, task, oldState, proxy);
            } catch (Throwable e) {
                // Any failure rolls back this task's save and state change and is rethrown so the
                // caller's catch logs it and leaves the task out.
                h.markRollback();
                throw e;
            }
        }
        OtherUtil.afterDisSingle(disType, task, proxy);
        return true;
    }

    /**
     * Sorts the rows in place, then scans greedily until taskNum rows pass match. Because match
     * raises the group's load each time it accepts a row, a group with cap 5 and load 3 can yield
     * at most 2 tasks in one call.
     */
    private static List<DynamicObject> findTopKTask(List<DynamicObject> tasks,
                                                    Map<Long, WorkerStatusPojo> workStatistics,
                                                    int taskNum, Long userId, Map<Long, TaskInnerInfo> taskInfoMap) {
        Comparator<DynamicObject> cmp = new InnerComparator(taskInfoMap);
        tasks.sort(cmp);
        int size = 0;
        List<DynamicObject> topKTasks = new ArrayList<>();
        for(DynamicObject dyo : tasks){
            if (size >= taskNum){
                break;
            }
            if(match(dyo, workStatistics, userId, taskInfoMap)){
                topKTasks.add(dyo);
                size++;
            }
        }
        return topKTasks;
    }

    /**
     * Rejects a row when the user is its applicant and the bill type does not allow any applicier.
     * It also rejects when the same-dealer flag is true and the user id appears in bfdealer, when
     * the row's group has no statistics, or when the group's load has reached its cap.
     */
    private static boolean match(DynamicObject task, Map<Long, WorkerStatusPojo> workStatistics, Long userId, Map<Long, TaskInnerInfo> taskInfoMap) {
        long taskId = task.getLong("taskid");
        long applicant = task.getLong("creator");
        // getAllowAny is unboxed here, so it relies on billtype.allowanyapplier having been read
        // into the task info.
        if(!taskInfoMap.get(taskId).getAllowAny() && userId.equals(applicant)){
            return false;
        }
        String beforeDealer = task.getString("bfdealer");
        Boolean beforeDeal = taskInfoMap.get(taskId).getBeforeDeal();
        // The user id is turned into text and looked for inside the bfdealer string.
        if (beforeDeal != null && beforeDeal && beforeDealer.contains(userId + "")) {
            return false;
        }
        long groupId = task.getLong("usergroup");
        WorkerStatusPojo currentGroupWorkStatistics = workStatistics.get(groupId);
        if(currentGroupWorkStatistics == null){
            return false;
        }
        if (currentGroupWorkStatistics.getTaskTotal() >= currentGroupWorkStatistics.getTaskUpper()){
            return false;
        }
        // Counts the accepted task against the group so later rows in the same scan see the raised
        // load.
        currentGroupWorkStatistics.setTaskTotal(currentGroupWorkStatistics.getTaskTotal() + 1);
        return true;
    }
    /***
     * @Description: 同一个任务对应多个匹配规则时候 优先选择规则优先级数值最小的,若有多个相同，则选择用户组ID最大的
     */
    private static List<DynamicObject> filterTask(List<DynamicObject> toDealTasks) {
        // Grouping uses a HashMap, so the order of the retained rows is arbitrary. findTopKTask
        // sorts them afterwards.
        Map<Long, List<DynamicObject>> groupTasks = toDealTasks.stream().collect(Collectors.groupingBy(k -> k.getLong("taskId")));
        List<DynamicObject> retainTasks = new ArrayList<>(32);
        for(Map.Entry<Long,List<DynamicObject>> entry : groupTasks.entrySet()){
            List<DynamicObject> tasks = entry.getValue();
            retainTasks.add(retainTask(tasks));
        }

        return retainTasks;
    }


    /**
     * The empty check avoids issuing a delete with an empty in filter.
     */
    private static void removeTasks(List<Long> allTaskIds) {
        if(allTaskIds.isEmpty()){
            return;
        }
        DeleteServiceHelper.delete("task_predis_result", new QFilter[]{new QFilter("taskid", "in", allTaskIds)});
    }

    /**
     * Example: rows (priority 2, group 7), (1, 4), (1, 9). The first row is kept with min 2 and
     * group 7. Then 1 < 2 keeps group 4 and sets min to 1. Then equal priority with 9 > 4 keeps
     * group 9. A tie with an equal group id keeps the earlier row.
     */
    private static DynamicObject retainTask(List<DynamicObject> tasks) {
        int minRulePriority = Integer.MAX_VALUE;
        long maxGroupId = 0;
        DynamicObject retainTask = tasks.get(0);
        for (DynamicObject task : tasks) {
            int rulePriority = task.getInt("rulepriority");
            if (rulePriority <= minRulePriority){
                if(rulePriority == minRulePriority){
                    long groupId = task.getLong("usergroup");
                    if(groupId > maxGroupId){
                        retainTask = task;
                        maxGroupId = groupId;
                    }
                } else{
                    retainTask = task;
                    maxGroupId = task.getLong("usergroup");
                }
                minRulePriority = rulePriority;
            }
        }
        return retainTask;
    }


    /**
     * Combines the center, the user's groups and the caller's candidate filter, so only rows
     * meeting all three come back.
     */
    private static List<DynamicObject> getTasks(Long sscId, Set<Long> groupIds, QFilter extQFilter){
        String selectFields=getTaskSelectFields();
        QFilter sscFilter=new QFilter("sscid","=",sscId);
        QFilter groupFilter = new QFilter("usergroup","in",groupIds);
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_predis_result", selectFields,
                new QFilter[]{sscFilter, groupFilter, extQFilter});
        return tasks;
    }

    private static String getTaskSelectFields(){
        // These fields feed retainTask, match and distribution.
        return  "taskid,matchrule,usergroup,rulepriority,creator,bfdealer";
    }

    /**
     *找到对应用户是启用状态，并在组织内的用户组 返回用户组ID : 任务上限
     * @param sscId 共享中心
     * @param userId 使用员id
     */
    private static Map<Long,Integer> getGroupIncludeCurrentUser(long userId, long sscId) {
        // The user's entry in the group must be enabled and the group itself must be enabled. Both
        // conditions are combined with the user match.
        QFilter userFilter = new QFilter("entryentity.userfield", "=", userId);
        userFilter.and("enable", "=", EnableStatusEnum.Enable.getValue()).
                and("entryentity.usestatus", "=", EnableStatusEnum.Enable.getValue());
        QFilter sscFilter = new QFilter("createorg", "=", sscId);
        QFilter notRobertFilter = new QFilter("isrobots", "=", Boolean.valueOf(false));

        Map<Long,Integer> groupIDs = new HashMap<>(8);
        // The DataSet is closed by try-with-resources. If a group yields several rows, the last
        // row's cap wins.
        try (DataSet groupDS = QueryServiceHelper.queryDataSet(Distribution.class.getName() + ".query usergroup for ask Tasks", "task_usergroup",
                "id,entryentity.curtasknum_e", new QFilter[]{userFilter, sscFilter, notRobertFilter}, null)) {
            for (Row row : groupDS) {
                groupIDs.put(row.getLong("id"), row.getInteger("entryentity.curtasknum_e"));
            }
        }
        return groupIDs;
    }

    /**
     * 统计对应用户在每个用户组的负载
     * @return 每个工作组的统计信息
     */
    private static Map<Long,WorkerStatusPojo> buildWorkStatistics4Groups(long userId,Map<Long,Integer> groupIds){
        // One query fetches all of the user's processing tasks, optionally narrowed by the
        // workload state filter, and groups them by user group. Only groups in groupIds get
        // statistics, so tasks in other groups are ignored. A group with no tasks starts at load
        // 0.
        Map<Long,WorkerStatusPojo> group2WorkerStatusPojo=new HashMap<>(32);
        QFilter disedTKFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue())
                .and(new QFilter("personid", "=", Long.valueOf(userId)));
        QFilter stateExFilter = WorkLoadUtil.getWorkloadStateExFilter();
        if (stateExFilter != null) {
            disedTKFilter.and(stateExFilter);
        }
        DynamicObjectCollection processingTasks  =  QueryServiceHelper.query("task_task","id,usergroup",new QFilter[]{disedTKFilter});
        Map<Long,List<DynamicObject>> group2Tasks = processingTasks.stream().collect(Collectors.groupingBy(k -> k.getLong("usergroup")));
        for(Map.Entry<Long,Integer> entry : groupIds.entrySet()){
            Long gId = entry.getKey();
            WorkerStatusPojo workerStatusPojo=new WorkerStatusPojo();
            workerStatusPojo.setUserGroupId(gId);
            workerStatusPojo.setTaskUpper(entry.getValue());
            List<DynamicObject> tasks = group2Tasks.get(gId);
            workerStatusPojo.setTaskTotal(tasks != null ? tasks.size() : 0);
            group2WorkerStatusPojo.put(gId, workerStatusPojo);
        }
        return group2WorkerStatusPojo;
    }

    /**
     * Holds per-task ordering and eligibility data built once by constructTaskInfoMap and read by
     * match and InnerComparator.
     */
    static class TaskInnerInfo {
        private int priority;
        private Date createTime;
        private Boolean allowAny;
        private Boolean beforeDeal;


        public TaskInnerInfo(int priority, Date createTime, Boolean allowAny, Boolean beforeDeal) {
            this.priority = priority;
            this.createTime = createTime;
            this.allowAny = allowAny;
            this.beforeDeal = beforeDeal;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public Date getCreateTime() {
            return createTime;
        }

        public void setCreateTime(Date createTime) {
            this.createTime = createTime;
        }

        public Boolean getAllowAny() {
            return allowAny;
        }

        public void setAllowAny(Boolean allowAny) {
            this.allowAny = allowAny;
        }

        public Boolean getBeforeDeal() {
            return beforeDeal;
        }

        public void setBeforeDeal(Boolean beforeDeal) {
            this.beforeDeal = beforeDeal;
        }
    }

    /**
     * Orders rows by ascending task level priority, so priority 1 comes before 3. Ties are broken
     * by earlier creation time first. Each compared taskid must be present in taskInfoMap.
     */
    static class InnerComparator implements Comparator<DynamicObject>{

        private final Map<Long, TaskInnerInfo> taskInfoMap;

        public InnerComparator(Map<Long, TaskInnerInfo> taskInfoMap) {
            this.taskInfoMap = taskInfoMap;
        }

        @Override
        public int compare(DynamicObject o1, DynamicObject o2) {
            long i1 = o1.getLong("taskid");
            long i2 = o2.getLong("taskid");
            int p1 = taskInfoMap.get(i1).getPriority();
            int p2 = taskInfoMap.get(i2).getPriority();
            if(p1 == p2){
                Date t1 = taskInfoMap.get(i1).getCreateTime();
                Date t2 = taskInfoMap.get(i2).getCreateTime();
                return t1.compareTo(t2);
            } else{
                return p1 - p2;
            }
        }
    }



}
