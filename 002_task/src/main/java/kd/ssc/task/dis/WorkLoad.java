/*
 * Picks a task handler from on-duty user-group members by comparing each member's load against
 * their ability value and their daily, monthly or hourly limits. prepareData builds two views over
 * the same WorkerStatusPojo objects: groupPersonMap (group id to on-duty members) and
 * personWorkload (key "userId_groupId" to member), with counts loaded from the task and
 * task-history tables. Callers trim a group before choosing: deletePerson4Return removes earlier
 * workflow handlers, deleteApplier removes the applicant, and removed members are kept in
 * deletedPersons until addPerson puts them back. getMatchPerson or getMatchAndLeastPerson then
 * choose a member, and modifyWorkStatus raises that member's counts so the next choice in the same
 * run sees them.
 */
package kd.ssc.task.dis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.ssc.enums.TaskDisModeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.business.helper.WorkFlowInfoHelper;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.workcalendar.SscWorkCalendarApi;
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.service.distask.WorkLoadService;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds one allocation run's state in plain instance fields with no locking, so one instance
 * should serve one sequence of calls. prepareData must run before any choice, and
 * prepareWorkflowPersons before deletePerson4Return.
 */
public class WorkLoad implements WorkLoadService {

    private final static Log log = LogFactory.getLog(WorkLoad.class);

    private final static String TASK_USERGROUPMETA = "task_usergroup";

    /**
     * 所有的工作组及其用户
     */
    private Map<Long, List<WorkerStatusPojo>> groupPersonMap = new HashMap<>();

    /**
     * 用于计算任务
     */
    private Map<String, WorkerStatusPojo> personWorkload = new HashMap<>();

    private RobortRepulseRule robortRepulseRule = null;

    private boolean printLog;

    private List<QFilter> usergroupFilterList;

    /**
     * Members taken out of a group's list by deletePerson4Return or deleteApplier. addPerson
     * returns all of them to one group and clears this list.
     */
    private List<WorkerStatusPojo> deletedPersons = new ArrayList<>(); //已从分配列表中删除的人员，后续可通过addPerson重新加入

    /**
     * Set by prepareWorkflowPersons and keyed by a task's "assignid" value. deletePerson4Return
     * reads it without a null check, so prepareWorkflowPersons must be called first.
     */
    private HashMap<Long, Set<Long>> personsExistedInWorkflow;

    /**
     * Read only by getMatchAndLeastPerson, where a smaller number wins. Every group that appears
     * in personWorkload needs an entry here.
     */
    private HashMap<Long, Integer> groupId2Priority;//用户组优先级  key为用户组id，value为优先级

    /**
     * Defaults to 0L, so no member is skipped as the applicant until a real id is set.
     */
    private Long applierOfCurTask = 0L;//当前任务的申请人id

    /**
     * Used only to break ties among equally loaded members in getMatchPerson. The setter lets a
     * caller supply its own generator.
     */
    private SecureRandom secureRandom =  new SecureRandom();

    @Override
    public void prepareWorkflowPersons(DynamicObject[] tasks) {
        // Wraps the array in a collection because the helper takes a DynamicObjectCollection. The
        // result replaces any map from an earlier call.
        DynamicObjectCollection taskCollection = new DynamicObjectCollection();
        taskCollection.addAll(Arrays.asList(tasks));
        personsExistedInWorkflow = TaskApprevalHelper.getPersonsExistedInWorkflow(taskCollection);
    }

    /**
     * 删除流程中已处理过的人员，不返回被删除的人员
     */
    @Override
    public void deletePerson(Long groupId, DynamicObject task) {
        // Discards the set of removed ids.
        deletePerson4Return(groupId, task);
    }

    /**
     * 删除流程中已处理过的人员，返回被删除的人员id
     */
    @Override
    public Set<Long> deletePerson4Return(Long groupId, DynamicObject task) {
        // A null task or group, or a group with no on-duty members, returns an empty set and
        // changes nothing.
        if (task == null) {
            return new HashSet<>();
        }
        if (groupId == null) {
            return new HashSet<>();
        }
        List<WorkerStatusPojo> workloadList = this.buildWorkLoadByGroup(groupId);
        if (workloadList.size() == 0) {
            return new HashSet<>();
        }

        Set<Long> removePersons = new HashSet<>();
        // Workflow handlers are removed only when the helper reports that the bill type and task
        // type match. Otherwise nobody is removed and the group list is stored again unchanged.
        boolean isSame = WorkFlowInfoHelper.getIsSame(task.getLong("billtype.id"), task.getLong("tasktypeid.id"));

        if (isSame) {
            //处理审批流当前节点之前的所有处理人
            Set<Long> persons = this.personsExistedInWorkflow.get(task.getLong("assignid"));
            if (persons != null) {
                removePersons.addAll(persons);
            }

            //处理审批流中SSC节点之前的所有处理人
            Set<Long> aheadHandlerOfSSCNode = WorkFlowInfoHelper.getAheadHandlerOfSSCNode(task.getLong("assignid"));
            if(aheadHandlerOfSSCNode != null){
                removePersons.addAll(aheadHandlerOfSSCNode);
            }
        }
        // Removed members are kept in deletedPersons rather than dropped, so addPerson can restore
        // them for the next task.
        if (CollectionUtil.isNotEmpty(removePersons)) {
            Iterator<WorkerStatusPojo> iterator = workloadList.iterator();
            while (iterator.hasNext()) {
                WorkerStatusPojo person = iterator.next();
                if (removePersons.contains(person.getUserId())) {
                    this.deletedPersons.add(person);
                    iterator.remove();
                }
            }
        }
        // Storing the list again matters when the group was missing, because buildWorkLoadByGroup
        // then returns a new list that the map does not hold yet.
        this.groupPersonMap.put(groupId, workloadList);

        // Returns every collected handler id, including ids that were never members of this group.
        return removePersons;
    }

