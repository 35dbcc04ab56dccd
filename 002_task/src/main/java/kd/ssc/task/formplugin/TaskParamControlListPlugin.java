/*
 * Drives a list of task parameter-control records. The "newbar" operation and a click on the
 * paramname link both open the task_paramcontrol form as a modal dialog, in add or edit mode. The
 * dialog is registered under the "savetaskparam" callback, and when it closes with return data the
 * list drops its selection and reloads. When the list is opened with formId "bos_list" in its
 * custom parameters, only rows with isshow "1" are listed.
 */
package kd.ssc.task.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class TaskParamControlListPlugin extends AbstractListPlugin {

    private static final String ENTITY_PARAMCONTROL = "task_paramcontrol";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a successful newbar opens the add dialog; it passes no params, so no primary key is
        // set.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            String key = args.getOperateKey();
            if ("newbar".equalsIgnoreCase(key))
                openParamControlDialog(OperationStatus.ADDNEW, (Map<String, Object>) null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String key = e.getActionId();
        // Closing the dialog without return data leaves the list as it is.
        if ("savetaskparam".equalsIgnoreCase(key) &&
                e.getReturnData() != null) {
            refreshBillList();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperlinkclickargs) {
        super.billListHyperLinkClick(hyperlinkclickargs);
        // Default link handling is cancelled for every field, and only paramname opens the editor.
        hyperlinkclickargs.setCancel(true);
        HyperLinkClickEvent args = hyperlinkclickargs.getHyperLinkClickEvent();
        String fileldName = args.getFieldName();
        if ("paramname".equalsIgnoreCase(fileldName))
            openParamControlEditDialog();
    }

    private void openParamControlEditDialog() {
        IFormView view = getView();
        // Edit uses the list's selected rows, not the clicked row, and needs exactly one; zero or
        // several show a tip and open nothing.
        ListSelectedRowCollection selectedRows = ((BillList) view.getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() == 0) {
            view.showTipNotification((ResManager.loadKDString("请选择要执行的数据。", "TaskParamControlListPlugin_1", "ssc-task-formplugin", new Object[0])));
            return;
        }

        if (selectedRows.size() > 1) {
            view.showTipNotification((ResManager.loadKDString("请选择一条数据。", "TaskParamControlListPlugin_2", "ssc-task-formplugin", new Object[0])));
            return;
        }

        Object id = selectedRows.get(0).getPrimaryKeyValue();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        openParamControlDialog(OperationStatus.EDIT, map);
    }

    private void openParamControlDialog(OperationStatus opStatus, Map<String, Object> params) {
        BillShowParameter parameEdit = new BillShowParameter();
        parameEdit.setFormId("task_paramcontrol");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        parameEdit.setStatus(opStatus);
        if (params != null) {
            parameEdit.setCustomParams(params);
            // The same map serves as custom parameters and, through its "id", as the primary key
            // the form loads.
            parameEdit.setPkId(params.get("id"));
        }
        // This action id must match the one checked in closedCallBack for the list to refresh.
        CloseCallBack closeCallBack = new CloseCallBack(this, "savetaskparam");
        parameEdit.setCloseCallBack(closeCallBack);
        getView().showForm(parameEdit);
    }

    private void refreshBillList() {
        BillList list = (BillList) getControl("billlistap");
        list.clearSelection();
        list.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams != null && "bos_list".equals(customParams.get("formId")))
            e.addCustomQFilter(new QFilter("isshow", "=", "1"));
    }
}
