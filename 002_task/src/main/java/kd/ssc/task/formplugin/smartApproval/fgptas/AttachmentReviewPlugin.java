/*
 * Decides once per page whether an attachment review may be offered on an approval form, and opens
 * that review inside a container on click. initialize computes the enable flag from three inputs:
 * the bill type's preprocessing setting, any non-blank attachment, and an existing audit config
 * for the form. The flag is stored in the page cache so later requests reuse it.
 * afterCreateNewData shows the button and its container, and registerListener wires clicks, only
 * when the flag is set. beforeClick cancels the click if the user lacks the license group; click
 * opens the review at most once per page and pushes bill, entity and user data into the caches of
 * enclosing task_approve views.
 */
package kd.ssc.task.formplugin.smartApproval.fgptas;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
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
import kd.ssc.task.formplugin.TaskApprevalHelper;

public class AttachmentReviewPlugin extends AbstractFormPlugin {

    /**
     * Rebuilt on each plugin instance by initEnable from the page cache, and read by the later
     * events, so initialize must run before them.
     */
    private boolean ENABLE = false;

    private static final String BTN_FILE_ANALYSIS = "fileanalysis";

    private static final String FLEX_FILE_ANALYSIS = "flex_fileanalysis";

    /**
     * 附件审单页面标识
     */
    private static final String FGPTAS_AUDIT_SHOW = "fgptas_audit_show";

    /**
     * gptfas附件审核相关参数
     */
    private static final String GPTFAS_PARA_ENTITY_ID = "entityid";

    private static final String GPTFAS_PARA_ENTITY_OBJECT = "entityobject";

    /**
     * Page cache marker that stops a second click from opening the review form again.
     */
    private static final String CACHE_LOAD_AUDIT = "CACHE_LOAD_AUDIT";

    /**
     * Holds "true" or "false"; a blank value means the check has not yet run for this page.
     */
    public static final String CACHE_ENABLE_REVIEW = "CACHE_ENABLE_REVIEW";

    private static final String CACHE_GPT_BILL_ID = "gpt.billId";

    private static final String CACHE_GPT_ENTITY_NUMBER = "gpt.entityNumber";

    private static final String CACHE_GPT_USER_ID = "gpt.userId";

    private static final String CACHE_NEED_BILL_AUDIT = "gpt.needBillAudit";

    private static final String PARA_ENTITY_ID = "entityid";

    private static final String PARA_ENTITY_OBJECT = "entityobject";

    /**
     * 审核状态插件参数key
     */
    private static final String PARA_STATUS_KEY = "statusKey";

    private static final String FSP_BILL_NUMBER = "billnumber";

    private static final String FSP_BILL_ID = "billid";

    private static final Log log = LogFactory.getLog(AttachmentReviewPlugin.class);

    @Override
    public void initialize() {
        initEnable();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The button and its container both follow the flag, so when no review is possible neither
        // is shown.
        this.getView().setVisible(ENABLE, BTN_FILE_ANALYSIS, FLEX_FILE_ANALYSIS);
        this.getView().setEnable(ENABLE, BTN_FILE_ANALYSIS, FLEX_FILE_ANALYSIS);
    }

