/*
 * Drives the withdrawal-reason list. It picks which bill form backs the list, filters rows by
 * shared service center, and follows up on list operations. The center id is kept in the page
 * cache under "sscid". filterContainerInit seeds it, a useorg.id search overwrites it, and the
 * assignment and permission paths read it later. After a successful distribute or disquery, the
 * selected reasons must all be enabled before an assignment dialog or an assignment list opens,
 * while enable and disable copy the new state onto assignment rows through direct SQL. Deletion
 * runs after a Yes in a confirm box, and only when no assignment row references the chosen
 * reasons.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.formplugin.imports.TaskAbstractListPlugin;
import kd.ssc.task.formplugin.util.MetadataUtil;

/**
 * @功能说明:批退原因列表插件
 */
public class WithdrawalListPlugin extends TaskAbstractListPlugin implements ClickListener, IConfirmCallBack, ItemClickListener {
    /**
     * Action id of the close callback registered for the modal assignment dialog; closedCallBack
     * compares it case-insensitively before showing the success notice.
     */
    private static final String KEY_WITHDRAWAL_OPENDDIALOG = "openWithDrawalDialog";
    //分配处理操作标识
    private static final String TBLDEAL = "distribute";
    //分配查询操作标识
    private static final String TBLSELECT = "disquery";
    //启用操作标识
    private static final String TBLENABLE = "enable";
    //禁用操作标识
    private static final String TBLDISABLE = "disable";

