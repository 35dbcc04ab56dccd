/*
 * Static helpers for the task distribution flow: they gather candidate tasks and match-rule
 * plugins, count a user's processing tasks in each user group, rewrite a task's fields when it is
 * assigned, and run the steps after assignment through PluginProxy extension points. Each
 * extension point is created with a built-in default implementation and an extension point name.
 * The map that transDyn returns holds the task's values from before the change, and stateChange
 * and buildTaskSateChange4ManualDis take that map as input. The only shared state is the logger.
 */
package kd.ssc.task.disRebuild.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.IAfterDisService;
import kd.sdk.fi.ssc.extpoint.disRebuild.IDataPrepareService;
import kd.sdk.fi.ssc.extpoint.disRebuild.INotifyWfService;
import kd.sdk.fi.ssc.extpoint.disRebuild.IStateChangeService;
import kd.sdk.fi.ssc.extpoint.disRebuild.ITaskSaveService;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.dis.WorkLoadUtil;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.disenum.MatchRulePluginTypeEnum;
import kd.ssc.task.disRebuild.disenum.TaskAttributeEnum;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.service.impl.after.IAfterDisServiceImpl;
import kd.ssc.task.disRebuild.service.impl.after.INotifyWfServiceImpl;
import kd.ssc.task.disRebuild.service.impl.after.IStateChangeServiceImpl;
import kd.ssc.task.disRebuild.service.impl.after.ITaskSaveServiceImpl;
import kd.ssc.task.disRebuild.service.impl.before.IDataPrepareServiceImpl;

/**
 * Holds no instance state; every member is static.
 */
public class OtherUtil {
    private static final Log log = LogFactory.getLog(OtherUtil.class);

    /**
     * 批量操作
     *
     * @param disType
     * @param disTaskList
     */
    public static void afterDisBatch(DisTypeEnum disType, List<DynamicObject> disTaskList) {
        // A null or empty list returns at once, so no plugin is called.
        if (disTaskList == null || disTaskList.isEmpty()) {
            return;
        }
        try {
            //任务分配切面服务,分布包装类实例
            IAfterDisService iAfterDisService = new IAfterDisServiceImpl();
            // The default after-distribution service is wrapped under the same extension point
            // name that afterDisSingle uses.
            PluginProxy<IAfterDisService> pluginProxy = PluginProxy.create(iAfterDisService, IAfterDisService.class, "kd.ssc.task.disRebuild.core.CoreDistribution.afterDisExt");
            pluginProxy.callReplaceIfPresent(s -> {
                s.afterDisBatch(disType, disTaskList);
                return null;
            });
        } catch (Exception e) {
            log.error("任务分配后批量处理报错", e);

        }
    }

    /**
     * 活干多小组
     *
     * @param userId
     * @return 返回当前用户在每个小组中的工作量
     */
    public static Map<Long, WorkerStatusPojo> getWordLoad4CurUserInPerGroup(long userId) {

        // Selects enabled user groups in which the user has an enabled entry row; curtasknum_e on
        // that row is read as the user's task ceiling in the group.
        DynamicObjectCollection userGroups = QueryServiceHelper.query(
                "task_usergroup"/*用户组*/,
                "id,entryentity.curtasknum_e"/*组承载度*/,
                new QFilter("enable", QCP.equals, EnableStatusEnum.Enable.getValue())
                        .and("entryentity.userfield", QCP.equals, userId)
                        .and("entryentity.usestatus", QCP.equals, EnableStatusEnum.Enable.getValue()).toArray());
        // Only a null result is short-circuited; an empty collection falls through and yields an
        // empty map.
        if (userGroups == null) {
            return Collections.emptyMap();
        }
        // Counts only tasks in the processing pool that are held by this user.
        QFilter disedTKFilter = new QFilter("pooltype", QCP.equals, TaskPoolTypeEnum.PROCESSING.getValue()).and(new QFilter("personid", QCP.equals, userId));
        // 设置状态条件 （此条件同工作负载相关condition保持一致）
        QFilter stateExFilter = WorkLoadUtil.getWorkloadStateExFilter();
        // The return value of and() is ignored, so the code relies on and() extending
        // disedTKFilter itself with the shared workload state condition.
        if (stateExFilter != null)
            disedTKFilter.and(stateExFilter);
        DynamicObjectCollection processingTasks = QueryServiceHelper.query(
                "task_task"/*任务*/,
                "id,usergroup"/*已分配任务*/,
                new QFilter[]{disedTKFilter});
        // Groups the user's processing tasks by user group id, so each group's count is a single
        // map lookup.
        Map<Long, List<DynamicObject>> group2Tasks = processingTasks.stream().collect(Collectors.groupingBy(k -> k.getLong("usergroup")));
        Map<Long, WorkerStatusPojo> rtnMap = new HashMap<>(userGroups.size());
        // If a group returns more than one row for the user, later rows overwrite earlier ones in
        // rtnMap because the key is the group id.
        for (DynamicObject userGroup : userGroups) {
            Long gId = userGroup.getLong("id"/*用户组id*/);
            WorkerStatusPojo workerStatusPojo = new WorkerStatusPojo();
            workerStatusPojo.setUserGroupId(gId);
            // Example: a group with ceiling 5 and three matching tasks gives TaskUpper 5 and
            // TaskTotal 3. A group with no tasks gives 0. Tasks in groups the user does not belong
            // to are ignored.
            workerStatusPojo.setTaskUpper(userGroup.getInt("entryentity.curtasknum_e"));
            List<DynamicObject> tasks = group2Tasks.get(gId);
            workerStatusPojo.setTaskTotal(tasks != null ? tasks.size() : 0);
            rtnMap.put(gId, workerStatusPojo);
        }
        return rtnMap;
    }

