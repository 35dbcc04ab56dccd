/*
 * Handles an organization-change event that resets a root organization and answers it with a check
 * report. The event's JSON variables supply the subscription id and the reset parameters, which
 * hold a change record id and a list of synchronized views. The first view with id "01" or "15"
 * gives the old and new root ids. Those ids go to BaseDataServiceHelper.changeRootOrgBdUp, and its
 * detail list decides between status "P" (pass) and "W" (warning with details). An exception
 * thrown during that step is turned into a "W" report rather than escaping.
 */
package kd.ssc.task.orgchange;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Objects;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.event.AbstractOrgChangeEventServicePlugin;
import kd.bos.org.model.OrgChangeCheckDetail;
import kd.bos.org.model.OrgChangeCheckReport;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * OrgRootChangeServicePlugin.java
 *
 * <p> 管理组织 - 根组织升级服务
 */
public class OrgRootChangeServicePlugin extends AbstractOrgChangeEventServicePlugin {

    private static final Log log = LogFactory.getLog(OrgRootChangeServicePlugin.class);

    /**
     * Delegates unchanged to returnCheckReport, whose report is the plugin's answer to the event.
     */
    @Override
    protected OrgChangeCheckReport handleEventAndReturnCheckReport(KDBizEvent evt) {
        return returnCheckReport(evt);
    }


    public OrgChangeCheckReport returnCheckReport(KDBizEvent evt) {
        log.info("returnCheckReport start");
        OrgChangeCheckReport orgChangeCheckReport = new OrgChangeCheckReport();
        String variableStr = evt.getVariables();
        JSONObject variables = SerializationUtils.fromJsonString(variableStr, JSONObject.class);
        // Without parseable variables the report is returned empty, with no event id, status or
        // result.
        if (variables == null) {
            log.info("returnCheckReport end");
            return orgChangeCheckReport;
        }
        log.info("returnCheckReport variables = {}", variables.toJSONString());
        Object subscriptionId = variables.get("subscription_id");
        // subscription_id may arrive as a number or as text, so it is read through toString;
        // non-numeric text throws NumberFormatException, which is not caught because it is outside
        // the try below.
        if (Objects.nonNull(subscriptionId)) {
            orgChangeCheckReport.setEventId(Long.valueOf(subscriptionId.toString()));
        }
        // 重置根组织的操作参数
        JSONObject operationParams = variables.getJSONObject("base_orgchange_resetroot");
        if (operationParams == null) {
            log.info("returnCheckReport end");
            return orgChangeCheckReport;
        }
        String changeRecordId = operationParams.getString("changerecordid");
        // changerecordid must be present and numeric: Long.valueOf throws NumberFormatException on
        // null or non-numeric text, outside the try below.
        orgChangeCheckReport.setChangeRecordId(Long.valueOf(changeRecordId));
        // 获取同步的视图信息
        JSONArray synViewArray = operationParams.getJSONArray("synviews");
        // 空判断
        if (CollectionUtils.isEmpty(synViewArray)) {
            // A missing or empty synviews array counts as a pass without calling the base-data
            // helper.
            orgChangeCheckReport.setCheckStatus("P");
            orgChangeCheckReport.setCheckResult(
                ResManager.loadKDString("通过", "OrgRootChangeServicePlugin_1", "ssc-task-upgradeservice"));
        } else {
            // 失败时将警告标识和失败原因放入报告中
            try {
                // Any exception from the view scan or the helper call becomes a "W" report
                // carrying the exception message.
                this.doReturnCheckReport(orgChangeCheckReport, synViewArray);
            } catch (Exception e) {
                log.error("重置根组织升级过程中出现失败。", e);
                String result = ResManager.loadKDString("重置根组织升级过程中出现失败，失败原因：%s",
                    "OrgRootChangeServicePlugin_2", "ssc-task-upgradeservice", e.getMessage());
                orgChangeCheckReport.setCheckStatus("W");
                orgChangeCheckReport.setCheckResult(result);
            }
        }
        log.info("returnCheckReport end");
        return orgChangeCheckReport;
    }

    private void doReturnCheckReport(OrgChangeCheckReport orgChangeCheckReport, JSONArray synViewArray) {
        long oldRootId = 0L;
        long newRootId = 0L;
        // Only the first view whose id is "01" or "15" is used, and the loop stops there. Example:
        // [{viewid "02"}, {viewid "15", oldrootid 100, newrootid 200}, {viewid "01", ...}] gives
        // old 100 and new 200.
        for (int i = 0; i < synViewArray.size(); i++) {
            final JSONObject jsonObject = synViewArray.getJSONObject(i);
            String viewId = jsonObject.getString("viewid");
            if ("01".equals(viewId) || "15".equals(viewId)) {
                oldRootId = jsonObject.getLong("oldrootid");
                newRootId = jsonObject.getLong("newrootid");
                break;
            }
        }
        // If no such view exists or either id is 0, nothing is reset and this method sets no
        // status or result.
        if (oldRootId == 0L || newRootId == 0L) {
            return;
        }
        // 组织升级后，重置根组织上的非私有的基础资料
        BaseDataServiceHelper baseDataServiceHelper = new BaseDataServiceHelper();
        List<OrgChangeCheckDetail> checkDetails = baseDataServiceHelper.changeRootOrgBdUp(oldRootId, newRootId);
        // 判空
        if (CollectionUtils.isEmpty(checkDetails)) {
            orgChangeCheckReport.setCheckStatus("P");
            orgChangeCheckReport.setCheckResult(
                ResManager.loadKDString("通过", "OrgRootChangeServicePlugin_1", "ssc-task-upgradeservice"));
        } else {
            orgChangeCheckReport.setCheckStatus("W");
            orgChangeCheckReport.setCheckResult(
                ResManager.loadKDString("存在根组织维护的非私有基础资料。", "OrgRootChangeServicePlugin_3", "ssc-task-upgradeservice"));
            orgChangeCheckReport.setDetails(checkDetails);
        }
    }
}
