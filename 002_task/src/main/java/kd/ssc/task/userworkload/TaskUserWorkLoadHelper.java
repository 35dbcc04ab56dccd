/*
 * Finds which shared-service users can take a task and how busy they are. Distribution rules are
 * loaded, filtered by service center, task type/bill type pairs and enable status. They are
 * matched against the task in one of two ways: the older org/bill-filter/credit checks, or the
 * Distribution engine chosen by a task parameter. The result is a set of user groups, in some
 * paths with the lowest rule priority for each. Enabled members of those groups become
 * WorkerStatusPojo objects, each marked on or off duty in the service center's time zone. Each
 * gets a count of its processing-pool tasks, joined on a "groupId_userId" key, and the list is
 * sorted by group, then by task count.
 */
package kd.ssc.task.userworkload;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterScriptBuilder;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.dis.BillCusFilter;
import kd.ssc.task.dis.WorkLoad;
import kd.ssc.task.dis.WorkLoadUtil;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.disRebuild.engine.Distribution;
import kd.ssc.task.util.DateUtil;
import kd.ssc.task.util.TaskDisUtil;

public class TaskUserWorkLoadHelper {
    private static final Log log = LogFactory.getLog(TaskUserWorkLoadHelper.class);
    /**
     * Entity name of the distribution rules loaded by buildLongNumGatherRuleMap;
     * buildRulePriorities queries the same entity by its literal name.
     */
    private static final String DISRULEMETA = "task_disrule";

    /**
     * The literal is compared with equals against the parameter value, so a null parameter is
     * handled. Any value other than exactly "true" keeps the new workload form.
     */
    public static String getFormId() {
        String formId = "task_userworkload_new";
        if ("true".equals(TaskParamHelper.getTaskParamByName("taskUserWorkLoadBackUp"))) {
            formId = "task_userworkload";
        }
        return formId;
    }

    /**
     * Builds a map from "groupId_userId" to a worker, from flattened user-group rows that each
     * carry one member entry. If the same group/user pair appears twice, the later row replaces
     * the earlier one. The service center id and time zone come from the first row only, so every
     * row is taken to belong to that same creating org.
     */
    public static Map<String, WorkerStatusPojo> initEnableAndWorkUserMap(DynamicObjectCollection rows) {
        log.info("Optimize initEnableAndWorkUserMap() begin");
        long begin2 = System.currentTimeMillis();
        Map<String, WorkerStatusPojo> workerStatusMap = new HashMap<>(16);
        HashSet<Long> groupIdSet = new HashSet<>(8);
        Set<Long> userIdSet = new HashSet<>(16);
        Long sscId = null;
        String timezoneNumber = "";
        for (DynamicObject row : rows) {
            if (sscId == null) {
                sscId = row.getLong("createorg.id");
                timezoneNumber = row.getString("createorg.timezone.number");
            }
            Long userGroupID = row.getLong("id");
            // Ability is rounded to one decimal place half-up, for example 0.75 becomes 0.8 and
            // 0.74 becomes 0.7.
            BigDecimal ability  = row.getBigDecimal("entryentity.ability").setScale(1, RoundingMode.HALF_UP);
            Long userID = ((DynamicObject)row.get("entryentity.userfield")).getLong("id");
            WorkerStatusPojo workerStatusPojo = new WorkerStatusPojo();
            workerStatusPojo.setSscId(sscId);
            workerStatusPojo.setUserId(userID);
            workerStatusPojo.setUserGroupId(userGroupID);
            workerStatusPojo.setTimezoneNumber(timezoneNumber);
            workerStatusPojo.setAbilityValue(ability);
            groupIdSet.add(userGroupID);
            userIdSet.add(userID);
            workerStatusMap.put(userGroupID + "_" +userID, workerStatusPojo);
        }
        // Returns, for each group id, the set of users on duty at the current time shifted into
        // the service center's time zone; this is used below to set the present flag.
        Map<Long, Set<Long>> userMapOnWork = SscWorkCalendarApi.queryUserOnWork(groupIdSet, DateUtil.changeTimeZone(new Date(), timezoneNumber));
        QFilter PersonIDS = new QFilter("personid", "in", userIdSet);
        // Only tasks in the processing pool count toward workload. When WorkLoadUtil supplies a
        // state exclusion filter, it is combined with the pool condition.
        QFilter disedTKFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter stateExFilter = WorkLoadUtil.getWorkloadStateExFilter();
        if (stateExFilter != null) {
            disedTKFilter.and(stateExFilter);
        }
        // 查询这些人员在处理中任务池里的任务
        try (DataSet taskDS = QueryServiceHelper.queryDataSet("TaskUserWorkLoadHelper QueryTask", "task_task", "personid,usergroup", new QFilter[]{PersonIDS, disedTKFilter}, null);
             // 按操作人，存储任务组进行分组，得到每个人每个任务组下的工单数
             DataSet taskAfterGroupDS = taskDS.groupBy(new String[]{"personid", "usergroup"}).count("workload").finish().orderBy(new String[]{"workload desc"})) {
            // Each row holds one (person, group) pair and its task count. Pairs with no entry in
            // the map, such as tasks held in a group the rows did not list for that user, are
            // skipped. Workers with no tasks are left with their default total.
            for (Row taskAfterOrderRow : taskAfterGroupDS) {
                Long persionID = taskAfterOrderRow.getLong("personid");
                Long usergroup = taskAfterOrderRow.getLong("usergroup");
                Integer workload = taskAfterOrderRow.getInteger("workload");
                WorkerStatusPojo workerStatusPojo = workerStatusMap.get(usergroup + "_" +persionID);
                if( workerStatusPojo != null) {
                    workerStatusPojo.setTaskTotal(workload);
                }
            }
        }
        // 填充值班状态
        Iterator<Entry<String, WorkerStatusPojo>> iterator = workerStatusMap.entrySet().iterator();
        // A worker is present only when its group has a non-empty on-duty set that holds its user
        // id. A group missing from the calendar result marks all its members absent.
        while (iterator.hasNext()) {
            Entry<String, WorkerStatusPojo> entry = iterator.next();
            WorkerStatusPojo workerStatusPojo = entry.getValue();
            Set<Long> userIds = userMapOnWork.get(workerStatusPojo.getUserGroupId());
            if (CollectionUtils.isNotEmpty(userIds) && userIds.contains(workerStatusPojo.getUserId())) {
                workerStatusPojo.setPresent(true);
            } else {
                workerStatusPojo.setPresent(false);
            }
        }
        long end2 = System.currentTimeMillis();
        log.info("Optimize initEnableAndWorkUserMap() end :{}ms, groupIdSet={}, rowsSize={}", (end2 - begin2),
                groupIdSet.size(), rows.size());
        return workerStatusMap;
    }

