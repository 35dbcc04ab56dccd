/*
 * Adds checks and pop-up pages to the list of unsatisfied-reason records
 * ("som_unsatisfied_reason"). The current business-center id is kept in the page cache under
 * "ssc_id". It is first taken from the default of the use-org common filter, and a search on
 * "useorg.id" replaces it. beforeItemClick runs the checks for three buttons: a permission check,
 * and for assignment also the selection and the record state, or for control-strategy change the
 * preset records. Any failed check cancels the event. itemClick then opens the assignment form or
 * the assignment query list, both built from the cached id and the selected rows.
 */
package kd.ssc.task.satisfactionevaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 不满意原因列表
 */
public class UnsatisfiedReasonListPlugin extends AbstractListPlugin {

    /**
     * 列表按钮标识：管控策略变更
     */
    private static final String ITEM_CTRL_CHANGE = "bdctrlchange";
    /**
     * 列表按钮标识： 分配维度
     */
    private static final String ITEM_ASSIGN_DIMENSION = "tblassigndimension";
    /**
     * 列表按钮标识： 分配查询
     */
    private static final String ITEM_ASSIGN_DIMENSION_QUERY = "tblassigndimensionquery";
    /**
     * 缓存业务中心id
     */
    private static final String CACHE_KEY_SSC_ID = "ssc_id";
    /**
     * 分配维度弹框
     */
    private static final String KEY_ASSIGN_DIMENSION = "close_back_assign_dimension";

