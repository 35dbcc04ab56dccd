/*
 * Builds the DisRequestCtx that a task distribution pass reads, in five variants: a user pulling
 * tasks (MANUAL_GET), manual distribution of one task (MANUAL_DIS), automatic distribution
 * (AUTO_DIS), redistribution after release (NOPASS_DIS) and pre-distribution (PRE_DIS). Each
 * builder sets the centre and type, then creates helper objects (history, credit level, source
 * bill filter, workload, quality job) and calls their prepare methods before storing them. It then
 * loads enabled rules from task_disrule into a map keyed by rule id, adds robot group data and app
 * parameters for the centre, and loads matching plugins from the partly filled context. The
 * automatic path is split in two: constructDisRequestCtx4AutoDisBase prepares data for a task
 * batch without any centre, and the two constructDisRequestCtx4AutoDis overloads filter rules and
 * add data for one centre.
 */
package kd.ssc.task.disRebuild.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.exception.TaskErrorCodeEnum;
import kd.ssc.exception.TaskKDExcetptionUtil;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.dis.ApplyCreditLevel;
import kd.ssc.task.dis.BillCusFilter;
import kd.ssc.task.dis.BillNumPersonPOJO;
import kd.ssc.task.dis.CusDisRule;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.HisTaskDisRule;
import kd.ssc.task.dis.QulityJob;
import kd.ssc.task.dis.WorkLoad;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;
import kd.ssc.task.disRebuild.disenum.TaskAttributeEnum;
import kd.ssc.task.disRebuild.engine.Distribution;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.pojo.ProxyPOJO;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.service.distask.WorkLoadService;

/**
 * @Descr 构建，上下文
 */
public class DisRequestCtxConstructUtil {

    /**
     * Shared logger; the builders write their preparation time here in milliseconds, and
     * loadWorkLoadService logs reflection failures here before rethrowing.
     */
    private final static Log log = LogFactory.getLog(DisRequestCtxConstructUtil.class);