    @Override
    public void registerListener(EventObject e) {
        // Without this listener, clicks on the button never reach click.
        if (ENABLE) {
            this.addClickListeners(BTN_FILE_ANALYSIS);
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
            long currUserId = RequestContext.get().getCurrUserId();
            // Checks whether the current user is in license group 618; the result's message is
            // shown when the license is absent.
            LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(currUserId, 618L);
            if (!licenseCheckResult.getHasLicense()) {
                // Disables the button as well as cancelling the click, so the failed check also
                // blocks further clicks.
                this.getView().setEnable(Boolean.FALSE, key);
                evt.setCancel(true);
                this.getView().showErrorNotification(licenseCheckResult.getMsg());
                return;
            }
            this.getView().setEnable(Boolean.TRUE, key);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Opens the form only when the marker isn't "true"; the marker is written after
        // showAttachmentAudit, so an exception there leaves it unset and a later click retries.
        if (BTN_FILE_ANALYSIS.equals(key) && !StringUtils.equalsIgnoreCase("true", this.getPageCache().get(CACHE_LOAD_AUDIT))) {
            showAttachmentAudit();
            this.getPageCache().put(CACHE_LOAD_AUDIT, "true");
        }
    }

    private void initEnable() {
        String enable = this.getPageCache().get(CACHE_ENABLE_REVIEW);
        // The preprocess query, attachment lookup and config query run only the first time; later
        // loads just parse the cached string.
        if (StringUtils.isBlank(enable)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            String formId = (String) fsp.getCustomParam(FSP_BILL_NUMBER);
            Object pkId = fsp.getCustomParam(FSP_BILL_ID);
            // 获取预处理配置
            long billTypeId = (Long) fsp.getCustomParam("billtypeid");
            boolean isAttachmentReview = TaskApprevalHelper.queryPreProcess(billTypeId);
            // 校验附件
            Map<String, String> attachments = AttachmentServiceHelper.getAttachmentsForApi(formId, pkId);
            // Attachments count only when some map value is non-blank; an empty map gives false.
            boolean attachmentExist = attachments.entrySet().stream().anyMatch(e -> StringUtils.isNotBlank(e.getValue()));
            // 校验配置
            QFilter[] configFilters = new QFilter[]{
                    new QFilter(GPTFAS_PARA_ENTITY_OBJECT, "=", formId)
            };
            boolean configExist;
            try {
                // A failing config query is logged and treated as no config, so review stays
                // disabled instead of breaking form load.
                configExist = QueryServiceHelper.exists("fgptas_auditconfig", configFilters);
            } catch (Exception e) {
                log.error(String.format("单据id_%s查询%s审核方案发生未知异常", pkId, formId), e);
                configExist = false;
            }
            // All three must hold; e.g. a configured form with review preprocessing but no
            // attachments gets false.
            ENABLE = isAttachmentReview && attachmentExist && configExist;
            this.getPageCache().put(CACHE_ENABLE_REVIEW, ENABLE + "");
        } else {
            ENABLE = StringUtils.equalsIgnoreCase("true", enable);
        }
    }

    private void showAttachmentAudit() {
        FormShowParameter fspShow = new FormShowParameter();
        fspShow.setFormId(FGPTAS_AUDIT_SHOW);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String formId = (String) fsp.getCustomParam(FSP_BILL_NUMBER);
        Object pkId = fsp.getCustomParam(FSP_BILL_ID);
        fspShow.setCustomParam(PARA_ENTITY_ID, pkId);
        fspShow.setCustomParam(PARA_ENTITY_OBJECT, formId);
        // Embeds the review form into the flex container rather than opening a separate window.
        fspShow.getOpenStyle().setShowType(ShowType.InContainer);
        fspShow.getOpenStyle().setTargetKey(FLEX_FILE_ANALYSIS);
        this.getView().showForm(fspShow);
        // 缓存附件审核需要的数据
        Map<String, String> cache = new HashMap<>(3);
        cache.put(CACHE_GPT_BILL_ID, pkId + "");
        cache.put(CACHE_GPT_ENTITY_NUMBER, formId);
        cache.put(CACHE_GPT_USER_ID, RequestContext.get().getCurrUserId() + "");
        cache.put(CACHE_NEED_BILL_AUDIT, "true");
        IFormView view = this.getView();
        // Walks up the parents while each view's lowercased entity id contains "task_approve",
        // copying the same map into each cache; it stops at a null view, a null id or the first
        // non-matching view.
        while (view != null && view.getEntityId() != null && view.getEntityId().toLowerCase().contains("task_approve")) {
            log.info(view.getEntityId() + "设置附件审核缓存");
            view.getPageCache().put(cache);
            view = view.getParentView();
        }

    }
}