    /***
     * 返回所有以有匹配规则，人员最少的人
     * @param taskOrgList
     * @param taskSscList
     * @param taskIdList
     * @param taskTypeBillTypeList
     * @param applierOfCurTask
     * @return
     */
    public static WorkerStatusPojo getMatchAndLeastPerson(List<String> taskOrgList, List<String> taskSscList,
                                                          List<Long> taskIdList, List<String> taskTypeBillTypeList, Long applierOfCurTask) {
        WorkLoad workLoad = new WorkLoad();
        HashMap<Long,Integer> groupId2Priority = buildHandleGroupMapByAssign(new ArrayList<Long>(4), taskOrgList, taskSscList, taskIdList, taskTypeBillTypeList);
        if(groupId2Priority.isEmpty()) {
            return null;
        }
        //人员组
        QFilter filter = new QFilter("id", "in", groupId2Priority.keySet());
        QFilter userGroupEnable = new QFilter("enable", "=", EnableStatusEnum.Enable.getValue());
        //排除机器人组
        QFilter exceptRebotsFilter = new QFilter("isrobots","!=","1");
        List<QFilter> usergroupFilterList = new ArrayList<>(3);
        usergroupFilterList.add( filter );
        usergroupFilterList.add( userGroupEnable );
        usergroupFilterList.add( exceptRebotsFilter );
        workLoad.setUsergroupFilterList( usergroupFilterList );
        workLoad.setGroupId2Priority( groupId2Priority );
        workLoad.setApplierOfCurTask( applierOfCurTask );
        workLoad.prepareData();
        return workLoad.getMatchAndLeastPerson();
    }

    /**
     * Old-style matching that returns group id to lowest priority. Rules are loaded before the org
     * list is checked. With no orgs the map is empty. Every org is tried against every rule. A
     * rule that throws is logged and its id appended to errDyns, once per org where it fails, so
     * the same id can appear several times.
     */
    public static HashMap<Long,Integer> buildHandleGroupMapByAssign(List<Long> errDyns,List<String> taskOrgList,List<String> taskSscList,List<Long> taskIdList, List<String> taskTypeBillTypeList){
        HashMap<Long,Integer> groupId2Priority = new HashMap<>(8);
        DynamicObject[] disrules = buildLongNumGatherRuleMap(taskSscList,taskTypeBillTypeList);
        if(CollectionUtils.isEmpty(taskOrgList)) {
            return groupId2Priority;
        }
        // Maps a task bill configuration id to its bound bill entity number. ruleMatching passes
        // that number as the entity name for the custom bill filter query.
        Map<Long,String> billTypeMap = buildTypeMap();
        for (String taskOrgIdStr : taskOrgList) {//循环任务组织，找出组织范围包含该组织的分配规则，筛选出人员组与priority
            for (DynamicObject rule : disrules) {
                    try {
                        ruleMatching(groupId2Priority,billTypeMap,taskOrgIdStr,rule,taskIdList);
                    } catch (Exception e) {
                        Long id = rule.getLong("id");
                        errDyns.add(id);
                        log.error("任务分配条件匹配异常，异常分配规则id："+ id,e);
                    }
            }
        }
        return groupId2Priority;
    }