    //从分配列表中删除申请人
    @Override
    public void deleteApplier(Long groupId,Long applier) {
        // Removes every entry whose user id equals the applicant. A null applicant matches nobody
        // because the comparison calls equals on the stored id.
        List<WorkerStatusPojo> workloadList = this.buildWorkLoadByGroup(groupId);
        if (workloadList.isEmpty()){
           return;
        }
        Iterator<WorkerStatusPojo> iterator=workloadList.iterator();
        while (iterator.hasNext()){
            WorkerStatusPojo person = iterator.next();
            if (person.getUserId().equals(applier)){
                deletedPersons.add(person);
                iterator.remove();
            }
        }
        groupPersonMap.put(groupId, workloadList);
    }

    /**
     * 从分配队列中删除任务源日志处理人，只删除一个人
     * @return 返回被删除的人
     */
    @Override
    public WorkerStatusPojo deleteQTaskSPerson(Long groupId, Long qTaskSourcePerson) {
        //从列表中删除任务源分录计算的人员
        if(qTaskSourcePerson == null ) {
            return null;
        }
        List<WorkerStatusPojo> workloadList = this.buildWorkLoadByGroup(groupId);
        Iterator<WorkerStatusPojo> it = workloadList.iterator();
        WorkerStatusPojo personCopy = null;
        while (it.hasNext()) {
            WorkerStatusPojo person = it.next();
            // Stopping after the first match leaves any later duplicate of the same user in the
            // list.
            if (person != null && qTaskSourcePerson.equals(person.getUserId())) {
                personCopy = person;
                it.remove();//删除workloadList中的数据
                break;
            }
        }
        return personCopy;
    }

    @Override
    public void addQTaskSPerson(Long groupId,WorkerStatusPojo qTaskSourcePerson){
        //加入用户组
        List<WorkerStatusPojo> workloadList = this.buildWorkLoadByGroup(groupId);
        // Appends without checking for duplicates. The list is the one held in groupPersonMap
        // whenever the group already has an entry.
        workloadList.add(qTaskSourcePerson);
    }

    @Override
    public void prepareData() {
        // Must come first, because buildUserWorkingJobLoad builds its keys from the members this
        // map holds.
        groupPersonMap = this.buildGroupPersonMap();
        personWorkload = this.buildUserWorkingJobLoad();
    }

    @Override
    public void addPerson(Long groupId) {
        // A null or 0 group id, or an empty stash, leaves every list as it is.
        if (groupId == null || groupId == 0L) {
            return;
        }
        if(deletedPersons == null || deletedPersons.isEmpty() ) {
            return;
        }
        List<WorkerStatusPojo> workloadList = this.buildWorkLoadByGroup(groupId);
        // Every stashed member is appended to this group's list, whichever group they were removed
        // from, and the stash is then emptied.
        workloadList.addAll(this.deletedPersons);
        deletedPersons.clear();
        this.groupPersonMap.put(groupId,workloadList);
    }

    public void setUsergroupFilterList(List<QFilter> usergroupFilterList) {
        this.usergroupFilterList = usergroupFilterList;
    }

    public Map<String, WorkerStatusPojo> getPersonWorkload() {
        return personWorkload;
    }

    public void setPersonWorkload(Map<String, WorkerStatusPojo> personWorkload) {
        this.personWorkload = personWorkload;
    }

