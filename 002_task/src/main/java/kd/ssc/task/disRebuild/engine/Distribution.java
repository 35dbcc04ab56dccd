/*
 * Entry points for distributing shared-service tasks: scheduled auto distribution, manual rule
 * matching, batch transfer to manual handling, redistribution after automatic audit decisions,
 * user-requested task fetching, pre-distribution and monitor retries. Each path loads or receives
 * task objects and builds a DisRequestCtx through DisRequestCtxConstructUtil. It then hands that
 * context to one of the Distribution4* engine classes. Tasks are mostly grouped by sscid so one
 * context serves every task of a service centre. Only the batch manual path does locking and
 * saving here, holding per-task locks across one new transaction.
 */
package kd.ssc.task.disRebuild.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.exception.TaskErrorCodeEnum;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.business.service.credit.CreditDelayService;
import kd.ssc.task.dis.CreditDelayDis;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;
import kd.ssc.task.disRebuild.util.DisExceptionUtil;
import kd.ssc.task.disRebuild.util.DisRequestCtxConstructUtil;
import kd.ssc.task.disRebuild.util.DistributionLockUtil;
import kd.ssc.task.disRebuild.util.OtherUtil;
import kd.ssc.task.dto.approve.DecisionResult;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.util.ParTaskAuditMsgUpdateUtil;

/**
 * @Description 分配服务入口类
 */
public class Distribution {

    private static final Log log = LogFactory.getLog(Distribution.class);

    /**
     * Fixed pool of four threads, shared by every asynchronous autoDistribution call; each call
     * submits one job per service-centre group.
     */
    private static final ThreadPool pool = ThreadPools.newFixedThreadPool("SSC_Task_Distribution", 4);

    /**
     * @param unDisFilter 未分配任务过滤条件
     */
    public static void autoDistribution(QFilter unDisFilter, DisTaskSourceEnum disTaskSource, boolean sync) {
        // Loads undistributed tasks grouped by service centre and builds one base context from all
        // of them. It then derives a context per centre and runs a Distribution4DifferentSSC for
        // it, inline when sync is true and on the shared pool otherwise.
        log.info("自动分配开始");
        long begin = System.currentTimeMillis();
        Map<Long, List<DynamicObject>> disTaskMap = getSscUnDisTaskMap(unDisFilter, disTaskSource);
        long end = System.currentTimeMillis();
        log.info("自动分配，准备数据时间：" + (end - begin));
        // getSscUnDisTaskMap returns an empty map when no task qualifies, including when credit
        // delay filtering removes all tasks, so the run ends before any context is built.
        if (disTaskMap == null || disTaskMap.isEmpty()) {
            return;
        }

        // The base context is built once from the tasks of every centre and then passed to each
        // per-centre construction call.
        List<DynamicObject> allTasks = new ArrayList<>();
        disTaskMap.forEach((k,v)-> allTasks.addAll(v));

        // 分配构造类
        DisRequestCtx baseCtx = DisRequestCtxConstructUtil.constructDisRequestCtx4AutoDisBase(allTasks);
        // Because the try wraps the whole loop, an exception for one centre ends the loop and
        // later centres are skipped in this call. The end message is logged either way, and in
        // async mode it may be logged before the submitted jobs finish.
        try {
            for (Map.Entry<Long, List<DynamicObject>> entry : disTaskMap.entrySet()) {
                List<DynamicObject> unDisTaskList = entry.getValue();
                if(CollectionUtils.isEmpty(unDisTaskList)){
                    continue;
                }
                //分配构造类
                DisRequestCtx ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4AutoDis(entry.getKey(),baseCtx);
                List<Long> taskIdSet = unDisTaskList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                Distribution4DifferentSSC distribution4DifferentSSC =
                        new Distribution4DifferentSSC(entry.getKey(), ctx, taskIdSet);
                if (sync) {
                    distribution4DifferentSSC.run();
                } else {
                    pool.execute(distribution4DifferentSSC);
                }
            }
        } catch (Exception e) {
            log.error("自动分配异常", e);
        }
        log.info("自动分配结束");
    }