    private static Map<Long,String> buildTypeMap(){
        // A null filter loads every task bill configuration. Entries with an empty bound bill
        // number are left out of the map.
        DynamicObject[] billTypeDyObjs = BusinessDataServiceHelper.load("task_taskbill", "bindbill.number", null);
        Map<Long,String> billTypeMap = new HashMap<>(16);
        for (DynamicObject billType : billTypeDyObjs) {
            long billTypeID = billType.getLong("id");
            String billTypeNum = billType.getString("bindbill.number");
            if(!StringUtils.isEmpty(billTypeNum)) {
                billTypeMap.put(billTypeID,billTypeNum);
            }
        }
        return billTypeMap;
    }

    /**
     * Updates groupId2Priority in place for one org and one rule. The task is loaded again on
     * every call, once per org and rule. The rule applies only if one of its bill-type entries has
     * the task's bill type and passes both the custom bill filter and the credit-level check. Then
     * each group entry whose org range has this exact org id takes the rule's priority if that is
     * lower. For example, group 5 at priority 3 becomes 1 under a priority-1 rule, but stays 3
     * under a priority-4 rule.
     */
    private static void ruleMatching(HashMap<Long,Integer> groupId2Priority, Map<Long,String> billTypeMap, String taskOrgIdStr, DynamicObject rule, List<Long> taskIdList){
        DynamicObjectCollection entryCols = rule.getDynamicObjectCollection("entryentity1");
        DynamicObjectCollection entryRules = rule.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(taskIdList)) {
            return;
        }
        // loadSingle is given every id in taskIdList, but the code only reads one task from it.
        DynamicObject task = BusinessDataServiceHelper.loadSingle("task_task", "id,tasktypeid,billtype,state,orgid,sscid,billid,creator", new QFilter[]{new QFilter("id", "in", taskIdList) });
        String billId = task.getString("billid");
        Long creator = task.getLong("creator.id");
        Long billTypeId = task.getLong("billtype.id");
        String ssc = task.getString("sscid.id");
        boolean isMatched = false;
        for (DynamicObject entryRule : entryRules) {
            Long billType = entryRule.getLong("billtype.id");
            // Entries for other bill types are skipped, so only the task's own bill type is
            // checked against the filter and credit conditions.
            if(! (billTypeId.compareTo(billType) == 0)) {
                continue;
            }
            String filterRuleJson = entryRule.getString("filterrulejson_tag");
            String applyCreditLevelJson = entryRule.getString("applycreditleveljoson_tag");
            String metaNum = billTypeMap.get(billType);
            if(billCusFilterMatch(metaNum,billId,filterRuleJson)&&creditMatch(applyCreditLevelJson,creator,ssc)){
                isMatched = true;
                break;
            }
        }
        if(!isMatched) {
            return;
        }
        Long targetOrgId = Long.valueOf(taskOrgIdStr);
        for (DynamicObject entryObj : entryCols) {
            DynamicObjectCollection ruleOrgCols = entryObj.getDynamicObjectCollection("orgrange");
            for (DynamicObject ruleOrg : ruleOrgCols) {
                // The org must match exactly, unlike getMatchGroupOld, which calls
                // TaskDisUtil.orgMatch.
                if(targetOrgId.compareTo(Long.valueOf(ruleOrg.getLong("FBasedataId_id"))) == 0) {
                    Long groupId = entryObj.getDynamicObject("usergroup").getLong("id");
                    Integer priority = groupId2Priority.get(groupId);
                    if(priority == null ||priority > rule.getInt("priority")) {
                        groupId2Priority.put(groupId, rule.getInt("priority"));
                    }else {
                        continue;
                    }
                    break;
                }
            }
        }
    }

    /**
     * No custom filter means the bill matches. Otherwise the bill must exist in the entity under
     * both its id and the filter. The id is first parsed as a long, e.g. "12345" to 12345. If
     * parsing or the query throws, the same check is retried with the id kept as a string.
     */
    private static boolean billCusFilterMatch(String entityName,  String billIdStr, String billCusFilterJson) {
        QFilter billFilter = BillCusFilter.getBillFilter(entityName, billCusFilterJson);
        if(billFilter == null) {
            return true;
        }
        QFilter idFilters = null;
        boolean res = false;
        try{
            idFilters = new QFilter("id","=",Long.parseLong(billIdStr));
            res = QueryServiceHelper.exists(entityName, new QFilter[]{idFilters,billFilter});
        } catch ( Throwable e ) {
            log.warn("自定义条件匹配报错，billIdStr = "+billIdStr,e);
            idFilters = new QFilter("id","=",billIdStr);
            res = QueryServiceHelper.exists(entityName, new QFilter[]{idFilters,billFilter});
        }
        return res;
    }


    /**
     * True when no credit condition is set, either as empty JSON or an empty filterRow list.
     * Otherwise the user's credit files, excluding status 'D', are loaded. It fails when there are
     * none or the first file has no level name. Else the condition is turned into an Excel-style
     * formula and evaluated with applycreditlevel.name set to that level name. Only a result whose
     * text is "true" counts as a match.
     */
    private static boolean creditMatch(String applyCreditFilter, Long userId, String sscid){
        boolean matchresult = false;
        if(StringUtils.isEmpty(applyCreditFilter)) {
            log.info("重分配：未设置信用等级自定义过滤条件;信用等级匹配成功");
            matchresult =  true;
        }else {
            Map<String,Object> filters = (Map<String,Object>)SerializationUtils.fromJsonString(applyCreditFilter, HashMap.class);
            Object filterRow = filters.get("filterRow");
            if(filterRow ==null ||((List)filterRow).size() == 0) {
                log.info("重分配：未设置信用等级自定义过滤条件;信用等级匹配成功");
                matchresult = true;
            }else {
                QFilter[] qFilters = new QFilter[]{new QFilter("user", "in", userId), new QFilter("status", "!=", 'D')};
                DynamicObject[] creditFiles = BusinessDataServiceHelper.load("task_creditfiles", "user.id,creditlevel.name", qFilters);
                //校用户的信用等级是否符合设置的信用等级。
                if(creditFiles.length <= 0) {
                    log.info("重分配：未找到用户信用等级，信用匹配失败");
                    return matchresult;
                }
                // With several credit files, only the first one returned is used.
                String creLevelName = creditFiles[0].getString("creditlevel.name");
                log.info( "重分配：信用等级过滤条件为：" + applyCreditFilter + ";" );
                log.info("重分配：用户信用等级为：" + creLevelName + ";" );
                if (StringUtils.isEmpty(creLevelName)) {
                    log.info("重分配：未找到用户信用等级，信用匹配失败");
                    return matchresult;
                }
                Map<String, Object> map = new HashMap<>(8);
                map.put("applycreditlevel.name", creLevelName);
                String creFormula = getCreExpFormular(applyCreditFilter);
                // A formula parse error is logged and leaves the result as "false", so the credit
                // check fails instead of throwing.
                Object result = "false";
                try {
                    result = FormulaEngine.execExcelFormula(creFormula, map);
                } catch (FormulaException e) {
                    log.error("重分配：任务分配规则解析失败:" + creFormula, e);
                }
                if ("true".equals(result.toString())) {
                    log.info("重分配：信用等级匹配成功");
                    matchresult = true;
                } else {
                    log.info("重分配：信用等级匹配失败");
                }
            }
        }
        return matchresult;
    }


    /**
     * Converts the credit filter JSON into a formula script, built against the credit-level
     * selection entity's metadata. When no filter object can be built it returns "1 = 2", which
     * never evaluates true, so no credit level matches. Otherwise the first script string is used.
     */
    private static String getCreExpFormular(String applyCreditFilter){
        String creditFilterJson = applyCreditFilter;
        FilterCondition fc = SerializationUtils.fromJsonString(creditFilterJson, FilterCondition.class);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_disrulef7creditlevel");
        FilterBuilder filterBuilder = new FilterBuilder(entityType, fc);
        filterBuilder.buildFilter(false);
        FilterObject filterObject = filterBuilder.getFilterObject();
        if(filterObject == null) {
            return "1 = 2";
        }
        FilterScriptBuilder scriptBuilder = new FilterScriptBuilder();
        String[] filterScript = scriptBuilder.buildFilterScript(filterObject);
        return filterScript[0];
    }

    /**
     * New-engine path that returns group id to lowest priority. A task id is passed only when
     * exactly one task is given; otherwise 0 is passed. The engine returns rule id to matched
     * group ids, and errRuleDyns is handed to it unchanged. An empty result gives an immutable
     * empty map. Otherwise the rules' priorities are looked up and folded into each group's best
     * value.
     */
    public static Map<Long,Integer> buildHandleGroupMapByAssignNew(List<Long> errRuleDyns,List<String> taskSscList,List<Long> taskIdList, List<String> taskTypeBillTypeList,boolean isRectification){
        Long taskId = 0L;
        if(CollectionUtils.isNotEmpty(taskIdList) && taskIdList.size()==1) {
           taskId = taskIdList.get(0);
        }
        DynamicObject[] rules = buildLongNumGatherRuleMap(taskSscList, taskTypeBillTypeList);
        Map<Long,Set<Long>> matchRuleAndGroups = Distribution.manualDistribution(taskId,rules, isRectification,errRuleDyns);
        if(matchRuleAndGroups.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long,Integer> rulePriorities = buildRulePriorities(matchRuleAndGroups.keySet());
        return  buildGroupMap(matchRuleAndGroups,rulePriorities);
    }

    /**
     * One query covers all matched rules. A rule id the query does not return simply has no entry
     * in the result.
     */
    private static Map<Long,Integer> buildRulePriorities(Set<Long> rules){
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", rules)};
        DynamicObjectCollection dyns = QueryServiceHelper.query("task_disrule", "id,priority", qFilters);
        Map<Long,Integer> rtnMap = new HashMap<>(rules.size());
        for (DynamicObject dyn : dyns) {
            rtnMap.put(dyn.getLong("id"),dyn.getInt("priority"));
        }
        return rtnMap;
    }

    /**
     * Keeps the lowest priority seen for each group. computeIfAbsent returns the stored value, or
     * this rule's value when the group is new. For example, rule 1 (priority 2) and rule 2
     * (priority 1) both naming group 7 leave 7 mapped to 1.
     */
    private static Map<Long,Integer> buildGroupMap(Map<Long,Set<Long>> matchRuleAndGroups,Map<Long,Integer> rulePriorities){
        Map<Long,Integer> groupMap = new HashMap<>(8);
        for (Entry<Long,Set<Long>> entry: matchRuleAndGroups.entrySet()){
            Long rule = entry.getKey();
            Set<Long> groups = entry.getValue();
            Integer priority = rulePriorities.get(rule);
            for (Long groupId : groups) {
                Integer oldValue = groupMap.computeIfAbsent(groupId, g-> priority);
                if(oldValue > priority) {
                    groupMap.put(groupId,priority);
                }
            }
        }
      return groupMap;
    }


    /**
     * Loads enabled rules for the service center and type filter, with the header, org-range/group
     * entries and bill-type filter entries that both matching paths read.
     */
    public static DynamicObject[] buildLongNumGatherRuleMap(List<String> taskSscList,List<String> taskTypeBillTypeList){
        QFilter[] qfilters = buildFilterByTaskParam(taskSscList, taskTypeBillTypeList);
        return BusinessDataServiceHelper.load(DISRULEMETA, "id,number,name,priority,ssccenter,tasktype,entryentity1.id,entryentity1.orgrange,entryentity1.usergroup,entryentity.billtype,entryentity.filterrulejson_tag,entryentity.applycreditleveljoson_tag", qfilters);
    }
    /***
     * 根据传入的整体参数创建过滤条件
     * @param taskSscList
     * @param taskTypeBillTypeList
     * @return
     */
    private static QFilter[] buildFilterByTaskParam(List<String> taskSscList,List<String> taskTypeBillTypeList){
        QFilter sscQFilter = buildSscQfilterBySscidList("ssccenter", taskSscList);
        QFilter billTypeAndTaskTypeQFilter = buildCurTaskDisRuleQfilterByTypeAndSsc(taskTypeBillTypeList);
        QFilter disruleEnbaleQFilter = CommonFilterUtil.getEnableDisRuleQFilter();
        billTypeAndTaskTypeQFilter = billTypeAndTaskTypeQFilter.and(sscQFilter).and(disruleEnbaleQFilter);
        return new QFilter[]{billTypeAndTaskTypeQFilter};
    }


    /**
     * An empty list gives a condition comparing the field to "-1". Otherwise only the first id is
     * used, parsed as a long, so any later ids are ignored.
     */
    public static QFilter buildSscQfilterBySscidList(String field,List<String> taskSscList){
        if(CollectionUtils.isEmpty(taskSscList)) {
            return  new QFilter(field, "=", "-1");
        }
        String sscid = taskSscList.get(0);
        return  new QFilter(field, "=", Long.valueOf(sscid));

    }

    /***
     * 构建[问题类型-单据类型]过滤条件
     * @return
     */
    private static QFilter buildCurTaskDisRuleQfilterByTypeAndSsc(List<String> taskTypeBillTypeList){
        QFilter billTypeAndTaskTypeQFilter = new QFilter("id", "!=", -10);
        if(CollectionUtils.isEmpty(taskTypeBillTypeList)) {
            return billTypeAndTaskTypeQFilter;
        }
        for (String taskTypeBillType : taskTypeBillTypeList) {
            if( taskTypeBillType != null) {
                String[] taskTypeBillTypes = taskTypeBillType.split(",");
                QFilter taskTypeQFilter = new QFilter("tasktype", "=", Long.valueOf(taskTypeBillTypes[0]));
                QFilter billTypeQFilter = new QFilter("entryentity.billtype", "=", Long.valueOf(taskTypeBillTypes[1]));
                taskTypeQFilter = taskTypeQFilter.and(billTypeQFilter);
                billTypeAndTaskTypeQFilter = billTypeAndTaskTypeQFilter.and(taskTypeQFilter);
            }
        }
        return billTypeAndTaskTypeQFilter;
    }


    /**
     * Returns the first worker in the sorted list, which is the least-loaded member of the lowest
     * group id, not the least-loaded across all groups. Null when nobody matched.
     */
    public static WorkerStatusPojo queryReformerMinWorkload(List<String> taskOrgList, List<String> taskSscList, List<Long> taskIdList,List<String> taskTypeBillTypeList, boolean isRectification,boolean isExceptRebots){
        List<WorkerStatusPojo> resultList = queryGridData(false, taskOrgList, taskSscList, taskIdList, taskTypeBillTypeList, isRectification,isExceptRebots);
        if( resultList != null && resultList.size()>0 ) {
            return resultList.get(0);
        }
        return null;

    }


    /**
     * includenoperm picks between members of the groups matched for the task and members of every
     * group in the service center. In both cases addUserWorklingJobLoad then fills in task counts
     * and sorts the list in place.
     */
    private static List<WorkerStatusPojo> queryGridData( boolean includenoperm ,List<String> taskOrgList, List<String> taskSscList,
    List<Long> taskIdList, List<String> taskTypeBillTypeList, boolean isRectification,boolean isExceptRebots) {
        List<WorkerStatusPojo> userIDList = new ArrayList<>(8);
        //查询匹配到的人员组中的人
        if (!includenoperm) {
            userIDList = getDisUserAndUserGroupIDS(taskOrgList, taskSscList, taskIdList, taskTypeBillTypeList,isRectification,isExceptRebots);
        } else {
            //查询所有人
            userIDList = getAllUserInGroup(taskSscList);
        }
        //增加用户的工单数，并排序
        addUserWorklingJobLoad(userIDList);
        return userIDList;
    }

    private static List<WorkerStatusPojo> getDisUserAndUserGroupIDS(List<String> taskOrgList, List<String> taskSscList,
    List<Long> taskIdList, List<String> taskTypeBillTypeList, boolean isRectification,boolean isExceptRebots) {
        List<Long> userGroupIDList = getMatchedUserGroup(taskOrgList, taskSscList, taskIdList, taskTypeBillTypeList,isRectification);
        return addUserGoupMembers(userGroupIDList,isExceptRebots);
    }

    /**
     * Copies the matched group set into a list. Order follows set iteration and carries no
     * priority.
     */
    private static List<Long> getMatchedUserGroup(List<String> taskOrgList, List<String> taskSscList,
    List<Long> taskIdList, List<String> taskTypeBillTypeList, boolean isRectification) {
        List<Long> userGroupIDList = new ArrayList<>(8);
        //获取同时满足组织、问题类型、单据类型的条件下，能匹配到的人员组
        HashSet<Long> groupHandlerHashSet = buildHandleGroupMap(taskOrgList, taskSscList, taskIdList, taskTypeBillTypeList,isRectification);
        userGroupIDList.addAll(groupHandlerHashSet);
        return userGroupIDList;
    }


    /***
     * 通过人员组查询有权限的人和用户
     * @param userGroupIDList
     * @param isExceptRebots 是否排除机器人组
     * @return
     */
    public static List<WorkerStatusPojo> addUserGoupMembers(List<Long> userGroupIDList,boolean isExceptRebots) {
        List<WorkerStatusPojo> userIDList = new ArrayList<WorkerStatusPojo>(8);
        List<QFilter> filters = new ArrayList<QFilter>(8);
        //过滤传入的所有的人员组
        QFilter userGroupFilter = new QFilter("id", "in", userGroupIDList);
        //组启用
        QFilter userGroupEnable = new QFilter("enable", "=", EnableStatusEnum.Enable.getValue());
        filters.add(userGroupFilter);
        filters.add(userGroupEnable);
        //人员启用
        QFilter enableQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");
        QFilter userEnabled = new QFilter("entryentity.usestatus", "=", '1');
        filters.add(enableQF);
        filters.add(userEnabled);
        if(isExceptRebots) {
            //排除机器人组
            QFilter exceptRebotsFilter = new QFilter("isrobots","!=","1");
            filters.add(exceptRebotsFilter);
        }
        QFilter[] filterArr = new QFilter[filters.size()];
        DynamicObject[] userGroups = BusinessDataServiceHelper.load("task_usergroup", "id,name,createorg,entryentity.userfield,entryentity.ability,entryentity.usestatus", filters.toArray(filterArr));
        initEnableAndWorkUserList(userIDList, userGroups);
        return userIDList;
    }

    /**
     * An empty task list gives no groups; otherwise only the first task id is used. When the
     * enableDisRebuild parameter is exactly "true", the Distribution engine is used and all rule
     * group sets are merged into one. The reduce adds into the first set returned by the engine.
     * Otherwise the old org-range match is used, which ignores the task's bill and credit checks.
     */
    private static HashSet<Long> buildHandleGroupMap(List<String> taskOrgList, List<String> taskSscList,
    List<Long> taskIdList, List<String> taskTypeBillTypeList, boolean isRectification) {
        if(CollectionUtils.isEmpty(taskIdList)) {
            return new HashSet<>(8);
        }
        Long taskId = taskIdList.get(0);
        DynamicObject[] disrules = buildLongNumGatherRuleMap(taskSscList, taskTypeBillTypeList);
        //按参数选择任务分配新老逻辑
        if("true".equals(TaskParamHelper.getTaskParamByName("enableDisRebuild"))) {
            List<Long> errRuleDyns = new ArrayList<>(4);
            Map<Long,Set<Long>> matchRuleAndGroups = Distribution.manualDistribution(taskId, disrules, isRectification,errRuleDyns);
            if(matchRuleAndGroups.isEmpty()) {
                return new HashSet<>(8);
            }
            return (HashSet<Long>)matchRuleAndGroups.values().stream().reduce((v1,v2) ->{v1.addAll(v2); return  v1;}).get();
        }
        return getMatchGroupOld(disrules, taskOrgList);
    }


    /***
     * 查询所请求共享中心下所有人员组中的人员
     * @param taskSscList
     * @return
     */
    public static List<WorkerStatusPojo> getAllUserInGroup(List<String> taskSscList){
        List<WorkerStatusPojo> userIDList = new ArrayList<>(8);
        QFilter sscQFilter = buildSscQfilterBySscidList("orgfield", taskSscList);
        //人员有效
        QFilter enableUserQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");
        //人员组有效
        QFilter enableUserGroupQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("");
        log.info("TaskUserWorkLoadHelper.getAllUserInGroup() begin");
        long begin = System.currentTimeMillis();
        DynamicObject[] userGroups = BusinessDataServiceHelper.load("task_usergroup", "id,name,createorg,entryentity.userfield,entryentity.ability,entryentity.usestatus", new QFilter[]{sscQFilter, enableUserQF, enableUserGroupQF});
        long end = System.currentTimeMillis();
        log.info("TaskUserWorkLoadHelper.getAllUserInGroup() end :{}ms", (end - begin));
        initEnableAndWorkUserList(userIDList, userGroups);
        return userIDList;
    }

    /***
     * 将人员组中启用的人员加入列表，并填充值班状态
     * @param userIDList
     * @param userGroups
     */
    public static void  initEnableAndWorkUserList(List<WorkerStatusPojo> userIDList, DynamicObject[] userGroups) {
        if( userGroups != null && userGroups.length != 0) {
            log.info("TaskUserWorkLoadHelper.initEnableAndWorkUserList() begin");
            long begin = System.currentTimeMillis();
            List<Long> groupList = new ArrayList<>(10);
            Long sscId = userGroups[0].getLong("createorg.id");
            DynamicObject createorg = userGroups[0].getDynamicObject("createorg");
            DynamicObject timezone = createorg.getDynamicObject("timezone");
            String timezonenumber = "";
            if (timezone != null) {
                timezonenumber = timezone.getString("number");
            }
            for (DynamicObject usergroup : userGroups) {
                DynamicObjectCollection usergroupColl = usergroup.getDynamicObjectCollection("entryentity");
                Long userGroupID = usergroup.getLong("id");
                groupList.add(userGroupID);
                for (DynamicObject user : usergroupColl) {
                    if(user.getBoolean("userfield.enable") && user.getBoolean("usestatus")) {
                        BigDecimal ability = user.getBigDecimal("ability").setScale(1,RoundingMode.HALF_UP);
                        Long userID = user.getLong("userfield.id");
                        WorkerStatusPojo workerStatusPojo = new WorkerStatusPojo();
                        workerStatusPojo.setSscId(sscId);
                        workerStatusPojo.setUserId(userID);
                        workerStatusPojo.setUserGroupId(userGroupID);
                        workerStatusPojo.setTimezoneNumber(timezonenumber);
                        workerStatusPojo.setAbilityValue(ability);
                        userIDList.add(workerStatusPojo);
                    }
                }
            }
            Map<Long, Set<Long>> userMapOnWork = SscWorkCalendarApi.queryUserOnWork(new HashSet(groupList), DateUtil.changeTimeZone(new Date(), timezonenumber));
            //填充值班状态
            for (int i = 0; i < userIDList.size(); i++) {
                WorkerStatusPojo workerStatusPojo = userIDList.get(i);
                Set<Long> userIds = userMapOnWork.get(workerStatusPojo.getUserGroupId());
                if (CollectionUtils.isNotEmpty(userIds) && userIds.contains(workerStatusPojo.getUserId())) {
                    workerStatusPojo.setPresent(true);
                } else {
                    workerStatusPojo.setPresent(false);
                }
            }
            long end = System.currentTimeMillis();
            log.info("TaskUserWorkLoadHelper.initEnableAndWorkUserList() end :{}ms, groupListSize={}, userIDListSize={}",
                    (end - begin), groupList.size(), userIDList.size());
        }

    }

    /***
     * 老的匹配组逻辑
     * @param disrules
     * @param taskOrgList
     * @return
     */
    private static HashSet<Long> getMatchGroupOld(DynamicObject[] disrules, List<String> taskOrgList){
        HashSet<Long> groupHandlerHsSet = new HashSet<>(8);
        if(CollectionUtils.isEmpty(taskOrgList)) {
            return groupHandlerHsSet;
        }
        for (String taskOrgIdStr : taskOrgList) {//循环任务组织，找组织范围匹配该组织的分配规则
            for (DynamicObject rule : disrules) {
                    DynamicObjectCollection entryCols = rule.getDynamicObjectCollection("entryentity1");
                    for (DynamicObject entryObj : entryCols) {
                        DynamicObjectCollection ruleOrgCols = entryObj.getDynamicObjectCollection("orgrange");
                        for (DynamicObject ruleOrg : ruleOrgCols) {
                            if (TaskDisUtil.orgMatch(ruleOrg.getLong("FBasedataId_id"), Long.valueOf(taskOrgIdStr))) {
                                groupHandlerHsSet.add(entryObj.getDynamicObject("usergroup").getLong("id"));
                            }
                        }
                    }
            }
        }
        return groupHandlerHsSet;
    }

    /***
     * 查询人员的工单负载并排序
     * @param workerStatusPojos
     */
    public static void addUserWorklingJobLoad(List<WorkerStatusPojo> workerStatusPojos) {
        if( CollectionUtils.isEmpty(workerStatusPojos)) {
            return;
        }
        log.info("TaskUserWorkLoadHelper.addUserWorklingJobLoad() begin");
        long begin = System.currentTimeMillis();
        ORM orm = ORM.create();
        Set<Long> userIDList = new HashSet<>(16);
        HashMap<String, Integer> taskTotalMap = new HashMap<>(16);
        for (WorkerStatusPojo workerStatusPojo : workerStatusPojos) {
            userIDList.add(workerStatusPojo.getUserId());
        }
        QFilter PersonIDS = new QFilter("personid", "in", userIDList);
        QFilter disedTKFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        QFilter stateExFilter = WorkLoadUtil.getWorkloadStateExFilter();
        if (stateExFilter != null) {
            disedTKFilter.and(stateExFilter);
        }
        // 查询这些人员在处理中任务池里的任务
        try (DataSet taskDS = orm.queryDataSet("TaskUserWorkLoadHelper.addUserWorklingJobLoad", "task_task", "personid,usergroup", new QFilter[]{PersonIDS, disedTKFilter});
             // 按操作人，存储任务组进行分组，得到每个人每个任务组下的工单数
             DataSet taskAfterGroupDS = taskDS.groupBy(new String[]{"personid", "usergroup"}).count("workload").finish().orderBy(new String[]{"workload desc"})) {
            for (Row taskAfterOrderRow : taskAfterGroupDS) {
                Long persionID = taskAfterOrderRow.getLong("personid");
                Long usergroup = taskAfterOrderRow.getLong("usergroup");
                Integer workload = taskAfterOrderRow.getInteger("workload");
                // Keys use the same "groupId_userId" form as the lookup below, so counts held in
                // another group are not added to a worker.
                taskTotalMap.put(usergroup + "_" + persionID, workload);
            }
        }
        if (taskTotalMap.size() == 0) {
            return;
        }
        //填充workerStatusPojos
        for (WorkerStatusPojo workerStatusPojo : workerStatusPojos) {
            Integer integer = taskTotalMap.get(workerStatusPojo.getUserGroupId() + "_" + workerStatusPojo.getUserId());
            if (integer != null) {
                workerStatusPojo.setTaskTotal(integer);
            }
        }
        // 排序 1.先按人员组排序 2. 工单数从小到大
        if (workerStatusPojos.size() > 0) {
            Collections.sort(workerStatusPojos, new UserWorkLoadCompare());
        }
        long end = System.currentTimeMillis();
        log.info("TaskUserWorkLoadHelper.addUserWorklingJobLoad() end :{}ms", (end - begin));
    }

    /**
     * Orders by user group id ascending, then by task total ascending within a group. For example,
     * (group 3, 5 tasks), (group 1, 9), (group 3, 2) sort to (1, 9), (3, 2), (3, 5).
     */
    private static class UserWorkLoadCompare implements Comparator<WorkerStatusPojo> {
        @Override
        public int compare(WorkerStatusPojo o1, WorkerStatusPojo o2) {
            if (Long.compare(o1.getUserGroupId(), o2.getUserGroupId()) == 0) {
                return Integer.compare(o1.getTaskTotal(), o2.getTaskTotal());
            } else {
                return Long.compare(o1.getUserGroupId(), o2.getUserGroupId());
            }
        }
    }


}
