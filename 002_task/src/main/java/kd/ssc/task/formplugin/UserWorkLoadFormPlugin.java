/*
 * Lets a user pick one worker from a grid of candidates and hand them the tasks whose ids the
 * opening form passed in. Candidates are loaded in one of three ways. With a single task, they
 * come from the task assignment rules. When the include-no-permission toggle is on, they are all
 * members of the shared service center's groups. When the group-leader toggle is on, they are
 * members of the groups the current user manages. The two toggles clear each other. A row is
 * chosen with the OK button or a double-click, and then one of three things happens. A
 * quality-check parent gets the user back. Fewer than 20 tasks are assigned at once. Larger sets
 * go to a modal progress form, whose close callback forwards its result to the parent.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.userworkload.DisTaskWithUserIdHelper;
import kd.ssc.task.userworkload.TaskUserWorkLoadHelper;

/**
 * Implements RowClickEventListener so that a double-click on a candidate row assigns straight to
 * that worker. Context comes from the form's custom params, such as sscs, taskdis and identity.
 */
public class UserWorkLoadFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final Log log = LogFactory.getLog(UserWorkLoadFormPlugin.class);
    /**
     * Key of the boolean toggle that widens the candidate list beyond rule-based assignment. The
     * same key serves as field name and control key.
     */
    private static final String INCLUDENOPERM = "includenoperm";
    /**
     * Threshold between direct and batched assignment: 19 tasks are assigned in this form, and 20
     * or more go to the progress form. The value is also passed there as batchcount.
     */
    private static final int BATCH_COUNT = 20;
    /**
     * Parent form ids that only want the chosen user returned. For these parents, no assignment is
     * done here.
     */
    private Set<String> qualityPages = new HashSet<>(Arrays.asList("task_doqualitymanagement", "task_quality_docheck"));
    /**
     * Key of the toggle that limits candidates to the groups the current user leads. It is shown
     * only by showMineGroupLeader.
     */
    private static final String MINE_GROUP_LEADER = "minegroupleader";

    public UserWorkLoadFormPlugin() {
    }

    @Override
    public void initialize() {
        // The OK button and the include toggle both get click listeners. The grid listener below
        // is what makes entryRowDoubleClick fire.
        this.addClickListeners(new String[]{"includenoperm", "btok"});
        this.addItemClickListeners(new String[]{"includenoperm"});
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the first change in the set is read, so each event is handled as a single-field
        // edit.
        String entryfieldchange = e.getProperty().getName();
        ChangeData[] data = e.getChangeSet();
        Object newValue = data[0].getNewValue();

        if (entryfieldchange.equals(INCLUDENOPERM)) {
            Boolean isOpen = (Boolean) newValue;
            // Switching include-no-permission on first clears the group-leader toggle, so the two
            // lists never apply together.
            if(isOpen){
                this.getModel().setValue(MINE_GROUP_LEADER, Boolean.FALSE);
            }
            // The value is read back from the model rather than taken from newValue. With
            // isFromButton false, no manage-group filter is applied. Turned off with several
            // tasks, queryGridDataByAssign returns null and the grid is emptied.
            this.queryData(Boolean.parseBoolean(this.getView().getModel().getValue(INCLUDENOPERM).toString()), false, true);
        }
        else if (entryfieldchange.equals(MINE_GROUP_LEADER)) {
            Boolean isOpen = (Boolean) newValue;
            if(isOpen){
                // Switching the leader toggle on clears include-no-permission and loads members of
                // the groups the current user leads.
                this.getModel().setValue(INCLUDENOPERM, Boolean.FALSE);
                this.queryMineGroupLeaderData(isOpen);
            }
            else{
               // Switching it off rebuilds the default list with the same identity check as
               // afterCreateNewData. Non-sysadmins are therefore filtered to their managed groups
               // again.
               boolean isSysAdmin=true;
               String identity = (String) this.getView().getFormShowParameter().getCustomParam("identity");
               if (!"sysadmin".equals(identity)) {
                   isSysAdmin = false;
               }
               this.queryData(false, true,isSysAdmin);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Exactly one row must be selected; zero or several rows only show a message.
        if (StringUtils.equals(source.getKey(), "btok")) {
            EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length != 1) {
                this.getView().showMessage(ResManager.loadKDString("请选择任务分配人员。", "UserWorkLoadFormPlugin_12", "ssc-task-formplugin", new Object[0]));
            } else {
                this.disToUser(selectRows);
            }
        }
    }

    private void disToUser(int[] selectRows) {
        // Only the first selected row is used. The btok path ensures exactly one is selected, and
        // the double-click path passes only the double-clicked row.
        Long userID = ((DynamicObject) this.getModel().getValue("usernum", selectRows[0])).getLong("id");
        Long userGroup = ((DynamicObject) this.getModel().getValue("usergroup", selectRows[0]))
            .getLong("id");
        // Both the user and the group reference must resolve to positive ids before anything is
        // returned or assigned.
        if (userID > 0L && userGroup > 0L) {
            String parentFormId = this.getView().getFormShowParameter().getParentFormId();
            // 分配后要回写页面的单据类型
            if (qualityPages.contains(parentFormId)) {
                // The docheck parent receives the bare user id. The other quality page receives
                // user and group joined by an underscore, e.g. 1001_2002. In both cases the form
                // closes without assigning.
                if ("task_quality_docheck".equals(parentFormId)) {
                    getView().returnDataToParent(userID);
                }else {
                    getView().returnDataToParent(userID + "_" + userGroup);
                }
                this.getView().close();
                return;
            }

            // Ids of the tasks to assign, supplied by the opening form under the taskdis param.
            List<Long> taskIDs = (List) this.getView().getFormShowParameter().getCustomParam("taskdis");
            if (taskIDs.isEmpty()) {
                this.getView().showMessage(ResManager.loadKDString("未获取到任务ID。", "UserWorkLoadFormPlugin_1", "ssc-task-formplugin", new Object[0]));
            } else {
                int taskSize = taskIDs.size();

                Boolean includeNoPermOpen = (Boolean) this.getModel().getValue(INCLUDENOPERM);
                Boolean mineGroupLeaderOpen = (Boolean) this.getModel().getValue(MINE_GROUP_LEADER);
                // The self-review check runs only for a single task while both toggles are off.
                // With several tasks, or a widened list, it is skipped.
                if (taskSize==1 && !includeNoPermOpen && !mineGroupLeaderOpen) {
                    boolean success = this.checkApplier(taskIDs.get(0), userID);
                    if (!success) {
                        this.getView().showTipNotification(ResManager.loadKDString("不允许自提自审。", "UserWorkLoadFormPlugin_11", "ssc-task-formplugin", new Object[0]));
                        return;
                    }
                }
                // With 19 ids the tasks are assigned here and the result goes to the parent. With
                // 20 or more, the progress form takes over.
                if (taskSize < BATCH_COUNT) {
                    disTaskWithUserId(userID, taskIDs, getView(), false, userGroup);
                } else {
                    this.batchProcessing(userID, taskIDs, userGroup);
                }
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("用户ID不存在。", "UserWorkLoadFormPlugin_0", "ssc-task-formplugin", new Object[0]));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Reloads the rule-based list without the manage-group filter, treating the caller as
        // sysadmin.
        if (itemKey.equals("taskdis")) {
            this.queryData(false, false, true);
        }
    }

    public void afterCreateNewData(EventObject e) {
        // Users whose identity param is not sysadmin cannot see the include toggle. Their initial
        // list is also filtered down to groups they manage, because isFromButton is true here.
        boolean isSysAdmin=true;
        String identity = (String) this.getView().getFormShowParameter().getCustomParam("identity");
        if (!"sysadmin".equals(identity)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"includenoperm"});
            isSysAdmin=false;
        }
        // Runs before the first query, so the leader toggle is reset to false and that query
        // ignores it.
        showMineGroupLeader();
        this.queryData(false, true, isSysAdmin);
    }

    private void showMineGroupLeader() {
        // Only the first shared service center in sscs is considered.
        List<String> taskSscList = (List<String>) this.getView().getFormShowParameter().getCustomParam("sscs");
        String sscId = taskSscList.get(0);
        Long currUserId = RequestContext.get().getCurrUserId();

        // 初始化为不勾选
        this.getModel().setValue(MINE_GROUP_LEADER, Boolean.FALSE);

        // 是否开启组员负责人的功能参数
        if (TeamLeaderApi.isOpenTeamleader(String.valueOf(sscId))) {
            // The toggle is shown only when the team-leader feature is on for that center and the
            // current user manages at least one group. Otherwise it stays hidden.
            Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(sscId, String.valueOf(currUserId));
            // 判断负责人是否管理着用户组
            if (CollectionUtils.isNotEmpty(manageGroupSet)) {
                this.getView().setVisible(Boolean.TRUE, MINE_GROUP_LEADER);
                return;
            }
        }
        this.getView().setVisible(Boolean.FALSE, MINE_GROUP_LEADER);
    }

    /**
     * Rebuilds the candidate grid from queryGridDataByAssign. For a non-sysadmin caller on the
     * initial or leader-off path, it then drops workers outside the caller's managed groups. Rule
     * failures collected along the way are shown as a warning once the grid is refreshed.
     */
    private void queryData(boolean includenoperm, boolean isFromButton,boolean isSysAdmin) {
        log.info("UserWorkLoadFormPlugin.queryData() begin： includenoperm = {}, isFromButton = {}, isSysAdmin = {}",includenoperm,isFromButton,isSysAdmin);
        long begin = System.currentTimeMillis();

        // Filled by the rule evaluation with the ids of assignment rules that failed. It stays
        // empty on the include-no-permission path.
        List<Long> errRuleDyns = new ArrayList<Long>(4);
        List<WorkerStatusPojo> gridList = this.queryGridDataByAssign(includenoperm,errRuleDyns);

        if(isFromButton&&!isSysAdmin){
            List<String> taskSscList = (List<String>) this.getView().getFormShowParameter().getCustomParam("sscs");
            if (taskSscList!=null&&taskSscList.size()>0&&gridList!=null&&gridList.size()>0){
                /*
                    keyuser 在分配时，只能分配自己管理的用户组内的人员
                 */
                HashSet<Long> manageGroup = UserGroupUtil.getManageGroup(taskSscList.get(0), RequestContext.get().getUserId());
                // The iterator's remove is used so rows can be dropped during the scan. A worker
                // whose group id is not in the managed set is removed.
                Iterator<WorkerStatusPojo> iterator = gridList.iterator();
                while (iterator.hasNext()){
                    if (!manageGroup.contains(iterator.next().getUserGroupId())){
                        iterator.remove();
                    }
                }
            }
        }
        log.info("UserWorkLoadFormPlugin.batchCreateNewEntryRow begin");
        long begin1 = System.currentTimeMillis();

        IDataModel dataModel = this.getModel();
        // Old rows are deleted first, and the new ones are created in one batch between beginInit
        // and endInit.
        dataModel.deleteEntryData("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("usernum", new Object[0]);
        vs.addField("workload", new Object[0]);
        vs.addField("usergroup", new Object[0]);
        vs.addField("workstatus", new Object[0]);
        vs.addField("ability", new Object[0]);
        if (gridList != null) {
            // Rows are added from the last element to the first, so a list [A, B, C] shows up as
            // C, B, A in the grid.
            for(int i = gridList.size() - 1; i >= 0; --i) {
                WorkerStatusPojo girdData = gridList.get(i);
                vs.addRow(new Object[]{girdData.getUserId(), girdData.getTaskTotal(), girdData.getUserGroupId(), girdData.isPresent(), girdData.getAbilityValue()});
            }
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();


        long end1 = System.currentTimeMillis();
        log.info("UserWorkLoadFormPlugin.batchCreateNewEntryRow end :{}ms", end1-begin1);

        // The refresh is needed after the batch row creation so that the client shows the rebuilt
        // entry.
        this.getView().updateView("entryentity");

        if (!errRuleDyns.isEmpty()){
            this.showWarningMsg(errRuleDyns);
        }

        long end = System.currentTimeMillis();
        log.info("UserWorkLoadFormPlugin.queryData() end :{}ms", end-begin);
    }

    private void showWarningMsg(List<Long> errRuleDyns){
        log.info("UserWorkLoadFormPlugin.showWarningMsg begin");
        long begin = System.currentTimeMillis();

        // Looks up the numbers of the failed rules by id. Each number is followed by a full-width
        // comma, including the last, and then the closing sentence.
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "in", errRuleDyns);
        String selectFields = "number";
        DynamicObjectCollection dyns = QueryServiceHelper.query("task_disrule", selectFields, qFilters);
        StringBuilder warningMsg = new StringBuilder();
        warningMsg.append(ResManager.loadKDString("获取可分配人员时，部分任务分配规则执行出错，规则编码为：", "UserWorkLoadFormPlugin_16",
            "ssc-task-formplugin", new Object[0]));
        for (DynamicObject dyo: dyns){
            warningMsg.append(dyo.get("number"));
            warningMsg.append("，");
        }
        warningMsg.append(ResManager.loadKDString("请联系管理员处理。", "UserWorkLoadFormPlugin_17", "ssc-task-formplugin", new Object[0]));
        this.getView().showTipNotification(warningMsg.toString());


        long end = System.currentTimeMillis();
        log.info("UserWorkLoadFormPlugin.showWarningMsg() end :{}ms", end-begin);
    }

    /**
     * Three cases. With includenoperm on, all users in the center's groups are returned. With it
     * off and exactly one task, rule-based candidates are returned. With it off and any other task
     * count, null is returned and the grid stays empty. Non-null lists then get each worker's
     * current workload added.
     */
    private List<WorkerStatusPojo> queryGridDataByAssign(boolean includenoperm,List<Long>errRuleDyns) {
        List<WorkerStatusPojo> userIDList = new ArrayList(8);
        List<String> taskSscList = (List<String>) this.getView().getFormShowParameter().getCustomParam("sscs");
        List<Long> taskIdList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("taskdis");
        if (includenoperm || taskIdList.size() != 1) {
            if (!includenoperm) {
                return null;
            }
            userIDList = TaskUserWorkLoadHelper.getAllUserInGroup(taskSscList);
        } else {
            //单据类型下可分配人员
            userIDList = getDisUserAndUserGroupIDSByAssign(errRuleDyns,taskSscList, taskIdList);
        }
        TaskUserWorkLoadHelper.addUserWorklingJobLoad(userIDList);
        return userIDList;
    }

    /**
     * Builds a map from group id to priority with one of two builders, chosen by the
     * enableDisRebuild task param. Only the key set, the group ids, is used to collect members;
     * the priorities themselves are not used here.
     */
    public List<WorkerStatusPojo> getDisUserAndUserGroupIDSByAssign(List<Long>errRuleDyns,List<String> taskSscList, List<Long> taskIdList) {
        Map<Long, Integer> groupId2Priority = new HashMap<>();
        List<String> taskTypeBillTypes=(List<String>)this.getView().getFormShowParameter().getCustomParam("taskdisParameters");
        Object rectify = this.getView().getFormShowParameter().getCustomParam("isRectification");
        boolean isRectification = false;
        // The isRectification param is optional and defaults to false. It only reaches the newer
        // builder.
        if (rectify != null) {
            isRectification = (boolean) rectify;
        }
        String enableDisRebuild = TaskParamHelper.getTaskParamByName("enableDisRebuild");
        if ("true".equals(enableDisRebuild)) {
            groupId2Priority=TaskUserWorkLoadHelper.buildHandleGroupMapByAssignNew(errRuleDyns,taskSscList, taskIdList,taskTypeBillTypes, isRectification);
        }else {
            // The older builder also takes the organization ids passed in orgIDList.
            List<String> orgIdList = (List<String>)this.getView().getFormShowParameter().getCustomParam("orgIDList");
            groupId2Priority=TaskUserWorkLoadHelper.buildHandleGroupMapByAssign(errRuleDyns,orgIdList, taskSscList, taskIdList,taskTypeBillTypes);
        }
        Object isexceptrebots = this.getView().getFormShowParameter().getCustomParam("isexceptrebots");
        // The robot-exclusion flag defaults to false when the param is absent.
        boolean isExceptRebots = isexceptrebots == null ? false:(boolean)isexceptrebots;
        return TaskUserWorkLoadHelper.addUserGoupMembers(new ArrayList<>(groupId2Priority.keySet()),isExceptRebots);
    }


    @Override
    public void entryRowDoubleClick(RowClickEvent arg0) {
        // A double-click passes only the clicked row, so the one-row selection check in click does
        // not apply here.
        disToUser(new int[]{arg0.getRow()});
    }

    private void batchProcessing(Long userId, List<Long> taskIds,Long userGroup) {

        // The progress form gets the user, the group, the batch size, and the task ids serialized
        // to a JSON string. Its close is routed back under the batchAllocation action id.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("task_allocation_progress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> customPara = parameter.getCustomParams();
        customPara.put("userid", userId);
        customPara.put("taskids", SerializationUtils.toJsonString(taskIds));
        customPara.put("batchcount", BATCH_COUNT);
        customPara.put("usergroup", userGroup);
        CloseCallBack closeCallBack = new CloseCallBack(this, "batchAllocation");
        parameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Only the batch action is handled. Whatever the progress form returns is passed on to the
        // parent unchanged, and this form then closes.
        if ("batchAllocation".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 将任务分配给指定用户，非批量处理时把分配结果返回父页面并关闭当前页面
     *
     * @param userId
     * @param taskIds
     * @param view
     * @param isBatchProcessing
     * @param userGroup
     */
    public void disTaskWithUserId(Long userId, List<Long> taskIds, IFormView view, boolean isBatchProcessing,
                                  Long userGroup) {

        // Filled by the helper with messages for tasks that failed.
        StringBuilder errorMsg = new StringBuilder();

        // Marks the call as a redistribution when the view's operation param equals
        // admin_redistribution. The task2Index map is handed to the helper as given.
        boolean isRedistribute = "admin_redistribution".equals(view.getFormShowParameter().getCustomParam("operation"));
        Map<Long, Integer> task2Index = (Map<Long, Integer>) view.getFormShowParameter().getCustomParam("task2Index");

        List<Long> successIds = DisTaskWithUserIdHelper.disTaskNew(userId, taskIds, errorMsg, userGroup,
                isRedistribute, task2Index);
        // When isBatchProcessing is true, nothing is returned and the view stays open. The caller
        // works with successIds itself.
        if (!isBatchProcessing) {
            Map<String, Object> returnDataMap = new HashMap<>(8);

            int totalTaskCount = taskIds.size();
            int totalSuccessCount = successIds.size();
            returnDataMap.put("totalTaskCount", totalTaskCount);
            returnDataMap.put("totalSuccessCount", totalSuccessCount);

            String digest = createTipDigest(totalTaskCount, totalSuccessCount);
            returnDataMap.put("digest", digest);

            // When errors were collected, the final character is trimmed before the text is added
            // under errorMsg.
            if (StringUtils.isNotBlank(errorMsg)) {
                errorMsg.deleteCharAt(errorMsg.length() - 1);
                returnDataMap.put("errorMsg", errorMsg.toString());
            }

            // The parent gets a JSON object holding totalTaskCount, totalSuccessCount, the digest
            // and, if present, errorMsg.
            String jsonString = JSON.toJSONString(returnDataMap);
            log.info(jsonString);

            getView().returnDataToParent(jsonString);
            getView().close();
        }
    }

    /**
     * Fills the three placeholders with total, successes and their difference. For example, 25
     * tasks with 23 successes give the values 25, 23 and 2.
     */
    public String createTipDigest(Integer totalTaskCount, Integer totalSuccessCount) {
        String digest = ResManager.loadKDString(
                "共%1$s条任务，分配成功%2$s条，失败%3$s条。",
                "UserWorkLoadFormPlugin_13", "ssc-task-formplugin", new Object[0]);
        digest = String.format(digest, totalTaskCount, totalSuccessCount, totalTaskCount - totalSuccessCount);
        return digest;
    }

    /**
     * 校验申请人
     * @param taskId
     * @param userId
     * @return
     */
    private boolean checkApplier(Long taskId, Long userId) {
        // Decides whether userId may take a task. Only non-quality tasks, whose sample library id
        // is not positive, are checked. When their bill type does not allow any applier, the
        // creator is refused: creator 1001 and user 1001 return false. A task that is not found,
        // or a quality task, returns true.
        String selectFields = "creator.id,billtype.id,qualitysamplelibrary.id";
        QFilter idQfilter = new QFilter("id", "=", taskId);
        QFilter[] qfilters = idQfilter.toArray();
        DynamicObject task = QueryServiceHelper.queryOne("task_task", selectFields, qfilters);
        //非质检任务
        if (task != null && task.getLong("qualitysamplelibrary.id") <= 0) {
            DynamicObject billType = QueryServiceHelper.queryOne("task_taskbill", "allowanyapplier",
                    new QFilter("id", "=", task.getLong("billtype.id")).toArray());
            return billType.getBoolean("allowanyapplier") ? true : !userId.equals(task.getLong("creator.id"));
        }
        return true;
    }

    /**
     * Fills the grid with members of the groups the current user leads, in reverse order like
     * queryData. An empty or null list just leaves the grid cleared. No role filter or rule
     * warning applies on this path.
     */
    private void queryMineGroupLeaderData(boolean mineGroupLeader) {
        IDataModel dataModel = this.getModel();
        List<WorkerStatusPojo> gridList = this.queryGridDataByGroupLeader(mineGroupLeader);
        dataModel.deleteEntryData("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel)dataModel;
        if (gridList != null && gridList.size()>0) {
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("usernum", new Object[0]);
            vs.addField("workload", new Object[0]);
            vs.addField("usergroup", new Object[0]);
            vs.addField("workstatus", new Object[0]);
            vs.addField("ability", new Object[0]);
            for(int i = gridList.size() - 1; i >= 0; --i) {
                WorkerStatusPojo girdData = gridList.get(i);
                vs.addRow(new Object[]{girdData.getUserId(), girdData.getTaskTotal(), girdData.getUserGroupId(), girdData.isPresent(), girdData.getAbilityValue()});
            }
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        this.getView().updateView("entryentity");
    }

    private List<WorkerStatusPojo> queryGridDataByGroupLeader(boolean mineGroupLeader) {
        // Returns null when the toggle is off. The grid is then only cleared.
        if(mineGroupLeader){
            List<WorkerStatusPojo> userIDList = this.getAllUserByGroupLeader();
            TaskUserWorkLoadHelper.addUserWorklingJobLoad(userIDList);
            return userIDList;
        }
        return null;
    }

    /**
     * Loads the user groups created by the first shared service center whose ids are in the set
     * managed by the current user. Enable filters from CommonFilterUtil are added. The helper then
     * turns their member entries into worker rows.
     */
    private List<WorkerStatusPojo> getAllUserByGroupLeader() {

        List<WorkerStatusPojo> userIDList = new ArrayList(8);
        List<String> taskSscList = (List<String>) this.getView().getFormShowParameter().getCustomParam("sscs");
        String sscId = taskSscList.get(0);

        Long currUserId = RequestContext.get().getCurrUserId();
        QFilter sscQFilter = new QFilter("createorg", "=", Long.valueOf(sscId));
        QFilter enableUserQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");
        QFilter enableUserGroupQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("");

        // If the user manages no groups, the id filter has nothing to match.
        Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(sscId, String.valueOf(currUserId));
        QFilter manageGroupQF = new QFilter("id", "in", manageGroupSet);
        DynamicObject[] userGroups = BusinessDataServiceHelper.load(
            "task_usergroup",
            "id,name,createorg,entryentity.userfield,entryentity.ability,entryentity.usestatus",
            new QFilter[] {sscQFilter, enableUserQF, enableUserGroupQF, manageGroupQF});

        TaskUserWorkLoadHelper.initEnableAndWorkUserList(userIDList, userGroups);
        return userIDList;
    }

}
