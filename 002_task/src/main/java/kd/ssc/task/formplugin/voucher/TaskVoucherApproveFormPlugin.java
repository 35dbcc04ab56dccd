/*
 * Controls the voucher buttons on a task approval form and handles four voucher operations:
 * preview, check, generate and delete. After data binding it hides all four buttons and disables
 * them according to task state and caller. It then shows only the buttons listed by the first
 * voucher configuration entry of the task bill that applies to the current bill. Before an
 * operation it checks the user's permission for that operation key and copies the bill number and
 * id into the operation option; generating may first open a template selection modal, whose close
 * callback runs the operation again with the chosen template. After the operation it opens the
 * preview or voucher view, or reports the result. The form show parameter's custom params
 * ("billnumber", "billid", "sscid", "state", "from" and others) are state that every handler
 * reads.
 */
package kd.ssc.task.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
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
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.VoucherBtnEnum;
import kd.ssc.task.formplugin.util.VoucherUtil;

public class TaskVoucherApproveFormPlugin extends AbstractFormPlugin {


    private static final Log log = LogFactory.getLog(TaskVoucherApproveFormPlugin.class);

    /**
     * Maps each of the four voucher operation keys to the permission id that permission() passes
     * to checkPermission; an operation key not in this map yields a null permission id.
     */
    private static Map<String, String> permissionMap = new HashMap(7);
    /**
     * App id paired with the root org to read the "usedap" parameter in isFrManualtallybillUseDap.
     */
    private static final String APPID_FR = "0XINV40+SS9N";
    /**
     * The only operation keys afterDoOperation reacts to; it returns early for any other key.
     */
    private static final List<String> voucherOps = Arrays.asList("viewvoucherop", "checkvoucherop", "savevoucherop", "deletevoucherop");
    static {
        permissionMap.put("viewvoucherop", "2IRART47A/E6");
        permissionMap.put("checkvoucherop", "2DOB9V58MPL=");
        permissionMap.put("savevoucherop", "/LRTO/JV2TYZ");
        permissionMap.put("deletevoucherop", "/LSMQBAL/70Y");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", "viewvoucherbtn");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Keys of all four voucher buttons, so they can be disabled or hidden in one call.
        List<String> allShow = Arrays.asList(
                VoucherBtnEnum.PREVIEW_VOUCHER.getValue(),
                VoucherBtnEnum.CHECK_VOUCHER.getValue(),
                VoucherBtnEnum.SAVE_VOUCHER.getValue(),
                VoucherBtnEnum.DELETE_VOUCHER.getValue()
        );
        // Task states in which the voucher buttons stay enabled.
        List<String> supportVoucherStates = Arrays.asList(
                TaskStateEnum.TO_BE_AUDIT.getValue(),
                TaskStateEnum.AUDIT_PASSED.getValue(),
                TaskStateEnum.REUPLOAD_IMAGE.getValue()
                );
        if (formShowParameter != null) {
            String state = (String) formShowParameter.getCustomParam("state");
            String from = (String) formShowParameter.getCustomParam("from");
            // A missing (null) state is not in the list, so all four buttons are disabled in that
            // case too.
            if (!supportVoucherStates.contains(state)) {
                view.setEnable(Boolean.FALSE, allShow.toArray(new String[]{}));
            } else {
                // admin不允许生成凭证、预览凭证、删除凭证
                if ("admin".equals(from)) {
                    // Of the four buttons, only the check button is left enabled for admin
                    // callers.
                    view.setEnable(Boolean.FALSE, new String[]{VoucherBtnEnum.PREVIEW_VOUCHER.getValue(), VoucherBtnEnum.SAVE_VOUCHER.getValue(), VoucherBtnEnum.DELETE_VOUCHER.getValue()});
                }
            }
            // These casts expect Long values in the custom params; any other type throws
            // ClassCastException.
            Long billtypeid = (Long) formShowParameter.getCustomParam("billtypeid");
            Long tasktypeid = (Long) formShowParameter.getCustomParam("tasktypeid");
            String billnumber = (String) formShowParameter.getCustomParam("billnumber");

            QFilter bfilter = new QFilter("id", "=", billtypeid);
            // Loads the voucher configuration of the task bill type; if no row is found, every
            // voucher button stays hidden.
            DynamicObject task_taskbill = BusinessDataServiceHelper.loadSingle("task_taskbill", "id,isneedvoucher,entryentity,entryentity.tasktype,entryentity.childpkid", new QFilter[]{bfilter});
            // Hides all buttons first, so a button is visible only if the configuration below
            // lists it; the enable state set above still applies to buttons shown later.
            view.setVisible(Boolean.FALSE, allShow.toArray(new String[]{}));
            if (task_taskbill != null) {
                boolean isneedvoucher = task_taskbill.getBoolean("isneedvoucher");
                if (isneedvoucher) {
                    DynamicObjectCollection entryentity = task_taskbill.getDynamicObjectCollection("entryentity");
                    if (entryentity != null && entryentity.size() > 0) {
                        for (DynamicObject obj : entryentity) {
                            DynamicObject tasktype = obj.getDynamicObject("tasktype");
                            // tasktypeid is unboxed for this comparison, so it must not be null.
                            // The loop does not stop at a match, so each matching entry can make
                            // more buttons visible.
                            if (tasktype != null && tasktype.getLong("id") == tasktypeid) {
                                //拿出任务子单数据，按找配置的走
                                DynamicObject taskbillchild = BusinessDataServiceHelper.loadSingle(obj.getLong("childpkid"), "task_taskbill_child");
                                if (taskbillchild != null) {
                                    DynamicObjectCollection entryentityvoucher = taskbillchild.getDynamicObjectCollection("entryentityvoucher");
                                    if (entryentityvoucher != null && entryentityvoucher.size() > 0) {
                                        //拿出配置的按钮值判断
                                        //优先过滤出有详情，如果没有就直接用配置好的
                                        String[] taskhandleshowSplit = null;
                                        // Entries are scanned in order, and the first one that
                                        // applies wins. An entry with no condition applies at
                                        // once; a conditioned entry applies only if the current
                                        // bill satisfies it. For example, an unconditioned entry
                                        // placed first shadows every conditioned entry after it.
                                        for (DynamicObject voucherObj : entryentityvoucher) {
                                            String billconditionjson = voucherObj.getString("billconditionjson_tag");
                                            if (StringUtils.isEmpty(billconditionjson)) {
                                                String taskhandleshowStr = (String) voucherObj.get("taskhandleshow");
                                                // taskhandleshow is a comma-separated list of button
                                                // codes, so a value with two codes yields two
                                                // elements.
                                                taskhandleshowSplit = taskhandleshowStr.split(",");
                                                break;
                                            }
                                            // Deserializes the stored condition and builds a
                                            // QFilter from it against the metadata of the bill
                                            // entity.
                                            FilterCondition condition = SerializationUtils.fromJsonString(billconditionjson, FilterCondition.class);
                                            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billnumber);
                                            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, condition);
                                            filterBuilder.buildFilter();
                                            filterBuilder.getQFilters();
                                            QFilter filter = filterBuilder.getQFilter();
                                            //原有值需要拿出来验证
                                            Long billId = Long.valueOf((String)formShowParameter.getCustomParam("billid")) ;
                                            QFilter billIdFilter = new QFilter("id", "=", billId);
                                            // Combining the condition filter with the id filter
                                            // means a non-null result proves the condition holds
                                            // for this bill.
                                            DynamicObject taskbill = BusinessDataServiceHelper.loadSingle(billnumber, "id", new QFilter[] {filter, billIdFilter});
                                            if (taskbill != null) {
                                                String taskhandleshowStr = (String) voucherObj.get("taskhandleshow");
                                                taskhandleshowSplit = taskhandleshowStr.split(",");
                                                break;
                                            }
                                        }
                                        List<String> btnShow = new ArrayList<>(4);
                                        // When no entry applies, taskhandleshowSplit stays null
                                        // and no button is shown.
                                        if (taskhandleshowSplit != null && taskhandleshowSplit.length > 0) {

                                            // Each configured code is mapped to its button key;
                                            // codes that match no button are ignored.
                                            for (String type : taskhandleshowSplit) {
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
                                            // Makes only the configured buttons visible. For
                                            // example, codes for preview and delete show just
                                            // those two buttons.
                                            view.setVisible(Boolean.TRUE, btnShow.toArray(new String[]{}));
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

        // Only operations whose source is a Donothing are checked here; all other operations pass
        // through unchanged.
        Object source = args.getSource();
        if (source instanceof Donothing) {

            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            // Appending "" turns a missing sscid into "null", and the Long.parseLong calls below
            // would then throw, so sscid must be numeric.
            String sscId = this.getView().getFormShowParameter().getCustomParam("sscid") + "";
            if ("viewvoucherop".equals(operateKey)) {
                // 预览凭证
                // 权限校验
                if (!permission(operateKey, Long.parseLong(sscId))) {

                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“预览凭证”的权限。", "TaskVoucherApproveFormPlugin_5", "ssc-task-formplugin"));
                    // Cancelling here stops the operation after the error is shown.
                    args.setCancel(true);
                }
            } else if ("checkvoucherop".equals(operateKey)) {

                // Admin callers are checked against the task administration permission and all
                // other callers against the "my task" permission; exactly one of the two checks
                // runs.
                String from = (String) this.getView().getFormShowParameter().getCustomParam("from");
                if ("admin".equals(from)) {
                    if (!permission4TaskAdmin(Long.parseLong(sscId))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“查看凭证”的权限。", "TaskAdministrateListPlugin_95", "ssc-task-formplugin"));
                        args.setCancel(true);
                    }
                }
                if (!"admin".equals(from)) {
                    if (!permission(operateKey, Long.parseLong(sscId))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“查看凭证”的权限。", "TaskVoucherApproveFormPlugin_6", "ssc-task-formplugin"));
                        args.setCancel(true);
                    }
                }
            } else if ("savevoucherop".equals(operateKey)) {
                OperateOption option = donothing.getOption();
                // A "tempid" variable is present when the operation comes from closedCallBack
                // after a template was chosen, or was already set below, so the template lookup is
                // skipped and the modal does not open again.
                boolean selectedVoucherTemplate = option.containsVariable("tempid");
                // 生成凭证
                // 选择模板的不需要走是否查询多模板参数,这里直接就执行变量就好
                if (!permission(operateKey, Long.parseLong(sscId))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“生成凭证”的权限。", "TaskVoucherApproveFormPlugin_7", "ssc-task-formplugin"));
                    args.setCancel(true);
                } else if(!selectedVoucherTemplate){
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    String billEntity = (String)customParams.get("billnumber");
                    String billId = (String)customParams.get("billid");
                    // True means generate straight away. False means the selection modal was
                    // opened, so this run is cancelled and closedCallBack starts the operation
                    // again.
                    boolean directInvoke = clickWhetherMoreVoucher(billEntity, billId,operateKey);
                    if (directInvoke){
                        // 挂服务端的操作插件，需要在这里获取variable,然后透传给后端
                        option.setVariableValue("billnumber",billEntity);
                        option.setVariableValue("billid",billId);
                        // tempid is set to "0" because no template was picked in a modal on this
                        // path.
                        option.setVariableValue("tempid","0");
                    }else{
                        args.setCancel(true);
                    }
                }
            } else if ("deletevoucherop".equals(operateKey)) {
                // 删除凭证
                // 权限控制
                if (!permission(operateKey, Long.parseLong(sscId))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“我的任务”的“删除凭证”的权限。", "TaskVoucherApproveFormPlugin_8", "ssc-task-formplugin"));
                    args.setCancel(true);
                } else {
                    // 需要操作的单据
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    String billEntity = (String) customParams.get("billnumber");
                    String billId = (String) customParams.get("billid");
                    // 凭证
                    List<Long> vouncherids = VoucherUtil.getVouncheridByBillid(Long.parseLong(billId));
                    if (vouncherids.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("单据不存在关联凭证。", "VoucherUtil_4", "ssc-task-formplugin"));
                        args.setCancel(true);
                    } else {
                        OperateOption option = donothing.getOption();
                        // 获取删除凭证操作
                        Map<String, Object> voucherOperate = EntityMetadataCache.getDataEntityOperate(billEntity, "deletevoucher");
                        // 挂服务端的操作插件，需要在这里获取variable,然后透传给后端
                        option.setVariableValue("billnumber", billEntity);
                        option.setVariableValue("billid", billId);
                        option.setVariableValue("operatekey", (String) voucherOperate.get("key"));
                    }
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // billnumber is read from the custom params and dereferenced in the preview and delete
        // branches, so it must be present for those keys.
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();

            IFormView view = this.getView();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String billnumber = (String) customParams.get("billnumber");
            String billid = (String) customParams.get("billid");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignoreValidation", "true");
            if (!voucherOps.contains(operateKey)) {
                return;
            }
            switch (operateKey) {
                case "viewvoucherop":
                    // For bill numbers containing "fr_manualtallybill", preview is allowed only
                    // when the "usedap" app parameter is true.
                    if (billnumber.contains("fr_manualtallybill") && !isFrManualtallybillUseDap()) {
                        getView().showTipNotification(ResManager.loadKDString("通用转账申请单不通过DAP配置生成凭证，不支持预览凭证。", "TaskVoucherApproveFormPlugin_4", "ssc-task-formplugin"));
                        return;
                    }
                    // Preview runs on the sub-view whose page id is stored under "pageID" in the
                    // page cache; executeOperate resolves the entity's operation of type
                    // "previewvoucher".
                    executeOperate(billnumber, "previewvoucher");
                    break;
                case "savevoucherop":
                    // Save success is judged from the operation result: a failure shows and logs
                    // its message, and a success opens the generated voucher.
                    OperationResult saveOperationResult = args.getOperationResult();
                    if (!saveOperationResult.isSuccess()) {
                        String message = saveOperationResult.getMessage();
                        view.showTipNotification(message);
                        log.info("生成凭证失败，单据id：" + billid + "，失败原因：" + message);
                    } else {
                        // 查询凭证，显示页面
                        VoucherUtil.viewVoucher(billid, this.getView(), true);
                    }
                    break;
                case "checkvoucherop":
                    VoucherUtil.viewVoucher(billid, this.getView(), true);
                    break;
                case "deletevoucherop":
                    OperationResult deleteOperationResult = args.getOperationResult();
                    if (!deleteOperationResult.isSuccess()) {
                        String message = deleteOperationResult.getMessage();
                        view.showTipNotification(message);
                        log.info("删除凭证失败，单据id：" + billid + "，失败原因：" + message);
                    } else {
                        // After a successful delete on a manual tally bill, the "isgenvoucher"
                        // field of each successfully processed bill is written back as "0".
                        if (billnumber.contains("fr_manualtallybill")) {
                            List<Object> successPkIds = deleteOperationResult.getSuccessPkIds();
                            isGenVoucher(successPkIds, "0");
                        }
                        view.showSuccessNotification(ResManager.loadKDString("删除凭证成功。", "TaskVoucherApproveFormPlugin_9", "ssc-task-formplugin"));
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Returns true to let generation run directly, or false after opening the template modal. Any
     * exception is logged and also returns true, so lookup failures fall back to direct
     * generation.
     */
    private boolean clickWhetherMoreVoucher(String billEntity,
                                            String billId,
                                            String operationKey) {
//        生成凭证时处理生成凭证和和重新生成凭证时检查应用参数是否查询多模板,
//        参数未启用就直接执行凭证业务
//        参数已启用就判断是否有多模板并且选择了模板,如果没有选择挑直接执行
//        参数已启用并且选择了模板就弹出选择模板的页面
//        需要保存模板，后面执行业务需要的变量 tempId
        try {
            //判断应用参数是否启用了查询多模板
            QFilter filter = new QFilter("billentity", "=", billEntity);
            // Reads the template selection switch for the bill entity. If no config row exists,
            // the call below throws, and the catch returns true.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("ai_dapconfig", "isselecttemp,notshowvoucher", filter.toArray());
            if (!dynamicObject.getBoolean("isselecttemp")){
                return true;
            }
//           有启用查询多模板的模板数据就查询是否有模板数据
            Object tempIds = DispatchServiceHelper.invokeBizService("fi", "ai", "SelectTemplteService", "getNewSelectVchtemplate", new Object[]{billEntity, Collections.singletonList(Long.parseLong(billId)), true});
            if(Objects.isNull(tempIds)){
                return true;
            }
            Map<Object, List<Object>> temp = (Map<Object, List<Object>>) tempIds;
            if (CollectionUtils.isEmpty(temp)){
                return true;
            }

            // Prefers the "useTemp" list and falls back to "AllTempIDS" when it is empty.
            List<Object> allTempIDS = temp.get("useTemp");
            if (CollectionUtils.isEmpty(allTempIDS)){
                allTempIDS = temp.get("AllTempIDS");
            }
            // With zero or one template there is no choice to make. For example, [101] returns
            // true, while [101, 102] goes on to the modal.
            if (CollectionUtils.isEmpty(allTempIDS)||allTempIDS.size()<=1){
                return true;
            }
//            匹配到了模板数据走选择模板的页面
            QFilter filter1 = new QFilter("id", "in", allTempIDS);
            // Fetches the number, name and book type name of each candidate so the modal can list
            // them.
            DynamicObjectCollection ai_vchtemplates = QueryServiceHelper.query("ai_vchtemplate", "id, number,name, booktype.FBasedataId.name", filter1.toArray());
            List<Map<String,Object>> params = new ArrayList<>(ai_vchtemplates.size());
            for (DynamicObject dy:ai_vchtemplates){
                Map<String,Object> param = new HashMap<>(8);
                param.put("tempid",dy.getLong("id"));
                param.put("number",dy.getString("number"));
                param.put("name",dy.getString("name"));
                param.put("booktype",dy.getString("booktype.FBasedataId.name"));
                params.add(param);
            }
            // operationKey is passed on so showSelectTemp can choose which callback action id the
            // modal returns to.
            showSelectTemp(params,billEntity,billId,operationKey);
            return false;
        } catch (Exception e) {
            log.error("getNewSelectVchtemplate error",e);
            return true;
        }
    }
    // 弹窗回调
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        // The action id set in showSelectTemp decides whether the chosen template drives
        // generation or preview; nothing happens when the modal returns no data.
        String actionId = e.getActionId();
        if (e.getReturnData() != null) {
            Map<String, Object> ret = (Map<String, Object>) e.getReturnData();
            String billnumber = (String) ret.get("billnumber");
            String billid = (String) ret.get("billid");
            // Return data must hold the template id as a Long, or this cast throws.
            Long tempid = (Long) ret.get("tempid");
            if ("ssc_selecttmp".equals(actionId)){
                OperateOption operateOption = OperateOption.create();
                // 挂服务端的操作插件，需要在这里获取variable,然后透传给后端
                operateOption.setVariableValue("billnumber",billnumber);
                operateOption.setVariableValue("billid",billid);
                operateOption.setVariableValue("tempid",String.valueOf(tempid));
                // Runs the generate operation again with "tempid" set, so beforeDoOperation skips
                // the template lookup and does not reopen the modal.
                this.getView().invokeOperation("savevoucherop", operateOption);
            }else if ("ssc_selecttmp_viewvoucherop".equals(actionId)){
                // The preview path passes the chosen template to viewvoucherop.
                viewvoucherop(billnumber,billid,tempid);
            }
        }
    }
    /**
     * Opens the template selection form as a modal, passing the template rows as JSON together
     * with this page id and the bill identifiers.
     */
    private void showSelectTemp(List<Map<String,Object>> param,String billnumber,String billid,String viewvoucherop){
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("ssc_selecttemplate");
        formShow.setCustomParam("tempParam", SerializationUtils.toJsonString(param));
        formShow.setCustomParam("pageId", this.getView().getPageId());
        formShow.setCustomParam("billnumber", billnumber);
        formShow.setCustomParam("billid", billid);
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        // The action id chosen here is how closedCallBack later tells a preview selection from a
        // generate selection.
        if ("viewvoucherop".equals(viewvoucherop)){
            formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ssc_selecttmp_viewvoucherop"));
        }else {
            formShow.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "ssc_selecttmp"));
        }
        this.getView().showForm(formShow);
    }
    private void viewvoucherop (String billnumber,String billid,Long tempId){
        // Runs the entity's preview operation with validation ignored and this view's page id as
        // "previewpageid"; showPreVoucher then reads results stored under that page id.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", "true");
        Map<String, Object> voucherOperate = null;
        OperationResult operationResult = null;
        IFormView view = this.getView();
        try {
// 查询单据配置的操作
            voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "previewvoucher");
            option.setVariableValue("previewpageid", view.getPageId());
            // Only a positive template id is sent, wrapped as {"useTemp":[id]}. For example, 101
            // becomes {"useTemp":[101]}, the same key that clickWhetherMoreVoucher reads.
            if (null != tempId&&tempId>0){
                Map<String, List<Long>> tempids = new HashMap<>(1);
                tempids.put("useTemp",Collections.singletonList(tempId));
                option.setVariableValue("tempId",SerializationUtils.toJsonString(tempids));
            }
            // If the entity has no "previewvoucher" operation, this line fails and the catch below
            // reports the error.
            operationResult = OperationServiceHelper.executeOperate((String) voucherOperate.get("key"), billnumber, new Object[]{billid}, option);
            if (operationResult.isSuccess()) {
                showPreVoucher(view);
            } else {
                // All error and validation messages are joined without a separator into one tip.
                List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
                StringBuilder sb = new StringBuilder();
                allErrorInfo.forEach(error -> sb.append(error.getMessage()));
                view.showTipNotification(sb.toString());
                log.info("预览凭证失败，单据id：" + billid + "，失败原因：" + sb);
            }
        } catch (Exception e1) {
            view.showErrorNotification(String.format(ResManager.loadKDString("预览凭证失败: %s", "TaskVoucherApproveFormPlugin_0", "ssc-task-formplugin"), e1.getMessage()));
            log.info("预览凭证失败，单据id：" + billid + "，失败原因：" + e1.getMessage());
        }
    }
    /**
     * Reads the preview results from the "gl" app cache under keys built as "accSys_" plus this
     * view's page id plus a suffix, the same page id passed as "previewpageid".
     */
    private void showPreVoucher(IFormView view) {

        IAppCache cache = AppCache.get("gl");
        String string = (String) cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
        String entityName = (String) cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
        String billId = (String) cache.get("accSys_" + view.getPageId() + "_billid", String.class);
        String isevent = (String) cache.get("accSys_" + view.getPageId() + "_isevent", String.class);
        // The preview tab opens only when voucher content is present; an empty result shows
        // nothing.
        if (StringUtils.isNotBlank(string)) {
            String tempId = (String) cache.get("accSys_" + view.getPageId() + "_vchtemplateid", String.class);
            FormShowParameter form = new FormShowParameter();
            form.setFormId("ai_previewvoucher");
            form.setCustomParam("voucher", string);
            form.setCustomParam("entityname", entityName);
            form.setCustomParam("isevent", isevent);
            form.setCustomParam("billId", billId);
            //加入了模板的弹出页面需要模板数据在跑生成凭证的业务时候传入
            //生成凭证的时候就传入变量，执行按钮这个时候自然能取到变量
            form.setCustomParam("tempId", tempId);
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setStatus(OperationStatus.VIEW);
            view.showForm(form);
        }
        // Removes the voucher entry whether or not the preview was shown, so a stale result is not
        // shown again; the other keys are left in the cache.
        cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
    }

    /**
     * @description 流程云权限验证--验证登录用户是否有这个操作权限（任务管理）
     */
    private boolean permission4TaskAdmin(Long sscId) {

        // Uses the form's app id, or "ssc" when blank, and resolves it through the app metadata
        // cache to the id that checkPermission expects.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appId)) {
            appId = "ssc";
        }
        appId = AppMetadataCache.getAppInfo(appId).getId();

        String entityName = "task_administrate";  // 实体标识
        Long userId = RequestContext.get().getCurrUserId();
        String permissionId = "2DOB9V58MPL=";

        // Checks the fixed permission id on the "task_administrate" entity within the given
        // shared-service center; only a result of 1 counts as granted.
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        return result == 1;
    }

    /**
     * @description 流程云权限验证--验证登录用户是否有这个操作权限（我的任务）
     */
    private boolean permission(String operationKey, Long sscId) {

        // Resolves the app id in the same way as permission4TaskAdmin.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appId)) {
            appId = "ssc";
        }
        appId = AppMetadataCache.getAppInfo(appId).getId();

        String entityName = "task_task";  // 实体标识
        Long userId = RequestContext.get().getCurrUserId();
        // The permission id comes from permissionMap, so each operation key is checked against its
        // own permission on "task_task".
        String permissionId = permissionMap.get(operationKey);

        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        return result == 1;
    }

    /**
     * 回写通用转账申请单凭证生成状态
     */
    private void isGenVoucher(List<Object> pkIds, String value) {
        // A null or empty list returns before any load or save.
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("fr_manualtallybill", "isgenvoucher", new QFilter("id", "in", pkIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("isgenvoucher", value);
        }
        // Saves all loaded bills in one call after setting the flag on each.
        SaveServiceHelper.save(bills);
    }

    private boolean isFrManualtallybillUseDap() {
        // Defaults to false, so a missing or non-Boolean "usedap" value counts as not enabled.
        boolean useDap = false;
        // Reads the parameter for the root org returned by the parameter service.
        AppParam param = new AppParam(APPID_FR, Long.valueOf(((IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class)).getParamRootOrgId()));
        Object usedapObject = SystemParamServiceHelper.loadAppParameterFromCache(param, "usedap");
        if (usedapObject instanceof Boolean) {
            useDap = (Boolean)usedapObject;
        }
        return useDap;
    }

    private void executeOperate(String entityName, String operateType) {
        // The target sub-view is the page whose id was stored under "pageID" in this form's page
        // cache.
        IFormView subView = this.getView().getViewNoPlugin(this.getPageCache().get("pageID"));
        String operateKey = this.findOperate(entityName, operateType);
        // When no operation of the requested type is found, the raw type name is invoked as the
        // operation key.
        if (operateKey == null) {
            subView.invokeOperation(operateType);
            this.getView().sendFormAction(subView);
        } else {
            subView.invokeOperation(operateKey);
            // sendFormAction pushes the actions queued on the sub-view to the client.
            this.getView().sendFormAction(subView);
        }

    }

    /**
     * Resolves which operation key on the entity has the given type. It first checks the operation
     * whose key equals the type; if that operation's type matches, the type itself is returned.
     * Otherwise all operations are scanned for the first one whose type matches, ignoring case,
     * and its key is returned. If the lookup throws or nothing matches, null is returned.
     */
    private String findOperate(String entityName, String operateType) {
        Map operateMetaMap;
        try {
            operateMetaMap = EntityMetadataCache.getDataEntityOperate(entityName, operateType);
        } catch (Exception ex) {
            return null;
        }

        String operateType_ = (String)operateMetaMap.get("type");
        if (operateType.equalsIgnoreCase(operateType_)) {
            return operateType;
        } else {
            // For example, if the operation keyed "previewvoucher" has a different type, the scan
            // returns the key of the first operation whose type is "previewvoucher".
            Iterator iterator = EntityMetadataCache.getDataEntityOperate(entityName).iterator();

            Map operateMap;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                operateMap = (Map)iterator.next();
            } while(!operateType.equalsIgnoreCase((String)operateMap.get("type")));

            return (String)operateMap.get("key");
        }
    }

}