    /**
     * 处理中心用户，主动获取
     *
     * @param userId
     * @param sscId
     * @param allTaskIds
     * @return
     */
    public static DisRequestCtx constructDisRequestCtx4AskTask(Long userId, Long sscId, List<DynamicObject> allTaskIds) {
        // Timer start; an exception thrown before the end of the method skips the timing log.
        long begin = System.currentTimeMillis();
        // 1.基础数据
        DynamicObject[] unDisTaskcol = allTaskIds.toArray(new DynamicObject[0]);
        DisRequestCtx disRequestCtx = new DisRequestCtx();
        disRequestCtx.setSscid(sscId);
        disRequestCtx.setDisType(DisTypeEnum.MANUAL_GET);
        // The user id is set only in this builder; no other builder calls setUserId.
        disRequestCtx.setUserId(userId);
        // 1.1 处理质检
        Set<Long> qualityTaskIdSet = Arrays.stream(unDisTaskcol).filter(p -> p.getLong("qualitysamplelibrary.id") > 0L)
                .map(p -> p.getLong("id")).collect(Collectors.toSet());
        // A task counts as a quality task when its qualitysamplelibrary.id is positive; e.g. tasks
        // 10 (library 5) and 11 (library 0) give {10}, and duplicate task ids collapse in the set.
        disRequestCtx.setQualityTaskIds(qualityTaskIdSet);

        // 1.2 处理历史处理信息
        HisTaskDisRule hisTaskDisRule = new HisTaskDisRule(unDisTaskcol);
        // prepareBaseData must run before getBillNumPersonList, which returns what it loaded.
        hisTaskDisRule.prepareBaseData();
        List<BillNumPersonPOJO> billNumPersonList = hisTaskDisRule.getBillNumPersonList();
        // 放入上下文
        disRequestCtx.setReturnMatchRulePojos(billNumPersonList);

        // 1.3 授信方案
        ApplyCreditLevel applyCreditLevel = new ApplyCreditLevel(unDisTaskcol);
        // 预加载
        applyCreditLevel.prepareData();
        // 放入上下文
        disRequestCtx.setApplyCreditLevel(applyCreditLevel);
        // 2. 准备机器人数据
        // 2.1 来源单据过滤
        BillCusFilter billCusFilter = new BillCusFilter();
        // 预加载
        billCusFilter.prepareData();
        // 放入上下文
        disRequestCtx.setSourceBillMatch(billCusFilter);

        // 2.2 工作任务调研
        WorkLoadService workLoad = loadWorkLoadService();
        // 设置机器人退回规则，这里不需要机器人退回规则，只需要置空即可
        workLoad.setRobortRepulseRule(null);
        // 预加载
        workLoad.prepareData();
        // 预加载工作流人工处理数
        workLoad.prepareWorkflowPersons(unDisTaskcol);
        // 放入上下文
        disRequestCtx.setWorkload(workLoad);

        // 3. 质检标准
        QulityJob qulityJob = new QulityJob(unDisTaskcol);
        // Like the other helpers, the quality job is prepared before it goes into the context.
        qulityJob.prepareData();
        // 放入上下文
        disRequestCtx.setQualityJob(qulityJob);

        // 4 规则
        ArrayList<CusDisrulePojo> cusDisRuleList = getDisRules(sscId, userId);
        // getDisRules returns null when the user is in no enabled group, or a list that is empty
        // when no enabled rule of this centre names one of the user's groups; both cases end in a
        // NOTMATCHED error instead of an empty context.
        if (cusDisRuleList == null || cusDisRuleList.isEmpty()) {
            throw new KDException(new ErrorCode(DisExceptionEnum.NOTMATCHED.getCode(), OtherUtil.getNotExistRuleError()),
                    new Object[0]);
        }

        // Rules are keyed by id; the merge function (p1, p2) -> p1 keeps the first pojo in list
        // order, so a repeated id never makes toMap throw IllegalStateException.
        Map<Long, CusDisrulePojo> cusDisRulePojoMap = cusDisRuleList.stream()
                .collect(Collectors.toMap(CusDisrulePojo::getId, v -> v, (p1, p2) -> p1));
        // 放入上下文
        disRequestCtx.setRuleInfos(cusDisRulePojoMap);

        // 5 机器人组
        DynamicObject robertGroup = RobertUserGroupUtil.getRobertGroup(sscId);
        // The robot group and the robot group map are both looked up by this centre's id.
        disRequestCtx.setRobertGroup(robertGroup);

        // 6.机器人组信息
        Map<Long, DynamicObject> robertGroupMap = RobertUserGroupUtil.getRobertGroupMap(sscId);
        disRequestCtx.setRobertGroupMap(robertGroupMap);
        // 7 代理。接单没有代理，为空即可
        ProxyPOJO proxy = new ProxyPOJO();
        // The proxy is set to an empty ProxyPOJO rather than left null.
        disRequestCtx.setProxy(proxy);
        // 8. 初始化插件参数
        // 审核类型插件，全部
        Map<String, List<MatchRuleService>> allAuditPluginMap = OtherUtil.loadMatchRuleService(disRequestCtx, TaskAttributeEnum.AUDIT);
        // loadMatchRuleService receives the context itself, so it is called after the centre, type
        // and rules are set; audit and quality plugins go into separate maps keyed by string.
        disRequestCtx.setAllAuditPlugins(allAuditPluginMap);
        // 质检类型插件，全部
        Map<String, List<MatchRuleService>> allQualityPluginMap = OtherUtil.loadMatchRuleService(disRequestCtx, TaskAttributeEnum.QUALITY);
        disRequestCtx.setAllQualityPlugins(allQualityPluginMap);
        // 当前用户的每个组的工作量情况{userGroupId:workerStatus}
        Map<Long, WorkerStatusPojo> group2WorkerStatusPojo = OtherUtil.getWordLoad4CurUserInPerGroup(userId);
        // Workload of the asking user in each of the user's groups, keyed by user group id; only
        // this builder fills group2WorkerStatusPojo.
        disRequestCtx.setGroup2WorkerStatusPojo(group2WorkerStatusPojo);
        // App parameters are read from cache for a single org, this centre; the result is keyed by
        // the org id as a string, which is why the lookup uses String.valueOf(sscId), and a centre
        // without an entry gives null.
        AppParam param = new AppParam("83bfebc8000020ac", "12", 0L, 0L);
        Map<String, Map<String, Object>> appParameterMap = SystemParamServiceHelper.
                loadBatchAppParameterByOrgFromCache(param, Collections.singletonList(sscId));
        disRequestCtx.setAppParameterMap(appParameterMap.get(String.valueOf(sscId)));
        long end = System.currentTimeMillis();
        // Elapsed time in milliseconds; e.g. begin 1000 and end 1350 log 350.
        log.info("主动获取，规则准备时间：" + (end - begin));
        return disRequestCtx;
    }


