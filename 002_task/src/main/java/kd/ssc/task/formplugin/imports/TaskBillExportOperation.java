/*
 * Exports task bills through a preset import template, from either a single-bill view or a bill
 * list. invokeOperation decides the path. Saved bills, and lists with nothing selected but an
 * export-all option, first cache permission data and export settings in the page cache and ask for
 * confirmation. Lists with selected rows export at once. confirmCallBack later re-checks rights
 * against that cached data before export opens the modal progress form.
 */
package kd.ssc.task.formplugin.imports;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.OpExistChecker;

/**
 * The class is its own confirm callback, so the confirmation dialogs route the user's answer back
 * to confirmCallBack on this same operation.
 */
public class TaskBillExportOperation extends DefaultDynamicFormOperate implements IConfirmCallBack {
    private static final String EXPORTPARAMETER = "ExportParameter";
    private static final String ENTITYNUMBER = "EntityNumber";
    private static final String BILLLISTAP = "billlistap";
    private static final String BOS_IMPORT_TEMPLATE = "bos_importtemplate";
    private static final String BOS_EXPORT = "bos-export";
    /**
     * Used only by the no-argument checkPermission to validate the cached permission parameters
     * and to report a failure on the view.
     */
    private ImportPermissionService importPermissionService =  new ImportPermissionService();
    private boolean isBillView() {
        return this.getView() instanceof IBillView;
    }

    /**
     * Returns false; an empty selection is handled inside invokeOperation, which falls back to
     * counting the whole list or shows a no-data tip.
     */
    public boolean needSelectData() {
        return false;
    }

    /**
     * Passed to the progress form as EXPORT_LIST_TYPE; because it is not "EXPT", showProgressForm
     * sends fillparent as "false".
     */
    protected String getTemplateType() {
        return "IMPT";
    }

    /**
     * Failures are recorded in result by the inherited doPermission, and the method returns 1
     * whatever the outcome.
     */
    protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {
        checkPermission(result);
        return 1;
    }

    /**
     * 校验导出权限
     */
    private void checkPermission(OperationResult result) {
        if (getView() instanceof IListView) {
            // removeIf acts directly on the list the view returns, so null org ids are stripped
            // from it before the emptiness test.
            List<Long> mainOrgIds = ((IListView) getView()).getSelectedMainOrgIds();
            mainOrgIds.removeIf(id -> Objects.isNull(id));
            // With no usable org ids, 0L is passed as the org, as in the single-bill branch when
            // mainOrgId is null.
            if (mainOrgIds.isEmpty()) {
                doPermission(result, this.getPermissionItemId(), 0L);
            } else {
                doPermission(result, this.getPermissionItemId(), mainOrgIds);
            }
        } else {
            doPermission(result, this.getPermissionItemId(), Objects.nonNull(mainOrgId) ? mainOrgId : 0L);
        }
    }

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {

        return super.beforeInvokeOperation(result);
    }