    /**
     * When the entity fircm_subscorerule does not exist, the list is backed by the generic bill
     * task_withdrawal_ge; otherwise the caller's bill form stays, which decides whether
     * filterContainerSearchClick later switches views.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        boolean exists = MetadataUtil.existEntity("fircm_subscorerule");
        //不存在绩效组件实体时使用通用批退原因单据
        if (!exists) {
            listShowParameter.setBillFormId("task_withdrawal_ge");
        }
    }

    /**
     * The bill list is sorted by number, and this plugin is registered for clicks on the modify
     * and delete buttons.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList list = this.getControl("billlistap");
        list.setOrderBy("number");
        this.addClickListeners(new String[]{"btnmodify"});
    	this.addClickListeners(new String[]{"btn_del"});
    }
    
    /**
     * With an sscid custom parameter, the event's filter list is set to one equality filter on
     * sscid; the value must parse as a long, so "123" becomes sscid = 123L. Without the parameter,
     * the parent's filters are left as they are.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String sscid = (String) getView().getFormShowParameter().getCustomParam("sscid");
        if (sscid != null) {
            List<QFilter> qFilters = new ArrayList<>();
            QFilter filter = new QFilter("sscid", "=", Long.valueOf(sscid));
            qFilters.add(filter);
            e.setQFilters(qFilters);
        }
    }

    /**
     * filterContainer初始化事件(创建方式为已创建，该事件会在每次刷新filterContainer时触发)
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Seeding happens only while nothing is cached, so later refreshes of the filter container
        // keep the first value.
        String ssc = getPageCache().get("sscid");
        if (ssc == null) {
            Iterator iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

            // 找到第一个共享中心过滤列
            CommonFilterColumn commonFilterColumn;
            // Scans the common filter columns for the first whose field name contains useorg; if
            // none matches, the method returns and nothing is cached.
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                FilterColumn filterColumn = (FilterColumn) iterator.next();
                commonFilterColumn = (CommonFilterColumn) filterColumn;
            } while (!commonFilterColumn.getFieldName().contains("useorg"));

            // The column's first default value wins. With no default and no sscid custom
            // parameter, the first combo item is cached, which needs the column to have at least
            // one item; with the parameter present, nothing is cached.
            List<Object> list = commonFilterColumn.getDefaultValues();
            if (list.size() > 0) {
                String sscId = (String) list.get(0);
                getPageCache().put("sscid", sscId);
            } else {
                String sscidCus = (String) getView().getFormShowParameter().getCustomParam("sscid");
                if (sscidCus == null) {
                    List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                    ComboItem comboItem = comboItems.get(0);
                    String sscId = (String) comboItem.getValue();
                    getPageCache().put("sscid", sscId);
                }
            }
        }
    }

    /**
     * 非通用单据时：本组织是人事的单据类型为task_withdrawal_pc，否则为task_withdrawal
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter == null) {
            return;
        }
        // Only a search whose first filter field is useorg.id updates the cache, and only its
        // first value is taken, so with several centers chosen the first one counts.
        if ("useorg.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            String sscId = String.valueOf(currentCommonFilter.get("Value").get(0));
            getPageCache().put("sscid", sscId);
            AbstractListView listView = (AbstractListView) getView();
            String billFormId = listView.getBillFormId();
            // The generic bill has no variant per center type, so only other bill forms switch: an
            // HR-type center shows task_withdrawal_pc and any other type shows task_withdrawal.
            if (!"task_withdrawal_ge".equals(billFormId)) {
                String sscType = DutyManageDataHelper.getSSCType(Long.parseLong(sscId));
                if (SSCTypeEnum.HR.getValue().equals(sscType)) {
                    listView.changeListView("task_withdrawal_pc");
                } else {
                    listView.changeListView("task_withdrawal");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Follow-ups run only for a non-null, successful result. For disquery, a failed permission
        // check has already shown its error, so the method just returns.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (afterDoOperationEventArgs.getOperateKey()) {
                case TBLDEAL:
                    setShowForm();
                    break;
                case TBLSELECT:
                    boolean hasPermission = checkDisqueryPermission();
                    if (!hasPermission) {
                        return;
                    }
                    setSelsctForm();
                    break;
                case TBLENABLE:
                    syncState4DistributedWithdrawal(true);
                    break;
                case TBLDISABLE:
                    syncState4DistributedWithdrawal(false);
                    break;
            }
        }
    }


    /**
     * Builds one UPDATE on t_tk_withdrawal_deal that sets fenable to 1 or 0 for the assignment
     * rows of every selected reason. Each key is appended with a trailing comma, and the last
     * comma is then swapped for the closing parenthesis, so keys 7 and 9 give "where fwithdrawalid
     * in (7,9)". The statement runs on the ssc route.
     */
    private void syncState4DistributedWithdrawal(boolean isEnable) {
        String val = isEnable ? "1" : "0";
        IListView list = (IListView) this.getView();
        StringBuilder sb = new StringBuilder(128);
        sb.append("update t_tk_withdrawal_deal set fenable = ");
        sb.append(val);
        sb.append(" where fwithdrawalid in (");
        Object primaryKeyValue;
        for(ListSelectedRow selectedRow : list.getSelectedRows()) {
            primaryKeyValue = selectedRow.getPrimaryKeyValue();
            sb.append(primaryKeyValue).append(',');
        }
        sb.deleteCharAt(sb.length() - 1).append(')');
        DB.execute(DBRoute.of("ssc"), sb.toString());
    }