    /**
     * 构建手工分配的上下文
     *
     * @param disTaskId 分配任务Id
     * @return DisRequestCtx
     */
    public static DisRequestCtx constructDisRequestCtx4ManualDis(Long disTaskId, DynamicObject[] rules) {
        // The existence check runs before loadSingle so that a missing task gives a BIZERROR whose
        // message carries the task id.
        boolean isExisted = QueryServiceHelper.exists("task_task", disTaskId);
        if (!isExisted) {
            throw new KDException(new ErrorCode(DisExceptionEnum.BIZERROR.getCode(), getNotExistBizError(disTaskId)),
                    new Object[0]);
        }
        // Timing starts only after the existence check passes.
        long begin = System.currentTimeMillis();
        // 1.获得分配的任务
        DynamicObject disTask = BusinessDataServiceHelper.loadSingle(disTaskId,
                "task_task", "id,sscid.id,billid,qualitysamplelibrary.id,sourcetaskid,creator.id,billnumber,autoprocess");
        // Only the listed fields of the task are loaded; the centre is taken from the task itself,
        // not passed in.
        long sscId = disTask.getLong("sscid.id");
        DisRequestCtx disRequestCtx = new DisRequestCtx();
        disRequestCtx.setSscid(sscId);
        disRequestCtx.setDisType(DisTypeEnum.MANUAL_DIS);

        // 2.准备历史处理信息
        HisTaskDisRule hisTaskDisRule = new HisTaskDisRule(new DynamicObject[]{disTask});
        // The one task is wrapped in a one-element array because the helpers take arrays of tasks.
        hisTaskDisRule.prepareBaseData();
        List<BillNumPersonPOJO> billNumPersonList = hisTaskDisRule.getBillNumPersonList();
        // 放入上下文
        disRequestCtx.setReturnMatchRulePojos(billNumPersonList);

        // 2.1 处理质检
        Set<Long> qualityTaskIdSet = new HashSet<>();
        // Same quality test as the batch builders, but only this task's id can enter the set.
        if (disTask.getLong("qualitysamplelibrary.id") > 0L) {
            qualityTaskIdSet.add(disTaskId);
        }
        disRequestCtx.setQualityTaskIds(qualityTaskIdSet);

        // 2.2 质检标准
        QulityJob qulityJob = new QulityJob(new DynamicObject[]{disTask});
        qulityJob.prepareData();
        // 放入上下文
        disRequestCtx.setQualityJob(qulityJob);

        // 3.所有规则
        List<CusDisrulePojo> cusDisRuleList = CusDisrulePojo.buildDisRulePOJOListExcludeGroups(rules);
        // Rules here come from the caller's rule objects, turned into pojos without group data; a
        // null or empty result ends in NOTMATCHED.
        if (cusDisRuleList == null || cusDisRuleList.isEmpty()) {
            throw new KDException(new ErrorCode(DisExceptionEnum.NOTMATCHED.getCode(), OtherUtil.getNotExistRuleError()),
                    new Object[0]);
        }

        // 3.1 将规则放入上下文
        Map<Long, CusDisrulePojo> cusDisRulePojoMap = cusDisRuleList.stream()
                .collect(Collectors.toMap(CusDisrulePojo::getId, v -> v, (p1, p2) -> p1));

        // Keyed by id as in the other builders, first pojo kept on a repeated id.
        disRequestCtx.setRuleInfos(cusDisRulePojoMap);
        // 4.准备基础数据
        // 4.1 授信方案
        ApplyCreditLevel applyCreditLevel = new ApplyCreditLevel(new DynamicObject[]{disTask});
        applyCreditLevel.prepareData();
        // 放入上下文
        disRequestCtx.setApplyCreditLevel(applyCreditLevel);

        // 4.2 来源单据过滤
        BillCusFilter billCusFilter = new BillCusFilter();
        billCusFilter.prepareData();
        // 放入上下文
        disRequestCtx.setSourceBillMatch(billCusFilter);

        // 5.插件初始化
        // 审核的插件参数
        Map<String, List<MatchRuleService>> allAuditPluginMap = OtherUtil.loadMatchRuleService(disRequestCtx, TaskAttributeEnum.AUDIT);
        // Plugins are loaded after the rules are set; this builder sets no workload, group infos
        // or proxy.
        disRequestCtx.setAllAuditPlugins(allAuditPluginMap);
        // 质检的插件参数
        Map<String, List<MatchRuleService>> allQualityPluginMap = OtherUtil.loadMatchRuleService(disRequestCtx, TaskAttributeEnum.QUALITY);
        disRequestCtx.setAllQualityPlugins(allQualityPluginMap);
        AppParam param = new AppParam("83bfebc8000020ac", "12", 0L, 0L);
        Map<String, Map<String, Object>> appParameterMap = SystemParamServiceHelper.
                loadBatchAppParameterByOrgFromCache(param, Collections.singletonList(sscId));
        disRequestCtx.setAppParameterMap(appParameterMap.get(String.valueOf(sscId)));
        // 6 机器人
        DynamicObject robertGroup = RobertUserGroupUtil.getRobertGroup(sscId);
        disRequestCtx.setRobertGroup(robertGroup);
        // 7.机器人组信息
        Map<Long, DynamicObject> robertGroupMap = RobertUserGroupUtil.getRobertGroupMap(sscId);
        disRequestCtx.setRobertGroupMap(robertGroupMap);
        long end = System.currentTimeMillis();
        // Logged elapsed time covers loading the task through the robot group map.
        log.info("手工分配，规则准备时间：" + (end - begin));
        return disRequestCtx;
    }

