/*
 * Holds the mutable state of one distribution request, shared by the distribution steps. That
 * state covers the task being distributed, matched rules and their details, user groups, plugin
 * lists, quality-check data and parameters. Apart from getDisTask, each accessor only stores or
 * returns the field's reference. Callers that change a returned map or list therefore change the
 * context for every later reader, and unset fields come back as null, zero or false. getDisTask
 * validates disTaskId, lazily loads the task_task record and keeps it cached until the id changes.
 */
package kd.ssc.task.disRebuild.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTypeEnum;
import kd.ssc.task.dis.ApplyCreditLevel;
import kd.ssc.task.dis.BillCusFilter;
import kd.ssc.task.dis.BillNumPersonPOJO;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.dis.QulityJob;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.disenum.DisExceptionEnum;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.service.distask.WorkLoadService;

/**
 * No accessor synchronizes, so sharing one instance across threads needs outside coordination.
 */
public class DisRequestCtx {
    // 所有的审核匹配规则类
    private Map<String, List<MatchRuleService>> allAuditPlugins;

    // 所有的质检匹配规则类
    private Map<String, List<MatchRuleService>> allQualityPlugins;
    // 共享中心编号,对应到共享中心表的ID
    private long sscid;

    // 全局参数
    private Map<String, Object> appParameterMap;
    // 任务对应的分配类型
    private DisTypeEnum disType;

    /**
     * Zero means no task, and getDisTask rejects it. After setDisTaskId changes this value, the
     * next getDisTask reloads the task.
     */
    private long disTaskId;

    /**
     * Cache filled by getDisTask or setDisTask; getDisTask returns it only while its id field
     * equals disTaskId.
     */
    private DynamicObject disTask;
    // 任务对应的被修改字段的旧值
    private Map<String, Object> disTaskOldValueMap;
    // 当前分配的规则 ID
    private long currentRuleId;
    // 当前的人员组ID
    private long usergroupId;
    private long userId;

    // 规则信息，key-规则ID
    private Map<Long, CusDisrulePojo> ruleInfos;
    // 任务申请人的信用等级
    private ApplyCreditLevel applyCreditLevel;
    /**
     * 分配记录
     */
    private List<BillNumPersonPOJO> returnMatchRulePojos;
    private WorkLoadService workload;
    // 质检任务的上下文信息
    private QulityJob qualityJob;
    // 质检任务的相关任务ID
    private Set<Long> qualityTaskIds;
    // 人员组，小组及成员列表
    private Map<Long, Set<Long>> groupInfos;
    private BillCusFilter sourceBillMatch;
    /**
     * 自定义参数
     */
    private Map<String, Object> customParamMap;

    /**
     * 用于保存匹配到规则中预先判断过的人员状态
     */
    private Map<Long, WorkerStatusPojo> group2WorkerStatusPojo;

    /**
     * true:当前请求上下文处于整改状态
     * false：当前请求上下文不处于整改状态
     */
    private boolean isRectification;

    /**
     * 机器人分配分组
     */
    private DynamicObject robertGroup;

    /**
     * 机器人分配分组所对应的分组信息，
     * key：分组ID
     * value：自定义分组信息
     */
    private Map<Long, DynamicObject> robertGroupMap;

    private ProxyPOJO proxy;//模拟转单代理POJO

    public ProxyPOJO getProxy() {
        return proxy;
    }

    public void setProxy(ProxyPOJO proxy) {
        this.proxy = proxy;
    }

    public DynamicObject getRobertGroup() {
        return robertGroup;
    }

    public void setRobertGroup(DynamicObject robertGroup) {
        this.robertGroup = robertGroup;
    }

    public Map<Long, DynamicObject> getRobertGroupMap() {
        return robertGroupMap;
    }

    public void setRobertGroupMap(Map<Long, DynamicObject> robertGroupMap) {
        this.robertGroupMap = robertGroupMap;
    }

    public boolean isRectification() {
        return isRectification;
    }

    /**
     * The flag stays false until this is called, since the field is a primitive boolean.
     */
    public void setRectification(boolean rectification) {
        isRectification = rectification;
    }

    public Map<String, Object> getCustomParamMap() {
        return customParamMap;
    }

    public void setCustomParamMap(Map<String, Object> customParamMap) {
        this.customParamMap = customParamMap;
    }

    public BillCusFilter getSourceBillMatch() {
        return sourceBillMatch;
    }

    public void setSourceBillMatch(BillCusFilter sourceBillMatch) {
        this.sourceBillMatch = sourceBillMatch;
    }

    public Map<Long, Set<Long>> getGroupInfos() {
        return groupInfos;
    }

    public void setGroupInfos(Map<Long, Set<Long>> groupInfos) {
        this.groupInfos = groupInfos;
    }

    public Map<String, List<MatchRuleService>> getAllAuditPlugins() {
        return allAuditPlugins;
    }

    public void setAllAuditPlugins(Map<String, List<MatchRuleService>> allAuditPlugins) {
        this.allAuditPlugins = allAuditPlugins;
    }

    public Map<String, List<MatchRuleService>> getAllQualityPlugins() {
        return allQualityPlugins;
    }

    public void setAllQualityPlugins(Map<String, List<MatchRuleService>> allQualityPlugins) {
        this.allQualityPlugins = allQualityPlugins;
    }

    public Set<Long> getQualityTaskIds() {
        return qualityTaskIds;
    }

