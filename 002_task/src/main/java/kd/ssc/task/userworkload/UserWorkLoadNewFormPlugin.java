/*
 * Backs a selection form that lists user-group members with their work status and task load, so
 * that one member can be picked to receive the tasks passed in by the opening form. The list's
 * data provider adds two computed columns to each fetched page, and the package-data listener
 * renders them. The two model switches (include members without permission, or only groups the
 * current user leads) rebuild the list's filters through queryData or queryMineGroupLeaderData and
 * then refreshBillList. On confirm, disToUser resolves the chosen member and does one of two
 * things: it hands the member back to a quality page, or it checks and assigns the tasks, directly
 * when there are fewer than 20 and through a modal progress form otherwise. ORDER_FLAG is set
 * whenever refreshBillList applies filters and is cleared after the next fetched page is sorted.
 */
package kd.ssc.task.userworkload;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.enums.EnableStatusEnum;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.dis.WorkerStatusPojo;
import kd.ssc.task.formplugin.util.UserGroupUtil;

public class UserWorkLoadNewFormPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(UserWorkLoadNewFormPlugin.class);
    private static final String INCLUDENOPERM = "includenoperm";
    /**
     * Threshold for disToUser: fewer tasks than this are assigned in this request, while this many
     * or more go to the progress form, which also receives the value as its batch size.
     */
    private static final int BATCH_COUNT = 20;

    /**
     * Parent form ids for which confirming returns the chosen member to the parent instead of
     * assigning tasks.
     */
    private Set<String> qualityPages = new HashSet<>(Arrays.asList("task_doqualitymanagement", "task_quality_docheck"));
    private static final String MINE_GROUP_LEADER = "minegroupleader";

    /**
     * 标识：需要进行排序
     */
    private boolean ORDER_FLAG = false;

    /**
     * Registers the click listeners and attaches both list listeners once; the provider and the
     * formatter then run on every list load.
     */
    @Override
    public void initialize() {
        this.addClickListeners(INCLUDENOPERM, "btok");
        this.addItemClickListeners(INCLUDENOPERM);
        BillList billList = this.getControl("billlistap");
        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                // Wraps the default provider, so each page is enriched after the platform query
                // has run and after paging and the number ordering set in refreshBillList are
                // applied.
                args.setListDataProvider(new ListDataProvider() {
                    @Override
                    public DynamicObjectCollection getData(int start, int limit) {
                        // An empty page is returned untouched because the column check below reads
                        // the row type from the first row.
                        final DynamicObjectCollection rows = super.getData(start, limit);
                        if (rows.isEmpty()) {
                            return rows;
                        }
                        log.info("Optimize getData() begin");
                        long begin = System.currentTimeMillis();
                        // 设置自定义列
                        DataEntityPropertyCollection properties = rows.get(0).getDynamicObjectType().getProperties();
                        // The two computed columns are added to the row type only when missing, so
                        // repeated page loads do not add them twice.
                        if (!properties.containsKey("workstatus")) {
                            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("workstatus", String.class, null));
                        }
                        if (!properties.containsKey("workload")) {
                            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("workload", String.class, null));
                        }

                        // Status and task totals for the whole page come back from one call, in a
                        // map keyed as group id, underscore, user id; for example, group 55 and
                        // user 1001 give "55_1001".
                        Map<String, WorkerStatusPojo> workerStatusMap = TaskUserWorkLoadHelper.initEnableAndWorkUserMap(rows);
                        // 对自定义列赋值
                        for (DynamicObject row : rows) {
                            Long userGroupID = row.getLong("id");
                            // Each row is one group/member pair: the row id is the group, and the
                            // member comes from the entry's user field.
                            Long userID = row.getDynamicObject("entryentity.userfield").getLong("id");
                            WorkerStatusPojo workerStatusPojo = workerStatusMap.get(userGroupID + "_" + userID);
                            if (workerStatusPojo != null) {
                                row.set("workstatus", workerStatusPojo.isPresent());
                                row.set("workload", workerStatusPojo.getTaskTotal());
                            } else {
                                row.set("workload", 0);
                            }
                        }
                        // 按账号、任务量排序
                        if (ORDER_FLAG) {
                            // The sort reorders only the rows of this fetched page, by account
                            // number and then by load, using UserWorkLoadCompare.
                            if (CollectionUtils.isNotEmpty(rows)) {
                                rows.sort(new UserWorkLoadCompare());
                            }
                            // Cleared here so that later page turns keep the provider's order
                            // until the next refresh with filters sets the flag again.
                            ORDER_FLAG = false;
                        }
                        long end = System.currentTimeMillis();
                        log.info("Optimize getData() end :{}ms, rowsSize={}", (end - begin), rows.size());
                        return rows;
                    }
                });
            }
        });

        // 处理人列表的自定义单元格
        billList.addPackageDataListener(new Consumer<PackageDataEvent>() {
            @Override
            public void accept(PackageDataEvent packageDataEvent) {
                // For the two computed columns, the displayed value is replaced with the raw value
                // set in getData; every other column keeps its normal formatting.
                Object source = packageDataEvent.getSource();
                if (source == null) {
                    return;
                }
                if (source instanceof ComboColumnDesc) {
                    String key = ((ComboColumnDesc) source).getKey();
                    if ("workstatus".equals(key)) {
                        Object workstatus = packageDataEvent.getRowData().get("workstatus");
                        packageDataEvent.setFormatValue(workstatus);
                    }
                } else if (source instanceof TextColumnDesc) {
                    String key = ((TextColumnDesc) source).getKey();
                    if ("workload".equals(key)) {
                        Object workload = packageDataEvent.getRowData().get("workload");
                        packageDataEvent.setFormatValue(workload);
                    }
                }
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change entry is read, so the switch value is taken from a single-row
        // change.
        String entryfieldchange = e.getProperty().getName();
        ChangeData[] data = e.getChangeSet();
        Object newValue = data[0].getNewValue();
        // 包含无权限的人员 事件
        if (entryfieldchange.equals(INCLUDENOPERM)) {
            // The two switches exclude each other: turning this one on clears the group-leader
            // switch before the list is rebuilt.
            Boolean isOpen = (Boolean) newValue;
            if (isOpen) {
                // 重置“我是组长”的值为false
                getModel().setValue(MINE_GROUP_LEADER, Boolean.FALSE);
            }
            // Reads the switch back from the model and passes false for isFromButton, so queryData
            // adds no managed-group restriction here, whatever the caller's identity.
            queryData(Boolean.parseBoolean(getView().getModel().getValue(INCLUDENOPERM).toString()), false, true);
        } else if (entryfieldchange.equals(MINE_GROUP_LEADER)) {
            Boolean isOpen = (Boolean) newValue;
            if (isOpen) {
                // 重置“包含无权限人员”的值为false
                getModel().setValue(INCLUDENOPERM, Boolean.FALSE);
                // 我是组长 的查询条件
                queryMineGroupLeaderData();
            } else {
                // 默认为可用全部人员
                boolean isSysAdmin = true;
                // 非sysadmin，则只允许查询其权限范围内的数据
                String identity = (String) getView().getFormShowParameter().getCustomParam("identity");
                // Turning the group-leader switch off returns to the default list; only a form
                // opened with identity sysadmin skips the managed-group filter.
                if (!"sysadmin".equals(identity)) {
                    isSysAdmin = false;
                }
                queryData(false, true, isSysAdmin);
            }
        }
    }

    /**
     * 按钮点击 事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // 转交工作台，点击确定按钮事件
        if (StringUtils.equals(source.getKey(), "btok")) {
            // btok confirms the choice of member.
            disToUser();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认为可用全部人员
        boolean isSysAdmin = true;
        // 非sysadmin，则只允许查询其权限范围内的数据
        String identity = (String) getView().getFormShowParameter().getCustomParam("identity");
        // Non-sysadmin callers never see the include-no-permission switch and get the
        // managed-group filter on the first load.
        if (!"sysadmin".equals(identity)) {
            getView().setVisible(Boolean.FALSE, new String[]{"includenoperm"});
            isSysAdmin = false;
        }
        // 是否展示我是组长
        showMineGroupLeader();
        // The first load always starts with include-no-permission off and counts as a button
        // query, so the sysadmin check applies.
        queryData(false, true, isSysAdmin);
    }

    /**
     * Hands large assignments to the modal task_allocation_progress form. It passes the member,
     * the task ids as a JSON string, the batch size and the group. The outcome arrives later in
     * closedCallBack under the action id batchAllocation, not here.
     */
    private void batchProcessing(Long userId, List<Long> taskIds, Long userGroup) {
        log.info("batchProcessing begin");
        long begin = System.currentTimeMillis();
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
        long end = System.currentTimeMillis();
        log.info("batchProcessing end :{}ms", (end - begin));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Relays whatever the progress form returned straight to this form's parent and closes
        // this form, so the parent gets the batch result through this form.
        if ("batchAllocation".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Builds the assignment-based or all-members filter list. For button queries by non-sysadmins
     * it then narrows the list to groups the current user manages. Ids of rules that failed while
     * candidates were computed collect in errRuleDyns and are reported after the refresh.
     */
    private void queryData(boolean includenoperm, boolean isFromButton, boolean isSysAdmin) {
        log.info("UserWorkLoadNewFormPlugin.queryData() begin：" +
                " includenoperm = {}, isFromButton = {}, isSysAdmin = {}", includenoperm, isFromButton, isSysAdmin);
        long begin = System.currentTimeMillis();
        List<Long> errRuleDyns = new ArrayList<>(4);
        List<QFilter> billListFilter = queryGridDataByAssign(includenoperm, errRuleDyns);
        if (isFromButton && !isSysAdmin) {
            // 超级管理员看到的，是全部处理人；非超级管理员，需进行组的管理员鉴权
            List<String> taskSscList = (List<String>) getView().getFormShowParameter().getCustomParam("sscs");
            if (taskSscList != null && taskSscList.size() > 0) {
                // Only the first entry of sscs is used to find the managed groups.
                HashSet<Long> manageGroup = UserGroupUtil.getManageGroup(taskSscList.get(0), RequestContext.get().getUserId());
                if (billListFilter != null) {
                    billListFilter.add(new QFilter("id", "in", manageGroup));
                }
            }
        }

        refreshBillList(billListFilter);
        // Warnings are shown only after the list refresh, and only when the candidate lookup
        // recorded failing rules.
        if (!errRuleDyns.isEmpty()) {
            showWarningMsg(errRuleDyns);
        }
        long end = System.currentTimeMillis();
        log.info("UserWorkLoadNewFormPlugin.queryData() end :{}ms", (end - begin));
    }

    /**
     * 查询“我是组长”条件下的数据
     */
    private void queryMineGroupLeaderData() {
        log.info("UserWorkLoadNewFormPlugin.queryMineGroupLeaderData()");
        long begin = System.currentTimeMillis();
        // The group-leader list skips the rule-based lookup, so no failed-rule warning can arise
        // on this path.
        List<QFilter> billListFilter = getAllUserByGroupLeader();
        refreshBillList(billListFilter);

        long end = System.currentTimeMillis();
        log.info("UserWorkLoadNewFormPlugin.queryMineGroupLeaderData() end :{}ms", (end - begin));
    }

    /**
     * Picks the filter set. With the switch off and exactly one task, candidates come from the
     * assignment rules. With the switch on, the list holds members of the passed centers that pass
     * the enable filters. Otherwise the default id = -1 filter stays; for example, switch off with
     * three tasks leaves the list restricted to group id -1.
     */
    private List<QFilter> queryGridDataByAssign(boolean includenoperm, List<Long> errRuleDyns) {
        List<QFilter> billListFilter = new ArrayList<>();
        billListFilter.add(new QFilter("id", "=", -1L));
        List<Long> taskidList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("taskdis");

        if (!includenoperm && taskidList.size() == 1) {
            billListFilter = getDisUserAndUserGroupIDSByAssign(errRuleDyns);
        } else if (includenoperm) {
            billListFilter = getAllUserInGroup();
        }
        return billListFilter;
    }

    /**
     * 任务分配工作台，处理人列表查询：按任务进行分配
     */
    public List<QFilter> getDisUserAndUserGroupIDSByAssign(List<Long> errRuleDyns) {
        List<String> taskSscList = (List<String>) this.getView().getFormShowParameter().getCustomParam("sscs");
        List<Long> taskIdList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("taskdis");
        List<String> taskTypeBillTypeList = (List<String>) this.getView().getFormShowParameter().getCustomParam("taskdisParameters");

        Map<Long, Integer> groupId2Priority;
        // The enableDisRebuild task parameter chooses between two rule evaluators. Only the string
        // "true" selects the first one, which takes the isRectification flag (false when not
        // passed) instead of the orgIDList parameter.
        if ("true".equals(TaskParamHelper.getTaskParamByName("enableDisRebuild"))) {
            boolean isRectification = false;
            Object rectify = this.getView().getFormShowParameter().getCustomParam("isRectification");
            if (rectify != null) {
                isRectification = (Boolean) rectify;
            }
            groupId2Priority = TaskUserWorkLoadHelper.buildHandleGroupMapByAssignNew(errRuleDyns, taskSscList,
                    taskIdList, taskTypeBillTypeList, isRectification);
        } else {
            List<String> orgIdList = (List<String>) this.getView().getFormShowParameter().getCustomParam("orgIDList");
            groupId2Priority = TaskUserWorkLoadHelper.buildHandleGroupMapByAssign(errRuleDyns, orgIdList,
                    taskSscList, taskIdList, taskTypeBillTypeList);
        }
        // Only the group ids are kept; the priorities held as map values are dropped.
        return addUserGroupMembers(new ArrayList<>(groupId2Priority.keySet()));
    }

    /**
     * 包含无权处理人，处理人列表查询
     */
    private List<QFilter> getAllUserInGroup() {
        List<String> taskSscList = (List<String>) this.getView().getFormShowParameter().getCustomParam("sscs");
        // Here the center filter is built on orgfield, while the group-leader query filters
        // createorg directly.
        QFilter sscQFilter = TaskUserWorkLoadHelper.buildSscQfilterBySscidList("orgfield", taskSscList);
        QFilter enableUserQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");
        // An empty meta name gives the enable filter on the group itself rather than on the
        // member's user field.
        QFilter enableUserGroupQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("");
        List<QFilter> filters = new ArrayList<>();
        filters.add(sscQFilter);
        filters.add(enableUserQF);
        filters.add(enableUserGroupQF);
        return filters;
    }

    /**
     * 我是组长，处理人列表查询
     */
    private List<QFilter> getAllUserByGroupLeader() {
        List<String> taskSscList = (List<String>) this.getView().getFormShowParameter().getCustomParam("sscs");
        // Only the first center in sscs is used, and it must parse as a long for the createorg
        // filter.
        String sscId = taskSscList.get(0);
        Long currUserId = RequestContext.get().getCurrUserId();
        //组织条件
        QFilter sscQFilter = new QFilter("createorg", "=", Long.valueOf(sscId));
        //启用、禁用人员
        QFilter enableUserQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");
        //启用、禁用用户组
        QFilter enableUserGroupQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("");
        //我是组长，用户组条件
        Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(sscId, String.valueOf(currUserId));
        // Restricts the rows to the groups the current user leads in that center.
        QFilter manageGroupQF = new QFilter("id", "in", manageGroupSet);

        List<QFilter> filters = new ArrayList<>();
        filters.add(sscQFilter);
        filters.add(enableUserQF);
        filters.add(enableUserGroupQF);
        filters.add(manageGroupQF);
        return filters;
    }

    /**
     * 刷新处理人列表
     *
     * @param qFilter
     */
    private void refreshBillList(List<QFilter> qFilter) {
        BillList billList = getView().getControl("billlistap");
        // A null filter list skips the filter and the ordering, but the list is still refreshed
        // and its selection cleared, so no row stays selected from the previous list.
        if (qFilter != null) {
            log.info("refreshBillList qFilter = {}", JSONObject.toJSONString(qFilter));
            FilterParameter filterParameter = new FilterParameter(qFilter, null);
            billList.setQueryFilterParameter(filterParameter);
            // 分页之前进行排序，按账号正序排序
            billList.setOrderBy("number asc");

            // Asks the next getData call to also sort the fetched page in memory by number and
            // workload.
            ORDER_FLAG = true;
        }
        billList.refresh();
        billList.clearSelection();

    }

    /**
     * 显示警告信息
     *
     * @param errRuleDyns
     */
    private void showWarningMsg(List<Long> errRuleDyns) {
        log.info("UserWorkLoadNewFormPlugin.showWarningMsg begin");
        long begin = System.currentTimeMillis();
        QFilter[] qFilters = new QFilter[1];
        // Looks up the codes of the failing rules in task_disrule; each code is followed by the 、
        // separator, including the last.
        qFilters[0] = new QFilter("id", "in", errRuleDyns);
        DynamicObjectCollection dyns = QueryServiceHelper.query("task_disrule", "number", qFilters);
        StringBuilder numbers = new StringBuilder();
        for (DynamicObject dyo : dyns) {
            numbers.append(dyo.get("number")).append("、");
        }
        StringBuilder warningMsg = new StringBuilder();
        // The joined codes fill the %1$s slot of the localized message.
        warningMsg.append(String.format(ResManager.loadKDString("获取可分配人员时，部分任务分配" +
                "规则执行出错，规则编码为：%1$s。", "UserWorkLoadNewFormPlugin_1", "ssc-task-formplugin"
                , new Object[0]), numbers));
        this.getView().showTipNotification(warningMsg.toString());
        long end = System.currentTimeMillis();
        log.info("UserWorkLoadNewFormPlugin.showWarningMsg() end :{}ms", (end - begin));
    }

    /**
     * 根据配置展示“我是组长”
     * 1.开启共享作业选项；
     * 2.当前用户为组长角色
     */
    private void showMineGroupLeader() {
        // Resets the group-leader switch to false on every load. It shows the switch only when the
        // first center has the team-leader option on and the current user manages at least one
        // group there; otherwise the switch is hidden.
        List<String> taskSscList = (List<String>) this.getView().getFormShowParameter().getCustomParam("sscs");
        String sscId = taskSscList.get(0);
        Long currUserId = RequestContext.get().getCurrUserId();
        // 重置状态为false
        getModel().setValue(MINE_GROUP_LEADER, Boolean.FALSE);
        if (TeamLeaderApi.isOpenTeamleader(String.valueOf(sscId))) {
            // 判断当前用户是否为组长
            Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(sscId, String.valueOf(currUserId));

            if (CollectionUtils.isNotEmpty(manageGroupSet)) {
                // 显示我是组长
                getView().setVisible(Boolean.TRUE, new String[]{MINE_GROUP_LEADER});
                return;
            }
        }
        //  不显示我是组长
        getView().setVisible(Boolean.FALSE, new String[]{MINE_GROUP_LEADER});
    }

    /**
     * 处理人列表默认数据筛选
     *
     * @param userGroupIDList
     * @return
     */
    private List<QFilter> addUserGroupMembers(List<Long> userGroupIDList) {
        // Always returns four filters: group id membership, the group's enable field, the enable
        // filter on the member's user field, and the entry's usestatus equal to '1'. A fifth
        // filter drops robots only when the caller passed isexceptrebots as true.
        List<QFilter> filters = new ArrayList<>();
        QFilter userGroupFilter = new QFilter("id", "in", userGroupIDList);
        QFilter userGroupEnable = new QFilter("enable", "=", EnableStatusEnum.Enable.getValue());
        filters.add(userGroupFilter);
        filters.add(userGroupEnable);

        //启用、禁用人员
        QFilter enableQF = CommonFilterUtil.getEnableMetaQFilterByMetaName("entryentity.userfield");
        QFilter userEnabled = new QFilter("entryentity.usestatus", "=", '1');
        filters.add(enableQF);
        filters.add(userEnabled);

        // 根据屏蔽机器人参数实现机器人数据过滤
        boolean isExceptRebots = false;
        // A null view or a missing parameter both leave robots in the list.
        IFormView view = this.getView();
        if (view != null) {
            Object isexceptrebots = view.getFormShowParameter().getCustomParam("isexceptrebots");
            isExceptRebots = isexceptrebots != null && (Boolean) isexceptrebots;
        }
        if (isExceptRebots) {
            QFilter exceptRebotsFilter = new QFilter("isrobots", "!=", "1");
            filters.add(exceptRebotsFilter);
        }
        return filters;
    }

    /**
     * Orders rows by the number string, then by workload read as an int. For example, two rows
     * numbered "A01" with loads 3 and 5 put the load-3 row first, while "A01" sorts before "A02"
     * regardless of load.
     */
    private static class UserWorkLoadCompare implements Comparator<DynamicObject> {
        @Override
        public int compare(DynamicObject o1, DynamicObject o2) {
            String firstSort = "number";
            String secondSort = "workload";
            if (o1.getString(firstSort).compareTo(o2.getString(firstSort)) == 0) {
                return Integer.compare(o1.getInt(secondSort), o2.getInt(secondSort));
            }
            return o1.getString(firstSort).compareTo(o2.getString(firstSort));
        }
    }

    /**
     * 任务处理
     */
    private void disToUser() {
        // Needs exactly one selected row. The row gives the group key and the member-entry key,
        // which are read back from task_usergroup to get the member's user id.
        log.info("disToUser begin");
        long begin = System.currentTimeMillis();
        BillList billList = ((BillList) this.getControl("billlistap"));
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        if (selectRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一位任务分配人员。", "UserWorkLoadNewFormPlugin_3", "ssc-task-formplugin", new Object[0]));
            return;
        }
        ListSelectedRow row = selectRows.get(0);
        // 用户组
        Long userGroup = (Long) row.getPrimaryKeyValue();
        // 成员Id
        Long entryId = (Long) row.getEntryPrimaryKeyValue();
        QFilter filter1 = new QFilter("id", "=", userGroup);
        QFilter filter2 = new QFilter("entryentity.id", "=", entryId);
        // Both keys must match the same record, so an entry that is no longer in that group gives
        // the not-found message.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_usergroup", "id,entryentity.userfield", new QFilter[]{filter1, filter2});
        if (dynamicObject == null) {
            getView().showMessage(ResManager.loadKDString("用户ID不存在。", "UserWorkLoadNewFormPlugin_4", "ssc-task-formplugin", new Object[0]));
            return;
        }
        Long userID = dynamicObject.getLong("entryentity.userfield");
        String parentFormId = getView().getFormShowParameter().getParentFormId();

        // 质量检测分配之后，返回任务人和用户组
        if (qualityPages.contains(parentFormId)) {
            // task_quality_docheck gets only the user id, while task_doqualitymanagement gets
            // "userId_groupId", for example "1001_55"; no tasks are assigned for either page.
            if ("task_quality_docheck".equals(parentFormId)) {
                getView().returnDataToParent(userID);
            } else {
                getView().returnDataToParent(userID + "_" + userGroup);
            }
            getView().close();
            return;
        }

        List<Long> taskIDs = (List<Long>) getView().getFormShowParameter().getCustomParam("taskdis");
        // The taskdis parameter must be present; an empty list stops here with a message.
        if (taskIDs.isEmpty()) {
            getView().showMessage(ResManager.loadKDString("未获取到任务ID。", "UserWorkLoadNewFormPlugin_5", "ssc-task-formplugin", new Object[0]));
            return;
        }

        int taskSize = taskIDs.size();

        // 包含无权处理人员开关是否打开
        Boolean includeNoPermOpen = (Boolean) getModel().getValue(INCLUDENOPERM);
        // 我是组长开关是否打开
        Boolean mineGroupLeaderOpen = (Boolean) getModel().getValue(MINE_GROUP_LEADER);
        // 没有开启 “包含无权处理人员”/“我是组长” 情况下，按任务分配单条数据处理时，校验分配人是否为自己
        if (taskSize == 1 && !includeNoPermOpen && !mineGroupLeaderOpen) {
            // The self-approval check runs only for a single task with both switches off; the
            // unboxing above needs both switch values to be non-null.
            boolean success = this.checkApplier(taskIDs.get(0), userID);
            if (!success) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许自提自审。", "UserWorkLoadNewFormPlugin_6", "ssc-task-formplugin", new Object[0]));
                return;
            }
        }

        // For example, 19 tasks are assigned in this request, while 20 or more go through the
        // progress form.
        if (taskSize < BATCH_COUNT) {
            disTaskWithUserId(userID, taskIDs, getView(), false, userGroup);
        } else {
            batchProcessing(userID, taskIDs, userGroup);
        }
        long end = System.currentTimeMillis();
        log.info("disToUser end :{}ms", (end - begin));
    }

    /**
     * true : 允许分配；false：不允许分配
     *
     * @param taskId
     * @param userId
     * @return
     */
    private boolean checkApplier(Long taskId, Long userId) {
        // Tasks that are not found, or that have a positive quality sample library id, are always
        // allowed. Otherwise the task's bill type decides: allowanyapplier permits anyone, and
        // without it the chosen user must differ from the task creator.
        DynamicObject task = QueryServiceHelper.queryOne("task_task", "creator.id,billtype.id,qualitysamplelibrary.id"
                , (new QFilter("id", "=", taskId)).toArray());
        if (task != null && task.getLong("qualitysamplelibrary.id") <= 0L) {
            DynamicObject billType = QueryServiceHelper.queryOne("task_taskbill", "allowanyapplier"
                    , (new QFilter("id", "=", task.getLong("billtype.id"))).toArray());
            // For example, picking creator 1001 as assignee on a bill type without allowanyapplier
            // returns false.
            return billType.getBoolean("allowanyapplier") || !userId.equals(task.getLong("creator.id"));
        } else {
            return true;
        }
    }

    /**
     * 任务分配
     *
     * @param userId             用户id
     * @param taskIds            任务id
     * @param view               视图
     * @param isBatchProcessing  是否批量处理
     * @param userGroup          用户组id
     */
    public void disTaskWithUserId(final Long userId, final List<Long> taskIds, final IFormView view
            , boolean isBatchProcessing, final Long userGroup) {
        log.info("disTaskWithUserId begin");
        long begin = System.currentTimeMillis();
        StringBuilder errorMsg = new StringBuilder();
        // Only the operation value admin_redistribution marks this call as a redistribution.
        boolean isRedistribute = "admin_redistribution".equals(view.getFormShowParameter().getCustomParam(
                "operation"));
        Map<Long, Integer> task2Index = (Map) view.getFormShowParameter().getCustomParam(
                "task2Index");
        // The error buffer is passed in so the helper can append to it; task2Index is passed
        // through as given, null included.
        List<Long> successIds = DisTaskWithUserIdHelper.disTaskNew(userId, taskIds, errorMsg, userGroup
                , isRedistribute, task2Index);
        // With isBatchProcessing true, nothing is returned to the parent and the view stays open,
        // so the caller must report the outcome itself.
        if (!isBatchProcessing) {
            Map<String, Object> returnDataMap = new HashMap<>(8);
            int totalTaskCount = taskIds.size();
            int totalSuccessCount = successIds.size();
            returnDataMap.put("totalTaskCount", totalTaskCount);
            returnDataMap.put("totalSuccessCount", totalSuccessCount);
            // 生成摘要
            String digest = createTipDigest(totalTaskCount, totalSuccessCount);
            returnDataMap.put("digest", digest);
            if (StringUtils.isNotBlank(errorMsg)) {
                // Drops the last character of the accumulated error text before returning it.
                errorMsg.deleteCharAt(errorMsg.length() - 1);
                returnDataMap.put("errorMsg", errorMsg.toString());
            }
            // The parent receives a JSON string with totalTaskCount, totalSuccessCount and digest,
            // plus errorMsg when the error text is not blank.
            String jsonString = JSON.toJSONString(returnDataMap);
            log.info(jsonString);
            this.getView().returnDataToParent(jsonString);
            // close
            this.getView().close();
            long end = System.currentTimeMillis();
            log.info("disTaskWithUserId end :{}ms", (end - begin));
        }
    }

    /**
     * 生成摘要
     *
     * @param totalTaskCount    任务总数
     * @param totalSuccessCount 成功数量
     * @return 生成摘要文本信息
     */
    public String createTipDigest(final Integer totalTaskCount, final Integer totalSuccessCount) {

        String digest;
        digest = ResManager.loadKDString("共%1$s条任务，分配成功%2$s条，失败%3$s条。"
                , "UserWorkLoadNewFormPlugin_7", "ssc-task-formplugin", new Object[0]);
        // Failures are derived as total minus successes; for example, 5 tasks with 3 successes
        // fill the three slots with 5, 3 and 2.
        digest = String.format(digest, totalTaskCount
                , totalSuccessCount, totalTaskCount - totalSuccessCount);
        return digest;
    }
}