    /**
     * 构建自动分配的上下文环境
     *
     * @param sscId
     * @param unDisTaskList
     * @return
     */
    public static DisRequestCtx constructDisRequestCtx4AutoDis(Long sscId, List<DynamicObject> unDisTaskList) {
        // 1.准备基础数据
        DisRequestCtx disRequestCtx = constructDisRequestCtx4AutoDisBase(unDisTaskList);
        // Centre and type are set after the base build because constructDisRequestCtx4AutoDisBase
        // sets neither.
        disRequestCtx.setSscid(sscId);
        disRequestCtx.setDisType(DisTypeEnum.AUTO_DIS);

        // 2.处理规则
        Map<Long, CusDisrulePojo> cusDisRulePojoMap = disRequestCtx.getRuleInfos();
        // The null check covers a context whose rules were never set, which the base builder does
        // when it finds no rules; such a context keeps no rules.
        if (cusDisRulePojoMap != null) {
            Map<Long, CusDisrulePojo> newCusDisRulePojoMap = new HashMap<>();
            // 只需要sscId的规则
            for (Map.Entry<Long, CusDisrulePojo> entry : cusDisRulePojoMap.entrySet()) {
                // Keeps only rules of this centre; e.g. rules {1: centre 100, 2: centre 200} with
                // sscId 100 keep {1}. Long.equals compares values, so large boxed ids still match.
                if (sscId.equals(entry.getValue().getSscId())) {
                    newCusDisRulePojoMap.put(entry.getKey(), entry.getValue());
                }
            }
            // 放入上下文
            disRequestCtx.setRuleInfos(newCusDisRulePojoMap);
        }
        // 3.准备机器人信息
        DynamicObject robertGroup = RobertUserGroupUtil.getRobertGroup(sscId);
        // Robot data is read for this centre only, after the centre-free base build.
        disRequestCtx.setRobertGroup(robertGroup);
        // 4.机器人组信息
        Map<Long, DynamicObject> robertGroupMap = RobertUserGroupUtil.getRobertGroupMap(sscId);
        disRequestCtx.setRobertGroupMap(robertGroupMap);

        // 5. 准备代理人信息
        ProxyPOJO proxy = new ProxyPOJO();
        // A new empty proxy for each automatic context.
        disRequestCtx.setProxy(proxy);

        // 6. 插件参数
        Map<String, List<MatchRuleService>> allAuditPluginMap = OtherUtil.loadMatchRuleService(disRequestCtx, TaskAttributeEnum.AUDIT);
        // Plugins are loaded after the filtered rule map is set, so they see only this centre's
        // rules.
        disRequestCtx.setAllAuditPlugins(allAuditPluginMap);
        Map<String, List<MatchRuleService>> allQualityPluginMap = OtherUtil.loadMatchRuleService(disRequestCtx, TaskAttributeEnum.QUALITY);
        disRequestCtx.setAllQualityPlugins(allQualityPluginMap);
        AppParam param = new AppParam("83bfebc8000020ac", "12", 0L, 0L);
        Map<String, Map<String, Object>> appParameterMap = SystemParamServiceHelper.
                loadBatchAppParameterByOrgFromCache(param, Collections.singletonList(sscId));
        // Same per-centre app parameter lookup as the other builders; null when the centre has no
        // entry.
        disRequestCtx.setAppParameterMap(appParameterMap.get(String.valueOf(sscId)));
        return disRequestCtx;
    }