    /**
     * Scans every entry in personWorkload across all groups and returns the best candidate without
     * changing any counts. The caller must call modifyWorkStatus to record the assignment.
     */
    public WorkerStatusPojo getMatchAndLeastPerson() {
        Collection<WorkerStatusPojo> values = this.personWorkload.values();
        if (values.size() == 0) {
            return null;
        }
        WorkerStatusPojo workerStatusPojo = null;
        for (WorkerStatusPojo value : values) {
            //如果处理人已达处理上限，则不处理流转至其它处理人
            if (value.getTaskTotal() >= value.getTaskUpper()) {
                continue;
            }
            //如果处理人已达本月处理上限，则不处理流转至其它处理人
            if (value.getTaskTotalUpperOfDay() == -1
                    && value.getTaskTotalOfMonth() >= value.getTaskTotalUpperOfMonth()) {
                continue;
            }
            //如果处理人已达本日处理上限，则不处理流转至其它处理人
            if (value.getTaskTotalUpperOfDay() != -1
                    && value.getTaskTotalOfDay() >= value.getTaskTotalUpperOfDay()) {
                continue;
            }
            //如果是当前任务的申请人，则不分配
            if(value.getUserId().equals(this.applierOfCurTask)){
                continue;
            }
            if(workerStatusPojo == null ) {
                workerStatusPojo = value;
            }else {
                //判断新取value和之前获取的workerStatusPojo值优先级谁更高
                if ((groupId2Priority.get(value.getUserGroupId())) >= (groupId2Priority.get(workerStatusPojo.getUserGroupId()))) {
                    if ( groupId2Priority.get(value.getUserGroupId()).equals(groupId2Priority.get(workerStatusPojo.getUserGroupId())) ) {
                        if(value.getTaskTotalOnAbility().compareTo(workerStatusPojo.getTaskTotalOnAbility()) < 0){
                            workerStatusPojo = value;
                        }
                    }
                }else{
                    workerStatusPojo = value;
                }
            }
        }

        return workerStatusPojo;
    }

    /**
     * 获取一个最合适的处理人 如果没有 则返回-1
     */
    @Override
    public long getMatchPerson(Long groupId,String billNumber) {
        List<WorkerStatusPojo> workloadList = this.buildWorkLoadByGroup(groupId);
        if(workloadList == null || workloadList.size() == 0 ) {
            logInfo(billNumber + "this group no on work user :" + groupId);
            return -1;
        }
        // Members who have reached a limit are removed from the list held in groupPersonMap
        // itself. They stay excluded for the rest of this run, even though deletedPersons never
        // tracks them.
        Iterator<WorkerStatusPojo> it = workloadList.iterator();
        while (it.hasNext()) {
            WorkerStatusPojo workerStatusPojo = it.next();
            logInfo(billNumber +"dealUser status info:"+workerStatusPojo);
            if(workerStatusPojo.getTaskTotal()>=workerStatusPojo.getTaskUpper()) {

                it.remove();
                continue;
            }
            if(workerStatusPojo.getTaskTotalUpperOfDay() == -1
                    && workerStatusPojo.getTaskTotalOfMonth() >= workerStatusPojo.getTaskTotalUpperOfMonth()) {

                it.remove();
                continue;
            }
            if(workerStatusPojo.getTaskTotalUpperOfDay()!=-1
                    && workerStatusPojo.getTaskTotalOfDay() >= workerStatusPojo.getTaskTotalUpperOfDay()) {
                it.remove();
            }
        }

        if(workloadList.isEmpty()) {
            logInfo(billNumber +"this group everyone workload maxinum:" + groupId);
            return -1;
        }
        List<WorkerStatusPojo> mixWorkloadList = new ArrayList<>();
        // All members of one group share one service center, so the mode is read from the first
        // remaining member.
        String disMode = getDisMode(workloadList.get(0).getSscId());
        if (disMode.equals(TaskDisModeEnum.INTELLIGENT_DISTRIBUTION.getValue())) {
            // The sort is ascending by open tasks divided by ability, so index 0 is the least
            // loaded. The filter keeps everyone tied with it. Example: ratios 1.5, 1.5 and 2.0
            // leave two candidates.
            Collections.sort(workloadList, new WorkLoad.UserWorkLoadCompare());
            mixWorkloadList = workloadList.stream().filter(v -> v.getTaskTotalOnAbility().compareTo(workloadList.get(0).getTaskTotalOnAbility()) == 0).collect(Collectors.toList());
        }
        else if(disMode.equals(TaskDisModeEnum.EQUAL_DISTRIBUTION.getValue())){
            // Same least-loaded selection, but measured by the tasks received today divided by
            // ability.
            Collections.sort(workloadList, new WorkLoad.UserWorkLoadComparatorOfAssignedOfDay());
            mixWorkloadList = workloadList.stream().filter(v -> v.getAssignedTaskTotalOfDayOnAbility().compareTo(workloadList.get(0).getAssignedTaskTotalOfDayOnAbility()) == 0).collect(Collectors.toList());
        }
        else if(disMode.equals(TaskDisModeEnum.HOURLY_AVERAGE_DISTRIBUTION.getValue())){
            // Same least-loaded selection, but measured by the tasks received in the current clock
            // hour divided by ability.
            Collections.sort(workloadList, new WorkLoad.UserWorkLoadComparatorOfAssignedOfHour());
            mixWorkloadList = workloadList.stream().filter(v -> v.getAssignedTaskTotalOfHourOnAbility().compareTo(workloadList.get(0).getAssignedTaskTotalOfHourOnAbility()) == 0).collect(Collectors.toList());
        }
        if(mixWorkloadList.size()>0) {
            // A random pick among the tied members spreads equal loads instead of always choosing
            // the first after sorting.
            WorkerStatusPojo randomElement = mixWorkloadList.get(this.secureRandom.nextInt(mixWorkloadList.size()));
            long toJudgePerson = randomElement.getUserId();
            // The key follows the "userId_groupId" form used by personWorkload. The picked member
            // must be in that map, or modifyWorkStatus fails on a null entry.
            this.modifyWorkStatus(toJudgePerson+"_"+groupId);

            return toJudgePerson;
        }

        logInfo(billNumber +"this group everyone workload maxinum:" + groupId);
        return -1;
    }

