/*
 * Helpers for shared-service task forms that find the ledger vouchers linked to a business bill
 * and check their states before a task is submitted or returned. Voucher ids come from the
 * ai_daptracker link table by source bill id, and their states are read from gl_voucher.
 * getVoucherConfig picks the required voucher operation and control level from the task bill
 * settings. getResultbyOperate or getResultbyReturn turn those states into a pass flag and a
 * message, and the voucherVerify methods show that message on the view. The remaining methods open
 * one voucher as a form or several as a filtered list.
 */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.business.helper.DutyManageDataHelper;

/**
 * Stateless static helpers; every method reads or writes through service helpers and the passed
 * view, so no state is shared between calls.
 */
public class VoucherUtil {
    private static final Log log = LogFactory.getLog(VoucherUtil.class);

    /**
     * Reads one application parameter for the given org from the parameter cache and falls back to
     * defVal when the cache returns null; a non-null value is cast to String, so a parameter of
     * another type would throw ClassCastException.
     */
    public static String getSscBusinessTypeParam(String paramKey, long orgId, String defVal) {

        // The first two arguments are fixed identifiers passed as given; the org id selects the
        // org-level parameter and the last argument is zero.
        AppParam param = new AppParam("83bfebc8000020ac", "12", orgId, 0L);
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(param,paramKey);
        log.info("共享参数sscbusinesstype：" + params);
        String result = defVal;
        if (null != params) {
            result = (String) params;
            log.info("系统控制凭证参数值：" + result);
        }
        return result;
    }

    /**
     * Returns the shared-service type straight from DutyManageDataHelper for the org; defVal plays
     * no part in the result.
     */
    public static String getSscBusinessTypeParam(long orgId, String defVal){
        return DutyManageDataHelper.getSSCType(orgId);
    }

    /**
     * True only when the org's shared-service type is exactly "1"; a null type from the helper
     * compares as false.
     */
    @Deprecated
    public static boolean businessType(long orgId) {
        return "1".equals(getSscBusinessTypeParam(orgId, "1"));
    }

    /**
     * Parses sscId as a long, so a non-numeric id throws NumberFormatException; returns false only
     * for the FI type and true for every other value, including null.
     */
    public static boolean notFISscType(String sscId) {
        String sscType = DutyManageDataHelper.getSSCType(Long.parseLong(sscId));
        if(SSCTypeEnum.FI.getValue().equals(sscType)) {
            return false;
        }
        return true;
    }

    /**
     * Read-only query of the link table for all vouchers whose source bill is billid; returns
     * numeric ids and an empty list when none are linked.
     */
    public static List<Long> getVouncheridByBillid(Long billid) {
        List<Long> vouncherIds = new ArrayList<>(16);
        QFilter filterRe = new QFilter("sourcebillid", "=", billid);
        QFilter[] filterRes = {filterRe};
        DynamicObjectCollection ids = QueryServiceHelper.query("ai_daptracker", "voucherid", filterRes);
        if (ids != null && !ids.isEmpty()) {
            // Each voucherid is parsed from its string form, so an empty or non-numeric value in a
            // row would throw here.
            ids.stream().forEach(v -> vouncherIds.add(Long.parseLong(v.getString("voucherid"))));
        }
        return vouncherIds;
    }

    /**
     * Same lookup as getVouncheridByBillid but loads full business objects and keeps ids as
     * strings; getVoucherStateByBillId relies on this variant.
     */
    public static List<String> getVouncheridsByBillid(Long billid) {
        List<String> vouncherIds = new ArrayList<>(16);
        QFilter filterRe = new QFilter("sourcebillid", "=", billid);
        QFilter[] filterRes = {filterRe};
        DynamicObject[] relations = BusinessDataServiceHelper.load("ai_daptracker", "voucherid", filterRes);
        if (relations != null && relations.length > 0) {
            Arrays.asList(relations).forEach(obj -> vouncherIds.add(obj.getString("voucherid")));
        }
        return vouncherIds;
    }