    /**
     * 基于已有上下文构建指定共享中心的自动分配上下文环境
     *
     * @param sscId
     * @param baseCtx
     * @return
     */
    public static DisRequestCtx constructDisRequestCtx4AutoDis(Long sscId, DisRequestCtx baseCtx) {
        // 1.准备基础数据
        DisRequestCtx disRequestCtx = new DisRequestCtx();
        // Builds a context for centre sscId from the base context's prepared helpers instead of
        // preparing them again.
        disRequestCtx.setSscid(sscId);
        disRequestCtx.setDisType(DisTypeEnum.AUTO_DIS);
        disRequestCtx.setQualityTaskIds(baseCtx.getQualityTaskIds());
        disRequestCtx.setReturnMatchRulePojos(baseCtx.getReturnMatchRulePojos());
        disRequestCtx.setApplyCreditLevel(baseCtx.getApplyCreditLevel());
        disRequestCtx.setSourceBillMatch(baseCtx.getSourceBillMatch());

        disRequestCtx.setWorkload(baseCtx.getWorkload());
        disRequestCtx.setGroupInfos(baseCtx.getGroupInfos());

        disRequestCtx.setQualityJob(baseCtx.getQualityJob());
        // 2.处理规则
        Map<Long, CusDisrulePojo> cusDisRulePojoMap = baseCtx.getRuleInfos();
        if (cusDisRulePojoMap != null) {
            Map<Long, CusDisrulePojo> newCusDisRulePojoMap = new HashMap<>();
            // 只需要sscId的规则
            for (Map.Entry<Long, CusDisrulePojo> entry : cusDisRulePojoMap.entrySet()) {
                if (sscId.equals(entry.getValue().getSscId())) {
                    newCusDisRulePojoMap.put(entry.getKey(), entry.getValue());
                }
            }
            // 放入上下文
            disRequestCtx.setRuleInfos(newCusDisRulePojoMap);
        }
        // 3.准备机器人信息
        DynamicObject robertGroup = RobertUserGroupUtil.getRobertGroup(sscId);
        // Robot data differs per centre, so it is read again rather than taken from the base
        // context.
        disRequestCtx.setRobertGroup(robertGroup);
        // 4.机器人组信息
        Map<Long, DynamicObject> robertGroupMap = RobertUserGroupUtil.getRobertGroupMap(sscId);
        disRequestCtx.setRobertGroupMap(robertGroupMap);

        // 5. 准备代理人信息
        disRequestCtx.setProxy(baseCtx.getProxy());

        // 6. 插件参数
        Map<String, List<MatchRuleService>> allAuditPluginMap = OtherUtil.loadMatchRuleService(disRequestCtx, TaskAttributeEnum.AUDIT);
        disRequestCtx.setAllAuditPlugins(allAuditPluginMap);
        Map<String, List<MatchRuleService>> allQualityPluginMap = OtherUtil.loadMatchRuleService(disRequestCtx, TaskAttributeEnum.QUALITY);
        // Plugins are loaded after this centre's rules are set.
        disRequestCtx.setAllQualityPlugins(allQualityPluginMap);
        AppParam param = new AppParam("83bfebc8000020ac", "12", 0L, 0L);
        Map<String, Map<String, Object>> appParameterMap = SystemParamServiceHelper.
                loadBatchAppParameterByOrgFromCache(param, Collections.singletonList(sscId));
        disRequestCtx.setAppParameterMap(appParameterMap.get(String.valueOf(sscId)));
        return disRequestCtx;
    }

