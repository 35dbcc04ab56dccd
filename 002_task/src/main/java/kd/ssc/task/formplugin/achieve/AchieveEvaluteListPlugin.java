/*
 * A list page for performance evaluation reports. It checks the license before opening and hides
 * toolbar items according to the "reportType" custom parameter. It adds a filter by applicant or
 * by assessment dimension, and fills a "nextauditor" column for each loaded page. After a
 * successful "addnew" it opens a modal period chooser and refreshes the list when that form
 * closes. getReportType turns report names into dimension codes, and both setFilter and
 * afterDoOperation use it, so those two methods always agree on the code.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.formplugin.util.AchieveUtil;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * 列表插件：ssc_achieveevalute
 */
public class AchieveEvaluteListPlugin extends AbstractListPlugin  {
    /**
     * Toolbar item keys that beforeItemClick blocks unless the entity's numbering rule is usable;
     * other items pass through unchecked.
     */
    private static final Set<String> operations = new HashSet<String>(5);

    private static final String OP_ADDNEW = "addnew";

    private static final String SSC_CHOOSEPLANPERIOD = "ssc_chooseplanperiod";

    static {
        operations.addAll(Arrays.asList("tbladdnew", "tblsubmit", "tblunsubm", "tblaudit", "tblunaudit"));
    }