    /**
     * The early return keeps an id that is already cached, for example one from a search, when the
     * filter container is initialised again.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);

        String ssc = this.getPageCache().get(CACHE_KEY_SSC_ID);

        if(ssc != null){
            return;
        }

        List<FilterColumn> commFilCols = args.getFilterContainerInitEvent().getCommonFilterColumns();

        for (FilterColumn filCol : commFilCols) {
            CommonFilterColumn commCol = (CommonFilterColumn)filCol;

            // The match uses contains, so "useorg.id" and "useorg.number" both match. The break
            // means only the first matching column is read.
            if (commCol.getFieldName().contains("useorg")) {

                List<Object> list = commCol.getDefaultValues();
                // An empty default list leaves the cache unset, and both permission checks then
                // treat the user as having no permission.
                if(list.size() > 0){
                    String sscid = (String)list.get(0);
                    this.getPageCache().put(CACHE_KEY_SSC_ID, sscid);
                }
                break;
            }
        }
    }

    /**
     * The cache is updated only when the first field name of the changed common filter is
     * "useorg.id".
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args){
        super.filterContainerSearchClick(args);

        Map<String,List<Object>> currentCommonFilter = args.getCurrentCommonFilter();

        if(currentCommonFilter!= null && "useorg.id".equals(currentCommonFilter.get("FieldName").get(0))){
            // String.valueOf turns a numeric value such as 100 into "100", which Long.parseLong in
            // the checks can read back.
            this.getPageCache().put(CACHE_KEY_SSC_ID,String.valueOf(currentCommonFilter.get("Value").get(0)));
        }
    }

    /**
     * 列表点击按钮前事件
     *
     * @param evt 参数
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();

        // Keys other than the three button constants fall through to default and are not checked.
        switch (itemKey) {
            case ITEM_ASSIGN_DIMENSION:
                // 校验该操作前置条件
                preValidatorAssign(evt);
                break;
            case ITEM_ASSIGN_DIMENSION_QUERY:
                // 校验该操作前置条件
                preValidatorAssignQuery(evt);
                break;
            case ITEM_CTRL_CHANGE:
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // The query is skipped when nothing is selected or when the event is already
                // cancelled.
                if(selectedRows.size() > 0 && !evt.isCancel()){
                    List<Long> dataIds = new ArrayList(selectedRows.size());
                    selectedRows.forEach(selectedRow -> {
                        dataIds.add((Long)selectedRow.getPrimaryKeyValue());
                    });
                    QFilter idFilter = new QFilter("id", "in", dataIds);
                    // One query with an "in" filter fetches the preset flag of every selected
                    // record, and try-with-resources closes the DataSet.
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet("unsatisfiedReasonListQuery", "som_unsatisfied_reason", "id,number,ispreset", new QFilter[]{idFilter}, null)) {
                        for (Row row : dataSet) {
                            // The first preset record found names its number in the tip and
                            // cancels the event. The break means only one tip is shown, even when
                            // several selected records are preset.
                            if(row.getBoolean("ispreset")){
                                this.getView().showTipNotification(ResManager.loadKDString("\u7cfb\u7edf\u9884\u7f6e\u7684\u4e0d\u6ee1\u610f\u539f\u56e0\u201c%s\u201d\u4e0d\u5141\u8bb8\u4fee\u6539\u7ba1\u63a7\u7b56\u7565\u3002",
                                        "UnsatisfiedReasonListPlugin_0", "ssc-task-formplugin",new Object[]{row.getString("number")}));
                                evt.setCancel(true);
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                // NOOP OR LOG
                break;
        }
    }

    /**
     * 列表点击按钮事件
     *
     * @param evt 参数
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the two assignment buttons open a page here. Their checks in beforeItemClick cancel
        // the event when they fail.
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case ITEM_ASSIGN_DIMENSION:
                openAssignPage();
                break;

            case ITEM_ASSIGN_DIMENSION_QUERY:
                openAssignQueryPage();
                break;

            default:
                // NOOP OR LOG
                break;
        }
    }

    /**
     * 执行分配按钮前校验
     *
     * @param evt 参数
     */
    private void preValidatorAssign(BeforeItemClickEvent evt) {
        // Validation runs in this order: permission, then a non-empty selection, then no disabled
        // record. The first failure shows its message, cancels the event and returns.
        String sscId = this.getPageCache().get(CACHE_KEY_SSC_ID);
        // Without a cached business-center id (no default or search ever filled it) the user is
        // told there is no permission.
        int permission = sscId == null ? 0 : PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                Long.parseLong(sscId), "som", "som_unsatisfied_reason", "80513208000000ac");
        if(permission == 0){
            getView().showErrorNotification(ResManager.loadKDString("\u6ca1\u6709\u201c\u4e0d\u6ee1\u610f\u539f\u56e0\u201d\u7684\u201c\u5206\u914d\u7ef4\u5ea6\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "UnsatisfiedReasonListPlugin_5", "ssc-task-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        IListView list = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // With zero selected rows, the disabled-state query is never built with an empty id list.
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u6267\u884c\u7684\u6570\u636e\u3002",
                    "UnsatisfiedReasonListPlugin_1", "ssc-task-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        List<Long> ids = new ArrayList<Long>();
        // Primary keys are cast to Long, so the list's keys are expected to be Long values.
        for (ListSelectedRow listSelectedRow : selectedRows) {
            ids.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        // Suppose ids are [1, 2] and record 2 has enable "0". The helper then returns true and the
        // assignment is refused.
        if (validateStateIsDisable(ids)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6240\u9009\u6570\u636e\u5305\u542b\u201c\u7981\u7528\u201d\u72b6\u6001\uff0c\u4e0d\u80fd\u8fdb\u884c\u5206\u914d\u64cd\u4f5c\uff0c\u8bf7\u5148\u542f\u7528\u6570\u636e\u3002",
                    "UnsatisfiedReasonListPlugin_2", "ssc-task-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
    }

    /**
     * 执行分配查询按钮前校验
     *
     * @param evt 参数
     */
    private void preValidatorAssignQuery(BeforeItemClickEvent evt) {
        String sscId = this.getPageCache().get(CACHE_KEY_SSC_ID);
        // Same cached id handling as the assign check; only permission is validated for the
        // query, not the selection.
        int permission = sscId == null ? 0 : PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                Long.parseLong(sscId), "som", "som_unsatisfied_reason", "16G+KEKP9Z59");
        if(permission == 0){
            getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u4e0d\u6ee1\u610f\u539f\u56e0\u201d\u7684\u201c\u5206\u914d\u67e5\u8be2\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "UnsatisfiedReasonListPlugin_6", "ssc-task-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
    }

    /**
     * 处理返回结果
     *
     * @param event 参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id matches the CloseCallBack key set in openAssignPage. Return data other
        // than "assignok" or "assignfail", including null, shows no message.
        if (KEY_ASSIGN_DIMENSION.equalsIgnoreCase(event.getActionId())) {
            String retData = (String) event.getReturnData();
            if ("assignok".equals(retData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u5206\u914d\u6210\u529f\u3002", "UnsatisfiedReasonListPlugin_3",
                        "ssc-task-formplugin", new Object[0]), 3000);
            } else if ("assignfail".equals(retData)) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u5206\u914d\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                        "UnsatisfiedReasonListPlugin_4", "ssc-task-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验所选数据的状态是否为禁用
     *
     * @param ids 所选数据id
     * @return 存在禁用数据时返回true
     */
    private boolean validateStateIsDisable(List<Long> ids) {
        // The result is true when at least one of the given ids has enable equal to "0".
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter enableFilter = new QFilter("enable", "=", "0");
        return QueryServiceHelper.exists("som_unsatisfied_reason", new QFilter[]{idFilter, enableFilter});
    }

    /**
     * 打开分配页面
     */
    private void openAssignPage() {
        // The selection is not checked again here, so openAssignPage depends on preValidatorAssign
        // having required at least one row and no disabled record.
        String sscId = this.getPageCache().get(CACHE_KEY_SSC_ID);
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> ids = new ArrayList<Long>();
        for (ListSelectedRow listSelectedRow : selectedRows) {
            ids.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("som_unsatisfiedassign");
        // The id list and the center id, still a String, reach the modal form as custom
        // parameters. The form's close result comes back through closedCallBack.
        showParameter.setCustomParam("unsatisfiedReasonList", ids);
        showParameter.setCustomParam("sscId",sscId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_ASSIGN_DIMENSION);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 分配查询页面
     */
    private void openAssignQueryPage() {
        String sscId = this.getPageCache().get(CACHE_KEY_SSC_ID);
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The ids are used only to filter the query list, not to validate anything.
        List<Long> ids = new ArrayList<Long>(8);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            ids.add((Long) listSelectedRow.getPrimaryKeyValue());
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("som_unsatisfiedassign_re");
        showParameter.setFormId("bos_list");
        // sscId is passed as a String and is read back as the "sscId" custom parameter by the
        // query list page.
        showParameter.setCustomParam("sscId", sscId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // With no selection, the list opens without filters. With a selection, it is limited to
        // those reasons within the cached center.
        if (ids.size() > 0) {
            List<QFilter> qFilterList = new ArrayList<QFilter>(4);
            qFilterList.add(new QFilter("unsatisfiedreason", "in", ids));
            // Long.valueOf needs a non-null id. preValidatorAssignQuery cancels the click when the
            // cached id is null.
            qFilterList.add(new QFilter("ssccenter", "=", Long.valueOf(sscId)));
            showParameter.getListFilterParameter().setQFilters(qFilterList);
        }
        this.getView().showForm(showParameter);
    }

}