    /**
     * Prepares the data for a task batch that does not depend on a centre; it sets neither sscid
     * nor type, which callers add afterwards.
     */
    public static DisRequestCtx constructDisRequestCtx4AutoDisBase(List<DynamicObject> unDisTaskList) {
        long begin = System.currentTimeMillis();
        // 1.获取任务集合
        DynamicObject[] unDisTaskcol = unDisTaskList.toArray(new DynamicObject[0]);
        // 2.构建上下文
        DisRequestCtx disRequestCtx = new DisRequestCtx();
        // 2.1 处理质检
        Set<Long> qualityTaskIdSet = Arrays.stream(unDisTaskcol).filter(p -> p.getLong("qualitysamplelibrary.id") > 0L)
                .map(p -> p.getLong("id")).collect(Collectors.toSet());
        // Quality tasks are those with a positive qualitysamplelibrary.id, keyed by task id.
        disRequestCtx.setQualityTaskIds(qualityTaskIdSet);

        // 2.2 处理历史处理信息
        HisTaskDisRule hisTaskDisRule = new HisTaskDisRule(unDisTaskcol);
        // History data must be prepared before getBillNumPersonList reads it.
        hisTaskDisRule.prepareBaseData();
        List<BillNumPersonPOJO> billNumPersonList = hisTaskDisRule.getBillNumPersonList();
        // 放入上下文
        disRequestCtx.setReturnMatchRulePojos(billNumPersonList);

        // 2.3 授信方案
        ApplyCreditLevel applyCreditLevel = new ApplyCreditLevel(unDisTaskcol);
        // 预加载
        applyCreditLevel.prepareData();
        // 放入上下文
        disRequestCtx.setApplyCreditLevel(applyCreditLevel);

        // 2.4 来源单据过滤
        BillCusFilter billCusFilter = new BillCusFilter();
        // 预加载
        billCusFilter.prepareData();
        // 放入上下文
        disRequestCtx.setSourceBillMatch(billCusFilter);

        // 2.5 工作任务调研
        WorkLoadService workLoad = loadWorkLoadService();
        // 设置机器人退回规则，这里不需要机器人退回规则，只需要置空即可
        workLoad.setRobortRepulseRule(null);
        // 预加载
        workLoad.prepareData();
        // 预加载工作流人工处理数
        workLoad.prepareWorkflowPersons(unDisTaskcol);
        // 放入上下文
        disRequestCtx.setWorkload(workLoad);
        // 预加载，查出所有组内有效成员
        Map<Long, Set<Long>> groupInfoMap = loadAllGroupInfoMap(workLoad);
        // Group members are read from the workload after prepareData and prepareWorkflowPersons
        // have run, giving group id to the set of its user ids.
        disRequestCtx.setGroupInfos(groupInfoMap);

        // 2.6 质检标准
        QulityJob qulityJob = new QulityJob(unDisTaskcol);
        // Quality job is prepared before CusDisRule receives it.
        qulityJob.prepareData();
        // 放入上下文
        disRequestCtx.setQualityJob(qulityJob);

        // 3.规则准备数据
        CusDisRule cusDisRule = new CusDisRule(applyCreditLevel, billCusFilter, workLoad, null, qulityJob);
        // 规则预加载
        cusDisRule.prepareData();

        // CusDisRule is built from the prepared helpers, with null as its fourth argument, and
        // prepareData loads the rules.
        List<CusDisrulePojo> cusDisRuleList = cusDisRule.getCusDisRuleList();
        // ruleInfos is set only when rules were found; an empty result leaves it unset instead of
        // throwing as the other builders do, and the sscId overload handles that case.
        if (!CollectionUtils.isEmpty(cusDisRuleList)) {
            Map<Long, CusDisrulePojo> cusDisRulePojoMap = cusDisRuleList.stream()
                    .collect(Collectors.toMap(CusDisrulePojo::getId, v -> v, (p1, p2) -> p1));
            // 放入上下文
            disRequestCtx.setRuleInfos(cusDisRulePojoMap);
        }

        // 4. 准备代理人信息
        ProxyPOJO proxy = new ProxyPOJO();
        // A new empty proxy, as in the other automatic path.
        disRequestCtx.setProxy(proxy);
        long end = System.currentTimeMillis();
        log.info("自动分配，规则准备时间：" + (end - begin));
        return disRequestCtx;
    }


    /**
     * 释放后的重分配的对象构建
     *
     * @param sscid
     * @param taskList
     * @return
     */
    public static DisRequestCtx constructDisRequestCtx4TransRedist(long sscid, List<DynamicObject> taskList) {
        // Same as an automatic build for this centre, then the type is overwritten to NOPASS_DIS;
        // the primitive sscid is boxed to Long for the call.
        DisRequestCtx requestCtx = constructDisRequestCtx4AutoDis(sscid, taskList);
        requestCtx.setDisType(DisTypeEnum.NOPASS_DIS);
        return requestCtx;
    }


