/*
 * Drives a report page with share-center-scoped filters, an export permission check and drill-down
 * from a bill number to the task approval form. On the first filter-container init it picks a
 * default share center and caches its id under "rptReductionAccountSSC". It then narrows the
 * bill-type and org combo lists to that center; each search click rebuilds those lists for the
 * selected center. When the search was triggered by the share center itself, every filter item
 * except share center and completion time is dropped. The cached center id is the state shared
 * across methods: export permission and the org F7 selector both read it.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.ExportExcel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.business.task.OrgF7ViewShowHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.TaskApprevalHelper;
import kd.ssc.task.formplugin.util.SscUtil;

/**
 * Also acts as the hyperlink listener for the report list, so bill-number clicks arrive in
 * hyperLinkClick.
 */
public class RptReductionAccountFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Columns read from task_taskhistory in getTaskHistoryData; openVoucherDialog reads id,
     * tasktypeid, billtype, billid, bizdata_tag and other fields from that row, so any field it
     * reads must be listed here.
     */
    private static final String FIELD_TASKHISTORY =
            "id,sscid,billtype,billtype.isembed,billtype.isstoredindb,oprt,"
            + "billid,pooltype,state,subject,tasktypeid,bizdata_tag,qualitystate,"
            + "apprevalmessage,imagenumber,billnumber,innermsg,sourcetaskid";

    /**
     * Captured in filterContainerInit; beforeQuery and filterContainerSearchClick return at once
     * while this is null or empty, so they do nothing before the filter container is initialised.
     */
    private List<FilterColumn> m_CommonFilters = null;

    /**
     * Wrapped by CacheKey.getSSCKey and stored in the page cache once defaults are applied, so
     * filterContainerInit sets defaults only on the first init of the page.
     */
    private static final String KEY_RPTREDUCTION_FIRSTROAD = "rptReductionFirstRoad";


    /**
     * Rebuilds the task-type and org combo lists from the share-center item of the query filter;
     * when the query has no sharecenter.id item, neither list is reset.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        if (m_CommonFilters == null || m_CommonFilters.size() == 0) {
            return;
        }

        for (FilterColumn filterColumn : m_CommonFilters) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if ("tasktype".equalsIgnoreCase(fieldName)) {
                // 任务类型过滤
                FilterInfo oFilterInfo = queryParam.getFilter();
                FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                if (oItemInfo != null) {
                    String comType = oItemInfo.getCompareType();
                    Object sscFilterValue = oItemInfo.getValue();
                    // The share-center item's compare type is reused, so a multi-valued center
                    // filter carries its operator over to orgfield.id; task types are further
                    // limited to qualityjudge "0".
                    QFilter idFilter = new QFilter("orgfield.id", comType, sscFilterValue);
                    QFilter judgeFilter = new QFilter("qualityjudge", "=", "0");
                    CommonFilterUtil.resetComboItems(getPageCache(), "rptTaskQualityTaskType", commonFilterColumn, "task_tasktype", idFilter.and(judgeFilter), sscFilterValue, false);
                }
            } else if ("org".equalsIgnoreCase(fieldName)) {
                // 组织过滤
                FilterInfo oFilterInfo = queryParam.getFilter();
                FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                if (oItemInfo != null) {
                    Object sscFilterValue = oItemInfo.getValue();
                    QFilter filter;
                    // For a list of centers the first center's deputed-org filter is combined with
                    // or for each further center, e.g. [A, B] gives filter(A) or filter(B); a
                    // single value uses its own filter directly.
                    if (sscFilterValue instanceof List) {
                        List<Long> sscValues = (List<Long>) sscFilterValue;
                        filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptTaskQualityOrgFilter", sscValues.get(0));
                        for (int i = 1; i < sscValues.size(); i++) {
                            filter.or(CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptTaskQualityOrgFilter", sscValues.get(i)));
                        }
                    } else {
                        filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptTaskQualityOrgFilter", sscFilterValue);
                    }
                    CommonFilterUtil.resetComboItems(getPageCache(), "rptTaskQualityOrg", commonFilterColumn, "bos_org", filter, sscFilterValue, false);
                }
            }
        }
    }


    /**
     * Only Excel export is checked; other operations pass straight through after the superclass
     * call.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof ExportExcel) {
            // Relies on filterContainerInit or a share-center search having cached the center id;
            // permission is checked against that center, not against the rows shown.
            Long sscId = Long.parseLong(getPageCache().get("rptReductionAccountSSC"));
            Long userId = RequestContext.get().getCurrUserId();
            String appId = getView().getFormShowParameter().getAppId();
            // A blank app id from the show parameter falls back to "ssc" for the permission
            // lookup.
            if (StringUtils.isBlank(appId)) {
                appId = "ssc";
            }
            int isPermission = PermissionServiceHelper.checkPermission(userId, sscId, "12", appId, "task_reductionaccount", "4730fc9f000004ae");
            // Any result other than 1 is treated as no permission: an error is shown and the
            // export is cancelled.
            if (isPermission != 1) {
                getView().showErrorNotification(ResManager.loadKDString("您没有“核减金额统计表”的“导出”的权限。", "RptReductionAccountFormPlugin_4", "ssc-task-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The report list control key must be "reportlistap" for the hyperlink listener to attach.
        ReportList reportList = (ReportList) this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected void filterContainerInit(final FilterContainerInitEvent contInitEvent, final ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // Starts at "-1" and is only replaced when the sharecenter column is handled, so the
        // bill-type and org branches below use the chosen center only if that column comes earlier
        // in the list.
        String sscid = "-1";
        this.m_CommonFilters = contInitEvent.getCommonFilterColumns();
        if (this.getPageCache().get(CacheKey.getSSCKey(KEY_RPTREDUCTION_FIRSTROAD)) == null) {
            for (FilterColumn filterColumn : m_CommonFilters) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if ("sharecenter".equalsIgnoreCase(fieldName)) {
                    List<ComboItem> sscItems = commonFilterColumn.getComboItems();
                    Long orgId = RequestContext.get().getOrgId();
                    // TaskRptHelper.getDefSscId derives the default from the center combo items
                    // and the current org.
                    sscid = TaskRptHelper.getDefSscId(sscItems, orgId);

                    commonFilterColumn.setDefaultValue(sscid);
                    commonFilterColumn.setDefValue(sscid);
                    // The center is made mandatory because every other filter list and the export
                    // check depend on it.
                    commonFilterColumn.setMustInput(true);
                    // Marks defaults as applied and caches the center id for export and the F7
                    // selector.
                    this.getPageCache().put(CacheKey.getSSCKey(KEY_RPTREDUCTION_FIRSTROAD), "true");
                    this.getPageCache().put("rptReductionAccountSSC", sscid);
                } else if ("completetime".equalsIgnoreCase(fieldName)) {
                    filterColumn.setDefaultValue("63");
                } else if ("billtypename".equalsIgnoreCase(fieldName) && kd.bos.config.client.util.StringUtils.isNotEmpty(sscid)) {
                    // Task bills are limited to the chosen center and, when getBillType finds any,
                    // to bills bound to the three expense forms; with no match only the center
                    // restriction applies.
                    QFilter filter = new QFilter("ssccenter.id", "=", Long.valueOf(sscid));
                    QFilter filterBillTypeId = getBillType(Arrays.asList("er_dailyloanbill", "er_dailyreimbursebill", "er_tripreimbursebill"));
                    if (filterBillTypeId != null) {
                        filter = filter.and(filterBillTypeId);
                    }
                    CommonFilterUtil.resetComboItems(getPageCache(), "rptReductionAccountBillType", commonFilterColumn, "task_taskbill", filter, sscid, false);
                } else if ("org".equalsIgnoreCase(fieldName) && kd.bos.config.client.util.StringUtils.isNotEmpty(sscid)) {
                    // Org choices are limited to orgs deputed to the chosen center, built through
                    // the page cache under the given key.
                    QFilter filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptReductionAccountOrgFilter", sscid);
                    CommonFilterUtil.resetComboItems(getPageCache(), "rptReductionAccountOrg", commonFilterColumn, "bos_org", filter, sscid, false);
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        if (m_CommonFilters == null || m_CommonFilters.size() == 0) {
            return;
        }

        List<String> nullFieldValues = Arrays.asList("org.id", "billtypename.id");
        // The helper returns the selected share-center value; the org and bill-type field ids are
        // passed to it as the fields it handles when the center is switched.
        Object sscId = CommonFilterUtil.handleCommonFilterNullWhenClickSwitchSSC(args, "sharecenter.id", nullFieldValues);
        for (FilterColumn filterColumn : m_CommonFilters) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            if ("billtypename".equalsIgnoreCase(fieldName)) { // 单据类型
                // Bill types are rebuilt only for a non-null, non-empty center; sscId + "" turns
                // the value into a string so it can be parsed as a long.
                if (sscId != null && !sscId.equals("")) {
                    QFilter filter = new QFilter("ssccenter.id", "=", Long.valueOf(sscId + ""));
                    QFilter filterBillTypeId = getBillType(Arrays.asList("er_dailyloanbill", "er_dailyreimbursebill", "er_tripreimbursebill"));
                    if (filterBillTypeId != null) {
                        filter = filter.and(filterBillTypeId);
                    }

                    CommonFilterUtil.resetComboItems(getPageCache(), "rptReductionAccountBillType", commonFilterColumn, "task_taskbill", filter, sscId, false);
                }
            } else if ("org".equalsIgnoreCase(fieldName)) {
                // Unlike the bill-type branch, this only checks for null before rebuilding the org
                // list.
                if (sscId != null) {
                    QFilter filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(getPageCache(), "rptReductionAccountOrgFilter", sscId);
                    CommonFilterUtil.resetComboItems(getPageCache(), "rptReductionAccountOrg", commonFilterColumn, "bos_org", filter, sscId, false);
                }
            }
        }

        // 切换共享中心时,只保留共享中心和完成时间过滤项
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Only a search fired from the share-center field resets the cache and drops items;
        // searches from other fields keep all filter items.
        if ("sharecenter.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            // Caches the newly chosen center so the export check and F7 selector follow the
            // switch.
            this.getPageCache().put("rptReductionAccountSSC", sscId.toString());
            List<FilterItemInfo> filterItems = this.getQueryParam().getFilter().getFilterItems();
            Iterator<FilterItemInfo> iterator = filterItems.iterator();
            // Removal goes through the iterator so the list can shrink during the walk, e.g. items
            // sharecenter.id, completetime, org.id leave only the first two.
            while (iterator.hasNext()) {
                FilterItemInfo next = iterator.next();
                if (!"sharecenter.id".equals(next.getPropName()) && !"completetime".equals(next.getPropName())) {
                    iterator.remove();
                }
            }

        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Only the org.id selector is restricted, and only when a center id has been cached.
        String name = args.getFieldName();
        String sscIDStr = this.getPageCache().get("rptReductionAccountSSC");
        if (kd.bos.config.client.util.StringUtils.isNotEmpty(sscIDStr) && "org.id".equals(name)) {
            OrgF7ViewShowHelper.beforeFilterContainerF7(args, Long.parseLong(sscIDStr));
        }
    }


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        DynamicObject selectData = hyperLinkClickEvent.getRowData();
        // A click without row data shows a tip and stops.
        if (selectData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要查看的数据。", "RptReductionAccountFormPlugin_0", "ssc-task-formplugin"));
            return;
        }
        // 单据编号
        if ("billno".equalsIgnoreCase(fieldName)) {
            // 任务ID
            String taskid = selectData.getString("taskid");
            // An empty task id stops the drill-down with an error instead of querying task
            // history.
            if (kd.bos.config.client.util.StringUtils.isEmpty(taskid)) {
                this.getView().showErrorNotification(ResManager.loadKDString("在共享任务池中未查询到您选择的任务。", "RptReductionAccountFormPlugin_1", "ssc-task-formplugin"));
                return;
            }
            // 根据ID获取处理任务数据
            DynamicObject dyTask = this.getTaskHistoryData(Long.valueOf(taskid));
            // 操作编码
            String operationnumber = dyTask.getString("oprt");
            // 任务单据类型ID
            long billtypeid = dyTask.getLong("billtype");
            // 原任务ID
            long sourcetaskid = dyTask.getLong("sourcetaskid");
            // 根据任务数据获得绑定的业务单据类型和业务单据
            DynamicObject dyTaskBill = this.getTaskBillData(billtypeid);
            if (dyTaskBill == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("未查询到您选择的数据业务单据。", "RptReductionAccountFormPlugin_2", "ssc-task-formplugin"));
                return;
            }
            String billType = dyTaskBill.getString("bindbill.number");
            String bindform = dyTaskBill.getString("bindform.number");
            // 打开任务
            String poolType = "2";
            this.openVoucherDialog(dyTask, billType, bindform, operationnumber, poolType, sourcetaskid);
        }

    }

    /**
     * 获取单条任务历史数据
     */
    private DynamicObject getTaskHistoryData(Long pkid) {
        QFilter filter = new QFilter("id", "=", pkid);
        // The billtype.isembed column comes through the reference, so openVoucherDialog can read
        // it from this same row.
        return QueryServiceHelper.queryOne("task_taskhistory", FIELD_TASKHISTORY, new QFilter[]{filter});
    }


    /**
     * 获取业务单据类型和业务单据数据
     */
    private DynamicObject getTaskBillData(long billid) {
        // Called with the task's billtype id, so this looks up the task bill by primary key.
        QFilter filter = new QFilter("id", "=", billid);
        // Only the bound bill and bound form numbers are fetched, which hyperLinkClick passes on
        // as billnumber and bindform.
        return QueryServiceHelper.queryOne("task_taskbill", "bindbill.number,bindform.number", new QFilter[]{filter});
    }

    /**
     * Opens the form returned by TaskApprevalHelper.getApproveFormId in a new main tab, in view
     * status, passing task and bill fields as custom parameters.
     */
    private void openVoucherDialog(DynamicObject task, String billType, String bindform, String operationnumber, String poolType, long sourcetaskid) {
        FormShowParameter parameEdit = new FormShowParameter();
        String approveFormId = TaskApprevalHelper.getApproveFormId();
        Object bizdata_tag = task.get("bizdata_tag");
        String bizdata = null;
        // bizdata stays null when the tag is null or empty, so the form receives null rather than
        // an empty string.
        if (bizdata_tag != null) {
            String bizdata_tagStr = bizdata_tag.toString();
            if (!kd.bos.config.client.util.StringUtils.isEmpty(bizdata_tagStr)) {
                bizdata = bizdata_tagStr;
            }
        }
        parameEdit.setFormId(approveFormId);
        parameEdit.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameEdit.getOpenStyle().setTargetKey("_submaintab_");
        parameEdit.setStatus(OperationStatus.VIEW);

        parameEdit.setCustomParam("taskid", task.getLong("id"));
        // Cast straight to Long, so the stored tasktypeid must already be a Long or null.
        parameEdit.setCustomParam("tasktypeid", (Long) task.get("tasktypeid"));
        parameEdit.setCustomParam("billtypeid", task.getLong("billtype"));
        parameEdit.setCustomParam("billid", task.getString("billid"));
        parameEdit.setCustomParam("bizdata", bizdata);
        parameEdit.setCustomParam("apprevalmessage", task.getString("apprevalmessage"));
        parameEdit.setCustomParam("innermsg", task.getString("innermsg"));
        parameEdit.setCustomParam("state", task.getString("state"));
        parameEdit.setCustomParam("billnumber", billType);
        parameEdit.setCustomParam("bindform", bindform);
        parameEdit.setCustomParam("operationnumber", operationnumber);
        parameEdit.setCustomParam("pooltype-mytask", poolType);
        parameEdit.setCustomParam("pooltype", poolType);
        parameEdit.setCustomParam("sourcetaskid", sourcetaskid);
        parameEdit.setCustomParam("isembed", task.getBoolean("billtype.isembed"));
        parameEdit.setCustomParam("imageNumber", task.getString("imagenumber"));
        parameEdit.setCustomParam("sscid", task.getString("sscid"));
        parameEdit.setCustomParam("sourcebillnumber", task.getString("billnumber"));
        this.getView().showForm(parameEdit);
    }

    /**
     * Maps form numbers to bos_formmeta ids, then finds task bills whose bindbill is one of those
     * ids, and returns an id-in filter on task_taskbill. Returns null when either step finds
     * nothing, and callers then skip the extra restriction. For example, if the numbers match two
     * form metas and one task bill binds one of them, the result is id in {that bill's id}.
     */
    public static QFilter getBillType(List<String> formNumbers) {
        // 根据表单编码获取表单ID
        Set<String> formIds = new HashSet<String>(16);
        QFilter filterNumber = new QFilter("number", "in", formNumbers);
        // try-with-resources closes the data set even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("RptReductionAccountFormPlugin.getVourcherIds", "bos_formmeta", "id", new QFilter[]{filterNumber}, null)) {
            Iterator<Row> rows = ds.iterator();
            Row data = null;
            String id = null;
            while (rows != null && rows.hasNext()) {
                data = rows.next();
                id = data.getString("id");
                formIds.add(id);
            }
        }

        // 绑定这些表单的任务单据类型加入过滤条件中
        if (formIds == null || formIds.size() == 0) {
            return null;
        }
        Set<Long> billTypeIds = new HashSet<Long>(16);
        QFilter filterForm = new QFilter("bindbill", "in", formIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("RptReductionAccountFormPlugin.getBillTypeIds", "task_taskbill", "id,bindbill", new QFilter[]{filterForm}, null)) {
            Iterator<Row> rows = ds.iterator();
            Row data = null;
            String id = null;
            while (rows != null && rows.hasNext()) {
                data = rows.next();
                id = data.getString("id");
                // Blank ids are skipped so Long.valueOf does not receive an empty string.
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(id)) {
                    // 单据主键
                    billTypeIds.add(Long.valueOf(id));
                }
            }
        }
        if (billTypeIds == null || billTypeIds.size() == 0) {
            return null;
        }
        return new QFilter("id", "in", billTypeIds);
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // The menu opens only if the current user holds permission on at least one share center
        // for this report in the form's app.
        Long userDd = RequestContext.get().getCurrUserId();    // 操作人ID
        FormShowParameter parameter = e.getFormShowParameter();
        String appId = parameter.getAppId();
        List<Long> allPerm_SSCID = SscUtil.getAllPermSSC(userDd, "task_reductionaccount", appId);
        if (allPerm_SSCID.size() == 0) {
            // With no permitted center the form is not opened and the cancel message is shown
            // instead.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "RptReductionAccountFormPlugin_3", "ssc-task-formplugin"));
        }
    }
}