    /**
     * 是否上图任务
     *
     * @param disTask
     * @return
     */
    public static boolean isUpImageTask(DynamicObject disTask) {
        String poolType = disTask.getString("pooltype");
        // The constant is the receiver of equals, so a null pooltype returns false instead of
        // throwing.
        return TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(poolType);
    }

    /**
     * 是否质检任务
     *
     * @param disTask
     * @return
     */
    public static boolean isQualityTask(DynamicObject disTask) {
        long sampleLibraryId = disTask.getLong("qualitysamplelibrary.id");
        // Any positive sample library id marks a quality task; 0 means no library is linked.
        return sampleLibraryId > 0;
    }

    /**
     * 给任务数据赋值
     *
     * @param matchRuleId
     * @param userGroupId
     * @param userId
     * @param task
     * @param isRobertGroup
     * @return
     */
    public static Map<String, Object> transDyn(Long matchRuleId, Long userGroupId, Long userId, DynamicObject task, boolean isRobertGroup) {
        // Takes a snapshot of the fields before they are overwritten. allocatedpersonid holds the
        // new assignee, not a previous value.
        Map<String, Object> oldState = new HashMap<>();
        oldState.put("usergroup", task.getLong("usergroup.id"/*当前任务所在的用户组*/));
        long oldPersonId = task.getLong("personid.id"/*当前任务所属人*/);
        oldState.put("personid", oldPersonId);
        oldState.put("state", task.getString("state"/*任务状态*/));
        oldState.put("pooltype", task.getString("pooltype"/*任务池状态*/));
        oldState.put("allocatedpersonid", userId);
        // 分入用户组
        task.set("usergroup", userGroupId);
        // 确认单为质检单  是否质检单
        long sampleLib = task.getLong("qualitysamplelibrary.id");
        boolean isQuality = sampleLib > 0;
        // 处理人
        task.set("personid", userId);
        // 任务分给质检员,原人即质检专员  原人
        if (isQuality) {
            // For quality tasks the new assignee also becomes the original person.
            task.set("orignalperson", userId);
        }
        Date date = new Date();
        // userId must not be null. receivetime is reset only when the assignee changes, so
        // assigning the task again to the same person keeps the earlier time.
        if (!userId.equals(oldPersonId)) {
            task.set("receivetime", date);
        }
        // Read before the pool type is changed to processing below, because the state change
        // depends on the source pool.
        String curPoolType = task.getString("pooltype");
        // 当前池为待分配 才会状态变化
        if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(curPoolType)) {
            if (isQuality) {
                // 待质检
                task.set("state", TaskStateEnum.CHECKING.getValue());
            } else {
                // 待审核 修改状态
                task.set("state", TaskStateEnum.TO_BE_AUDIT.getValue());
                // 接单时间
                Object firstreceivetime = task.get("firstreceivetime");
                // firstreceivetime is written only once, on the first assignment that is not a
                // quality assignment.
                if (firstreceivetime == null) {
                    task.set("firstreceivetime", date);
                }
            }
        }
        // 改成处理中状态
        task.set("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());

        // Stores whether the receiving group is a robot group, as given by the caller.
        task.set("autoprocess", isRobertGroup);
        // 匹配规则
        task.set("matchrule", matchRuleId);
        // The returned map feeds stateChange and buildTaskSateChange4ManualDis.
        return oldState;
    }