    /**
     * 预分配 上下文构建
     *
     * @param sscId
     * @param tasks 预分配的任务
     * @return
     */
    public static DisRequestCtx constructPredisCtx(long sscId, List<DynamicObject> tasks) {
        // Timer for the pre-distribution log line.
        long begin = System.currentTimeMillis();
        DisRequestCtx disRequestCtx = new DisRequestCtx();
        disRequestCtx.setSscid(sscId);
        // Pre-distribution sets an empty quality task set, so no task is treated as a quality
        // task.
        disRequestCtx.setDisType(DisTypeEnum.PRE_DIS);
        // 无质检任务
        disRequestCtx.setQualityTaskIds(new HashSet<>(0));
        // 2.1 授信方案
        ApplyCreditLevel applyCreditLevel = new ApplyCreditLevel(tasks.toArray(new DynamicObject[0]));
        // Credit level is prepared over all given tasks at once.
        applyCreditLevel.prepareData();
        // 放入上下文
        disRequestCtx.setApplyCreditLevel(applyCreditLevel);
        // 2.2 规则
        List<CusDisrulePojo> cusDisRuleList = getDisRule(sscId);
        // An empty rule list for the centre aborts with NOTMATCHED.
        if (cusDisRuleList.isEmpty()) {
            throw new KDException(new ErrorCode(DisExceptionEnum.NOTMATCHED.getCode(), OtherUtil.getNotExistRuleError()),
                    new Object[0]);
        }
        // Keyed by rule id, first pojo kept on a repeated id.
        Map<Long, CusDisrulePojo> cusDisRulePojoMap = cusDisRuleList.stream()
                .collect(Collectors.toMap(CusDisrulePojo::getId, v -> v, (p1, p2) -> p1));
        // 放入上下文
        disRequestCtx.setRuleInfos(cusDisRulePojoMap);

        // 3.准备机器人数据
        // 3.1 来源单据过滤
        BillCusFilter billCusFilter = new BillCusFilter();
        // 预加载
        billCusFilter.prepareData4GivenSSC(sscId);
        // 放入上下文
        disRequestCtx.setSourceBillMatch(billCusFilter);

        // 5. 初始化插件参数
        // 审核类型插件，全部
        Map<String, List<MatchRuleService>> allAuditPluginMap = OtherUtil.loadMatchRuleService(disRequestCtx, TaskAttributeEnum.AUDIT);
        // Only audit plugins are loaded here; no quality plugins, workload, proxy or robot group
        // map are set in pre-distribution.
        disRequestCtx.setAllAuditPlugins(allAuditPluginMap);

        AppParam param = new AppParam("83bfebc8000020ac", "12", 0L, 0L);
        Map<String, Map<String, Object>> appParameterMap = SystemParamServiceHelper.
                loadBatchAppParameterByOrgFromCache(param, Collections.singletonList(sscId));
        // Same per-centre app parameter lookup as the other builders.
        disRequestCtx.setAppParameterMap(appParameterMap.get(String.valueOf(sscId)));
        // 机器人
        DynamicObject robertGroup = RobertUserGroupUtil.getRobertGroup(sscId);
        // Only the robot group is set, not the robot group map.
        disRequestCtx.setRobertGroup(robertGroup);
        long end = System.currentTimeMillis();
        log.info("预分配，规则准备时间：" + (end - begin));
        return disRequestCtx;
    }


    /**
     * Loads the enabled rules of one centre, ordered by priority, with both entry collections, and
     * converts them without group data.
     */
    private static List<CusDisrulePojo> getDisRule(long sscId) {
        QFilter disruleEnbaleQFilter = CommonFilterUtil.getEnableDisRuleQFilter();
        // Matches rules whose ssccenter equals the given centre id.
        QFilter sscFilter = new QFilter("ssccenter", "=", sscId);
        // 查询注意区分 用户、用户组
        DynamicObject[] rules = BusinessDataServiceHelper.load("task_disrule",
                "id,number,entryentity.id,ssccenter,entryentity1.id,tasktype,priority,"
                        + "entryentity.billtype,entryentity.billtype.externalerp.number,entryentity.filterrulejson_tag,entryentity.filterrulejson,"
                        + "entryentity.applycreditleveljoson_tag,entryentity.applycreditleveljoson,"
                        + "entryentity1.orgrange,entryentity1.usergroup",
                new QFilter[]{sscFilter, disruleEnbaleQFilter}, "priority");
        return CusDisrulePojo.buildDisRulePOJOListExcludeGroups(rules);
    }


    /**
     * Starts from the built-in WorkLoad and replaces it only when an enabled configuration row
     * names an implementation class.
     */
    private static WorkLoadService loadWorkLoadService() {
        DynamicObjectCollection workLoadServices = getImplementClass("WorkLoadService");
        WorkLoadService workLoad = new WorkLoad();
        if (!CollectionUtils.isEmpty(workLoadServices)) {
            try {
                // 只取第一个
                String value = (String) workLoadServices.get(0).get("implementname");
                Class<?> aClass = Class.forName(value);
                // Needs a no-argument constructor; a missing class, a failing constructor or a
                // class that is not a WorkLoadService ends in the catch below.
                workLoad = (WorkLoadService) aClass.newInstance();
            } catch (Exception e) {
                log.error("kd.ssc.task.disRebuild.engine.Distribution: 反射WorkLoadService实现类异常", e);
                // Any reflection failure is logged and rethrown as a KDException with
                // C_REFLECT_EXCEPTION, so no fallback to WorkLoad happens then.
                throw TaskKDExcetptionUtil.createKDException(e,
                        TaskErrorCodeEnum.C_REFLECT_EXCEPTION.getCode(),
                        ResManager.loadKDString("反射WorkLoadService实现类异常！", "ExceptionTaskReflect_2", "ssc-task-common", new Object[0]));
            }
        }
        return workLoad;
    }


