/*
 * Drives the voucher toolbar of a task approval form for the shared-service center whose id
 * arrives in the form's custom parameters. Before a toolbar click it checks the current user's
 * permission and cancels the click if it is denied. After data binding it enables, disables, shows
 * and hides the preview, view, generate and delete voucher buttons from the task state and the
 * voucher settings of the task bill configuration. After a voucher operation it runs the matching
 * operation on the business bill. Generating may first open a template picker, whose close
 * callback re-enters the generate or preview path with the chosen template id.
 */
package kd.ssc.task.backup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.VoucherBtnEnum;
import kd.ssc.task.formplugin.util.VoucherUtil;

/**
 * Keeps no instance fields, so each handler reads the bill number, bill id, state and source it
 * needs from the form show parameters or the page cache.
 */
public class BackUpTaskVoucherApproveFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(BackUpTaskVoucherApproveFormPlugin.class);

    /**
     * 预览凭证
     */
    private static final String VIEWVOUCHERBTN = "viewvoucherbtn";
    /**
     * 查看凭证
     */
    private static final String CHECKVOUCHERBTN = "checkvoucherbtn";
    /**
     * 保存凭证
     */
    private static final String SAVEVOUCHERBTN = "savevoucherbtn";
    /**
     * 删除凭证
     */
    private static final String DELETEVOUCHERBTN = "deletevoucherbtn";
    /**
     * Maps a toolbar item key to the permission item id that permission() passes to
     * checkPermission; it is filled once in the static block below, and a key not in the map
     * yields a null permission id.
     */
    private static Map<String, String> permissionMap = new HashMap<>(7);
    /**
     * Application id that isFrManualtallybillUseDap uses to build the AppParam for reading the
     * "usedap" parameter.
     */
    private static final String APPID_FR = "0XINV40+SS9N";

    /**
     * Operation keys that afterDoOperation handles; any other operation key returns before the
     * voucher ids are looked up.
     */
    private static final List<String> voucherOps = Arrays.asList("viewvoucherop", "checkvoucherop", "savevoucherop", "deletevoucherop");

    /*
     * 凭证管理button权限点
     * **/
    static {
        permissionMap.put(VIEWVOUCHERBTN, "2IRART47A/E6");
        // The check-voucher permission id here is the same value that permission4TaskAdmin passes
        // for the task administration entity.
        permissionMap.put(CHECKVOUCHERBTN, "2DOB9V58MPL=");
        permissionMap.put(SAVEVOUCHERBTN, "/LRTO/JV2TYZ");
        permissionMap.put(DELETEVOUCHERBTN, "/LSMQBAL/70Y");
    }

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the click listener for the preview item of the "toolbarap" toolbar;
        // beforeItemClick also handles the other three keys whenever their clicks reach it.
        this.addItemClickListeners("toolbarap", VIEWVOUCHERBTN);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IFormView view = getView();
        // Appending "" turns the parameter into text; each branch below parses it with
        // Long.parseLong, so a non-empty value must be a numeric id.
        String sscId = view.getFormShowParameter().getCustomParam("sscid") + "";
        if (StringUtils.isNotEmpty(sscId)) {
            String key = evt.getItemKey();
            // In every case a failed permission check shows an error and calls setCancel(true),
            // which stops the click; keys not listed pass through unchecked.
            switch (key) {
                case VIEWVOUCHERBTN:
                    if (!permission(key, Long.parseLong(sscId))) {
                        view.showErrorNotification(
                                ResManager.loadKDString("您没有“我的任务”的“预览凭证”的权限。", "TaskVoucherApproveFormPlugin_5",
                                        "ssc-task-formplugin", new Object[0]));
                        evt.setCancel(true);
                    }
                    break;
                case CHECKVOUCHERBTN:
                    // When "from" is "admin" the form was opened from task administration, so the
                    // view permission is checked on task_administrate instead of task_task.
                    String from = (String) view.getFormShowParameter().getCustomParam("from");
                    if ("admin".equals(from)) {
                        if (!permission4TaskAdmin(Long.parseLong(sscId))) {
                            view.showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“查看凭证”的权限。", "TaskAdministrateListPlugin_95",
                                    "ssc-task-formplugin", new Object[0]));
                            evt.setCancel(true);
                            // Leaves the case as soon as the click is cancelled; otherwise control
                            // reaches the shared break after the else branch.
                            break;
                        }
                    } else {
                        if (!permission(key, Long.parseLong(sscId))) {
                            view.showErrorNotification(
                                    ResManager.loadKDString("您没有“我的任务”的“查看凭证”的权限。", "TaskVoucherApproveFormPlugin_6",
                                            "ssc-task-formplugin", new Object[0]));

                            evt.setCancel(true);
                        }
                    }
                    break;
                case SAVEVOUCHERBTN:
                    if (!permission(key, Long.parseLong(sscId))) {
                        view.showErrorNotification(
                                ResManager.loadKDString("您没有“我的任务”的“生成凭证”的权限。", "TaskVoucherApproveFormPlugin_7",
                                        "ssc-task-formplugin", new Object[0]));

                        evt.setCancel(true);
                    }
                    break;
                case DELETEVOUCHERBTN:
                    if (!permission(key, Long.parseLong(sscId))) {
                        view.showErrorNotification(
                                ResManager.loadKDString("您没有“我的任务”的“删除凭证”的权限。", "TaskVoucherApproveFormPlugin_8",
                                        "ssc-task-formplugin", new Object[0]));
                        evt.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Holds the four voucher button keys; both the disable step and the hide-all step below
        // use this list.
        List<String> allShow = Arrays.asList(VoucherBtnEnum.PREVIEW_VOUCHER.getValue(), VoucherBtnEnum.CHECK_VOUCHER.getValue(), VoucherBtnEnum.SAVE_VOUCHER.getValue(),
                VoucherBtnEnum.DELETE_VOUCHER.getValue());
        // Voucher buttons stay enabled only for these three task states; a missing (null) state is
        // not in the list, so all four buttons are disabled.
        List<String> supportVoucherStates = Arrays.asList(TaskStateEnum.TO_BE_AUDIT.getValue(), TaskStateEnum.AUDIT_PASSED.getValue(), TaskStateEnum.REUPLOAD_IMAGE.getValue());
        if (formShowParameter != null) {
            String state = (String) formShowParameter.getCustomParam("state");
            String from = (String) formShowParameter.getCustomParam("from");
            if (!supportVoucherStates.contains(state)) {
                view.setEnable(Boolean.FALSE, allShow.toArray(new String[0]));
            } else {
                if ("admin".equals(from)) {
                    // From administration only the view button stays enabled, matching the admin
                    // branch of beforeItemClick.
                    view.setEnable(Boolean.FALSE, new String[]{VoucherBtnEnum.PREVIEW_VOUCHER.getValue(), VoucherBtnEnum.SAVE_VOUCHER.getValue(), VoucherBtnEnum.DELETE_VOUCHER.getValue()});
                }
            }
            // 业务单据类型id
            Long billtypeid = (Long) formShowParameter.getCustomParam("billtypeid");
            // 任务类型id
            Long tasktypeid = (Long) formShowParameter.getCustomParam("tasktypeid");
            // 单据编号
            String billnumber = (String) formShowParameter.getCustomParam("billnumber");
            // 查询单据task_taskbill
            QFilter bfilter = new QFilter("id", "=", billtypeid);
            // Loads the task bill configuration whose id is the billtypeid parameter, together
            // with the entry fields that map each task type to its child configuration.
            DynamicObject task_taskbill = BusinessDataServiceHelper.loadSingle("task_taskbill", "id,isneedvoucher,entryentity,entryentity.tasktype,entryentity.childpkid", new QFilter[]{bfilter});
            // Hides all four buttons first, so they stay hidden whenever the configuration is
            // missing, does not need vouchers, or has no matching entry. Enablement set above is
            // independent of this visibility.
            view.setVisible(Boolean.FALSE, allShow.toArray(new String[0]));
            if (task_taskbill != null) {
                // 根据该字段控制“预览凭证 生成凭证 查看凭证”按钮是否隐藏
                boolean isneedvoucher = task_taskbill.getBoolean("isneedvoucher");
                if (isneedvoucher) {
                    // 凭证生成设置
                    DynamicObjectCollection entryentity = task_taskbill.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        //查询单据分录，取任务类型对应的分录行
                        for (DynamicObject dynamicObject : entryentity) {
                            // 任务类型
                            DynamicObject tasktype = dynamicObject.getDynamicObject("tasktype");
                            // Looks for the entry row of this task's type; every matching row is
                            // processed, and each can make more buttons visible.
                            if (tasktype != null && tasktype.getLong("id") == tasktypeid.longValue()) {
                                // 根据条件配置控制按钮显示
                                DynamicObject taskbillchild = BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("childpkid")), "task_taskbill_child");
                                if (taskbillchild != null) {
                                    DynamicObjectCollection entryentityvoucher = taskbillchild.getDynamicObjectCollection("entryentityvoucher");
                                    if (entryentityvoucher != null && entryentityvoucher.size() > 0) {
                                        //控件按钮显示 前端
                                        String[] taskhandleshowSplit = null;
                                        //控件按钮权限(手工业务单据)
                                        for (DynamicObject voucherEntry : entryentityvoucher) {
                                            // Voucher entries are tried in order. The first entry
                                            // with an empty condition wins at once; an entry with
                                            // a condition wins only if the current bill satisfies
                                            // it.
                                            String billconditionjson = voucherEntry.getString("billconditionjson_tag");
                                            if (kd.bos.dataentity.utils.StringUtils.isEmpty(billconditionjson)) {
                                                String taskhandleshowStr = (String) voucherEntry.get("taskhandleshow");
                                                // taskhandleshow is a comma-separated list of button
                                                // codes that VoucherBtnEnum maps to button keys
                                                // below.
                                                taskhandleshowSplit = taskhandleshowStr.split(",");
                                                break;
                                            }
                                            // Rebuilds the stored filter condition against the
                                            // metadata of the bill entity named by billnumber,
                                            // giving a QFilter for that entity.
                                            FilterCondition condition = SerializationUtils.fromJsonString(billconditionjson, FilterCondition.class);
                                            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billnumber);
                                            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, condition);
                                            filterBuilder.buildFilter();
                                            filterBuilder.getQFilters();
                                            QFilter filter = filterBuilder.getQFilter();
                                            // The billid parameter is a String here, unlike
                                            // billtypeid and tasktypeid, which are read as Long.
                                            Long billId = Long.valueOf((String) formShowParameter.getCustomParam("billid"));
                                            QFilter billIdFilter = new QFilter("id","=",billId);
                                            // A bill comes back only if it both matches the
                                            // condition and has this id; a null result means the
                                            // condition fails and the next voucher entry is tried.
                                            DynamicObject taskbill = BusinessDataServiceHelper.loadSingle(billnumber, "id", new QFilter[]{filter,billIdFilter});
                                            if (taskbill != null) {
                                                String taskhandleshowStr = (String) voucherEntry.get("taskhandleshow");
                                                taskhandleshowSplit = taskhandleshowStr.split(",");
                                                break;
                                            }
                                        }
                                        List<String> btnShow = new ArrayList<>(4);
                                        if (taskhandleshowSplit != null && taskhandleshowSplit.length > 0) {
                                            for (String type : taskhandleshowSplit) {
                                                // Translates each code into a button key; the delete
                                                // code is tested by its own if rather than in the
                                                // else-if chain. For example, codes for preview and
                                                // delete yield those two keys and show two buttons.
                                                if (VoucherBtnEnum.PREVIEW_VOUCHER.getCode().equals(type)) {
                                                    btnShow.add(VoucherBtnEnum.PREVIEW_VOUCHER.getValue());
                                                } else if (VoucherBtnEnum.CHECK_VOUCHER.getCode().equals(type)) {
                                                    btnShow.add(VoucherBtnEnum.CHECK_VOUCHER.getValue());
                                                } else if (VoucherBtnEnum.SAVE_VOUCHER.getCode().equals(type)) {
                                                    btnShow.add(VoucherBtnEnum.SAVE_VOUCHER.getValue());
                                                }
                                                if (VoucherBtnEnum.DELETE_VOUCHER.getCode().equals(type)) {
                                                    btnShow.add(VoucherBtnEnum.DELETE_VOUCHER.getValue());
                                                }
                                            }
                                            // Only the listed buttons become visible again; their
                                            // enabled state is still whatever the state check
                                            // above set.
                                            view.setVisible(Boolean.TRUE, btnShow.toArray(new String[0]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only form operations are handled; any other event source is ignored.
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            IFormView view = this.getView();
            // billnumber is the entity number of the business bill and billid its primary key as a
            // string; every voucher operation below acts on that single bill.
            Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
            String billnumber = (String) customParams.get("billnumber");
            // 单据id
            String billid = (String) customParams.get("billid");
            OperationResult operationResult = null;
            // This option serves only the delete branch; the generate and preview paths build
            // their own options.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignoreValidation", "true");
            Map<String, Object> voucherOperate = null;
            if (!voucherOps.contains(operateKey)) {
                return;
            }
            // The linked voucher ids let the delete branch stop with a tip when the bill has no
            // voucher.
            List<Long> vouncherids = VoucherUtil.getVouncheridByBillid(Long.parseLong(billid));
            switch (operateKey) {
                case "viewvoucherop":
                    // Preview here runs through executeOperate on the sub view whose page id is
                    // stored under "pageID" in the page cache, not through viewvoucherop.
                    executeOperate(billnumber, "previewvoucher");
                    break;
                case "savevoucherop":
                    // Passes "savevoucherop" as the operation key, so whetherMoreVoucher ends in
                    // the generate path after any template choice.
                    whetherMoreVoucher(billnumber, billid, operateKey);
                    break;
                case "checkvoucherop":
                    VoucherUtil.viewVoucher(billid, this.getView(), true);
                    break;
                case "deletevoucherop":
                    try {
                        //执行获取删除凭证操作
                        voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "deletevoucher");
                        if (vouncherids.isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("单据不存在关联凭证。", "VoucherUtil_4",
                                    "ssc-task-formplugin", new Object[0]));
                            break;
                        }
                        // The ignoreValidation variable is passed with the single bill id.
                        operationResult = OperationServiceHelper.executeOperate((String) voucherOperate.get("key"), billnumber, new Object[]{billid}, option);
                        if (!operationResult.isSuccess()) {
                            // Error messages are joined with no separator, e.g. "A." and "B."
                            // become "A.B.", and the result is both shown and logged.
                            List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
                            StringBuilder sb = new StringBuilder();
                            allErrorInfo.forEach(error -> sb.append(error.getMessage()));
                            view.showTipNotification(sb.toString());
                            log.info("删除凭证失败，单据id：" + billid + "，失败原因：" + sb);
                        } else {
                            // 如果是手工事务处理单据，删除凭证则把是否生成凭证设置为否
                            if (billnumber.contains("fr_manualtallybill")) {
                                List<Object> successPkIds = operationResult.getSuccessPkIds();
                                isGenVoucher(successPkIds, "0");
                            }
                            view.showSuccessNotification(ResManager.loadKDString("删除凭证成功。", "TaskVoucherApproveFormPlugin_9",
                                    "ssc-task-formplugin", new Object[0]));
                        }
                    } catch (Exception e4) {
                        // Any exception is reported by formatting its message into the localized
                        // "%s" text and is logged at info level.
                        view.showErrorNotification(String.format(ResManager.loadKDString("删除凭证失败: %s", "TaskVoucherApproveFormPlugin_3",
                                "ssc-task-formplugin", new Object[0]), e4.getMessage()));
                        log.info("删除凭证失败，单据id：" + billid + "，失败原因：" + e4.getMessage());

                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decides whether the user must first pick a voucher template. The last argument is an
     * operation key: "viewvoucherop" leads to preview and any other value to generation. With more
     * than one candidate template it opens the picker and returns; otherwise it runs the operation
     * at once with template id 0.
     */
    private void whetherMoreVoucher(String billnumber, String billid, String viewvoucherop) {
        // 通用转账申请单 没有走dap配置生成凭证 不支持预览凭证
        if ("viewvoucherop".equalsIgnoreCase(viewvoucherop) && billnumber.contains("fr_manualtallybill") && !isFrManualtallybillUseDap()) {
            getView().showTipNotification(ResManager.loadKDString("通用转账申请单不通过DAP配置生成凭证，不支持预览凭证。", "TaskVoucherApproveFormPlugin_4",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }

        try {
            QFilter filter = new QFilter("billentity", "=", billnumber);
            // Reads the ai_dapconfig row for this bill entity; only when isselecttemp is set is a
            // template choice considered.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "isselecttemp,notshowvoucher", filter.toArray());
            if (dynamicObject.getBoolean("isselecttemp")) {

                Long billId = Long.parseLong(billid);
                // Asks the fi/ai SelectTemplteService for candidate templates of this one bill;
                // the result is treated as a map from a name to a list of template ids.
                Object tempIds = DispatchServiceHelper.invokeBizService("fi", "ai", "SelectTemplteService", "getNewSelectVchtemplate", new Object[]{billnumber, Collections.singletonList(billId), true});
                if (!Objects.isNull(tempIds)) {
                    Map<Object, List<Object>> temp = (Map<Object, List<Object>>) tempIds;
                    if (!CollectionUtils.isEmpty(temp)) {
                        // Prefers the "useTemp" list and falls back to "AllTempIDS" when it is
                        // empty.
                        List<Object> allTempIDS = temp.get("useTemp");
                        if (CollectionUtils.isEmpty(allTempIDS)) {
                            allTempIDS = temp.get("AllTempIDS");
                        }
                        // A picker opens only for two or more templates; with three ids the modal
                        // opens, while with one or none control falls through and the operation
                        // chooses the template itself.
                        if (!CollectionUtils.isEmpty(allTempIDS) && allTempIDS.size() > 1) {
                            QFilter filter1 = new QFilter("id", "in", allTempIDS);
                            // Reads id, number, name and book type name for each candidate; these
                            // become the rows of the picker.
                            DynamicObjectCollection ai_vchtemplates = QueryServiceHelper.query("ai_vchtemplate", "id, number,name, booktype.FBasedataId.name", filter1.toArray());
                            List<Map<String, Object>> params = new ArrayList<>(ai_vchtemplates.size());
                            for (DynamicObject dy : ai_vchtemplates) {
                                Map<String, Object> param = new HashMap<>(8);
                                param.put("tempid", dy.getLong("id"));
                                param.put("number", dy.getString("number"));
                                param.put("name", dy.getString("name"));
                                param.put("booktype", dy.getString("booktype.FBasedataId.name"));
                                params.add(param);
                            }
                            showSelectTemp(params, billnumber, billid, viewvoucherop);
                            // Returns so the operation runs only after the picker closes, through
                            // closedCallBack.
                            return;
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Any exception in the template lookup is only logged; control then falls through to
            // run the operation with template id 0.
            log.error("getNewSelectVchtemplate error", e);
        }

        if ("viewvoucherop".equalsIgnoreCase(viewvoucherop)) {
            // Template id 0 means none was chosen; viewvoucherop and savevoucherop set the tempId
            // variable only for a positive id.
            viewvoucherop(billnumber, billid, 0l);
        } else {
            savevoucherop(billnumber, billid, 0l);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The picker returns a map with billnumber, billid and a Long tempid. The action id set in
        // showSelectTemp selects generate or preview; when no data is returned, nothing runs.
        String actionId = e.getActionId();
        if (e.getReturnData() != null) {
            Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
            String billnumber = (String) ret.get("billnumber");
            String billid = (String) ret.get("billid");
            Long tempid = (Long) ret.get("tempid");
            if ("ssc_selecttmp".equals(actionId)) {
                savevoucherop(billnumber, billid, tempid);
            } else if ("ssc_selecttmp_viewvoucherop".equals(actionId)) {
                viewvoucherop(billnumber, billid, tempid);
            }

        }
    }

    /**
     * Opens the ssc_selecttemplate modal with the candidate rows as JSON, plus the page id, bill
     * number and bill id that the picker returns on close.
     */
    private void showSelectTemp(List<Map<String, Object>> param, String billnumber, String billid, String viewvoucherop) {
        final FormShowParameter formShow = new FormShowParameter();
        // 动态表单标识
        formShow.setFormId("ssc_selecttemplate");
        formShow.setCustomParam("tempParam", SerializationUtils.toJsonString(param));
        formShow.setCustomParam("pageId", getView().getPageId());
        formShow.setCustomParam("billnumber", billnumber);
        formShow.setCustomParam("billid", billid);
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        // The close action id carries the chosen path, because the plugin keeps no state between
        // opening the picker and its close callback.
        if ("viewvoucherop".equals(viewvoucherop)) {
            formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ssc_selecttmp_viewvoucherop"));
        } else {
            formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ssc_selecttmp"));
        }
        getView().showForm(formShow);
    }

    /**
     * Runs the bill entity's previewvoucher operation and, on success, shows the previewed voucher
     * that the operation left in the application cache under this view's page id.
     */
    private void viewvoucherop(String billnumber, String billid, Long tempId) {

        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", "true");
        Map<String, Object> voucherOperate = null;
        OperationResult operationResult = null;
        IFormView view = this.getView();
        try {
            //执行预览操作
            voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "previewvoucher");
            // The preview page id becomes part of the cache keys that showPreVoucher reads
            // afterwards.
            option.setVariableValue("previewpageid", view.getPageId());
            // A positive template id is sent as JSON of the form {"useTemp":[id]}; for id 42 that
            // is {"useTemp":[42]}. Null or 0 adds nothing.
            if (null != tempId && tempId > 0) {
                Map<String, List<Long>> tempids = new HashMap<>(1);
                tempids.put("useTemp", Collections.singletonList(tempId));
                option.setVariableValue("tempId", SerializationUtils.toJsonString(tempids));
            }

            // Executes the resolved operation key on the single bill with validation skipped.
            operationResult = OperationServiceHelper.executeOperate((String) voucherOperate.get("key"), billnumber, new Object[]{billid}, option);
            if (operationResult.isSuccess()) {
                showPreVoucher(view);

            } else {
                List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
                StringBuilder sb = new StringBuilder();
                allErrorInfo.forEach(error -> sb.append(error.getMessage()));
                view.showTipNotification(sb.toString());
                log.info("预览凭证失败，单据id：" + billid + "，失败原因：" + sb);
            }
        } catch (Exception e1) {
            view.showErrorNotification(String.format(ResManager.loadKDString("预览凭证失败: %s", "TaskVoucherApproveFormPlugin_0",
                    "ssc-task-formplugin", new Object[0]), e1.getMessage()));
            log.info("预览凭证失败，单据id：" + billid + "，失败原因：" + e1.getMessage());

        }
    }

    /**
     * Generates the voucher of one bill and, on success, opens the generated vouchers; tempId
     * follows the same rule as in viewvoucherop.
     */
    private void savevoucherop(String billnumber, String billid, Long tempId) {

        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", "true");
        Map<String, Object> voucherOperate = null;
        OperationResult operationResult = null;
        try {
            // 通用转账申请单 没有走dap配置生成凭证 需要执行特殊的生成凭证逻辑
            if (billnumber.contains("fr_manualtallybill") && !isFrManualtallybillUseDap()) {
                voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "genvoucher");
                option.setVariableValue("ismanualtallybill", "true");
            } else {
                // 通用转账申请单 走dap配置生成凭证
                if (billnumber.contains("fr_manualtallybill") && isFrManualtallybillUseDap()) {
                    option.setVariableValue("ismanualtallybill", "true");
                }

                //执行生成凭证操作
                voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "generatevoucher");
                // 增加参数，控制不判断单据状态
                option.setVariableValue("ignorebillstatus", "true");
                log.info("kd.ssc.task.formplugin.voucher.TaskVoucherApproveFormPlugin.afterDoOperation注入ignorebillstatus参数："+option.getVariableValue("ignorebillstatus"));
            }

            if (null != tempId && tempId > 0) {
                Map<String, List<Long>> tempids = new HashMap<>(1);
                tempids.put("useTemp", Collections.singletonList(tempId));
                option.setVariableValue("tempId", SerializationUtils.toJsonString(tempids));
            }

            operationResult = OperationServiceHelper.executeOperate((String) voucherOperate.get("key"), billnumber, new Object[]{billid}, option);
            if (!operationResult.isSuccess()) {
                List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
                StringBuilder sb = new StringBuilder();
                allErrorInfo.forEach(error -> sb.append(error.getMessage()));
                this.getView().showTipNotification(sb.toString());
                log.info("生成凭证失败，单据id：" + billid + "，失败原因：" + sb);
            } else {
                // Opens the generated vouchers of the bill in the same way as the check-voucher
                // button.
                VoucherUtil.viewVoucher(billid, this.getView(), true);
            }
        } catch (Exception e3) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("生成凭证失败: %s", "TaskVoucherApproveFormPlugin_2",
                    "ssc-task-formplugin", new Object[0]), e3.getMessage()));
            log.info("生成凭证失败，单据id：" + billid + "，失败原因：" + e3.getMessage());
        }
    }

    /**
     * Reads the preview payload, entity name, bill id, event flag and template id that the preview
     * operation cached in the "gl" application cache under keys of the form
     * "accSys_<pageId>_<name>".
     */
    private void showPreVoucher(IFormView view) {
        IAppCache cache = AppCache.get("gl");
        String string = (String) cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
        //单据名
        String entityName = (String) cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
        //单据pkid
        String billId = (String) cache.get("accSys_" + view.getPageId() + "_billid", String.class);

        String isevent = (String) cache.get("accSys_" + view.getPageId() + "_isevent", String.class);

        // The preview form opens only when the voucher payload is non-blank; otherwise nothing is
        // shown.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(string)) {
            // 凭证模板
            String tempId = (String) cache.get("accSys_" + view.getPageId() + "_vchtemplateid", String.class);
            FormShowParameter form = new FormShowParameter();
            form.setFormId("ai_previewvoucher");
            form.setCustomParam("voucher", string);
            form.setCustomParam("entityname", entityName);
            form.setCustomParam("isevent", isevent);
            form.setCustomParam("billId", billId);
            form.setCustomParam("tempId", tempId);
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setStatus(OperationStatus.VIEW);
            view.showForm(form);
        }
        // Only the payload key is removed, whether or not a form was opened; the other cached keys
        // are left in place.
        cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
    }

    /**
     * Same check as permission(), but on the task_administrate entity with a fixed permission item
     * id. A blank app id falls back to "ssc" and is resolved to the app's id; a result of 1 means
     * granted.
     */
    private boolean permission4TaskAdmin(Long sscId) {
        IFormView view = this.getView();
        String appId = view.getFormShowParameter().getAppId();
        if (kd.bos.dataentity.utils.StringUtils.isBlank(appId)) {
            appId = "ssc";
        }
        appId = AppMetadataCache.getAppInfo(appId).getId();
        String entityName = "task_administrate";
        Long userId = RequestContext.get().getCurrUserId();
        String permissionId = "2DOB9V58MPL=";
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        return result == 1;
    }

    private boolean permission(String operationKey, Long sscId) {
        IFormView view = this.getView();
        String appId = view.getFormShowParameter().getAppId();
        if (kd.bos.dataentity.utils.StringUtils.isBlank(appId)) {
            appId = "ssc";
        }
        appId = AppMetadataCache.getAppInfo(appId).getId();
        String entityName = "task_task";
        Long userId = RequestContext.get().getCurrUserId();
        // The permission id comes from permissionMap, so only the four toolbar keys have an id to
        // check.
        String permissionId = permissionMap.get(operationKey);
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        return result == 1;
    }

    /**
     * 修改手工事务单据形参--生成凭证字段
     *
     * @param pkIds
     * @param value
     */
    private void isGenVoucher(List<Object> pkIds, String value) {

        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("fr_manualtallybill", "isgenvoucher", new QFilter("id", "in", pkIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("isgenvoucher", value);
        }
        SaveServiceHelper.save(bills);
    }

    /**
     * Returns the "usedap" parameter of the APPID_FR application at the parameter root
     * organization; a missing or non-Boolean value counts as false. savevoucherop may call it
     * twice for one bill.
     */
    private boolean isFrManualtallybillUseDap() {
        // 通用转账申请单是否走dap配置生成凭证
        boolean useDap = false;
        // 获取环境业务配置参数
        AppParam param = new AppParam(APPID_FR, Long.valueOf(((IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId()));
        Object usedapObject = SystemParamServiceHelper.loadAppParameterFromCache(param, "usedap");
        if (usedapObject instanceof Boolean) {
            useDap = (Boolean) usedapObject;
        }
        return useDap;
    }

    private void executeOperate(String entityName, String operateType) {
        // The sub view is found through the page id stored under "pageID" in this page's cache;
        // the operation is invoked there and sendFormAction pushes the result to the client.
        IFormView subView = getView().getViewNoPlugin(this.getPageCache().get("pageID"));
        // 确定操作Key
        String operateKey = findOperate(entityName, operateType);

        // If no key is found, the operation type itself is invoked as the key.
        if (operateKey == null) {
            subView.invokeOperation(operateType);
            this.getView().sendFormAction(subView);
        } else {
            subView.invokeOperation(operateKey);
            this.getView().sendFormAction(subView);
        }
    }

    /**
     * Turns an operation type into an operation key of the entity. If the metadata found for
     * operateType has that type, ignoring case, operateType itself is returned. Otherwise every
     * operation is scanned for a matching type and its key is returned. A lookup exception or no
     * match gives null.
     */
    private String findOperate(String entityName, String operateType) {

        Map<String, Object> operateMetaMap;
        try {
            operateMetaMap = EntityMetadataCache.getDataEntityOperate(entityName, operateType);
        } catch (Exception ex) {
            return null;
        }

        // 不区分大小写
        String operateType_ = (String) operateMetaMap.get("type");
        // For example, metadata with type "PreviewVoucher" for the request "previewvoucher"
        // returns "previewvoucher" unchanged.
        if (operateType.equalsIgnoreCase(operateType_)) {
            return operateType;
        }

        // 查找key
        for (Map<String, Object> operateMap : EntityMetadataCache.getDataEntityOperate(entityName)) {
            String type = (String) operateMap.get("type");
            if (operateType.equalsIgnoreCase(type)) {
                return (String) operateMap.get("key");
            }
        }
        return null;
    }
}