    /**
     *    打开动态表单前进行合法性校验
     * @param e preOpenFormEventArgs
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The license check for the ssc_achieveevalute entity runs before the list form opens, so
        // the page can be stopped before any data binding.
        SscLicenseUtil.checkGroupLicense5_0(e, "ssc_achieveevalute");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // This reads the raw parameter, not the code mapped by getReportType, so it compares
        // names. When the parameter is absent, the first test fails and the second passes, so only
        // tblrecscore is hidden.
        String reportType = (String)this.getView().getFormShowParameter().getCustomParams().get("reportType");
        //“我的绩效报告”不显示新增、审核、反审核、删除；仅 userReport 显示 tblrecscore
        if ("myReport".equals(reportType)) {
            this.getView().setVisible(false,"tbladdnew","tblaudit","tblunaud","tbldel");
        }
        if (!"userReport".equals(reportType)) {
            this.getView().setVisible(false,"tblrecscore");
        }
    }

    /**
     * 不使用新版过滤面板
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {

        args.setNewFilter(false);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so each page of rows (start, limit) is loaded first and then
        // enriched. The primary keys are collected as strings so that a single batch lookup can
        // fill the next auditor for the whole page.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection collection =  super.getData(start, limit);
                List<String> ids = new ArrayList<>();
                collection.forEach(v->ids.add(String.valueOf(v.getPkValue())));
                // An empty page skips the workflow lookup entirely.
                if (ids.size()>0){
                    setNextAuditor(collection,ids);
                }
                return collection;
            }
        });

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on the "_toolbar_" container is what routes toolbar clicks into
        // beforeItemClick.
        this.addItemClickListeners("_toolbar_");

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only keys in operations are checked. When AchieveUtil.codeRule returns false, a
        // localized error is shown and the click is cancelled, so the operation never runs.
        if (operations.contains(itemKey) && !AchieveUtil.codeRule("ssc_achieveevalute")) {
            this.getView().showErrorNotification(ResManager.loadKDString("未配置或已禁用绩效报告编码规则，请启用编码规则后重试。", "AchieveEvaluteListPlugin_0",
                    "ssc-task-formplugin", new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // The list is set even when empty, so with no reportType only the base filters from
        // super.setFilter apply.
        List<QFilter> cusFilters = new ArrayList();
        String reportTypeKey = getReportType();
        if (reportTypeKey != null) {
            // "myReport" limits rows to the current user as applicant. Any other value filters
            // assessdimension by the mapped code, for example "workgroupReport" becomes "3", and
            // an unmapped value is used as given.
            if ("myReport".equals(reportTypeKey)) {
                long currUserId = RequestContext.get().getCurrUserId();
                QFilter userFilter = new QFilter("applicant", "=", Long.valueOf(currUserId));
                cusFilters.add(userFilter);
            } else {
                QFilter assessTypeFilter = new QFilter("assessdimension", "=", reportTypeKey);
                cusFilters.add(assessTypeFilter);
            }
        }


        e.setCustomQFilters(cusFilters);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (OP_ADDNEW.equals(operateKey)) {
            // A failed addnew opens nothing, so the chooser only appears after the framework
            // accepts the operation.
            if (operationResult.isSuccess()) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(SSC_CHOOSEPLANPERIOD);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                IListView listView = (IListView) this.getView();
                // get(0) needs at least one selected main organization id, and only the first one
                // is passed to the chooser as a string.
                List<Long> sscIds = listView.getSelectedMainOrgIds();
                Long sscId = sscIds.get(0);
                showParameter.setCustomParam("sscid",sscId+"");
                String reportTypeKey = getReportType();
                if (reportTypeKey != null) {
                    // "myReport" has no dimension code, so the chooser gets no reportTypeKey for
                    // it.
                    if (!"myReport".equals(reportTypeKey)) {
                        showParameter.setCustomParam("reportTypeKey", reportTypeKey);
                    }
                }

                // The action id set here is the one closedCallBack matches to trigger the refresh.
                showParameter.setCloseCallBack(new CloseCallBack(this, SSC_CHOOSEPLANPERIOD));
                this.getView().showForm(showParameter);

            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);

        // Refreshing after the chooser closes makes reports created from it show in the list.
        if (SSC_CHOOSEPLANPERIOD.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fileldName = args.getHyperLinkClickEvent().getFieldName();
        BillList billlist = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        // Cancelling the default hyperlink action replaces opening the bill with showing its
        // workflow chart.
        if("nextauditor".equals(fileldName)){
            args.setCancel(true);
            // More than one selected row gives a tip and stops. get(0) below relies on at least
            // one row being selected.
            if(selectedRows.size()>1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条绩效评价单。", "AchieveEvaluteListPlugin_1",
                        "ssc-task-formplugin", new Object[0]));
                return;
            }
            Object billid=selectedRows.get(0).getPrimaryKeyValue();
            ListShowParameter listshow = (ListShowParameter) this.getView().getFormShowParameter();
            String pageId = listshow.getPageId();
            // The chart is shown for the bill's primary key in the context of this list's page id.
            WorkflowServiceHelper.viewFlowchart(pageId,billid);
        }



    }

    private void setNextAuditor(DynamicObjectCollection collection,List<String> ids) {

        // One call covers the whole page, and the map is keyed by primary key string.
        Map<String, String> nextAuditor = ViewFlowchartUtil.getNextAuditor(ids);

        // Rows with no entry in the map get "" instead of null, so the column is blank for them.
        collection.forEach(v -> v.set("nextauditor", nextAuditor.get(String.valueOf(v.getPkValue()))==null?"":nextAuditor.get(String.valueOf(v.getPkValue()))));
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter =  this.getView().getFormShowParameter();
        // Default filter values are set only when the caller passed a "source" parameter.
        Object source = formShowParameter.getCustomParam("source");
        if (source == null){
            return;
        }
        List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for(FilterColumn filterColumn : commonFilters){
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // When source is "scheme", the "sscid.name" common filter defaults to the "sscid"
            // parameter. A missing sscid ends the loop and leaves the defaults unset.
            if(source.toString().equals("scheme") && "sscid.name".equals(fieldName)){
                Object sscId = formShowParameter.getCustomParam("sscid");
                if (sscId == null){
                    return;
                }
                commonFilterColumn.setDefaultValue(sscId.toString());
            }
        }
    }


    private String getReportType() {
        String reportType = (String)this.getView().getFormShowParameter().getCustomParams().get("reportType");
        // A null or empty parameter maps to null, which callers treat as "no report type".
        if (StringUtils.isEmpty(reportType)) {
            return null;
        }
        // Report names map to dimension codes, for example "userReport" to "2" and "sscReport" to
        // "4". "myReport" and unknown values fall through and come back unchanged.
        switch (reportType) {
            case "userReport":
                return "2";
            case "workgroupReport":
                return "3";
            case "sscReport":
                return "4";
        }
        return reportType;
    }

}
