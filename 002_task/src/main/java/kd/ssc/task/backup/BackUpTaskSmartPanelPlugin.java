/*
 * Decides whether to run the smart insight panel for the bill shown on this form, and if so sends
 * the loaded bill with its insight schemes to the inherited sendInvoke. afterBindData gets a bill
 * type and task type in one of two ways. When a nonzero sampraryLibId is passed, it reads them
 * from the task history row named by sourcetaskid. Otherwise it reads them straight from the
 * form's custom parameters. If that pair has no schemes, the insight tab and audit panel are
 * hidden instead. customEvent separately hides the idi panel unless the page cache marks idi as
 * checked.
 */
package kd.ssc.task.backup;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.data.idi.formplugin.SmartPanelPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.helper.TaskBillChildQueryServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class BackUpTaskSmartPanelPlugin extends SmartPanelPlugin {

    private static final Log logger = LogFactory.getLog(BackUpTaskSmartPanelPlugin.class);

    public static final String CACHE_IDI_STATUS = "CACHE_IDI_STATUS";
    public static final String CACHE_IDI_PASS = "CACHE_IDI_PASS";


    /**
     * 加载数据调用获取idi结果数据
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            // Written before any lookup, so the value is in the page cache even when the method
            // returns early or an exception is caught.
            getPageCache().put("schemescene", "wfforpc");
            logger.info("kd.ssc.task.formplugin.TaskSmartPanelPlugin#Info: 进入智能洞察接口插件");
// 获取单据编号信息
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
// 参数设置 单据id 单据标识
            String billId = formShowParameter.getCustomParam("billid") + "";
            String billNumber = (String) formShowParameter.getCustomParam("billnumber");
            logger.info(String.format("kd.ssc.task.formplugin.TaskSmartPanelPlugin#单据信息: billId=%s, billNumber=%s", billId, billNumber));
// 小k方案隐藏
            long tasktypeid = 0;
            long billtype = 0;
            Object sampraryLibId = formShowParameter.getCustomParam("sampraryLibId");
//如果是暂存库的话，查询历史任务，历史任务有taskTypeId,billType
            if (sampraryLibId != null && NumberUtils.toLong(sampraryLibId.toString()) != 0) {
//             查询历史任务
                Object sourceTaskId = formShowParameter.getCustomParam("sourcetaskid");
                // A missing sourcetaskid becomes "null", which toLong turns into 0, so the query
                // looks for id 0.
                long taskId = NumberUtils.toLong(sourceTaskId + "");

                QFilter qFilter = new QFilter("id", "=", taskId);
                DynamicObject obj = QueryServiceHelper.queryOne("task_taskhistory", "billtype,tasktypeid", qFilter.toArray());

                if (obj != null) {
                    tasktypeid = NumberUtils.toLong(obj.get("tasktypeid") + "");
                    billtype = NumberUtils.toLong(obj.get("billtype") + "");
                }

            } else {
                // As above, an absent or non-numeric parameter yields 0 rather than an exception.
                tasktypeid = NumberUtils.toLong(formShowParameter.getCustomParam("tasktypeid") + "");
                billtype = NumberUtils.toLong(formShowParameter.getCustomParam("billtypeid") + "");

            }
// 查询单据类型与任务类型对应的洞察方案
            List<String> list = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billtype, tasktypeid);

            // With no schemes, three UI changes are made and the bill is never loaded or sent.
            if (list == null || list.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, "tabpageap_advappscheme");
                getView().getPageCache().put("hide-smartaudit", "true");
                this.getView().setVisible(Boolean.FALSE, "flex_smartaudit");
                logger.info(String.format("kd.ssc.task.formplugin.TaskSmartPanelPlugin#Error: 未设置小K洞察方案，隐藏页签,taskId:%s,libId%s,taskType:%s,billType:%s"
                        , formShowParameter.getCustomParam("taskid")
                        , sampraryLibId
                        , tasktypeid
                        , billtype));
                return;
            }
            String primaryKey = EntityMetadataCache.getDataEntityType(billNumber).getPrimaryKey().getName();
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billNumber, primaryKey);
//调用接口
            sendInvoke(bill, list);
        } catch (Exception ex) {
            logger.error("kd.ssc.task.formplugin.TaskSmartPanelPlugin#Error: 获取智能检查项数据错误", ex);
        }
    }

    /**
     * 处理自定义事件
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        // The parent handler runs first, so the check below sees the page cache after it.
        super.customEvent(evt);

       String checked = this.getPageCache().get("checked");
        // 未选中idi时隐藏idi面板
        if (!"idi".equals(checked)) {
            this.getView().setVisible(Boolean.FALSE, "flex_idi");
        }
    }

    /**
     * 返回页面缓存中的子页面pageID
     */
    public String getBillPageId() {
        // Returns null when the cache holds no "pageID" entry.
        String chidldPageId = this.getPageCache().get("pageID");
        logger.info("task_approve child pageid : " + chidldPageId);
        return chidldPageId;
    }

}
