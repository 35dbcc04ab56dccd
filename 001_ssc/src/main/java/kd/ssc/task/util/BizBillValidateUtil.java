/*
 * Static checks on task_taskbill business bills, matched by bind object (bindbill_new), shared
 * center, effective status and the organisation subentry sscbillorgpar. The org checks return a
 * Map.Entry whose key means pass and whose value holds the message: true with "" when nothing
 * conflicts, false with text otherwise. Status "1" and status "2" are passed in by the public
 * wrappers. getOrgMapOfFailBizBillCon removes matched ids from the caller's list.
 */
package kd.ssc.task.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizBillValidateUtil {
    /**
     * 验证组织是否已被其他已生效的业务单据使用
     *
     * @param bailedOrg 单据中关联的组织
     * @param bizBillId 业务单据id
     * @param bindBill  绑定对象（单据标识）
     */
    public static Map.Entry<Boolean, String> validateOrgUsed(List<Long> bailedOrg, long bizBillId, String bindBill, long applyCondId) {
        // Checks bills with effective status "1". Conflicts are only found among bills with the
        // same applyCondId.
        return validateOrgUsedByBizBillStatus(bailedOrg, bizBillId, bindBill, "1", applyCondId);
    }

    /**
     * 验证组织在其他在途业务单据中是否被引用
     *
     * @param bailedOrg 单据中关联的组织
     * @param bizBillId 业务单据id
     * @param bindBill  绑定对象（单据标识）
     */
    public static Map.Entry<Boolean, String> validateOnWayBizBillOrgUsed(List<Long> bailedOrg, long bizBillId, String bindBill, long applyCondId) {
        // Same check as validateOrgUsed, but against bills with effective status "2".
        return validateOrgUsedByBizBillStatus(bailedOrg, bizBillId, bindBill, "2", applyCondId);
    }

    /**
     * 判断是否存在已生效的业务单据
     *
     * @param sscid 共享中心id
     */
    public static boolean existMultiEffectiveBizBill(long sscid, String bindBill) {
        // Throws IllegalArgumentException when sscid is zero or negative or bindBill is blank.
        // Otherwise it reports whether any status-"1" bill exists for this center and bind object.
        return existMultiBizBill(sscid, bindBill, "1");
    }

    /**
     * 判断是否存在其他已生效的业务单据（排除指定业务单据id）
     *
     * @param sscid     共享中心id
     * @param bizBillId 业务单据id
     */
    public static boolean existMultiEffectiveBizBillIncludeIdFilter(long sscid, long bizBillId, String bindBill) {
        // Zero is rejected as well as negative ids, for both sscid and bizBillId.
        if (sscid <= 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("入参：sscid不能为负数。", "BizBillValidateUtil_2", "ssc-task-common"));
        }
        if (bizBillId <= 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("入参：bizBillId不能为负数。", "BizBillValidateUtil_3", "ssc-task-common"));
        }
        if (StringUtils.isBlank(bindBill)) {
            throw new IllegalArgumentException(ResManager.loadKDString("入参：bindbill_new不能为空值或空串。", "BizBillValidateUtil_4", "ssc-task-common"));
        }
        List<QFilter> qFilterList = new ArrayList<>(4);
        qFilterList.add(new QFilter("bindbill_new", "=", bindBill));
        qFilterList.add(new QFilter("ssccenter", "=", sscid));
        qFilterList.add(new QFilter("effective", "=", "1"));
        // Excluding the bill's own id means a bill that is already effective does not count
        // against itself.
        qFilterList.add(new QFilter("id", "!=", bizBillId));
        return QueryServiceHelper.exists("task_taskbill", qFilterList.toArray(new QFilter[0]));
    }

    /**
     * 校验使用组织是否都在已生效且任务创建模式为工作流创建任务的业务单据适用组织中
     * 若有组织不在其中，则返回false及这些组织的名称
     * 否则返回true
     *
     * @param bindBill      绑定对象（单据标识）
     * @param useOrgIds     使用组织id
     */
    public static Map.Entry<Boolean, String> checkUseOrgOfOnWayBizBIll(String bindBill, List<Long> useOrgIds) {
        // Both the task creation mode and the status are "1". The useOrgIds list passed in loses
        // every org id that is covered, so it must be mutable.
        Map<Long, String> failOrgMap = getOrgMapOfFailBizBillCon(bindBill, useOrgIds, "1", "1");
        if (failOrgMap != null && failOrgMap.size() > 0) {
            String[] orgNameCol = failOrgMap.values().toArray(new String[0]);
            StringBuilder jointOrgName = new StringBuilder();
            // With more than five names, the first five in map iteration order are joined and the
            // total count follows. For example, 7 uncovered orgs show five names and then the
            // count 7.
            if (failOrgMap.size() > 5) {
                for (int i = 0; i < 5; i++) {
                    jointOrgName.append(orgNameCol[i]);
                    if (i != 4) {
                        jointOrgName.append(",");
                    }
                }
                jointOrgName.append(String.format(ResManager.loadKDString("等%s个组织", "BizBillValidateUtil_6", "ssc-task-common"), failOrgMap.size()));
            } else {
                // Five or fewer names are all listed, separated by commas.
                jointOrgName = new StringBuilder(String.join(",", orgNameCol));
            }
            String orgBizBillCheckMsg = String.format(ResManager.loadKDString("不存在一个生效状态的业务单据，且任务创建模式为工作流创建任务，适用于核算组织“%s”，无法在途生效。请将核算组织配置于对应的共享中心业务单据适用组织范围中。", "BizBillValidateUtil_5", "ssc-task-common"), jointOrgName);
            return new AbstractMap.SimpleEntry<>(false, orgBizBillCheckMsg);
        } else {
            return new AbstractMap.SimpleEntry<>(true, "");
        }
    }

    /**
     * 验证组织是否在对应状态和任务创建模式的业务单据中
     * 若有核算组织不在指定状态和任务创建模式的业务单据适用组织中，则返回这些核算组织（id -> 名称）
     * 若所有核算组织都在其中，则返回null
     * 若bindBill为空，或accountOrgIds为null或empty，则返回null
     * 注意：accountOrgIds中已关联的组织会被移除
     *
     * @param bindBill        绑定对象（单据标识）
     * @param accountOrgIds   核算组织id
     * @param createTaskModel 任务创建模式
     * @param effectiveStatus 业务单据状态
     */
    public static Map<Long, String> getOrgMapOfFailBizBillCon(String bindBill, List<Long> accountOrgIds, String createTaskModel, String effectiveStatus) {
        // A blank bindBill or a null or empty list also returns null, the same value as "all
        // covered".
        if (!StringUtils.isEmpty(bindBill) && accountOrgIds != null && !accountOrgIds.isEmpty()) {
            QFilter bindBillFilter = new QFilter("bindbill_new", "=", bindBill);
            QFilter effectiveFilter = new QFilter("effective", "=", effectiveStatus);
            QFilter createModelFilter = new QFilter("createtaskmodel", "=", createTaskModel);

            QFilter sscOrgParFilter = new QFilter("sscbillorgpar.FBasedataId", "in", accountOrgIds);
            // Each returned row holds one org id from a matching bill's subentry. An org used by
            // several bills appears several times, which removeAll handles.
            DynamicObjectCollection connectedOrgCol = QueryServiceHelper.query("task_taskbill", "sscbillorgpar.FBasedataId accountOrgId", new QFilter[]{bindBillFilter, createModelFilter, effectiveFilter, sscOrgParFilter});

            List<Long> connectedOrgIds = connectedOrgCol.stream().map(dyn -> dyn.getLong("accountOrgId")).collect(Collectors.toList());
            // The caller's list is changed in place, so after the call it holds only the uncovered
            // ids.
            accountOrgIds.removeAll(connectedOrgIds);
            if (accountOrgIds.size() < 1) {
                return null;
            }
            DynamicObjectCollection orgDynCol = QueryServiceHelper.query("bos_org", "id,name", new QFilter("id", "in", accountOrgIds).toArray());
            // Names are looked up in bos_org for the ids that remain, keyed by org id.
            return orgDynCol.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("name")));
        } else {
            return null;
        }
    }

    /**
     * The template that mentions the apply condition is used only when applyCondId is above 0.
     * Each row fills the five placeholders with bind object, center, bill number, bill name and
     * org name.
     */
    private static String constructValidateMsg(DynamicObject tkbillDyObj, long applyCondId) {
        StringBuilder orgReaptErrMsg = new StringBuilder();
        String msgFormat = applyCondId > 0
                ? ResManager.loadKDString("多个业务单据的来源单据（%1$s）相同且适用条件相同时，适用组织范围不能有交集：共享中心（%2$s）下业务单据（%3$s， %4$s）的适用组织已引用组织（%5$s）。", "OrganizationSynchronizeUtil_15", "ssc-task-common")
                : ResManager.loadKDString("多个业务单据的来源单据（%1$s）相同时，适用组织范围不能有交集：共享中心（%2$s）下业务单据（编号：%3$s；名称：%4$s）的适用组织已引用核算组织（%5$s）。",
                "OrganizationSynchronizeUtil_9", "ssc-task-common");
        orgReaptErrMsg.append(String.format(msgFormat, tkbillDyObj.get("bindbill_new.name"),
                tkbillDyObj.get("ssccenter.name"), tkbillDyObj.get("number"), tkbillDyObj.get("name"),
                tkbillDyObj.get("sscbillorgpar.FBasedataId.name")));
        // The newline separates the messages of several conflicting rows.
        orgReaptErrMsg.append('\n');
        return orgReaptErrMsg.toString();
    }

    private static boolean existMultiBizBill(long sscId, String bindBill, String bizBillStatus) {
        if (sscId <= 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("入参：sscid不能为负数。", "BizBillValidateUtil_2", "ssc-task-common"));
        }
        if (StringUtils.isBlank(bindBill)) {
            throw new IllegalArgumentException(ResManager.loadKDString("入参：bindbill_new不能为空值或空串。", "BizBillValidateUtil_4", "ssc-task-common"));
        }
        List<QFilter> qFilterList = new ArrayList<>(3);
        qFilterList.add(new QFilter("bindbill_new", "=", bindBill));
        qFilterList.add(new QFilter("ssccenter", "=", sscId));
        qFilterList.add(new QFilter("effective", "=", bizBillStatus));
        return QueryServiceHelper.exists("task_taskbill", qFilterList.toArray(new QFilter[0]));
    }

    private static Map.Entry<Boolean, String> validateOrgUsedByBizBillStatus(List<Long> bailedOrg, long bizBillId, String bindBill, String bizBIllStatus, long applyCondId) {
        // A blank bind object or a null org list fails with a message. An empty list passes
        // without a query.
        if (StringUtils.isBlank(bindBill)) {
            return new AbstractMap.SimpleEntry<>(false, ResManager.loadKDString("入参：bindbill_new不能为空值或空串。", "BizBillValidateUtil_0", "ssc-task-common"));
        }
        if (bailedOrg == null) {
            return new AbstractMap.SimpleEntry<>(false, ResManager.loadKDString("入参：bailedOrg不能为空值。", "BizBillValidateUtil_1", "ssc-task-common"));
        }
        if (bailedOrg.isEmpty()) {
            return new AbstractMap.SimpleEntry<>(true, "");
        }
        StringBuilder errorMsg = new StringBuilder();
        // 业务单据绑定对象必须相同
        QFilter bindBillFilter = new QFilter("bindbill_new", "=", bindBill);
        // 业务单据id不同
        QFilter idFilter = new QFilter("id", "!=", bizBillId);
        // 业务单据的生效状态
        QFilter effectiveFilter = new QFilter("effective", "=", bizBIllStatus);
        // 适用组织范围中包含关联组织
        QFilter sscOrgParFilter = new QFilter("sscbillorgpar.FBasedataId", "in", bailedOrg);
        // 适用条件相同
        QFilter applyCondFilter = new QFilter("applycond", "=", applyCondId);

        DynamicObjectCollection tkbillDyObjCol = QueryServiceHelper.query("task_taskbill",
                "number,name,ssccenter.name,sscbillorgpar.FBasedataId.name,bindbill_new.name",
                new QFilter[]{bindBillFilter, idFilter, effectiveFilter, sscOrgParFilter, applyCondFilter});
        // No other bill with this status shares an org, so the check passes.
        if (tkbillDyObjCol.size() == 0) {
            return new AbstractMap.SimpleEntry<>(true, "");
        }

        // The org name is one of the selected fields, so a bill that shares several orgs produces
        // one row, and one message line, per org.
        for (DynamicObject tkbillDyObj : tkbillDyObjCol) {
            // 构建校验信息
            errorMsg.append(constructValidateMsg(tkbillDyObj, applyCondId));
        }
        return new AbstractMap.SimpleEntry<>(false, errorMsg.toString());
    }
}
