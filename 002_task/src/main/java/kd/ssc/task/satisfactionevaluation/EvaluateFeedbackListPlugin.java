/*
 * Evaluation detail list limited to the overall-satisfaction dimension and to evaluations that
 * were not automatic, with a follow-up toolbar button. beforeItemClick guards the button by
 * checking the permission against the first sscid filter value and requiring exactly one selected
 * row. itemClick then opens som_feedbackconfirm as a modal with that row's id and bill number, and
 * closedCallBack reports the returned result and refreshes the list.
 */
package kd.ssc.task.satisfactionevaluation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 满意度评价回访插件
 *
 */
public class EvaluateFeedbackListPlugin extends AbstractListPlugin {

    /**
     * Action id that ties the confirm dialog to closedCallBack, which compares it ignoring case.
     */
    private static final String KEY_FEEDBACK = "feedback_callback";
    private static final String BAR_FEEDBACK = "barfeedback"; // 回访按钮

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // 评价维度是整体满意度的才显示到列表中
        QFilter filter = new QFilter("evaluativedimension.number", "=", "entirety");
        // Appended to the list's existing QFilters, so the user's own filters still apply.
        qFilters.add(filter);
        // 只显示非自动评价
        QFilter autoEvaluateFilter = new QFilter("autoevaluate", "=", "0");
        // autoevaluate is compared with the string "0".
        qFilters.add(autoEvaluateFilter);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if (BAR_FEEDBACK.equals(itemKey)) {
            // Only the first sscid filter value is checked: with filter ids 12 and 15, the
            // permission is checked for 12 only. With no sscid filter the list is empty,
            // permission stays 0 and the click is refused.
            List<Long> sscIds = EvaluateFeedbackListPlugin.getCustomFilterIds(this.getView(), "sscid.id");
            // The permission item id is passed to checkPermission unchanged, and a result of 0 is
            // treated as denied.
            int permission = sscIds.isEmpty() ? 0 : PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), sscIds.get(0), "som",
                "som_evaluatedetail", "4S8F03/V1BMU");
            if (permission == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有“满意度评价明细表”的“回访”权限，请联系管理员。",
                    "EvaluateFeedbackListPlugin_4", "ssc-task-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 选择一行
            IListView list = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            int size = selectedRows.size();
            // No selection and more than one selected row both cancel the click, so
            // openFeedBackPage always sees exactly one row.
            if (size < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvaluateFeedbackListPlugin_0",
                    "ssc-task-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // This is the last check, so cancelling is enough and no return is needed.
            if (size > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "EvaluateFeedbackListPlugin_1",
                    "ssc-task-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BAR_FEEDBACK:
                this.openFeedBackPage();
                break;
            default:
                break;
        }
    }

    private void openFeedBackPage() {
        // 获取已选数据
        IListView list = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // 明细表id
        long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
        String billNo = selectedRows.get(0).getBillNo();
        // 弹出回访确认界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("som_feedbackconfirm");
        showParameter.setCustomParam("evaluateId", id);
        showParameter.setCustomParam("billNo", billNo);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, KEY_FEEDBACK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Any return value other than "ok" or "fail", such as null when the dialog is closed
        // without OK, shows no message, but the list is still refreshed.
        if (KEY_FEEDBACK.equalsIgnoreCase(e.getActionId())) {
            String retData = (String) e.getReturnData();
            if ("ok".equalsIgnoreCase(retData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("回访成功。", "EvaluateFeedbackListPlugin_2",
                    "ssc-task-formplugin", new Object[0]));
            }
            else if ("fail".equalsIgnoreCase(retData)) {
                this.getView().showErrorNotification(ResManager.loadKDString("回访失败，请联系管理员。",
                    "EvaluateFeedbackListPlugin_3", "ssc-task-formplugin", new Object[0]));
            }
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 获取列表界面中，sscid的筛选值列表
     *
     * @param view
     *            当前界面
     * @param filterName
     *            列表中的字段名
     *
     * @return 筛选值列表
     */
    private static List<Long> getCustomFilterIds(IFormView view, String filterName) {
        // The view must be a list view. With no control filters the result is an empty list. Blank
        // values are skipped and the others are parsed as Long, so a non-numeric value throws; for
        // example, the values "" and "101" give the list [101].
        IListView listView = (IListView) view;
        ControlFilters controlFilters = listView.getControlFilters();
        if (controlFilters == null) {
            return Collections.EMPTY_LIST;
        }
        List<Object> result = controlFilters.getFilter(filterName);
        List<Long> ids = new ArrayList<Long>(result.size());
        for (Object v : result) {
            if (!"".equals(v.toString())) {
                ids.add(Long.valueOf(v.toString()));
            }
        }
        return ids;
    }

}
