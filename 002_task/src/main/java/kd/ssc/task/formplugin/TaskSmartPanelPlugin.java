/*
 * Smart-insight panel plugin for a task page. After binding, it finds the task type and bill type,
 * either from a history task when a non-zero sample library id is given or directly from the show
 * parameters. It then fetches the insight schemas configured for that pair. If any exist, the bill
 * is loaded and sent with them through sendInvoke; if none exist, the insight tab and smart-audit
 * area are hidden. Exceptions in that path are logged and not rethrown. The other overrides set
 * visibility, report the parent page's id and adjust the refresh button and the custom parameters.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.data.idi.formplugin.AISmartPanelPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.helper.TaskBillChildQueryServiceHelper;
import kd.ssc.task.util.SSCBosUtil;

import org.apache.commons.lang3.math.NumberUtils;

public class TaskSmartPanelPlugin extends AISmartPanelPlugin {
    private static final Log logger = LogFactory.getLog(TaskSmartPanelPlugin.class);
    public static final String CACHE_IDI_STATUS = "CACHE_IDI_STATUS";
    public static final String CACHE_IDI_PASS = "CACHE_IDI_PASS";

    public TaskSmartPanelPlugin() {
    }

    public void afterBindData(EventObject e) {
        try {
            // Stored before any lookup, so the scene value is in the page cache even when a later
            // step throws.
            this.getPageCache().put("schemescene", "wfforpc");
            logger.info("kd.ssc.task.formplugin.TaskSmartPanelPlugin#Info: \u8fdb\u5165\u667a\u80fd\u6d1e\u5bdf\u63a5\u53e3\u63d2\u4ef6");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // A missing billid becomes the text "null" through concatenation, not a null
            // reference.
            String billId = formShowParameter.getCustomParam("billid") + "";
            String billNumber = (String)formShowParameter.getCustomParam("billnumber");
            logger.info(String.format("kd.ssc.task.formplugin.TaskSmartPanelPlugin#\u5355\u636e\u4fe1\u606f: billId=%s, billNumber=%s", billId, billNumber));
            Object libId = formShowParameter.getCustomParam("sampraryLibId");
            long taskTypeId = 0L;
            long billTypeId = 0L;
            // NumberUtils.toLong returns 0 for text that can't be parsed, so a non-numeric library
            // id is treated like no library id and the else branch is used.
            if (libId != null && NumberUtils.toLong(libId.toString()) != 0L) {
                Object sourceTaskId = formShowParameter.getCustomParam("sourcetaskid");
                long hisTaskId = NumberUtils.toLong(sourceTaskId + "");
                QFilter qFilter = new QFilter("id", "=", hisTaskId);
                DynamicObject hisTask = QueryServiceHelper.queryOne("task_taskhistory", "billtype,tasktypeid", qFilter.toArray());
                // When no history task matches, both ids stay 0 and the schema lookup runs with
                // them.
                if (hisTask != null) {
                    taskTypeId = NumberUtils.toLong(hisTask.get("tasktypeid") + "");
                    billTypeId = NumberUtils.toLong(hisTask.get("billtype") + "");
                }
            } else {
                taskTypeId = NumberUtils.toLong(formShowParameter.getCustomParam("tasktypeid") + "");
                billTypeId = NumberUtils.toLong(formShowParameter.getCustomParam("billtypeid") + "");
            }

            List<String> idiSchemaList = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeId, taskTypeId);
            if (idiSchemaList != null && !idiSchemaList.isEmpty()) {
                // The bill is loaded by id with only its primary-key property selected, and that
                // object is what sendInvoke receives.
                String pkName = EntityMetadataCache.getDataEntityType(billNumber).getPrimaryKey().getName();
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billNumber, pkName);
                this.sendInvoke(bill, idiSchemaList);
            } else {
                // With no schemas, the tab and the smart-audit flex are hidden and
                // "hide-smartaudit" is cached as "true".
                this.getView().setVisible(Boolean.FALSE, new String[]{"tabpageap_advappscheme"});
                this.getView().getPageCache().put("hide-smartaudit", "true");
                this.getView().setVisible(Boolean.FALSE, new String[]{"flex_smartaudit"});
                logger.info(String.format("kd.ssc.task.formplugin.TaskSmartPanelPlugin#Error: \u672a\u8bbe\u7f6e\u5c0fK\u6d1e\u5bdf\u65b9\u6848\uff0c\u9690\u85cf\u9875\u7b7e,taskId:%s,libId%s,taskType:%s,billType:%s", formShowParameter.getCustomParam("taskid"), libId, taskTypeId, billTypeId));
            }
        } catch (Exception ex) {
            logger.error("kd.ssc.task.formplugin.TaskSmartPanelPlugin#Error: \u83b7\u53d6\u667a\u80fd\u68c0\u67e5\u9879\u6570\u636e\u9519\u8bef", ex);
        }

    }

    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String checked = this.getPageCache().get("checked");
        // flex_idi is hidden unless the cached "checked" value is exactly "idi", including when no
        // value is cached.
        if (!"idi".equals(checked)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_idi"});
        }

    }

    /**
     * Returns the pageID cached by the parent view, or null when there is no parent view or no
     * such entry.
     */
    public String getBillPageId() {
        String chidldPageId = null;
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            chidldPageId = parentView.getPageCache().get("pageID");
        }

        logger.info("task_approve child pageid : " + chidldPageId);
        return chidldPageId;
    }

    protected boolean needRefreshBtn() {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String poolType = (String)showParam.getCustomParam("pooltype");
        // The refresh button is wanted for every pool type except COMPLETE, including when no pool
        // type is passed.
        return !TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType);
    }

    protected Map<String, Object> achieveCustomParamMap() {
        Map<String, Object> paramMap = super.achieveCustomParamMap();
        // Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
        // needAiTips is true unless the control parameter is set to true.
        String needAIAttachmentResult = SSCBosUtil.getCtrlParam("smartApprovalNeedAIAttachmentResult");
        boolean isNeedAIAttachmentResult = Boolean.parseBoolean(needAIAttachmentResult);
        paramMap.put("needAiTips", !isNeedAIAttachmentResult);
        return paramMap;
    }
}