    /**
     * 任务单次分配切面
     *
     * @param disType 分配类型
     * @param task    要分配的任务
     * @param proxy
     */
    public static void afterDisSingle(DisTypeEnum disType, DynamicObject task, ProxyPOJO proxy) {
        // Uses the proxy cached in ProxyPOJO when there is one; otherwise it builds a new one with
        // the default implementation.
        PluginProxy<IAfterDisService> pluginProxy = proxy.getAdPluginProxy();
        if (pluginProxy == null) {
            IAfterDisService iAfterDisService = new IAfterDisServiceImpl();
            pluginProxy = PluginProxy.create(iAfterDisService, IAfterDisService.class, "kd.ssc.task.disRebuild.core.CoreDistribution.afterDisExt");
        }
        // Manual distribution calls callReplace, and every other distribution type calls
        // callReplaceIfPresent.
        if (disType == DisTypeEnum.MANUAL_DIS) {
            // 手工 必须执行
            pluginProxy.callReplace(service -> {
                service.afterDisSingle(disType, task, true);
                return null;
            });
        } else {
            // 可没有
            pluginProxy.callReplaceIfPresent(service -> {
                service.afterDisSingle(disType, task, true);
                return null;
            });
        }
    }

    /**
     * 状态变化切面
     *
     * @param disType
     * @param task
     * @param oldState
     * @param proxy
     */
    public static void stateChange(DisTypeEnum disType, DynamicObject task, Map<String, Object> oldState, ProxyPOJO proxy) {
        // Same caching and manual/automatic split as afterDisSingle, for the state change
        // extension point; oldState is passed on unchanged.
        PluginProxy<IStateChangeService> pluginProxy = proxy.getStPluginProxy();
        if (pluginProxy == null) {
            IStateChangeService iStateChangeService = new IStateChangeServiceImpl();
            pluginProxy = PluginProxy.create(iStateChangeService, IStateChangeService.class, "kd.ssc.task.disRebuild.core.CoreDistribution.stateChangeExt");
        }
        if (disType == DisTypeEnum.MANUAL_DIS) {
            // 手工 必须执行
            pluginProxy.callReplace(service -> {
                service.stateChange(disType, task, true, oldState);
                return null;
            });
        } else {
            // 可没有
            pluginProxy.callReplaceIfPresent(service -> {
                service.stateChange(disType, task, true, oldState);
                return null;
            });
        }
    }

    /**
     * 保存任务切面
     *
     * @param disType
     * @param task
     * @param proxy
     */
    public static void saveTask(DisTypeEnum disType, DynamicObject task, ProxyPOJO proxy) {
        // Same pattern for saving the task: the cached proxy first, then the default
        // ITaskSaveServiceImpl.
        PluginProxy<ITaskSaveService> pluginProxy = proxy.getSvPluginProxy();
        if (pluginProxy == null) {
            ITaskSaveService iTaskSaveService = new ITaskSaveServiceImpl();
            pluginProxy = PluginProxy.create(iTaskSaveService, ITaskSaveService.class, "kd.ssc.task.disRebuild.core.CoreDistribution.saveTaskExt");
        }
        // Manual distribution calls callReplace; other types call callReplaceIfPresent.
        if (disType == DisTypeEnum.MANUAL_DIS) {
            pluginProxy.callReplace(service -> {
                service.saveTask(disType, task, true);
                return null;
            });
        } else {
            pluginProxy.callReplaceIfPresent(service -> {
                service.saveTask(disType, task, true);
                return null;
            });
        }
    }

    /**
     * 触发工作流
     *
     * @param disType
     * @param task
     * @param proxy
     */
    public static void notifyWf(DisTypeEnum disType, DynamicObject task, ProxyPOJO proxy) {
        PluginProxy<INotifyWfService> pluginProxy = proxy.getNfPluginProxy();
        if (pluginProxy == null) {
            INotifyWfService iNotifyWfService = new INotifyWfServiceImpl();
            pluginProxy = PluginProxy.create(iNotifyWfService, INotifyWfService.class, "kd.ssc.task.disRebuild.core.CoreDistribution.notifyWfExt");
        }
        // Unlike the other single-task hooks, workflow notification uses callReplaceIfPresent for
        // every distribution type, manual included.
        pluginProxy.callReplaceIfPresent(service -> {
            service.notifyWf(disType, task, true);
            return null;
        });
    }