    /**
     * Opens the assignment list task_withdrawal_re in a new main tab, passing the cached center as
     * a custom parameter.
     */
    private void setSelsctForm() {
        IListView list = (IListView) this.getView();
        ListSelectedRowCollection selectrow = list.getSelectedRows();
        List<Long> ids = new ArrayList<Long>();
        //从界面拿批退原因的IDs
        for (ListSelectedRow listSelectedRow : selectrow) {
            // Primary keys are cast to Long, so the list's keys must be long values.
            ids.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        //判断所选的批退数据状态是否有不生效的状态
        if (ids.size() > 0) {
            if (checkStateIsEnable(ids)) {
                getView().showTipNotification(ResManager.loadKDString("所选数据包含禁用状态数据，不能进行分配操作，请先启用数据。", "WithdrawalListPlugin_3", "ssc-task-formplugin", new Object[0]));
                return;
            }
        }

        String sscid = getPageCache().get("sscid");
        this.getModel();

        ListShowParameter para = new ListShowParameter();
        para.setBillFormId("task_withdrawal_re");
        para.setFormId("bos_list");
        //设置以主页签打开
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.getOpenStyle().setTargetKey("tabap");
        para.setCustomParam("sscid", sscid);
        // A list filter is set only when ids exist, limiting the opened list to those reasons'
        // assignments in the cached center; the cached sscid must then parse as a long.
        if (CollectionUtils.isEmpty(ids) == false) {
            ListFilterParameter filter = new ListFilterParameter();
            filter.setFilter(new QFilter("withdrawalid", "in", ids).and(new QFilter("useorg.id", "=", Long.valueOf(sscid))));
            para.setListFilterParameter(filter);
        }
        getView().showForm(para);
    }

    /**
     * 执行分配查询前 权限校验
     */
    private boolean checkDisqueryPermission() {
        IListView listView = (IListView) this.getView();
        List<Long> sscIds = listView.getSelectedMainOrgIds();
        // Takes the main org of the first selected row when the view reports any, and otherwise
        // the center cached in the page cache.
        Long sscId = sscIds.isEmpty() ? Long.valueOf(getPageCache().get("sscid")) : sscIds.get(0);
        Long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("ssc").getId();
        int isPermission = PermissionServiceHelper.checkPermission(userId, sscId, appId, "task_withdrawal", "16G+KEKP9Z59");
        // The permission service grants with 1; any other value counts as denied and shows an
        // error notification.
        boolean permissionResult = isPermission == 1;
        if (!permissionResult) {
            getView().showErrorNotification(ResManager.loadKDString("无“批退原因”的“分配查询”权限，请联系管理员。", "WithdrawalListPlugin_7", "ssc-task-formplugin", new Object[0]));
        }
        return permissionResult;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Both callback ids delete on Yes. callBackIdOne removes only the focused row's reason and
        // callBackId removes every selected one, as resolved in getSelectedRowWithdrawal; other
        // answers or ids do nothing.
        if ("callBackIdOne".equals(callBackId) || "callBackId".equals(callBackId)) {
            int result = e.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                delWithrawal(callBackId);
                this.getView().updateView();
            }
        }
    }