    /**
     * Returns a map with keys voucheroperation and voucherstatctrl, or an empty map when the bill
     * type is missing, does not need vouchers, has no row for tasktypeid, or no voucher rule
     * matches. Both keys are only ever put together and only when both values are non-empty, which
     * callers rely on.
     */
    public static Map<String,String> getVoucherConfig(Long billtypeid,Long tasktypeid,String billnumber,Long billId) {
        // Restricts every rule condition below to this one bill, so a rule matches only if this
        // bill satisfies it.
        QFilter billIdFilter = new QFilter("id", "=", billId);
        Map map = new HashMap(2);
        // billtypeid is the primary key of the task_taskbill configuration record, not of the
        // business bill.
        DynamicObject task_taskbill = BusinessDataServiceHelper.loadSingle(billtypeid, "task_taskbill");
        if(task_taskbill != null) {
            boolean isneedvoucher = task_taskbill.getBoolean("isneedvoucher");
            if (isneedvoucher) {
                DynamicObjectCollection entryentity = task_taskbill.getDynamicObjectCollection("entryentity");
                if (entryentity != null && entryentity.size() > 0) {
                    for (DynamicObject obj : entryentity) {
                        DynamicObject tasktype = obj.getDynamicObject("tasktype");
                        if(tasktype != null) {
                            // Compares the row's primitive id with the unboxed tasktypeid; only
                            // rows for the current task type are considered.
                            if (tasktype.getLong("id") == tasktypeid) {
                                // The row's childpkid points to a task_taskbill_child record
                                // holding the ordered voucher rules for this task type.
                                DynamicObject taskbillchild = BusinessDataServiceHelper.loadSingle(obj.getLong("childpkid"), "task_taskbill_child");
                                if(taskbillchild != null) {
                                    DynamicObjectCollection entryentityvoucher = taskbillchild.getDynamicObjectCollection("entryentityvoucher");
                                    if (entryentityvoucher != null && entryentityvoucher.size() > 0) {
                                        String voucheroperation = null;
                                        String voucherstatctrl = null;
                                        // Rules are checked in entry order and the first match
                                        // wins: a rule with no condition matches unconditionally,
                                        // so any rules after it are never reached.
                                        for (DynamicObject voucherObj : entryentityvoucher) {
                                            String billconditionjson = voucherObj.getString("billconditionjson_tag");
                                            if (StringUtils.isEmpty(billconditionjson)) {
                                                voucheroperation = voucherObj.getString("voucheroperation");
                                                voucherstatctrl = voucherObj.getString("voucherstatctrl");
                                                break;
                                            }
                                            // Rebuilds the stored filter against the metadata of
                                            // billnumber and loads the bill with both filters; a
                                            // non-null result means the bill meets the condition.
                                            FilterCondition condition = SerializationUtils.fromJsonString(billconditionjson, FilterCondition.class);
                                            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billnumber);
                                            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, condition);
                                            filterBuilder.buildFilter();
                                            filterBuilder.getQFilters();
                                            QFilter filter = filterBuilder.getQFilter();
                                            DynamicObject taskbill = BusinessDataServiceHelper.loadSingle(billnumber, "id", new QFilter[]{filter, billIdFilter});
                                            // 中间结果不为空，校验方案符合
                                            if (taskbill != null) {
                                                voucheroperation = voucherObj.getString("voucheroperation");
                                                voucherstatctrl = voucherObj.getString("voucherstatctrl");
                                                break;
                                            }
                                        }
                                        // If the matched rule left either value empty, the outer
                                        // loop moves on to later entry rows instead of returning.
                                        if (StringUtils.isNotEmpty(voucheroperation) && StringUtils.isNotEmpty(voucherstatctrl)) {
                                            map.put("voucheroperation", voucheroperation);
                                            map.put("voucherstatctrl", voucherstatctrl);
                                            return map;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Returns the voucher's billstatus, or null when no gl_voucher with that id exists, so callers
     * may receive nulls in a state list.
     */
    public static String getVoucherStateById(Long voucherId) {
        String voucherState = null;
        // The existence check avoids calling getString on a null result from loadSingle.
        if (QueryServiceHelper.exists("gl_voucher", voucherId)) {
            DynamicObject voucherDyn = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher", "billstatus");
            voucherState = voucherDyn.getString("billstatus");
        }
        return voucherState;
    }

    /**
     * One state per linked voucher, in link-table order; duplicate states are kept and a deleted
     * voucher contributes null.
     */
    public static List<String> getVoucherStateByBillId(Long billid) {
        List<String> voucherStates = new ArrayList<>(16);
        List<String> vouncherids = getVouncheridsByBillid(billid);
        if(!vouncherids.isEmpty()) {
            vouncherids.forEach(v -> voucherStates.add(getVoucherStateById(Long.parseLong(v))));
        }
        return voucherStates;
    }

    /**
     * The map's "result" is the negation of the local flag, so "true" means the states satisfy the
     * required operation and "false" means a message explains what is missing. The control flag
     * only picks the wording that says the task cannot be submitted. An unknown operate code
     * always passes with an empty message.
     */
    public static Map<String,String> getResultbyOperate(String operate,List<String> states,boolean control) {
        Map<String, String> map = new HashMap<>(2);
        String message = "";
        boolean result = false;
            switch (operate) {
                case "2": {//生成
                    // Operation "2" fails when any voucher is in state D or none is linked; e.g.
                    // states [A, D] set result true, so the map gets "false".
                    result = states.contains("D") || states.isEmpty();
                    if(result) {
                        if (control) {
                            message = ResManager.loadKDString("当前任务需生成凭证，尚未生成凭证，不能提交任务。", "VoucherUtil_12", "ssc-task-formplugin");
                        } else {
                            message = ResManager.loadKDString("当前任务需生成凭证，凭证尚未生成，请检查。", "VoucherUtil_11", "ssc-task-formplugin");
                        }
                    }
                    break;
                }
                case "3": {//提交
                    // Operation "3" fails on any A or D or an empty list; e.g. states [B, C] leave
                    // result false and the map gets "true" with no message.
                    result = states.contains("A") || states.contains("D") || states.isEmpty();
                    if (result) {
                        if (control) {
                            message = ResManager.loadKDString("当前任务需提交凭证，凭证尚未提交，任务不能提交。", "VoucherUtil_9", "ssc-task-formplugin");
                        } else {
                            message = ResManager.loadKDString("当前任务需提交凭证，凭证尚未提交，请检查。", "VoucherUtil_10", "ssc-task-formplugin");
                        }
                    }
                    break;
                }
                case "4": {//审核
                    // Operation "4" adds B to the failing states, so only lists made entirely of
                    // other states, such as [C, C], pass.
                    result = states.contains("A") || states.contains("D") || states.contains("B") || states.isEmpty();
                    if (result) {
                        if (control) {
                            message = ResManager.loadKDString("当前任务需审核凭证，凭证尚未审核，任务不能提交。", "VoucherUtil_8", "ssc-task-formplugin");
                        } else {
                            message = ResManager.loadKDString("当前任务需审核凭证，凭证尚未审核。", "VoucherUtil_7", "ssc-task-formplugin");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        // Example: operate "3", states [A], control true gives result "false" and the message
        // saying the task cannot be submitted.
        map.put("result", String.valueOf(!result));
        map.put("message", message);
        return map;
    }

    /**
     * Decides whether a bill may be returned: any voucher in state C blocks it; otherwise the
     * return is allowed and the message names billNo.
     */
    public static Map<String, String> getResultbyReturn(List<String> states, String billNo) {
        Map<String, String> map = new HashMap<>(2);
        String message = "";
        String result = "false";
        // A single C anywhere in the list blocks the return even if other vouchers are in other
        // states.
        if(states.contains("C")) {
            result = "false";
            message = "";
            // The format argument is a line break, placed between the two sentences of the
            // message.
            message = String.format(
                    ResManager.loadKDString("按总账凭证接口校验规则提示，凭证不能删除；%s单据已生成凭证，凭证未删除不能打回。", "VoucherUtil_6", "ssc-task-formplugin"),
                    "\n");
        }else {
            result = "true";
            message = String.format(
                ResManager.loadKDString("单据打回出共享，已生成的%s凭证同时删除。", "VoucherUtil_5", "ssc-task-formplugin"),
                billNo);
        }
        map.put("result", result);
        map.put("message", message);
        return map;
    }

    /**
     * Returns false when submission must stop or wait for a confirm answer, true otherwise; with
     * no matching voucher config it always returns true and shows nothing. States are read before
     * the config, so both lookups run even when the config turns out empty.
     */
    public static boolean voucherVerifyBySubmit(Long billtypeid, Long tasktypeid, String billnumber, Long billid, IFormView view, String operateTag) {
        boolean result = true;
        Map<String,String> map = null;
        List<String> voucherStates = VoucherUtil.getVoucherStateByBillId(billid);
        Map<String, String> voucherConfig = VoucherUtil.getVoucherConfig(billtypeid,tasktypeid,billnumber,billid);
        // Non-empty here means both keys are present and non-empty, so the switch below never sees
        // a null control value.
        if(!voucherConfig.isEmpty()) {
            String voucheroperation = voucherConfig.get("voucheroperation");
            String voucherstatctrl = voucherConfig.get("voucherstatctrl");
            // Only control "2" uses the softer wording; every other value, including "3", gets the
            // blocking wording.
            if(("2").equals(voucherstatctrl)) { //如果是2：不控制
                map = getResultbyOperate(voucheroperation, voucherStates, false);
            }else {
                map = getResultbyOperate(voucheroperation, voucherStates, true);
            }
            boolean resultValue = Boolean.parseBoolean(map.get("result"));
            String message = map.get("message");
            // Control "2" warns without blocking when there is no operateTag, but with a tag it
            // returns false and asks for confirmation so the caller continues from the confirm
            // callback; "3" blocks with an error; other values return true.
            switch (voucherstatctrl) {
                case "2": {//2：不控制
                    if(!resultValue) {
                        if(StringUtils.isEmpty(operateTag)){
                            view.showTipNotification(
                                    String.format(ResManager.loadKDString("%s", "VoucherUtil_0", "ssc-task-formplugin"),message));
                        } else {
                            // resultValue is false here, so the caller stops and waits for the
                            // confirm reply tagged with operateTag.
                            result = resultValue;
                            ConfirmCallBackListener call = new ConfirmCallBackListener(operateTag);
                            view.showConfirm(
                                    String.format(ResManager.loadKDString("%s", "VoucherUtil_0", "ssc-task-formplugin"),message),
                                    MessageBoxOptions.None, call);
                        }
                    }
                    break;
                }
                case "3": {//3：拦截控制
                    if(!resultValue) {
                        result = resultValue;
                        view.showErrorNotification(
                                String.format(ResManager.loadKDString("%s", "VoucherUtil_0", "ssc-task-formplugin"),message));
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Returns true when nothing is linked. If no voucher is in state C it runs the bill's
     * deletevoucher operation first; a failed or throwing delete shows an error and returns false.
     * After a successful delete it returns true with a success tip, or false with a confirm dialog
     * when operateTag is given. A state C list returns false with an error.
     */
    public static boolean voucherVerifyByReturn(String billnumber, Long billid, IFormView view, String operateTag, String billNo) {
        List<String> voucherStates = VoucherUtil.getVoucherStateByBillId(billid);
        if(voucherStates.isEmpty()) {
            return true;
        }
        Map<String,String> resultbyReturn = getResultbyReturn(voucherStates, billNo);
        boolean resultReturn = Boolean.parseBoolean(resultbyReturn.get("result"));
        String message = resultbyReturn.get("message");
        if(resultReturn) {
            try {
                OperateOption option = OperateOption.create();
                // The operation key is looked up from the bill's metadata; if the bill has no
                // deletevoucher operation the map is null and the call throws, which the catch
                // below reports as a failed delete.
                Map<String, Object> voucherOperate = EntityMetadataCache.getDataEntityOperate(billnumber, "deletevoucher");
                // Runs on the single bill id; a non-success result has its error messages joined
                // for the log.
                OperationResult operationResult = OperationServiceHelper.executeOperate((String) voucherOperate.get("key"), billnumber, new Object[]{billid}, option);
                if (!operationResult.isSuccess()) {
                    List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
                    StringBuilder sb = new StringBuilder();
                    allErrorInfo.forEach(error ->
                            sb.append(error.getMessage())
                    );
                    log.info("删除凭证失败，单据id：" + billid + "，失败原因：" + sb);
                    view.showErrorNotification(ResManager.loadKDString("删除凭证失败。请手动删除凭证后，再重新驳回共享任务。", "VoucherUtil_3", "ssc-task-formplugin"));
                    return false;
                }
            } catch (Exception e) {
                view.showErrorNotification(ResManager.loadKDString("删除凭证失败。请手动删除凭证后，再重新驳回共享任务。", "VoucherUtil_3", "ssc-task-formplugin"));
                log.info("删除凭证失败，单据id：" + billid + "，失败原因：" + e.getMessage());
                return false;
            }

            // Without an operateTag the return proceeds at once after a success notice.
            if(StringUtils.isEmpty(operateTag)){
                view.showSuccessNotification(
                        String.format(ResManager.loadKDString("%s", "VoucherUtil_0", "ssc-task-formplugin"),message));
            } else {
                // With a tag the method reports false so the caller waits for the confirm
                // callback, even though the vouchers are already deleted.
                resultReturn = false;
                ConfirmCallBackListener call = new ConfirmCallBackListener(operateTag);
                view.showConfirm(
                        String.format(ResManager.loadKDString("%s", "VoucherUtil_0", "ssc-task-formplugin"),message),
                        MessageBoxOptions.None, call);
            }
        }else {
            view.showErrorNotification(
                    String.format(ResManager.loadKDString("%s", "VoucherUtil_0", "ssc-task-formplugin"),message));
        }
        return resultReturn;
    }

    /**
     * Converts each selected row's primary key through its string form to a Long, keeping
     * selection order; a non-numeric key throws NumberFormatException.
     */
    public static List<Long> getSelectedRowIds(ListSelectedRowCollection selectedRows) {
        List<Long> selectedRowIds = new ArrayList<>();
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = Long.valueOf(listSelectedRow.getPrimaryKeyValue() + "");
            selectedRowIds.add(selectedRowId);
        }
        return selectedRowIds;
    }

    /**
     * Queries the given task entity for the ids, aliasing the bound bill number as billnumber and
     * the task's own number as billNo so callers can read both.
     */
    public static DynamicObjectCollection getTaskVoucherInfos(List<Long> taskIds, String entityName) {
        String selectFields = "id,billid,tasktypeid,billtype.bindbill.number billnumber,billtype,billnumber billNo,billtype.isembed";
        QFilter filters = new QFilter("id", "in", taskIds);
        return QueryServiceHelper.query(entityName, selectFields, new QFilter[]{filters});
    }

    /**
     * Looks up the task number for a bill id in task_task; returns an empty string when no task
     * matches, and queryOne takes a single row when several match.
     */
    public static String getTaskBillNo (String billid) {
        String biilNo = "";
        String selectFields = "billnumber";
        QFilter filters = new QFilter("billid", "=", billid);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_task", selectFields, new QFilter[]{filters});
        if(dynamicObject != null) {
            biilNo = dynamicObject.getString("billnumber");
        }
        return biilNo;
    }

    /**
     * Opens the vouchers linked to billid, or shows a tip when none are linked; any exception,
     * including a non-numeric billid, is shown as an error and logged instead of being thrown.
     */
    public static void viewVoucher(String billid, IFormView view, boolean isCreate) {
        try {
            List<Long> vouncheridByBillid = VoucherUtil.getVouncheridByBillid(Long.parseLong(billid));
            if (vouncheridByBillid.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("单据不存在关联凭证。", "VoucherUtil_4", "ssc-task-formplugin"));
                return;
            }
            VoucherUtil.showVoucher(vouncheridByBillid, view, isCreate);
        } catch (Exception e2) {
            view.showErrorNotification(
                    String.format(ResManager.loadKDString("查看凭证失败，失败原因：%s。", "VoucherUtil_1", "ssc-task-formplugin"), e2.getMessage()));
            log.info("查看凭证失败，单据id：" + billid + "，失败原因：" + e2.getMessage());
        }
    }

    /**
     * Does nothing for a null view or an empty id list. One id opens the voucher form in a new
     * main tab, editable only when allowed; several ids open a voucher list limited to those ids.
     */
    public static void showVoucher(List<Long> voucherids, IFormView view, boolean editEnable) {
        if (view == null || CollectionUtils.isEmpty(voucherids)) {
            return;
        }
        if (voucherids.size() == 1) {
            Long voucherId = voucherids.get(0);
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(voucherId);
            // 凭证元数据
            parameter.setFormId("gl_voucher");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // When the current form was opened with custom parameter from set to "admin", the
            // voucher always opens read-only and the permission lookup is skipped.
            String from = (String) view.getFormShowParameter().getCustomParam("from");
            if ("admin".equals(from)) {
                editEnable = false;
            } else {
                // Stays 0 if the voucher row is not found; the permission check then runs against
                // org 0.
                long orgId = 0L;
                // 查询凭证的会计主体
                DataSet ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org",
                        new QFilter[] {new QFilter("id", "=", voucherId)}, null);
                try {
                    // The data set is closed in finally so the query resource is released even if
                    // reading a row throws.
                    for (Row row : ds) {
                        orgId = row.getLong("org");
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
                // 查询当前用户修改凭证权限
                long userId = RequestContext.get().getCurrUserId();
                // Any return value other than 1 is treated as no permission and forces view mode,
                // even when the caller asked for edit.
                int result =
                        PermissionServiceHelper.checkPermission(userId,"DIM_ORG", orgId, "83bfebc8000017ac", "gl_voucher", "4715a0df000000ac");
                if (result != 1) {
                    editEnable = false;
                }
            }

            if(editEnable) {
                parameter.setStatus(OperationStatus.EDIT);
            }else {
                parameter.setStatus(OperationStatus.VIEW);
            }
            // 显示
            view.showForm(parameter);
        } else {
            // Several vouchers open as a list restricted to the given ids, with the filter panels
            // hidden so the user sees only those vouchers.
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("gl_voucher");
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            listShowParameter.setShowFilter(false);
            listShowParameter.setShowQuickFilter(false);
            for (Iterator iterator = voucherids.iterator(); iterator.hasNext();) {
                Long pkid = (Long)iterator.next();
                listShowParameter.addLinkQueryPkId(pkid);
            }
            // The org and booktype custom params are set to empty strings for the opened list.
            listShowParameter.getCustomParams().put("org", "");
            listShowParameter.getCustomParams().put("booktype", "");
            view.showForm(listShowParameter);
        }
    }

    /**
     * Works only on list views: the view is cast to IListView and later to ListView, so another
     * view type throws ClassCastException. Opens every voucher linked to the bills behind the
     * selected tasks.
     */
    public static void checkVoucher(IFormView view) {
        // 选中单据
        ListSelectedRowCollection selectedRows = ((IListView)view).getSelectedRows();
        if (selectedRows.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MytaskListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        String entityName = "task_task";
        // Tasks in the completed pool are read from task_taskhistory; all other pools use
        // task_task.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(view.getPageCache().get("pooltype"))) {
            entityName = "task_taskhistory";
        }
        // Primary keys are passed as raw objects, so the in filter matches whatever key type the
        // list rows carry.
        List<Object> taskIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

        DynamicObjectCollection tasks = QueryServiceHelper.query(entityName, "billid", (new QFilter("id", "in", taskIds)).toArray());

        List<Long> billIds = new ArrayList<>();
        for (DynamicObject task : tasks) {
            // Bill ids that are not numeric are skipped rather than failing the whole query.
            if(kd.bos.util.StringUtils.isNumeric(task.getString("billid"))) {
                billIds.add(Long.valueOf(task.getString("billid")));
            }
        }
        DynamicObjectCollection vouchers =
                QueryServiceHelper.query("ai_daptracker", "voucherid", ((new QFilter("sourcebillid", "in", billIds)).toArray()));
        if (vouchers.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("单据不存在关联凭证。", "VoucherUtil_4", "ssc-task-formplugin"));
            return;
        }
        // Duplicate links to the same voucher are not removed, so a voucher linked twice appears
        // twice in the list.
        List<Long> voucherIds = vouchers.stream().map(v -> v.getLong("voucherid")).collect(Collectors.toList());
        // Editing is offered only when the hosting list form is bos_list, and showVoucher can
        // still downgrade it to view mode.
        boolean editEnable = "bos_list".equals(((ListView)view).getFormId());
        VoucherUtil.showVoucher(voucherIds, view, editEnable);
    }
}