    /**
     * 验证这个人是不是该组成员
     */
    @Override
    public boolean isPresent(String personidAndGroup,String billNumber) {
        // The key uses the "userId_groupId" form. It is true only for a member who survived the
        // enabled, ability and on-duty filters in prepareData.
        if(this.personWorkload.containsKey(personidAndGroup)) {
            return this.personWorkload.containsKey(personidAndGroup);
        }
        logInfo(billNumber +"not exist in usergroup:" + personidAndGroup);
        return false;
    }

    @Override
    public void modifyWorkStatus(String personidAndGroup) {
        // Expects the key to exist, so it works only for members loaded by prepareData.
        WorkerStatusPojo oldWorkerStatusPojo = this.personWorkload.get(personidAndGroup);
        // Counts the new task toward all limits and all modes at once, so later checks in the same
        // run see it.
        oldWorkerStatusPojo.setTaskTotalOfDay(oldWorkerStatusPojo.getTaskTotalOfDay() + 1);
        oldWorkerStatusPojo.setTaskTotalOfMonth(oldWorkerStatusPojo.getTaskTotalOfMonth() + 1);
        oldWorkerStatusPojo.setTaskTotal(oldWorkerStatusPojo.getTaskTotal() + 1);
        // The ratio is rounded to one decimal place, half up. Example: 4 open tasks become 5, and
        // with ability 3 the ratio is 5/3, stored as 1.7. Ability is never zero here because
        // buildGroupPersonMap skips such members.
        oldWorkerStatusPojo.setTaskTotalOnAbility((new BigDecimal(oldWorkerStatusPojo.getTaskTotal())).divide(oldWorkerStatusPojo.getAbilityValue(), 1, RoundingMode.HALF_UP));

        oldWorkerStatusPojo.setAssignedTaskTotalOfDay(oldWorkerStatusPojo.getAssignedTaskTotalOfDay() + 1);
        oldWorkerStatusPojo.setAssignedTaskTotalOfDayOnAbility((new BigDecimal(oldWorkerStatusPojo.getAssignedTaskTotalOfDay())).divide(oldWorkerStatusPojo.getAbilityValue(), 1, RoundingMode.HALF_UP));
        oldWorkerStatusPojo.setAssignedTaskTotalOfHour(oldWorkerStatusPojo.getAssignedTaskTotalOfHour() + 1);
        oldWorkerStatusPojo.setAssignedTaskTotalOfHourOnAbility((new BigDecimal(oldWorkerStatusPojo.getAssignedTaskTotalOfHour())).divide(oldWorkerStatusPojo.getAbilityValue(), 1, RoundingMode.HALF_UP));
        // Does not change the map, since the object was changed in place. It is the same object
        // held in the group list, so getMatchPerson sees the new counts there too.
        this.personWorkload.put(personidAndGroup, oldWorkerStatusPojo);
    }

    /**
     * Ascending order, so the member with the smallest ratio comes first.
     */
    private static class UserWorkLoadCompare implements Comparator<WorkerStatusPojo> {
        @Override
        public int compare(WorkerStatusPojo o1, WorkerStatusPojo o2) {
            return o1.getTaskTotalOnAbility().compareTo(o2.getTaskTotalOnAbility());
        }
    }

    private static class UserWorkLoadComparatorOfAssignedOfDay implements Comparator<WorkerStatusPojo> {
        @Override
        public int compare(WorkerStatusPojo o1, WorkerStatusPojo o2) {
            return o1.getAssignedTaskTotalOfDayOnAbility().compareTo(o2.getAssignedTaskTotalOfDayOnAbility());
        }
    }

    private static class UserWorkLoadComparatorOfAssignedOfHour implements Comparator<WorkerStatusPojo> {
        @Override
        public int compare(WorkerStatusPojo o1, WorkerStatusPojo o2) {
            return o1.getAssignedTaskTotalOfHourOnAbility().compareTo(o2.getAssignedTaskTotalOfHourOnAbility());
        }
    }
    /**
     * 获取分配模式
     */
    private static String getDisMode(Long sscId) {
        // A missing or 0 service-center id falls back to intelligent distribution, as does a
        // center with no task_dis_mode record.
        if (sscId == null || sscId == 0) {
            return TaskDisModeEnum.INTELLIGENT_DISTRIBUTION.getValue();
        }
        QFilter qFilter = new QFilter("scenter.id", "=", sscId);
        DynamicObject[] disModes = BusinessDataServiceHelper.load("task_dis_mode",
                "id, dismode", new QFilter[]{qFilter});
        if (ArrayUtils.isNotEmpty(disModes)) {
            // If several records match, only the first one loaded is used.
            return disModes[0].getString("dismode");
        }
        return TaskDisModeEnum.INTELLIGENT_DISTRIBUTION.getValue();

    }

