/*
 * Form plugin for the financial shared operations board, which hosts a web page in an iframe and
 * answers that page's messages. Before opening, it sets the form to open in a new browser page
 * with a fresh page id. It cancels the opening unless the user has all-org permission, is a super
 * user, or holds permission on at least one org flagged as a shared center. After binding, it
 * points the iframe at the configured or default board URL plus a suffix chosen from the form id.
 * It answers init and loadData custom events by posting board data from BoardDataHelper back into
 * the iframe, and it keeps the last loaded org in the page cache.
 */
package kd.ssc.task.formplugin.boardv2;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.task.business.boardv2.facade.BoardDataHelper;
import kd.ssc.task.business.boardv2.pojo.BoardResult;
import kd.ssc.task.util.UUIDUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 财务共享运营看板
 *
 */
public class FSOMBoardPlugin extends AbstractFormPlugin {

    /**
     * Key of the iframe control, used both to set its src and to post messages to it.
     */
    private static final String IFRAMEAP = "iframeap";
    /**
     * Default relative board URL used when the board_url task parameter is blank; it ends with a
     * slash so that a suffix such as credit can be appended.
     */
    private static final String URL = "kingdee/fi/ssc/som_index/default.html#/overall/";
    private static final Log log = LogFactory.getLog(FSOMBoardPlugin.class);
    /**
     * Page cache key that holds the org id from the last loadData message; the next init in the
     * same page reuses it.
     */
    private static final String PAGE_CACHE_CHECKED_ORG = "page_cache_checked_org";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        FormShowParameter showParameter = e.getFormShowParameter().getShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.NewBrowserPage);
        showParameter.setPageId(UUIDUtil.generateUuid());

        String formId = showParameter.getFormId();
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = e.getFormShowParameter().getAppId();
        // Falls back to the som app id when the show parameter carries none.
        appId = StringUtils.isBlank(appId) ? "som" : appId;
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currUserId, "12", appId, formId,
            "47150e89000000ac");
        // Users with all-org permission and super users skip the org check and open the board.
        if (!allPermOrgs.hasAllOrgPerm() && !PermissionServiceHelper.isSuperUser(currUserId)) {
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            if (hasPermOrgs != null && !hasPermOrgs.isEmpty()) {
                // Only orgs the user has permission on and whose fisscc flag is '1' qualify, and
                // one such org is enough to open the board.
                QFilter[] filters = new QFilter[] {new QFilter("fisscc", "=", '1'), new QFilter("id", "in", hasPermOrgs)};// 是否是共享中心组织
                boolean exists = QueryServiceHelper.exists("bos_org", filters);
                if (exists) {
                    return;
                }
            }
            // Reached when the user has no permitted orgs or none of them is flagged, so opening
            // is cancelled with a message.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("您所在的组织没有“共享中心”职能类型，无法打开“整体看板”，请联系管理员。", "FSOMBoardPlugin_0",
                "ssc-task-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFrame iframe = getControl(IFRAMEAP);
        String boardUrl = TaskParamHelper.getTaskParamByName("board_url");
        boardUrl = StringUtils.isBlank(boardUrl) ? URL : boardUrl;
        // For example, with no board_url set, the form som_board_credit loads the default URL
        // ending in overall/credit.
        boardUrl += getUrlSuffix();
        iframe.setSrc(boardUrl);
    }

    public void customEvent(CustomEventArgs e) {
        // The arguments are JSON sent from the iframe page, read as a map whose content entry
        // holds msgType, board and, for loadData, org.
        if (StringUtils.isEmpty(e.getEventArgs())) {
            log.warn("customEvent() end. error: getEventArgs() is empty");
            return;
        }
        Map<String, Object> argMap =
            (Map<String, Object>)SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
        log.info("customEvent argMap : " + argMap.toString());
        Object content = argMap.get("content");
        if (content == null) {
            log.error("customEvent() end. error: content is null");
            return;
        }
        Map<String, Object> contentMap = (Map<String, Object>)content;
        String msgType = (String)contentMap.get("msgType");
        if (StringUtils.isEmpty(msgType)) {
            log.error("customEvent() end. error: mgsType is empty");
            return;
        }
        String board = (String)contentMap.get("board");
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("init".equalsIgnoreCase(msgType)) {
            // 'init'类型消息，加载默认共享中心
            String cachedOrg = this.getPageCache().get(PAGE_CACHE_CHECKED_ORG);
            BoardDataHelper helper = new BoardDataHelper(appId);
            BoardResult defaultBoard = helper.getDefaultBoard(
                StringUtils.isNotBlank(cachedOrg) ? Long.parseLong(cachedOrg) : 0L, StringUtils.isNotBlank(cachedOrg),
                board);
            // The result is converted to JSON and back into a map so that it can be set as the
            // content of the iframe message.
            postMessage(
                (Map<String, Object>)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(defaultBoard),
                    LinkedHashMap.class),
                msgType);
        } else if ("loadData".equalsIgnoreCase(msgType)) {
            // A missing or non-numeric org becomes 0 through NumberUtils, and a zero org or a
            // blank board ends handling without a reply.
            long orgId = NumberUtils.toLong(contentMap.get("org") + "", 0L);
            if (orgId == 0L || StringUtils.isBlank(board)) {
                return;
            }
            // Stores the org before loading, so a later init in this page passes it on as the
            // cached org.
            this.getPageCache().put(PAGE_CACHE_CHECKED_ORG, String.valueOf(orgId));
            BoardDataHelper helper = new BoardDataHelper(appId);
            BoardResult defaultBoard = helper.getDefaultBoard(orgId, false, board);
            postMessage(
                (Map<String, Object>)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(defaultBoard),
                    LinkedHashMap.class),
                msgType);
        }
    }

    /**
     * Each reply's type repeats the request's msgType, and its origin is set to "*".
     */
    private void postMessage(Map<String, Object> result, String msgType) {
        IFrame iframe = getControl(IFRAMEAP);
        IFrameMessage message = new IFrameMessage();
        message.setType(msgType);
        message.setOrigin("*");
        message.setContent(result);
        iframe.postMessage(message);
    }

    /**
     * Maps three board form ids to their routes; any other form id opens index.
     */
    protected String getUrlSuffix() {
        String formId = this.getView().getFormShowParameter().getFormId();
        switch (formId) {
            case "som_board_efficiency":
                return "efficiency";
            case "som_board_quality":
                return "quality";
            case "som_board_credit":
                return "credit";
            default:
                return "index";
        }
    }
}
