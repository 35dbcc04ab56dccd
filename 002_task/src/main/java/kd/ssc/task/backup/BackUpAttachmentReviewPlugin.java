/*
 * Controls an attachment-analysis button and the panel that hosts an audit form on a bill page. On
 * initialize it decides once per page whether the feature applies and caches that decision. The
 * result drives whether the button is visible, whether it is enabled and whether a click listener
 * is registered. Before a click the current user's license group is checked, and the first
 * permitted click opens the audit form inside the panel and records the bill, entity and user in
 * the page cache.
 */
package kd.ssc.task.backup;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.ssc.task.util.SSCBosUtil;

/**
 * @desc: 附件审核
 */
public class BackUpAttachmentReviewPlugin extends AbstractFormPlugin {

    /**
     * Per-instance flag written by initEnable; registerListener and afterCreateNewData act on
     * whatever value it holds when they run.
     */
    private boolean ENABLE = false;

    private static final String BTN_FILE_ANALYSIS = "fileanalysis";
    private static final String FLEX_FILE_ANALYSIS = "flex_fileanalysis";
    private static final String FGPTAS_AUDIT_SHOW = "fgptas_audit_show";
    private static final String GPTFAS_PARA_ENTITY_ID = "entityid";
    private static final String GPTFAS_PARA_ENTITY_OBJECT = "entityobject";
    private static final String CACHE_LOAD_AUDIT = "CACHE_LOAD_AUDIT";
    public static final String CACHE_ENABLE_REVIEW = "CACHE_ENABLE_REVIEW";
    private static final String CACHE_GPT_BILL_ID = "gpt.billId";
    private static final String CACHE_GPT_ENTITY_NUMBER = "gpt.entityNumber";
    private static final String CACHE_GPT_USER_ID = "gpt.userId";
    private static final String CACHE_NEED_BILL_AUDIT = "gpt.needBillAudit";
    private static final String PARA_ENTITY_ID = "entityid";
    private static final String PARA_ENTITY_OBJECT = "entityobject";
    private static final String PARA_STATUS_KEY = "statusKey";


    private static final Log log = LogFactory.getLog(BackUpAttachmentReviewPlugin.class);

    @Override
    public void initialize() {
        initEnable();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The button and the panel are shown and enabled together only when the feature applies;
        // otherwise both are hidden and disabled.
        getView().setVisible(ENABLE, BTN_FILE_ANALYSIS,FLEX_FILE_ANALYSIS);
        getView().setEnable(ENABLE, BTN_FILE_ANALYSIS,FLEX_FILE_ANALYSIS);
    }

    @Override
    public void registerListener(EventObject e) {
        // When the feature is off no click listener is added, so beforeClick and click do not act
        // on this button.
        if (ENABLE) {
            addClickListeners(BTN_FILE_ANALYSIS);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_FILE_ANALYSIS.equals(key)) {
            //检测当前用户是否有文件分析数据包
            long currUserId = RequestContext.get().getCurrUserId();
            // The user must belong to license group 618. If not, the click is cancelled, the
            // button is disabled and the license message is shown; a passing check re-enables the
            // button.
            LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, 618L);
            if (!licenseCheckResult.getHasLicense()) {
                getView().setEnable(false, key);
                evt.setCancel(true);
                getView().showErrorNotification(licenseCheckResult.getMsg());
                return;
            }
            getView().setEnable(true, key);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The page-cache flag makes the audit form open only on the first click per page, and
        // later clicks do nothing.
        if (BTN_FILE_ANALYSIS.equals(key)  && ! StringUtils.equalsIgnoreCase("true", this.getPageCache().get(CACHE_LOAD_AUDIT))) {
            showAttachmentAudit();
            this.getPageCache().put(CACHE_LOAD_AUDIT, "true");
        }
    }

    //检查功能是否打开
    private void initEnable() {
        // The decision is cached as "true" or "false" text, so later plugin instances on the same
        // page read it back instead of repeating the parameter, attachment and config lookups.
        String enable = getPageCache().get(CACHE_ENABLE_REVIEW);
        if (StringUtils.isBlank(enable)) {
            boolean isAttachmentReview = StringUtils.equalsIgnoreCase("true", SSCBosUtil.getCtrlParam("isAttachmentReview"));
            FormShowParameter fsp = getView().getFormShowParameter();
            String formId = (String) fsp.getCustomParam("billtype");
            Object pkId = fsp.getCustomParam("billid");
            // The bill type and the bill id come from the custom parameters this page was opened
            // with.
            Map<String, String> attachments = AttachmentServiceHelper.getAttachmentsForApi(formId, pkId);
            // An attachment counts only if its map value is non-blank. For example, a map with one
            // blank and one filled value gives true, and an empty map gives false.
            boolean attachmentExist = attachments.entrySet().stream().anyMatch(entry -> StringUtils.isNotBlank(entry.getValue()));
            //对应单据是否有对应审核方案
            QFilter[] configFilters = {new QFilter(GPTFAS_PARA_ENTITY_OBJECT, "=", formId)};
            boolean configExist;
            // A query failure is logged with the bill id and the form, then treated as no config,
            // so the feature stays off instead of failing the page.
            try {
                configExist = QueryServiceHelper.exists("fgptas_auditconfig", configFilters);
            } catch (Exception e) {
                log.error(String.format("单据id_%s查询%s审核方案发生未知异常", pkId, formId), e);
                configExist = false;
            }

            // All three must hold: the isAttachmentReview control parameter equals "true" ignoring
            // case, an attachment exists, and an audit config exists for the form.
            ENABLE = isAttachmentReview && attachmentExist && configExist;
            getPageCache().put(CACHE_ENABLE_REVIEW, ENABLE + "");
        } else {
            ENABLE = StringUtils.equalsIgnoreCase("true", enable);
        }
    }

    private void showAttachmentAudit() {
        FormShowParameter fspShow = new FormShowParameter();
        fspShow.setFormId(FGPTAS_AUDIT_SHOW);
        FormShowParameter fsp = getView().getFormShowParameter();
        String formId = (String) fsp.getCustomParam("billtype");
        Object pkId = fsp.getCustomParam("billid");
        fspShow.setCustomParam(PARA_ENTITY_ID, pkId);
        fspShow.setCustomParam(PARA_ENTITY_OBJECT, formId);
        // The audit form opens inside the flex panel rather than as a separate window.
        fspShow.getOpenStyle().setShowType(ShowType.InContainer);
        fspShow.getOpenStyle().setTargetKey(FLEX_FILE_ANALYSIS);
        getView().showForm(fspShow);
        // These page-cache entries record the bill id, the entity number, the current user id and
        // a bill-audit flag next to the opened form.
        Map<String, String> cache = new HashMap<>(3);
        cache.put(CACHE_GPT_BILL_ID, pkId + "");
        cache.put(CACHE_GPT_ENTITY_NUMBER, formId);
        cache.put(CACHE_GPT_USER_ID, RequestContext.get().getCurrUserId() + "");
        cache.put(CACHE_NEED_BILL_AUDIT, "true");
        getPageCache().put(cache);
    }

}