    /**
     * 1.加载规则
     *
     * @param disRequestCtx
     * @param taskAttributeEnum
     * @return
     */
    public static Map<String, List<MatchRuleService>> loadMatchRuleService(DisRequestCtx disRequestCtx, TaskAttributeEnum taskAttributeEnum) {
        // All four plugin type keys are filled in first, so callers get an empty list instead of
        // null for a type with no plugins.
        Map<String, List<MatchRuleService>> matchRuleServiceMap = new HashMap<>(8);
        matchRuleServiceMap.put(MatchRulePluginTypeEnum.SYSTEM.getValue(), new ArrayList<>(8));
        matchRuleServiceMap.put(MatchRulePluginTypeEnum.RULE.getValue(), new ArrayList<>(8));
        matchRuleServiceMap.put(MatchRulePluginTypeEnum.GROUP.getValue(), new ArrayList<>(8));
        matchRuleServiceMap.put(MatchRulePluginTypeEnum.USER.getValue(), new ArrayList<>(8));
        QFilter qFilter1 = new QFilter("enable", QCP.equals, "1");
        // The attribute column is matched as a comma-wrapped token. For example, the value ",1,3,"
        // matches attribute 3, but the pattern for 3 does not match inside ",13,".
        QFilter qFilter2 = new QFilter("attribute", QCP.like, "%," + taskAttributeEnum.getValue() + ",%");
        DynamicObject[] matchRulePluginDos = BusinessDataServiceHelper.load("task_matchruleplugin",
                "id,ssc,plugintype,attribute,pluginpath", new QFilter[]{qFilter1, qFilter2}, "plugintype asc,pluginseq asc");
        // With no matching plugins the four empty lists are returned.
        if (matchRulePluginDos == null || (matchRulePluginDos.length <= 0)) {
            return matchRuleServiceMap;
        }
        for (DynamicObject matchRulePluginDo : matchRulePluginDos) {
            String pluginType = matchRulePluginDo.getString("plugintype"/*分配插件类型*/);
            String pluginPath = matchRulePluginDo.getString("pluginpath"/*插件实现类*/);
            try {
                // Each plugin class is loaded by reflection and created anew through its
                // no-argument constructor on every call.
                Class<?> matchRuleClass = Class.forName(pluginPath);
                MatchRuleService matchRuleService = (MatchRuleService) matchRuleClass.newInstance();
                // 设置request上下文
                matchRuleService.setRequestCtx(disRequestCtx);
                // computeIfAbsent also takes plugin types outside the four that were filled in
                // first.
                List<MatchRuleService> matchRulePluginList = matchRuleServiceMap.computeIfAbsent(pluginType, k -> new ArrayList<>(8));
                matchRulePluginList.add(matchRuleService);
                matchRuleServiceMap.put(pluginType, matchRulePluginList);
            } catch (Exception e) {
                log.error("kd.ssc.task.disRebuild.engine.Distribution.loadMatchRuleService: 反射MatchRuleService实现类异常", e);
            }
        }
        return matchRuleServiceMap;
    }

    /**
     * 没找到可用的任务分配规则的错误
     *
     * @return
     */
    public static String getNotExistRuleError() {
        // Returns the localized text for key Distribution_1 from the ssc-task-formplugin resource
        // group.
        return
                ResManager.loadKDString("找不到适合当前用户的分配规则，请检查分配规则设置。",
                        "Distribution_1", "ssc-task-formplugin");
    }

    /**
     * 1.准备所有数据
     *
     * @param disTaskSource
     */
    public static List<DynamicObject> getAllTask(Long sscid, QFilter qFilter, DisTaskSourceEnum disTaskSource) {
        // The always-true "1 = 1" filter is a base for optional conditions. With a null or
        // non-positive sscid and a null qFilter, every task the plugins return is in scope.
        QFilter filter = new QFilter("1", QCP.equals, 1);
        if (sscid != null && sscid > 0) {
            filter.and(new QFilter("sscid", QCP.equals, sscid));
        }
        if (qFilter != null) {
            filter.and(qFilter);
        }
        return prepareData(filter, disTaskSource);
    }