    /**
     * Returns only the implementname column of configuration rows with enable "1" and the given
     * interface name; the result may be empty.
     */
    public static DynamicObjectCollection getImplementClass(String className) {
        QFilter qFilter1 = new QFilter("enable", "=", "1");
        QFilter qFilter2 = new QFilter("interfacename", "=", className);
        return QueryServiceHelper.query("task_interfaceconfig", "implementname", new QFilter[]{qFilter1, qFilter2});
    }


    private static ArrayList<CusDisrulePojo> getDisRules(Long sscId, Long userId) {
        // 1.获得包含用户的所有用户组
        List<Long> groupIDs = getGroupIncludeCurrentUser(userId);
        if (groupIDs.isEmpty()) {
            return null;
        }
        // 2.获得启用规则
        QFilter disruleEnbaleQFilter = CommonFilterUtil.getEnableDisRuleQFilter();
        // A rule must name one of the user's groups in entryentity1.usergroup and belong to this
        // centre; the enable filter is applied next to it.
        QFilter userFilter = new QFilter("entryentity1.usergroup", "in", groupIDs).and(new QFilter("ssccenter", "=", sscId));
        DynamicObject[] taskDisRules = BusinessDataServiceHelper.load("task_disrule",
                "id,number,entryentity.id,ssccenter,entryentity1.id,tasktype,priority,entryentity.billtype,"
                        + "entryentity.billtype.externalerp.number,entryentity.filterrulejson_tag,entryentity.filterrulejson,"
                        + "entryentity.applycreditleveljoson_tag,entryentity.applycreditleveljoson,"
                        + "entryentity1.orgrange,entryentity1.usergroup",
                new QFilter[]{userFilter, disruleEnbaleQFilter}, "priority");
        // The group ids are passed on so the pojos can be built against the user's groups.
        return CusDisrulePojo.buildDisRulePOJOListIncludeGroups(taskDisRules, groupIDs);
    }

    /**
     * Finds groups that are enabled and list this user in an entry whose usestatus is enabled.
     */
    private static List<Long> getGroupIncludeCurrentUser(long userId) {
        ORM orm = ORM.create();
        QFilter userFilter = new QFilter("entryentity.userfield", "=", userId);
        userFilter.and("enable", "=",
                EnableStatusEnum.Enable.getValue()).and("entryentity.usestatus",
                "=", EnableStatusEnum.Enable.getValue());
        // 查询当前用户所在组
        List<Long> groupIDs = new ArrayList<>();
        // The DataSet is closed by try-with-resources, also when reading a row fails.
        try (DataSet groupDS = orm.queryDataSet(Distribution.class.getName() + ".query usergroup for ask Tasks", "task_usergroup", "id", new QFilter[]{userFilter})) {
            for (Row row : groupDS) {
                groupIDs.add(row.getLong("id"));
            }
        }
        // Empty list when the user is in no matching group.
        return groupIDs;
    }


    /**
     * 待分配任务不存在
     *
     * @return
     */
    public static String getNotExistBizError(long taskId) {
        // The task id fills the %s in the localized message.
        return String.format(ResManager.loadKDString("找不到待分配任务，任务ID：%s", "Distribution_0", "ssc-task-formplugin", new Object[0]), taskId);
    }


    /**
     * Turns the workload's group-to-workers map into group id to the set of user ids; e.g. group 7
     * with workers 1, 2, 2 gives {7: {1, 2}}.
     */
    private static Map<Long, Set<Long>> loadAllGroupInfoMap(WorkLoadService workLoad) {
        Map<Long, Set<Long>> groupInfoMap = new HashMap<>(8);
        Map<Long, List<WorkerStatusPojo>> groupPersonMap = workLoad.getGroupPersonMap();
        // No workload data gives an empty map, never null.
        if (groupPersonMap == null || groupPersonMap.size() == 0) {
            return groupInfoMap;
        }
        for (Map.Entry<Long, List<WorkerStatusPojo>> entry : groupPersonMap.entrySet()) {
            Long userGroupId = entry.getKey();
            List<WorkerStatusPojo> workerStatusPojoList = entry.getValue();
            // Groups whose worker list is null or empty are left out of the result.
            if (!CollectionUtils.isEmpty(workerStatusPojoList)) {
                Set<Long> userIdSet = new HashSet<>(8);
                for (WorkerStatusPojo workerStatusPojo : workerStatusPojoList) {
                    userIdSet.add(workerStatusPojo.getUserId());
                }
                groupInfoMap.put(userGroupId, userIdSet);
            }
        }
        return groupInfoMap;
    }
}