    /**
     * 按组获得
     */
    private List<WorkerStatusPojo> buildWorkLoadByGroup(Long matchGourps) {
        // Returns the stored list itself, so removals by callers change groupPersonMap directly.
        // For an unknown group, or before prepareData, it returns a new empty list that is not
        // stored.
        List<WorkerStatusPojo> workLoadList = new ArrayList<>(10);

        if (this.groupPersonMap.isEmpty()) {
            logInfo("workload is null");
            return workLoadList;
        }

        logInfo("input match group id is:" + matchGourps);
        workLoadList = this.groupPersonMap.get(matchGourps);
        if(workLoadList == null) {
            workLoadList =  new ArrayList<>(10);
        }
        return workLoadList;
    }

    /**
     * @description 构建用户组，人员映射关系
     */
    private Map<Long, List<WorkerStatusPojo>> buildGroupPersonMap() {
        logInfo(ResManager.loadKDString("kd.ssc.task.formplugin.TaskAutoDisTask.buildGroupPersonMap() 开始构建用户组，人员映射",
                "TaskAutoDisTask_9","ssc-task-formplugin",new Object[0]));
        Map<Long, List<WorkerStatusPojo>> groupPersonMap = new HashMap<>(16);

        // 人员启用和有效的权限
        QFilter enableQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");
        // 人员使用状态为启用
        QFilter userEnabled = new QFilter("entryentity.usestatus","=","1");

        // 用户组有效的权限
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(enableQF);
        filters.add(userEnabled);
        //附加外部传入的用户组过滤条件
        if (usergroupFilterList != null) {
            filters.addAll(usergroupFilterList);
        }

        //加载符合条件的用户组
        DynamicObject[] userGroups = BusinessDataServiceHelper.load(TASK_USERGROUPMETA,"id,number,createorg,workperiod,entryentity.userfield,entryentity.usestatus,entryentity.ability,entryentity.curtasknum_e,entryentity.taskallnum_e",filters.toArray(new QFilter[filters.size()]));
        BigDecimal ZERO = new BigDecimal(0);
        // Each group records its service center (createorg) and that center's time zone number on
        // every member, for the on-duty query later.
        for (DynamicObject usergroup : userGroups) {
            DynamicObjectCollection usergroupColl = usergroup.getDynamicObjectCollection("entryentity");
            Long userGroupID = usergroup.getLong("id");
            Long sscId = usergroup.getLong("createorg.id");
            DynamicObject timeZone = usergroup.getDynamicObject("createorg.timezone");
            String timezonenumber = null;
            if (timeZone != null) {
                timezonenumber = timeZone.getString("number");
            }
            int workperiod = usergroup.getInt("workperiod");
            for (DynamicObject user: usergroupColl){
                //启用，且为启用状态的人员
                if(!user.getBoolean("userfield.enable")||!user.getBoolean("usestatus")){
                    continue;
                }
                BigDecimal ability = user.getBigDecimal("ability");
                // A zero ability would make every later load-per-ability division throw, so such
                // members are never added.
                if(ZERO.compareTo(ability)==0) {
                    continue;
                }
                int curtasknum_e = user.getInt("curtasknum_e");
                //workPeriod用于表示是每天处理限额还是每月处理限额，1：天；2：月；
                //为1表示用户设置了每天的处理工单数量，为2表示用户设置了每月的处理工单数量
                int taskallnum_day = workperiod == 1 ? user.getInt("taskallnum_e") : -1;
                int taskallnum_month = workperiod == 2 ? user.getInt("taskallnum_e") : -1;
                Long userID = user.getLong("userfield.id");
                List<WorkerStatusPojo> personList = groupPersonMap.get(userGroupID);
                if(personList != null) {
                    personList.add(new WorkerStatusPojo(userID,ability,curtasknum_e,taskallnum_day,taskallnum_month,userGroupID, sscId, timezonenumber));
                } else {
                    personList = new ArrayList<>(1);
                    personList.add(new WorkerStatusPojo(userID,ability,curtasknum_e,taskallnum_day,taskallnum_month,userGroupID, sscId, timezonenumber));
                    groupPersonMap.put(userGroupID, personList);
                }
            }
        }
        //按时区对用户组分组
        Map<String, Set<Long>> collect = groupPersonMap.values().stream().flatMap(Collection::stream)
                .collect(Collectors.groupingBy(WorkerStatusPojo::getTimezoneNumber, Collectors.mapping(WorkerStatusPojo::getUserGroupId, Collectors.toSet())));
        Map<Long, Set<Long>> userMapOnWork = new HashMap<>(16);
        Date date = new Date();
        collect.forEach((timezoneNumber,groupIds) -> {
            //查询所有用户值班状态
            Map<Long,Set<Long>> setMap = SscWorkCalendarApi
                    .queryUserOnWork(groupIds,DateUtil.changeTimeZone(date ,timezoneNumber) );
            userMapOnWork.putAll(setMap);
        });
        Iterator<Map.Entry<Long, List<WorkerStatusPojo>>> iterator = groupPersonMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Long, List<WorkerStatusPojo>> entry = iterator.next();
            Long groupId = entry.getKey();
            List<WorkerStatusPojo> workerStatusPojoList = entry.getValue();
            Set<Long> userIds = userMapOnWork.get(groupId);
            // A group with nobody on duty keeps its entry with an empty list, so getMatchPerson
            // returns -1 for it.
            if(CollectionUtils.isEmpty(userIds)){
                workerStatusPojoList.clear();
                continue;
            }

            Iterator<WorkerStatusPojo> userIterator = workerStatusPojoList.iterator();
            while (userIterator.hasNext()){
                WorkerStatusPojo next = userIterator.next();
                //不在值班内，remove
                if(!userIds.contains(next.getUserId())){
                    logInfo(next.getUserId() + "not on work");
                    userIterator.remove();
                }
            }
        }
        logInfo( ResManager.loadKDString("kd.ssc.task.formplugin.TaskAutoDisTask.buildGroupPersonMap() 构建用户组，人员映射结束",
                "TaskAutoDisTask_10","ssc-task-formplugin",new Object[0]));
        return groupPersonMap;
    }

    /**
     * 设置当前已处理工作量(未处理完成)
     * 设置当天已处理工作量(包括已处理完成)
     * 设置当月已处理工作量(包括已处理完成)
     */
    private Map<String, WorkerStatusPojo> buildUserWorkingJobLoad() {
        // Builds personWorkload from the members in groupPersonMap, then fills in five counts per
        // member from grouped task queries. Table rows for a user and group not in the map are
        // logged and skipped.
        logInfo("TaskAutoDisTask buildUserWorkingJobLoad begin");
        //获取对应的任务案例数据并做处理，得到处理任务的工作量
        ORM orm = ORM.create();
        Map<String,WorkerStatusPojo> workloadMap = new HashMap<>(16);

        if(this.groupPersonMap.isEmpty()) {
            logInfo("userGroup is null");
            return workloadMap;
        }

        Iterator<List<WorkerStatusPojo>> groupPersonValues = this.groupPersonMap.values().iterator();
        while (groupPersonValues.hasNext()) {
            List<WorkerStatusPojo>  group = groupPersonValues.next();
            for(WorkerStatusPojo workerStatusPojo :group) {
                // The map holds the same objects as the group lists, so every count set below is
                // visible through groupPersonMap too.
                workloadMap.put(workerStatusPojo.getUserId() + "_" + workerStatusPojo.getUserGroupId(), workerStatusPojo);
            }
        }
        //过滤处理任务池中的任务
        QFilter disedTKFilter = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
        // Tasks in certain states may be excluded, but only when WorkLoadUtil returns a filter.
        QFilter stateExFilter = WorkLoadUtil.getWorkloadStateExFilter();
        if(stateExFilter != null ) {
            disedTKFilter.and(stateExFilter);
        }
        Date nowDate = new Date();
        Date curDayStartTime = nowDate;
        try {
            // If parsing fails, the start of the day stays at the current time, and the daily
            // filters then count only from now.
            curDayStartTime = DateUtil.getCurDateForm(nowDate, true); //获取当前系统时间的零时刻
        } catch (ParseException e1) {
            log.error("日期获取错误");
        }
        Date curMonthStartTime = DateUtil.getCurMonthStartTime(); //当月开始时间
        // 当天接收的任务或者当天完成处理的任务
        QFilter dayTimeReceiveFilter = new QFilter("receivetime", ">=", curDayStartTime);
        QFilter dayTimeCompleteFilter = new QFilter("completetime", ">=", curDayStartTime);
        // 当月接收的任务或者当月完成处理的任务
        QFilter monthTimeReceiveFilter = new QFilter("receivetime", ">=", curMonthStartTime);
        QFilter monthTimeCompleteFilter = new QFilter("completetime", ">=", curMonthStartTime);

        // 当前已处理工作量
        //查询任务表,设置当前工作量(已分配未处理，处理中)
        //查询方式为根据 处理人，用户组分组，求count
        try(DataSet taskAfterGroupDS =orm.queryDataSet(getClass().getName() + ".query task","task_task","personid,usergroup",new QFilter[] {disedTKFilter})
                .groupBy(new String[]{"personid","usergroup"}).count("workload").finish().orderBy(new String[] {"workload desc"})){
            for(Row taskAfterOrderRow : taskAfterGroupDS) {
                Long personid = taskAfterOrderRow.getLong("personid");
                Long usergroup = taskAfterOrderRow.getLong("usergroup");
                if(workloadMap.containsKey(personid + "_" + usergroup)) {
                    Integer workload = taskAfterOrderRow.getInteger("workload");
                    WorkerStatusPojo tempWorkerStatus = workloadMap.get(personid + "_" + usergroup);
                    tempWorkerStatus.setTaskTotal(workload);
                    // Example: 6 open tasks with ability 4 gives 1.5. Members with no open tasks
                    // keep whatever initial total the WorkerStatusPojo constructor sets.
                    tempWorkerStatus.setTaskTotalOnAbility((new BigDecimal(workload)).divide(tempWorkerStatus.getAbilityValue(),1, RoundingMode.HALF_UP));
                    workloadMap.put(personid + "_" + usergroup, tempWorkerStatus);
                } else {
                    log.info("任务处理人不在用户组中："+personid);
                }
            }
        }


        // 当天已处理工作量(包括已处理完成)
        //查询任务表，设置当前(按天)工作量(分配未处理，处理中--当天接收)
        try(DataSet  taskDS = orm.queryDataSet("task_task","task_task","personid,usergroup",new QFilter[] {disedTKFilter,dayTimeReceiveFilter})
                .groupBy(new String[]{"personid","usergroup"}).count("workload").finish()){

            //当天处理工作量(处理完成--有完成时间的)
            //查询任务历史表，统计当天完成的任务
            try (DataSet historyDS = orm.queryDataSet("task_taskhistory","task_taskhistory","personid,usergroup",new QFilter[] {dayTimeCompleteFilter})
                    .groupBy(new String[]{"personid","usergroup"}).count("workload").finish()) {
                //当天处理完成的+当前处理的
                //计算总的工作量，设置处理任务工作量
                try(DataSet result1DataSet = taskDS.union(historyDS).groupBy(new String[]{"personid","usergroup"}).sum("workload","total").finish()) {
                    for (Row result1 : result1DataSet) {
                        Long personid = result1.getLong("personid");
                        Long usergroup = result1.getLong("usergroup");
                        if (workloadMap.containsKey(personid + "_" + usergroup)) {
                            Integer total = result1.getInteger("total");
                            WorkerStatusPojo tempWorkerStatus = workloadMap.get(personid + "_" + usergroup);
                            tempWorkerStatus.setTaskTotalOfDay(total);
                            workloadMap.put(personid + "_" + usergroup, tempWorkerStatus);
                        } else {
                            log.info("处理人不在用户组中："+personid);
                        }
                    }
                }
            }
        }


        // 当月已处理工作量(包括已处理完成)
        //查询任务表，设置当月(按月)工作量(分配未处理，处理中--当月接收)
        try (DataSet taskDS2 = orm.queryDataSet("task_task", "task_task", "personid,usergroup", new QFilter[]{disedTKFilter, monthTimeReceiveFilter})
                .groupBy(new String[]{"personid", "usergroup"}).count("workload").finish()) {
            //查询任务历史表，设置当月(按月)工作量(当月完成的)
            try (DataSet historyDS = orm.queryDataSet("task_taskhistory", "task_taskhistory", "personid,usergroup", new QFilter[]{monthTimeCompleteFilter})
                    .groupBy(new String[]{"personid", "usergroup"}).count("workload").finish()) {
                //合并表数据，设置当月已处理的任务工作量
                try(DataSet result2DataSet = taskDS2.union(historyDS).groupBy(new String[]{"personid","usergroup"}).sum("workload","total").finish()) {

                    for(Row result2 : result2DataSet) {
                        Long personid = result2.getLong("personid");
                        Long usergroup = result2.getLong("usergroup");

                        if(workloadMap.containsKey(personid + "_" + usergroup)) {
                            Integer total = result2.getInteger("total");
                            WorkerStatusPojo tempWorkerStatus = workloadMap.get(personid + "_" + usergroup);
                            tempWorkerStatus.setTaskTotalOfMonth(total);
                            workloadMap.put(personid + "_" + usergroup, tempWorkerStatus);
                        }else {
                            log.info("处理人不在用户组中："+personid);
                        }
                    }
                }
            }
        }

        // 当天已分配工作量(用于按天平均分配)
        //查询任务表，设置当天工作量(分配未处理，处理中--当天接收)
        try (DataSet taskDS2 = orm.queryDataSet("task_task", "task_task", "personid,usergroup", new QFilter[]{disedTKFilter, dayTimeReceiveFilter})
                .groupBy(new String[]{"personid", "usergroup"}).count("workload").finish()) {
            //查询任务历史表，设置当天工作量(当天接收的)
            try (DataSet historyDS = orm.queryDataSet("task_taskhistory", "task_taskhistory", "personid,usergroup", new QFilter[]{dayTimeReceiveFilter})
                    .groupBy(new String[]{"personid", "usergroup"}).count("workload").finish()) {
                //合并表数据，设置当天已分配的任务工作量
                try(DataSet result1DataSet = taskDS2.union(historyDS).groupBy(new String[]{"personid","usergroup"}).sum("workload","total").finish()) {

                    for(Row result1 : result1DataSet) {
                        Long personid = result1.getLong("personid");
                        Long usergroup = result1.getLong("usergroup");

                        if(workloadMap.containsKey(personid + "_" + usergroup)) {
                            Integer total = result1.getInteger("total");
                            WorkerStatusPojo tempWorkerStatus = workloadMap.get(personid + "_" + usergroup);
                            tempWorkerStatus.setAssignedTaskTotalOfDay(total);
                            tempWorkerStatus.setAssignedTaskTotalOfDayOnAbility((new BigDecimal(total)).divide(tempWorkerStatus.getAbilityValue(),1, RoundingMode.HALF_UP));
                            workloadMap.put(personid + "_" + usergroup, tempWorkerStatus);
                        }else {
                            log.info("处理人不在用户组中："+personid);
                        }
                    }
                }
            }
        }

        //初始化每小时平均分配中的工作量
        initHourlyAverageWorkload(workloadMap,disedTKFilter);
        logInfo("TaskAutoDisTask buildUserWorkingJobLoad end");
        return workloadMap;
    }

    /**
     * 初始化员工在每小时平均分配下的工作量
     */
    public static void initHourlyAverageWorkload(Map<String, WorkerStatusPojo> workloadMap,QFilter disedTKFilter) {
        if(workloadMap == null || workloadMap.size() == 0) {
            return;
        }
        LocalDateTime now = LocalDateTime.now();

        //截取到当前整点，统计当前小时内接收的任务
        LocalDateTime minHour = now.truncatedTo( ChronoUnit.HOURS);
        LocalDateTime maxHour = minHour.plusHours(1);
        QFilter minHourFilter = new QFilter("receivetime", ">=", minHour);
        QFilter maxHourFilter = new QFilter("receivetime", "<", maxHour);
        //查询任务表,计算当前小时间分配的工作量（分配未处理，处理中，当前小时接收）
        try(DataSet taskDS = QueryServiceHelper.queryDataSet("task_task","task_task","personid,usergroup",new QFilter[]{disedTKFilter,minHourFilter,maxHourFilter},null)
                .groupBy(new String[]{"personid","usergroup"}).count("workload").finish()) {
            // History rows are counted by receive time only, so tasks finished within the hour
            // still count as assigned during it.
            try(DataSet historyDS = QueryServiceHelper.queryDataSet("task_taskhistory","task_taskhistory","personid,usergroup",new QFilter[]{minHourFilter,maxHourFilter},null)
                    .groupBy(new String[]{"personid","usergroup"}).count("workload").finish()){
                //合并表数据，设置当前小时已分配的任务工作量
                try(DataSet result1DataSet = taskDS.union(historyDS).groupBy(new String[]{"personid","usergroup"}).sum("workload","total").finish()) {

                    for(Row result : result1DataSet) {
                        Long personId = result.getLong("personid");
                        Long userGroup = result.getLong("usergroup");

                        String workloadKey = personId + "_" + userGroup;
                        if(workloadMap.containsKey(workloadKey)) {
                            Integer total = result.getInteger("total");
                            WorkerStatusPojo tempWorkerStatus = workloadMap.get(personId + "_" + userGroup);
                            tempWorkerStatus.setAssignedTaskTotalOfHour(total);
                            BigDecimal ability = tempWorkerStatus.getAbilityValue();
                            // Example: 3 tasks received this hour with ability 2 gives 1.5, which
                            // is used by hourly average distribution.
                            tempWorkerStatus.setAssignedTaskTotalOfHourOnAbility((new BigDecimal(total)).divide(ability,1, RoundingMode.HALF_UP));
                            workloadMap.put(workloadKey, tempWorkerStatus);
                        }else {
                            log.info("WorkLoad.initHourlyAverageWorkload ，personId = {} not in the userGroup = {}",personId,userGroup);
                        }
                    }
                }
            }
        }

    }
    private void logInfo(String msg) {
        // Messages appear only when printLog is on, and they are written at error level so they
        // show whatever level the logger is set to.
        if (!this.printLog) {
            return;
        }
        WorkLoad.log.error(msg);
    }

    @Override
    public void setPrintLog(boolean printLog) {
        this.printLog = printLog;
    }

    public boolean getPrintLog() {
        return this.printLog;
    }

    @Override
    public void setRobortRepulseRule(RobortRepulseRule robortRepulseRule) {
        this.robortRepulseRule = robortRepulseRule;
    }

    public RobortRepulseRule getRobortRepulseRule() {
        return this.robortRepulseRule;
    }

    @Override
    public Map<Long, List<WorkerStatusPojo>> getGroupPersonMap() {
        return groupPersonMap;
    }

    public void setGroupPersonMap(Map<Long, List<WorkerStatusPojo>> groupPersonMap) {
        // Replacing this map does not rebuild personWorkload, so both maps should come from the
        // same prepareData run.
        this.groupPersonMap = groupPersonMap;
    }

    protected List<WorkerStatusPojo> getDeletedPersonsList(){
        // Returns the live stash, so changes made by a subclass affect what addPerson restores.
        return deletedPersons;
    }

    public HashMap<Long, Integer> getGroupId2Priority() {
        return groupId2Priority;
    }

    public void setGroupId2Priority(HashMap<Long, Integer> groupId2Priority) {
        this.groupId2Priority = groupId2Priority;
    }

    public void setApplierOfCurTask(Long applierOfCurTask) {
        this.applierOfCurTask = applierOfCurTask;
    }

    public SecureRandom getSecureRandom(){
        return secureRandom;
    }
    public void setSecureRandom(SecureRandom secureRandom){
        this.secureRandom = secureRandom;
    }
}