    /**
     * 预处理任务数据
     *
     * @param unDisFilter
     * @param disTaskSource
     * @return
     */
    private static List<DynamicObject> prepareData(QFilter unDisFilter, DisTaskSourceEnum disTaskSource) {
        //准备待分配数据
        IDataPrepareService iDataPrepareService = new IDataPrepareServiceImpl();
        PluginProxy<IDataPrepareService> pluginProxy = PluginProxy.create(iDataPrepareService, IDataPrepareService.class, "kd.ssc.task.disRebuild.engine.Distribution.prepareDataExt");
        // The proxy returns one list for each plugin that was run; these lists are merged into
        // one.
        List<List<DynamicObject>> allPluginResult = pluginProxy.callReplaceIfPresent(iservice -> iservice.prepareData(unDisFilter, disTaskSource));
        List<DynamicObject> allTaskList = new ArrayList<>(16);
        // An empty or null overall result gives an empty list, never null.
        if (CollectionUtils.isEmpty(allPluginResult)) {
            return allTaskList;
        }

        for (List<DynamicObject> itemList : allPluginResult) {
            // Null or empty lists from single plugins are skipped. Duplicates across plugins are
            // kept.
            if (CollectionUtils.isEmpty(itemList)) {
                continue;
            }
            allTaskList.addAll(itemList);
        }
        return allTaskList;
    }


    /**
     * 删除日志
     *
     * @param jobId
     */
    public static void deletePriorityLog(List<Long> jobId) {
        // Finds the priority change records that belong to the given jobs, then deletes them by
        // primary key.
        QFilter fjobId = new QFilter("job", QCP.in, jobId);
        DynamicObjectCollection col = QueryServiceHelper.query("ssc.deletePriorityLog", "task_prioritychangerecord", "id,job", fjobId.toArray(), null);
        // When no records match, no delete is issued.
        if (col != null && col.size() > 0) {
            Object[] pks = new Object[col.size()];
            int i = 0;
            for (DynamicObject obj : col) {
                pks[i++] = obj.getLong("id");
            }
            BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("task_prioritychangerecord"), pks);
        }
    }

    public static DynamicObject buildTaskSateChange4ManualDis(DynamicObject disTask, Map<String, Object> disTaskOldValue) {
        // Returns null when there is no prior state to record; otherwise it builds a
        // task_statechange object and does not save it.
        if (disTaskOldValue == null || disTaskOldValue.isEmpty()) {
            return null;
        }
        String oldState = (String) disTaskOldValue.get("state"/*状态*/);
        String newState = null;
        String curPoolType = (String) disTaskOldValue.get("pooltype"/*任务池类型*/);
        //默认操作类型
        long operation = 6L;
        if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(curPoolType)) {
            operation = 6;

            //初始任务状态为 待审核
            newState = TaskStateEnum.TO_BE_AUDIT.getValue();
            // A quality task goes to the checking state instead of to-be-audited, matching what
            // transDyn writes.
            boolean isQualityTask = disTask.getLong("qualitysamplelibrary.id") > 0;
            // 质检任务置为待质检
            if (isQualityTask) {
                newState = TaskStateEnum.CHECKING.getValue();
            }
        } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(curPoolType)) {
            // A task that was already processing changes only its assignee, so the old state is
            // logged as the new state too.
            operation = 7L;
            newState = oldState;
        }
        // This is the assignee that transDyn stored under allocatedpersonid.
        Long allocatedpersonid = (Long) disTaskOldValue.get("allocatedpersonid"/*分单人*/);
        DynamicObject tscDyo = BusinessDataServiceHelper.newDynamicObject("task_statechange");
        tscDyo.set("jobid", disTask.get("id"/*任务id*/));
        tscDyo.set("newjobstate", newState/*最新单据状态*/);
        tscDyo.set("oldjobstate", oldState/*旧单据状态*/);
        tscDyo.set("changetime", new Date());
        // The operator is the current request user, who may differ from the assignee.
        tscDyo.set("operatorid", RequestContext.get().getCurrUserId());
        tscDyo.set("allocatedpersonid", allocatedpersonid);
        // 操作项
        tscDyo.set("operation", operation);
        // 任务类型
        tscDyo.set("tasktype", disTask.get("tasktypeid"));
        // 单据类型
        tscDyo.set("billtype", disTask.get("billtype"));
        return tscDyo;
    }
}