    public void setQualityTaskIds(Set<Long> qualityTaskIds) {
        this.qualityTaskIds = qualityTaskIds;
    }

    public QulityJob getQualityJob() {
        return qualityJob;
    }

    public void setQualityJob(QulityJob qualityJob) {
        this.qualityJob = qualityJob;
    }


    public WorkLoadService getWorkload() {
        return workload;
    }

    public void setWorkload(WorkLoadService workload) {
        this.workload = workload;
    }

    public List<BillNumPersonPOJO> getReturnMatchRulePojos() {
        return returnMatchRulePojos;
    }

    public void setReturnMatchRulePojos(List<BillNumPersonPOJO> returnMatchRulePojos) {
        this.returnMatchRulePojos = returnMatchRulePojos;
    }

    public ApplyCreditLevel getApplyCreditLevel() {
        return applyCreditLevel;
    }

    public void setApplyCreditLevel(ApplyCreditLevel applyCreditLevel) {
        this.applyCreditLevel = applyCreditLevel;
    }

    /**
     * Distribution4Predist.saveMatchResult reads rule priorities from this map by rule id and
     * skips matched rules with no entry. A null map there ends in a logged failure and a false
     * result.
     */
    public Map<Long, CusDisrulePojo> getRuleInfos() {
        return ruleInfos;
    }

    public void setRuleInfos(Map<Long, CusDisrulePojo> ruleInfos) {
        this.ruleInfos = ruleInfos;
    }

    public long getUsergroupId() {
        return usergroupId;
    }

    public void setUsergroupId(long usergroupId) {
        this.usergroupId = usergroupId;
    }

    public long getCurrentRuleId() {
        return currentRuleId;
    }

    public void setCurrentRuleId(long currentRuleId) {
        this.currentRuleId = currentRuleId;
    }

    /**
     * 获取分配任务，任务ID为0或任务不存在时抛出异常
     * @return 分配任务
     */
    public DynamicObject getDisTask() {
        // Checked first, so id 0 fails fast with the not-found business error and no database
        // query runs.
        if (disTaskId == 0L) {
            throw new KDException(new ErrorCode(DisExceptionEnum.BIZERROR.getCode(), this.getNotExistBizError(disTaskId)));
        } else {
            // 如果当前上下文所对应的单据为空，或者单据上下文的单据ID与当前ID不一致，需要重新填充
            if (this.disTask == null || this.disTask.getLong("id") != disTaskId) {
                // The existence check makes an unknown or deleted id raise the same business error
                // as id 0. Example: disTaskId is 100 and the cached task's id is 90, so the cache
                // is stale. The exists query runs for 100, then task 100 is loaded and cached.
                if (!QueryServiceHelper.exists("task_task", disTaskId)) {
                    throw new KDException(new ErrorCode(DisExceptionEnum.BIZERROR.getCode(), this.getNotExistBizError(disTaskId)));
                }
                DynamicObject disTask = BusinessDataServiceHelper.loadSingle(disTaskId, "task_task");
                // Caching the loaded task lets later calls with the same id return it without
                // querying again.
                this.setDisTask(disTask);
                return disTask;
            } else {
                // 如果同时满足，则直接返回，不需要任何操作
                return disTask;
            }
        }
    }

    /**
     * The given object is not checked against disTaskId. If the ids differ, the next getDisTask
     * discards this object and loads the task for disTaskId instead.
     */
    public void setDisTask(DynamicObject disTask) {
        this.disTask = disTask;
    }

    public Map<String, Object> getDisTaskOldValueMap() {
        return disTaskOldValueMap;
    }

    public void setDisTaskOldValueMap(Map<String, Object> disTaskOldValueMap) {
        this.disTaskOldValueMap = disTaskOldValueMap;
    }

    public long getDisTaskId() {
        return disTaskId;
    }

    /**
     * Only the id is stored. The cached task is not cleared here but is replaced on the next
     * getDisTask, because its id no longer matches.
     */
    public void setDisTaskId(long disTaskId) {
        this.disTaskId = disTaskId;
    }

    /**
     * This value is separate from the task's own sscid.id field; Distribution4Predist takes the
     * centre id from the task, not from here.
     */
    public long getSscid() {
        return sscid;
    }

    public void setSscid(long sscid) {
        this.sscid = sscid;
    }

    public Map<String, Object> getAppParameterMap() {
        return appParameterMap;
    }

    public void setAppParameterMap(Map<String, Object> appParameterMap) {
        this.appParameterMap = appParameterMap;
    }

    public DisTypeEnum getDisType() {
        return disType;
    }

    public void setDisType(DisTypeEnum disType) {
        this.disType = disType;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Map<Long, WorkerStatusPojo> getGroup2WorkerStatusPojo() {
        return group2WorkerStatusPojo;
    }

    public void setGroup2WorkerStatusPojo(Map<Long, WorkerStatusPojo> group2WorkerStatusPojo) {
        this.group2WorkerStatusPojo = group2WorkerStatusPojo;
    }

    /**
     * Builds the localized not-found message from resource key DisRequestCtx_0 in
     * ssc-task-formplugin, filling %s with the id. For id 100 the text ends with 任务ID：100。
     */
    private String getNotExistBizError(long taskId) {
        return String.format(ResManager.loadKDString("无法获取待分配任务，任务ID：%s。", "DisRequestCtx_0", "ssc-task-formplugin", new Object[0]), taskId);
    }
}