    public OperationResult invokeOperation() {
        if (!this.isBillView() && !(this.getView() instanceof IListView)) {
            return null;
        }
        // Stops quietly, with no message, when the check reports that this operation does not
        // exist for the entity in this view.
        Boolean opExist = OpExistChecker.check(this.getEntityId(), getType(), this.getView());
        if(!opExist){
            return null;
        }
        if (this.isBillView()) {
            IBillView billView = (IBillView)this.getView();
            // Only a bill loaded from the database can be exported; a new unsaved bill gets a
            // "please save before exporting" tip instead.
            boolean isFormDB = billView.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            boolean isChange = billView.getModel().getDataChanged();
            if (isFormDB) {
                // The page cache outlives this call; confirmCallBack, checkPermission and export
                // read these entries after the user answers the dialog.
                this.saveCacheForPermission(billView.getPageCache());
                billView.getPageCache().put("ExportParameter", SerializationUtils.toJsonString(this.getParameter()));
                billView.getPageCache().put("EntityNumber", this.getEntityId());
                // The count is fixed at 1 for a bill view; if the model has unsaved changes, the
                // message warns about that instead of showing a count.
                String description = this.getExportConfirmMsg(1, isChange);
                billView.showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ExportListConfirmCallBack", this));
            } else {
                billView.showTipNotification(ResManager.loadKDString("请保存后再导出。", "TaskBillExportOperation_1", "ssc-task-formplugin", new Object[0]));
            }
            return null;
        }
        IListView listview = (IListView)this.getView();
        BillList billList = (BillList)listview.getControl("billlistap");
        int billNum = billList.getSelectedRows().getPrimaryKeyValues().length;
        listview.getPageCache().put("ExportParameter", SerializationUtils.toJsonString(this.getParameter()));
        // The list path caches a fixed entity number rather than the current entity id, so export
        // opens the progress form for that entity.
        listview.getPageCache().put("EntityNumber", "task_taskbill4impt");
        // No rows selected: a list configured for default export-all counts every bill and
        // confirms; otherwise, or when the count is 0, a "no data to export" tip is shown.
        if (billNum == 0) {
            if (this.isDefaultExportListAll()) {
                billNum = billList.queryBillDataCount();
                if (billNum > 0) {
                    this.saveCacheForPermission(listview.getPageCache());
                    String showMsg = this.getExportConfirmMsg(billNum, false);
                    this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ExportListConfirmCallBack", this));
                    return null;
                }
            }

            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "TaskBillExportOperation_2", "ssc-task-formplugin", new Object[0]));
        } else {
            // Selected rows skip the confirmation, so no permission data is cached and
            // confirmCallBack's checks are not run on this path.
            this.export();
        }

        return null;
    }

    /**
     * Example: a list view with 25 bills fills the template with 25 and the list entity's display
     * name; a changed bill view returns the unsaved-changes text and ignores billNum.
     */
    private String getExportConfirmMsg(int billNum, boolean isChanged) {
        String message = ResManager.loadKDString("当前操作将导出%1$d张“%2$s”，确定导出？", "TaskBillExportOperation_3", "ssc-task-formplugin", new Object[0]);
        String displayName = ResManager.loadKDString("单据", "TaskBillExportOperation_4", "ssc-task-formplugin", new Object[0]);
        EntityType entityType = null;
        if (this.isBillView()) {
            IBillView billView = (IBillView)this.getView();
            entityType = billView.getModel().getDataEntityType();
            displayName = entityType.getDisplayName().toString();
            if (isChanged) {
                return String.format(ResManager.loadKDString("当前“%1$s”修改后未保存，确定导出？", "TaskBillExportOperation_5", "ssc-task-formplugin", new Object[0]), displayName);
            }
        } else if (this.getView() instanceof IListView) {
            IListView listview = (IListView)this.getView();
            entityType = listview.getListModel().getDataEntityType();
            displayName = entityType.getDisplayName().toString();
        }

        return String.format(message, billNum, displayName);
    }

    /**
     * Stores, under fixed keys, everything checkPermission later needs to rebuild the import
     * permission request, plus BillTypeId, ServiceAppId, ListName and OperateKey.
     */
    private void saveCacheForPermission(IPageCache pageCache) {
        String billFormId = null;
        String listName = null;
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        if (view instanceof IListView) {
            IListView listview = (IListView)view;
            // For a list the bill entity and caption come from the list's form config; the cast to
            // ListShowParameter assumes a list view is always shown with one.
            FormConfig config = FormMetadataCache.getFormConfig(listview.getBillFormId());
            billFormId = config.getEntityTypeId();
            listName = config.getCaption().toString();
            pageCache.put("BillTypeId", "" + ((ListShowParameter)formShowParameter).getBillTypeId());
        } else if (this.isBillView()) {
            billFormId = view.getEntityId();
            String caption = formShowParameter.getCaption();
            // A bill view prefers its own caption, then the form config caption, and stores an
            // empty name when neither exists.
            if (StringUtils.isNotBlank(caption)) {
                listName = caption;
            } else {
                listName = formShowParameter.getFormConfig() != null ? formShowParameter.getFormConfig().getCaption().toString() : "";
            }
            pageCache.put("BillTypeId", "" + this.getView().getEntityId());
        }

        pageCache.put("ServiceAppId", formShowParameter.getServiceAppId());
        pageCache.put("CheckRightAppId", formShowParameter.getCheckRightAppId());
        pageCache.put("BillFormId", billFormId);
        pageCache.put("ListName", listName);
        pageCache.put("OperateKey", this.getOperateKey());
        pageCache.put("PermissionItemId", this.getPermissionItemId());
        pageCache.put("RealPermissionEntityId", this.getRealPermissionEntityId());
        // A list contributes its selected main org ids; a bill contributes the inherited mainOrgId
        // when it is set.
        List<Long> mainOrgIds = null;
        if (view instanceof IListView) {
            mainOrgIds = ((IListView)this.getView()).getSelectedMainOrgIds();
        } else if (this.mainOrgId != null) {
            mainOrgIds = new ArrayList<>();
            mainOrgIds.add(this.mainOrgId);
        }

        // MainOrgIds is written only when non-empty, and checkPermission reads a missing entry as
        // an empty list.
        if (mainOrgIds != null && !mainOrgIds.isEmpty()) {
            pageCache.put("MainOrgIds", JSONArray.toJSONString(mainOrgIds));
        }

        pageCache.put("OperateName", this.getOperateName().toString());
    }

    private boolean isDefaultExportListAll() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)formShowParameter;
            ListUserOption listOption = listShowParameter.getListUserOption();
            // A missing user option is replaced by a default ListUserOption, so its default
            // export-all setting decides.
            if (listOption == null) {
                listOption = new ListUserOption();
            }

            return listOption.isDefaultExportListAll();
        } else {
            return false;
        }
    }

    private void showProgressForm(String entitynumber, long templateId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_exportdataprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Reads back the parameters cached by invokeOperation; byList becomes the string "null" if
        // that key is absent from them.
        Map<String, Object> parameter = SerializationUtils.fromJsonString(this.getView().getPageCache().get("ExportParameter"), Map.class);
        Map<String, Object> customParams = showParameter.getCustomParams();
        customParams.put("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        customParams.put("entitynumber", entitynumber);
        // Uses the view caption when it is not blank, else the localized caption of the form
        // config.
        customParams.put("entityname", StringUtils.isBlank(this.getView().getFormShowParameter().getCaption()) ? this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue() : this.getView().getFormShowParameter().getCaption());
        customParams.put("templateId", String.valueOf(templateId));
        customParams.put("fillparent", String.valueOf("EXPT".equals(this.getTemplateType())));
        customParams.put("byList", String.valueOf(parameter.get("byList")));
        customParams.put("billViewExport", this.isBillView());
        customParams.put("EXPORT_LIST_TYPE", this.getTemplateType());
        this.getView().showForm(showParameter);
    }

    private void export() {
        // 预置的引入模板
        DynamicObject template = QueryServiceHelper.queryOne("bos_importtemplate", "id", (new QFilter("id", "=", 1465052565409675264L)).toArray());
        // The template is looked up by a fixed id; if that record is missing, a tip is shown and
        // no progress form opens.
        if (template == null) {
            this.getView().showTipNotification(ResManager.loadKDString("预置的业务单据引入模板不存在。", "TaskBillExportOperation_0", "ssc-task-formplugin", new Object[0]));
        } else {
            String entityNumber = this.getView().getPageCache().get("EntityNumber");
            this.showProgressForm(entityNumber, template.getLong("id"));
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any other answer closes the dialog without exporting.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            try {
                // Order matters: data-right changes are checked first, then function-right
                // changes, and either one shows its message as an error and stops before the
                // permission check.
                this.handleCancelDataRight();
                this.handleCancelRight();
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
                return;
            }

            // A failed check has already been reported on the view by doFailCheckRight, so
            // returning here just skips the export.
            if (!this.checkPermission()) {
                return;
            }

            this.export();
        }

    }

    private void handleCancelDataRight() {
        if (this.getView().getFormShowParameter().isCancelDataRight()) {
            throw new KDBizException(ResManager.loadKDString("您的数据权限已发生变更，无法继续操作，请重新打开页面。", "TaskBillExportOperation_6", "ssc-task-formplugin", new Object[0]));
        }
    }

    private void handleCancelRight() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Any non-zero cancel-right value blocks the export; the message names the form from its
        // config caption.
        if (formShowParameter.getCancelRight() != 0) {
            FormConfig config = formShowParameter.getFormConfig();
            String formName = config.getCaption().toString();
            throw new KDBizException(String.format(ResManager.loadKDString("您的“%1$s”功能权限已发生变更，无法继续操作，请重新打开页面。", "TaskBillExportOperation_7", "ssc-task-formplugin", new Object[0]), formName));
        }
    }

    /**
     * Depends on saveCacheForPermission having filled the page cache first; missing keys reach the
     * builder as null, except MainOrgIds, which becomes an empty list.
     */
    private boolean checkPermission() {
        OperationResult result = new OperationResult();
        IFormView view = this.getView();
        String orgIdsStr = view.getPageCache().get("MainOrgIds");
        ImportPermissionParam.Buidler importPermissionParamBuidler = new ImportPermissionParam.Buidler()
                .setBizAppId(view.getPageCache().get("CheckRightAppId"))
                .setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSONObject.parseArray(orgIdsStr, Long.class) : new ArrayList<>(0))
                .setRealEntityId(view.getPageCache().get("RealPermissionEntityId"))
                .setCurrentEntityId(view.getPageCache().get("BillFormId"))
                .setOperateName(view.getPageCache().get("OperateName"))
                .setPermissionItemId(view.getPageCache().get("PermissionItemId"))
                .setResult(result);
        if (!importPermissionService.validatePermission(importPermissionParamBuidler.build())) {
            importPermissionService.doFailCheckRight(this.getView(), result);
            return false;
        } else {
            return true;
        }
    }
}