    /**
     * @param disTaskId 分配任务ID
     * @param rules 修改的积分规则
     * @param isRectification 是否整单刷新
     * @param errRuleDyns 错误规则
     * @return java.util.Map<java.lang.Long, java.util.Set<java.lang.Long>>
     */
    public static Map<Long, Set<Long>> manualDistribution(long disTaskId, DynamicObject[] rules,
        boolean isRectification, List<Long> errRuleDyns) {
        // Starts as an empty immutable map, so callers get an empty map whenever context
        // construction or rule matching throws.
        Map<Long, Set<Long>> rtn = Collections.emptyMap();
        try {
            DisRequestCtx ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4ManualDis(disTaskId, rules);
            rtn = Distribution4Redist.matchAllRule4Single(ctx, disTaskId, isRectification, errRuleDyns);
        } catch (Throwable e) {
            // 记录分配监控异常
            DisExceptionUtil.saveMonitorException(disTaskId, DisTypeEnum.MANUAL_DIS, e);
        }
        return rtn;
    }

    /**
     * 批量转人工
     *
     * @param userGroup 用户组
     * @param userId 用户
     * @param taskDynList 任务数据包
     * @param errorMsg 错误信息
     *
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> manualDisTaskDeal4Batch(Long userGroup, Long userId, List<DynamicObject> taskDynList,
        StringBuilder errorMsg) {
        // Locks each task, transfers the locked tasks to manual handling in memory, then saves
        // everything in one new transaction and releases the locks. Tasks whose lock is taken are
        // removed from the caller's list and reported in errorMsg. Returns the ids that were
        // processed.
        log.info("manualDisTaskDeal4Batch begin");
        long begin = System.currentTimeMillis();
        // Whether the group is a robot group is computed once and reused for every task in the
        // batch.
        boolean isRobertGroup = UserGroupUtil.isRobotGroup(userGroup);
        // 存放单据头内容的代理类
        ProxyPOJO proxy = new ProxyPOJO();

        List<Long> successTaskIds = new ArrayList<>(taskDynList.size());
        List<DynamicObject> stateChangeDyos = new ArrayList<>(taskDynList.size());
        Long taskId;
        DynamicObject stateChangeDyo;
        // One lock helper serves the whole batch; every id in successTaskIds holds a lock that
        // each exit path below must release.
        DistributionLockUtil lock = new DistributionLockUtil();
        Iterator<DynamicObject> it = taskDynList.iterator();
        DynamicObject[] instNodes;
        try {
            while (it.hasNext()) {
                DynamicObject taskDyo = it.next();
                taskId = (Long)taskDyo.getPkValue();
                // When the lock is not obtained, the task is removed from taskDynList itself. The
                // caller's list therefore shrinks and must support Iterator.remove; the skipped
                // task is neither saved nor returned.
                if (!lock.getLock(taskId)) {
                    it.remove();
                    errorMsg.append(getSyncError(taskDyo.getString("billnumber")));
                    errorMsg.append("\n");
                    continue;
                }
                // The id is recorded before the single-task work, so its lock is also released by
                // the catch below if that work throws.
                successTaskIds.add(taskId);

                stateChangeDyo = manualDisTaskDeal4Single(userGroup, userId, taskDyo, isRobertGroup, proxy);
                stateChangeDyos.add(stateChangeDyo);
            }
            //任务没有执行成功的数据
            if(1 > successTaskIds.size()){
                return new ArrayList<>(0);
            }
            // taskDynList now holds only the locked tasks, so node information is computed for
            // those alone.
            instNodes = ParTaskAuditMsgUpdateUtil.updateNodeInfoAfterDisTask_(taskDynList);
        } catch (Throwable e) {
            // On failure before the transaction, only the ids locked so far are released, and the
            // original throwable is rethrown.
            lock.releaseLock(successTaskIds);
            throw e;
        }
        // TX.requiresNew opens a separate transaction; markRollback on failure rolls back the
        // task, state-change, priority-log and node saves together.
        try (TXHandle h = TX.requiresNew(Distribution.class + ".manualDisTaskDeal4Batch")) {

            try {
                SaveServiceHelper.save(taskDynList.toArray(new DynamicObject[taskDynList.size()]));
                SaveServiceHelper.save(stateChangeDyos.toArray(new DynamicObject[stateChangeDyos.size()]));

                OtherUtil.deletePriorityLog(successTaskIds);
                if (instNodes != null && instNodes.length > 0) {
                    SaveServiceHelper.save(instNodes);
                }
            } catch (Throwable e) {
                h.markRollback();
                log.error("an exception occured while executing manualDisTaskDeal4Batch().", e);
                throw e;
            } finally {
                // Runs whether the saves succeed or fail, so the locks are released after the
                // transactional work in both cases.
                lock.releaseLock(successTaskIds);
            }
        }

        // Post-batch handling runs only after the transaction block has closed without throwing.
        OtherUtil.afterDisBatch(DisTypeEnum.MANUAL_DIS, taskDynList);

        long end = System.currentTimeMillis();
        log.info("manualDisTaskDeal4Batch end :{}ms", end - begin);
        return successTaskIds;
    }

    public static List<Long> trans2Redist(Map<Long, DecisionResult> taskDecisionResult) {
        // trans2Redistribute fills this list as it goes. If it throws midway, the ids distributed
        // before the failure are still returned and the exception is only logged.
        List<Long> successTaskIds = new ArrayList<>(taskDecisionResult.size());
        try {
            trans2Redistribute(taskDecisionResult, successTaskIds);
        } catch (Exception e) {
            log.error("自动审核转人工分配失败", e);
        }
        return successTaskIds;
    }

    private static void trans2Redistribute(Map<Long, DecisionResult> taskDecisionResult, List<Long> successTaskIds) {
        // 构造Map ==》Map<Long, DynamicObject>
        Map<Long, DynamicObject> taskMap = buildTaskMap(taskDecisionResult.keySet());
        if (taskMap.isEmpty()) {
            return;
        }

        // 按事务中心处理
        Map<Long, List<DynamicObject>> taskGroupBySSCMap = buildTaskGroupBySSCMap(taskMap);
        // One context per service centre is shared by all its tasks; the task id and object are
        // swapped into it before each distribution call.
        for (Map.Entry<Long, List<DynamicObject>> entry : taskGroupBySSCMap.entrySet()) {
            Long sscid = entry.getKey();
            List<DynamicObject> taskList = entry.getValue();
            DisRequestCtx ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4TransRedist(sscid, taskList);
            for (DynamicObject task : taskList) {
                Long taskId = (Long)task.getPkValue();
                // Every loaded id came from the map's keys, so a decision result exists for it.
                String innerMsg = taskDecisionResult.get(taskId).getErrorInfo();

                // Error text longer than 2000 characters is cut to its first 2000. For example, a
                // 2500-character message keeps characters 0 to 1999; null or empty text is stored
                // unchanged.
                if (!StringUtils.isEmpty(innerMsg) && innerMsg.length() > 2000) {
                    innerMsg = innerMsg.substring(0, 2000);
                }
                task.set("innermsg", innerMsg);
                ctx.setDisTaskId(taskId);
                ctx.setDisTask(task);
                //执行分配同时，写入转人工图标记原因
                boolean result = Distribution4Redist.distribute4Single(ctx,taskId);
                // Only tasks whose distribution returned true count as successes.
                if (result)
                    successTaskIds.add(taskId);
            }

        }
    }

    /**
     * 处位竞争主动获取方案
     * @param userId
     * @param sscid
     * @param taskExtFilter
     * @param taskNum
     * @return
     */
    public static List<Long> askTaskDistribution(Long userId, Long sscid, QFilter taskExtFilter, int taskNum) {
        long begin = System.currentTimeMillis();
        // Loads the centre's candidate tasks with the user's extra filter and builds a context for
        // this user. It then passes their ids and taskNum to Distribution4Ask. No candidates gives
        // an empty list without building a context.
        List<DynamicObject> allTaskIds = OtherUtil.getAllTask(sscid, taskExtFilter, DisTaskSourceEnum.GET_DIS_1);
        if (CollectionUtils.isEmpty(allTaskIds)) {
            return new ArrayList<>();
        }
        DisRequestCtx ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4AskTask(userId, sscid, allTaskIds);

        long end = System.currentTimeMillis();
        // The logged time covers only task loading and context construction.
        log.info("主动获取，当前操作的用户：" + userId + " 满足条件的任务数：" + allTaskIds.size() + " 数据构建时间：" + (end - begin));
        List<Long> disSuccessTaskIdList = Distribution4Ask
            .distribute4GivenUser(ctx, allTaskIds.stream().map(t -> (Long)t.getPkValue()).collect(Collectors.toList()),
                taskNum);
        return disSuccessTaskIdList;
    }