    /**
     * 校验引用关系后删除所选批退原因
     */
    private void delWithrawal(String callBackId) {
        boolean exists = checkRelWithrawal(callBackId);
        // If any chosen reason has an assignment row, an OK-only box is shown and nothing is
        // deleted.
        if (exists) {
            getView().showConfirm(ResManager.loadKDString("所选批退原因存在引用关系，不允许删除。", "WithdrawalListPlugin_0", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.OK);
        } else {
            new OperationServiceHelper();
            List<Long> keys = getSelectedRowWithdrawal(callBackId);
            OperationResult operationResult = new OperationResult();
            // Deletes through the task_withdrawal delete operation. Only a successful result shows
            // a notice and refreshes the view; a failed one shows nothing from this method.
            operationResult = OperationServiceHelper.executeOperate("delete", "task_withdrawal", keys.toArray());
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "WithdrawalListPlugin_1", "ssc-task-formplugin", new Object[0]));
                this.getView().updateView();
            }

        }
    }

    /**
     * For callBackIdOne, picks the selected row whose row key equals the grid's focus row, so a
     * focused row outside the selection yields an empty list. For any other id, returns the keys
     * of all selected rows in selection order.
     */
    private List<Long> getSelectedRowWithdrawal(String callBackId) {
        BillList billList = (BillList) this.getControl("BillListAp");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        List<Long> keys = new ArrayList<>();
        if ("callBackIdOne".equals(callBackId)) {
            int focusRow = billList.getEntryState().getFocusRow();
            for (int i = 0; i < listSelectedRows.size(); i++) {
                if (focusRow == listSelectedRows.get(i).getRowKey()) {
                    Long id = (Long) listSelectedRows.get(i).getPrimaryKeyValue();
                    keys.add(id);
                    break;
                }
            }
        } else {
            for (int i = 0; i < listSelectedRows.size(); i++) {
                Long id = (Long) listSelectedRows.get(i).getPrimaryKeyValue();
                keys.add(id);
            }
        }
        return keys;
    }

    /**
     * 校验所选批退原因是否已被引用
     */
    private boolean checkRelWithrawal(String callBackId) {
        List<Long> keys = getSelectedRowWithdrawal(callBackId);
        QFilter df = new QFilter("withdrawalid", "in", keys);
        QFilter[] filters = {df};
        // Returns true as soon as any task_withdrawal_re row points at one of the keys.
        return QueryServiceHelper.exists("task_withdrawal_re", filters);
    }

    /**
     * 弹出分配处理窗口
     */
    private void setShowForm() {
        IListView list = (IListView) this.getView();
        ListSelectedRowCollection selectrow = list.getSelectedRows();
        // With nothing selected, the dialog is not opened and no message is shown.
        if (selectrow.size() < 1) {
            return;
        }
        List<Long> ids = new ArrayList<Long>();
        //从界面拿批退原因的IDs
        for (ListSelectedRow listSelectedRow : selectrow) {
            ids.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        //判断所选的批退数据状态是否有不生效的状态
        if (checkStateIsEnable(ids)) {
            getView().showTipNotification(ResManager.loadKDString("所选数据包含禁用状态数据，不能进行分配操作，请先启用数据。", "WithdrawalListPlugin_3", "ssc-task-formplugin", new Object[0]));
            return;
        }
        getShowFormByIds(ids);
    }

    /**
     * 判断所选的批退数据状态是否有不生效的状态
     *
     * @param ids 所选批退ID
     * @return 存在禁用数据时返回true
     */
    private boolean checkStateIsEnable(List<Long> ids) {
        String selectField = "enable";
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection collection = QueryServiceHelper.query(this.getClass().getName() + ".checkStateIsEnable()", "task_withdrawal", selectField, new QFilter[]{idFilter}, null);
        // An empty result is treated as a failed query: an error box is shown and false is
        // returned, so callers go on as if no reason were disabled.
        if (collection.size() == 0) {
            getView().showErrMessage(ResManager.loadKDString("查询出错", "WithdrawalListPlugin_4", "ssc-task-formplugin", new Object[0]), ResManager.loadKDString("查询出错，数据无法查询。", "WithdrawalListPlugin_5", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        for (DynamicObject obj : collection) {
            String isenable = obj.getString("enable");
            // The enable field is read as a string and only "0" counts as disabled; the first such
            // row ends the scan with true.
            if ("0".equals(isenable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens task_withdrawal_deal modally with the cached center, plus the reason ids under
     * busUnpassReaList when there are any. Closing it returns here through closedCallBack with the
     * action id above.
     */
    private void getShowFormByIds(List<Long> ids) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_withdrawal_deal");
        showParameter.setCustomParam("sscid", getPageCache().get("sscid"));
        if (ids.size() > 0) {
            showParameter.setCustomParam("busUnpassReaList", ids);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_WITHDRAWAL_OPENDDIALOG);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (KEY_WITHDRAWAL_OPENDDIALOG.equalsIgnoreCase(e.getActionId())) {
            String retData = (String) e.getReturnData();
            // The dialog reports a finished assignment by returning "assignok" in any letter case;
            // the notice is then shown with a display time of 3000.
            if ("assignok".equalsIgnoreCase(retData)) {
                getView().showSuccessNotification(ResManager.loadKDString("分配成功。", "WithdrawalListPlugin_6", "ssc-task-formplugin", new Object[0]), 3000);
                return;
            }
        }
    }
}