    /**
     * @param userId 用户ID
     * @param sscid 共享财务ID
     * @param taskExtFilter 用户配置的业务过滤条件
     * @param taskNum 任务数
     * @return java.util.List<java.lang.Long>
     * @description 主动获取分配（处位竞争）
     */
    public static List<Long> askTaskDistributionFast(Long userId, Long sscid, QFilter taskExtFilter, int taskNum) {
        // Hands loading, context building and assignment to Distribution4Ask in a single call,
        // without the query and log done in askTaskDistribution.
        return Distribution4Ask.distribute4GivenUser(userId, sscid, taskExtFilter, taskNum);
    }

    public static List<Long> preDisTask(List<Long> taskIds, Long sscId){
        // Returns the ids whose pre-distribution succeeded. A null or non-positive centre id, or
        // an empty id list, yields an empty list.
        List<Long> disSuccessTaskIdList = new ArrayList<>();
        //参数校验
        if (sscId == null || sscId <= 0 || CollectionUtils.isEmpty(taskIds)){
            return disSuccessTaskIdList;
        }
        //查询任务信息
        QFilter qFilter = new QFilter("id", "in",taskIds);
        // Only id, creator.id and state are loaded for each task.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("task_task",
                "id,creator.id,state",new QFilter[]{qFilter});
        // 没有查询到符合条件的任务，直接返回
        if (tasks == null || tasks.length == 0) {
            return disSuccessTaskIdList;
        }
        // The context is built from every loaded task, but only tasks in the to-be-distributed or
        // distribution-exception state are tried. For example, of states to-be-distributed,
        // recycled and distribution-exception, only the first and third are tried.
        DisRequestCtx ctx = DisRequestCtxConstructUtil.constructPredisCtx(sscId, Arrays.asList(tasks));
        List<Long> preDisTaskIds = Arrays.stream(tasks)
                .filter(d -> checkState(d.getString("state"))).map(d -> d.getLong("id"))
                .collect(Collectors.toList());
        //预分配逻辑
        for (long taskId : preDisTaskIds){
            // Each task is tried on its own with the shared context; a false result just leaves it
            // out of the returned list.
            boolean preDistribution = Distribution4Predist.preDistribution(taskId, ctx);
            if (preDistribution){
                disSuccessTaskIdList.add(taskId);
            }
        }
        //返回结果
        return disSuccessTaskIdList;
    }


    /***
     * 单个任务转人工处理，仅供批量转人工使用
     *
     * @param userGroupId 用户组
     * @param userId      用户
     * @param task        任务单
     *
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private static DynamicObject manualDisTaskDeal4Single(Long userGroupId, Long userId, DynamicObject task,
        boolean isRobertGroup, ProxyPOJO proxy) {
        // Applies the manual transfer to one task and returns its state-change record, which the
        // batch method saves later inside its transaction. The shared proxy carries header data
        // between calls of one batch.
        DisTypeEnum disType =DisTypeEnum.MANUAL_DIS;
        // transDyn returns the task's prior state. Both the state-change record and the later
        // stateChange call use it as the old state.
        Map<String, Object> oldState = OtherUtil.transDyn(0L, userGroupId, userId, task, isRobertGroup);

        // 状态变更记录 --》 任务处理记录
        DynamicObject tscDyo = OtherUtil.buildTaskSateChange4ManualDis(task, oldState);

        //通知工作流
        OtherUtil.notifyWf(disType, task, proxy);

        //保存改变之后的单据
        OtherUtil.saveTask(disType, task, proxy);
        // stateChange runs after saveTask and receives the same old state captured before the
        // transfer.
        OtherUtil.stateChange(disType, task, oldState, proxy);

        OtherUtil.afterDisSingle(disType, task, proxy);

        return tscDyo;
    }

    /**
     * 重新分配
     * @param taskId
     * @param disType
     * @return
     */
    public static boolean retryDistribution(long taskId,int disType) {
        // 查找任务
        DynamicObject disTask = BusinessDataServiceHelper.loadSingle(taskId, "task_task");
        // A single-element list is used because both context builders take a task list.
        List<DynamicObject> allTasks = new ArrayList<>(8);
        allTasks.add(disTask);

        DisRequestCtx ctx;
        long sscId=disTask.getLong("sscid.id");
        // Only the auto and not-pass distribution types are retried; any other type returns false
        // without attempting distribution.
        if(DisTypeEnum.AUTO_DIS.getValue()==disType){
            DisRequestCtx baseCtx = DisRequestCtxConstructUtil.constructDisRequestCtx4AutoDisBase(allTasks);
            ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4AutoDis(sscId, baseCtx);
        }else if(DisTypeEnum.NOPASS_DIS.getValue()==disType){
            ctx = DisRequestCtxConstructUtil.constructDisRequestCtx4TransRedist(sscId,allTasks);
        }else {
            return false;
        }
        // The task id and object are set on the context before the retry engine runs.
        ctx.setDisTaskId(taskId);
        ctx.setDisTask(disTask);
        return Distribution4MonitorRetry.distribute4Single(ctx, taskId);
    }

    private static String getBizError(long taskId) {
        return String.format(ResManager.loadKDString("任务分配异常，任务ID：%s。", "CoreDistributionSyncWrapper_2", "ssc-task-formplugin",
                new Object[0]), taskId);
    }

    private static String getSyncError(long taskId) {
        return String
                .format(ResManager.loadKDString("任务正在被分配，任务ID：%s。", "CoreDistributionSyncWrapper_1", "ssc-task-formplugin", new Object[0]),
                        taskId);
    }

    /**
     * Message for a batch task whose lock is held, formatted with its bill number.
     */
    private static String getSyncError(String billNumber) {
        return String.format(
                ResManager.loadKDString("%s：任务正在被分配或审批中。", "Distribution_2", "ssc-task-formplugin",
                        new Object[0]), billNumber);
    }

    /**
     * Groups tasks by sscid.id; order inside each list follows the input map's iteration order.
     */
    private static Map<Long, List<DynamicObject>> buildTaskGroupBySSCMap(Map<Long, DynamicObject> taskMap) {
        Map<Long, List<DynamicObject>> rtnMap = new HashMap<>();
        Iterator<Map.Entry<Long, DynamicObject>> iter = taskMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, DynamicObject> entry = iter.next();
            DynamicObject value = entry.getValue();
            List<DynamicObject> taskList = rtnMap.computeIfAbsent(value.getLong("sscid.id"), k -> new ArrayList<>());
            taskList.add(value);
        }
        return rtnMap;
    }

    private static Map<Long, DynamicObject> buildTaskMap(Set<Long> taskIdSet) {
        // The empty new object is created only to obtain the task_task type that load needs.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_task");
        DynamicObject[] taskDos =
            BusinessDataServiceHelper.load(taskIdSet.toArray(), dynamicObject.getDynamicObjectType());
        if (taskDos == null || taskDos.length == 0) {
            // An empty immutable map when nothing is found; callers only read it.
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> taskMap = new HashMap<>(taskIdSet.size());
        for (DynamicObject task : taskDos) {
            // Keys are the loaded primary keys, so requested ids that could not be loaded are
            // absent.
            taskMap.put((Long)task.getPkValue(), task);
        }
        return taskMap;
    }

    /**
     * 加载延迟服务类
     *
     * @return kd.ssc.task.business.service.credit.CreditDelayService
     */
    private static CreditDelayService loadCreditDelayService(DynamicObject[] unDisTaskcol) {
        // Uses CreditDelayDis unless an extension implementation is configured. In that case the
        // class named in the first configured row is loaded by reflection with its no-argument
        // constructor.
        DynamicObjectCollection creditDelayDisCollection =
            DisRequestCtxConstructUtil.getImplementClass("CreditDelayService");
        CreditDelayService creditDelayService = new CreditDelayDis();
        if (!CollectionUtils.isEmpty(creditDelayDisCollection)) {
            // 配置了扩展实现类，反射加载
            try {
                String value = (String)creditDelayDisCollection.get(0).get("implementname");
                Class<?> aClass = Class.forName(value);
                creditDelayService = (CreditDelayService)aClass.newInstance();
            } catch (Exception e) {
                log.error("kd.ssc.task.disRebuild.engine.Distribution: 反射CreditDelayService实现类异常", e);
                // Any reflection failure, including a class of the wrong type, stops the run with
                // a reflection error code rather than falling back to CreditDelayDis.
                throw TaskKDExcetptionUtil.createKDException(e, TaskErrorCodeEnum.C_REFLECT_EXCEPTION.getCode(),
                    ResManager.loadKDString("反射CreditDelayService实现类异常。", "ExceptionTaskReflect_0",
                        "ssc-task-common", new Object[0]), new Object[0]);
            }
        }
        // Base filter: pool type to-be-distributed or awaiting image upload, and state neither
        // recycled nor to-be-manually-distributed.
        QFilter poolTypeFil =
            new QFilter("pooltype", "in", new String[] {TaskPoolTypeEnum.TO_BE_DIS.getValue(),
                TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue()});
        QFilter recycleFil = new QFilter("state", "!=", TaskStateEnum.RECYCLE.getValue());
        QFilter manualDisFil = new QFilter("state", "!=", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
        QFilter taskBaseFilter = poolTypeFil.and(manualDisFil).and(recycleFil);
        // The filter and task array are set before prepareData so that it runs with them.
        creditDelayService.setTaskBaseFilter(taskBaseFilter);
        creditDelayService.setUnDisTaskCol(unDisTaskcol);
        creditDelayService.prepareData();
        return creditDelayService;

    }

    /**
     * 自动分配过程 积分延迟服务
     *
     * @param taskList
     *
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    private static List<DynamicObject> delay(List<DynamicObject> taskList) {
        // Keeps only the tasks the credit delay service matches; a null or empty list is returned
        // unchanged without loading the service.
        if (!CollectionUtils.isEmpty(taskList)) {
            DynamicObject[] disTaskDos = taskList.toArray(new DynamicObject[]{});
            CreditDelayService creditDelayService = loadCreditDelayService(disTaskDos);
            taskList = taskList.stream().filter(creditDelayService::match).collect(Collectors.toList());
        }
        return taskList;
    }

    private static Map<Long, List<DynamicObject>> getSscUnDisTaskMap(QFilter unDisFilter, DisTaskSourceEnum disTaskSource) {
        log.info("kd.ssc.task.disRebuild.engine.Distribution.getSscUnDisTaskMap:开始获取待分配任务");

        // Passes centre id 0L to getAllTask together with the caller's filter and source.
        List<DynamicObject> allTaskList = OtherUtil.getAllTask(0L, unDisFilter, disTaskSource);
        Map<Long, List<DynamicObject>> sscTaskMap = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(allTaskList)) {
            // 自动分配处理积分延迟逻辑
            if (disTaskSource.getValue() == DisTaskSourceEnum.AUTO_DIS_1.getValue()) {
                allTaskList = delay(allTaskList);
            }
            // Checked again because the delay filter can remove every task.
            if (!CollectionUtils.isEmpty(allTaskList)) {
                for (DynamicObject taskDo : allTaskList) {
                    Long sscId = taskDo.getLong("sscid.id");
                    List<DynamicObject> taskList = sscTaskMap.computeIfAbsent(sscId, k -> new ArrayList<>(16));
                    taskList.add(taskDo);
                }
            }
        }

        // Never null; the map is empty when no task qualifies.
        return sscTaskMap;
    }

    /**
     * 任务状态转化为可预分配任务
     *
     * @param state
     *
     * @return boolean
     */
    private static boolean checkState(String state) {
        // True only for the to-be-distributed and distribution-exception states; a null state
        // gives false because equals is called on the enum value.
        return TaskStateEnum.TO_BE_DIS.getValue().equals(state)||TaskStateEnum.DIS_EXCEPTION.getValue().equals(state);
    }

}
