/*
 * Decides which index page to embed for the current user and loads it once per page into the
 * "indexap" container. preOpenForm cancels opening of the "som_apphome" form when the user has no
 * permitted center. afterCreateNewData sends super users to the manager index. For other users,
 * getFormIdByNotSuper tries the manager index and then the sales index, and falls back to an error
 * page; getFormIdIsAdmin refines the manager case using the admin role, per-center team-leader
 * switches and group-leader status. The user's mutex cache is cleared after data creation and
 * again before close, and static helpers list a user's permitted centers as combo items.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.helper.MutexCacheHelper;

/**
 * 默认加载首页
 */
public class WidgetPCIndexPlugin extends AbstractFormPlugin {


    private static final Log log = LogFactory.getLog(WidgetPCIndexPlugin.class);

    /**
     * Permission item id used both for the org lookup in getSscenters and for the view check in
     * checkFunctionPermission.
     */
    private static final String VIEW_PERMID = "47150e89000000ac";

    private static final String SALE_INDEX = "task_salesindex";
    private static final String MANAGER_INDEX = "task_businessmanageindex";

    /**
     * 管理员角色id
     */
    public static final String ADMINROLEID = "HXLT47Z1L8S";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        super.preOpenForm(e);
        String formId = e.getFormShowParameter().getFormId();
        // Only this form id gets the center check; any other form opens without it.
        if ("som_apphome".equals(formId)) {
            List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), formId, e.getFormShowParameter().getAppId());
            // An empty list means the user has no permitted center for this form in the current
            // app, so opening is cancelled with a localized message.
            if (allPermSSC.size() == 0) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("\u65e0\u5f53\u524d\u83dc\u5355\u6743\u9650\u3002", "WidgetPCIndexPlugin_0", "ssc-task-formplugin",new Object[0]));
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        long currUserId = RequestContext.get().getCurrUserId();
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(currUserId);
        //超级管理员默认打开专员管理首页
        String formId = isSuperUser ? MANAGER_INDEX : getFormIdByNotSuper(currUserId);
        // A missing key reads as null, which is not "false", so only the first call on this page
        // shows the embedded index; later calls skip showForm because the flag is then stored.
        if (!"false".equals(getPageCache().get("isFirst"))) {
            getPageCache().put("isFirst", "false");
            FormShowParameter parameEdit = new FormShowParameter();
            parameEdit.setFormId(formId);
            parameEdit.getOpenStyle().setTargetKey("indexap");
            parameEdit.getOpenStyle().setShowType(ShowType.InContainer);
            getView().showForm(parameEdit);
        }

        // Runs on every call, whether or not the index was shown above.
        MutexCacheHelper.removeMutexCache4User(String.valueOf(RequestContext.get().getCurrUserId()));
    }

    /**
     * The permission lookups read the user id from RequestContext, while currUserId is only passed
     * on to getFormIdIsAdmin.
     */
    public String getFormIdByNotSuper(long currUserId) {
        String formId = SALE_INDEX;
        // 检查当前用户在专员管理首页上有权限的共享中心
        List<Long> taskBusinessmanageindex = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), MANAGER_INDEX, getView().getFormShowParameter().getAppId());

        // Any permitted center on the manager index hands those center ids to getFormIdIsAdmin,
        // which makes the final choice.
        if (taskBusinessmanageindex.size() > 0) { // 当前用户是专员管理员
            log.info("WidgetPCIndexPlugin.getFormIdByNotSuper getAllPermSSC size = {}", taskBusinessmanageindex.size());
            formId = getFormIdIsAdmin(taskBusinessmanageindex, currUserId);
        } else { // 不是组长也不是专员管理员，检查是否为业务员
            List<Long> taskSalesindex = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), SALE_INDEX, getView().getFormShowParameter().getAppId());

            if (taskSalesindex.size() > 0) {
                formId = SALE_INDEX; //业务员首页
            } else {
                // No permitted center on either index page leads to this page.
                formId = "task_nossc_errorpage";
            }
        }
        return formId;
    }

    /**
     *  是专员管理员或者组长
     *  是管理员显示专员管理首页(task_businessmanageindex), 不是就显示组长首页
     *  目前就两个权限, 有可能是组长, 有可能是专员管理
     *
     * @param sscIds 中心集合
     * @param currUserId 当前用户ID
     * @return 页面ID
     */
    public String getFormIdIsAdmin(List<Long> sscIds, long currUserId) {
        // If TeamLeaderApi.isAdminRole reports true for these centers with the two role ids, the
        // manager index is returned at once and no tip is shown.
        boolean hasSscRole = TeamLeaderApi.isAdminRole(sscIds, currUserId, "HXLFBW8ZGNH", ADMINROLEID);
        
        if (hasSscRole) {
            return MANAGER_INDEX;
        }
        
        Map<String, Boolean> toOpenStatus = TeamLeaderApi.getOpenTeamLeaderByBatch(sscIds);
        String formId = SALE_INDEX;
        boolean isLeaderCanRedirect = true;
        // Status keys are center ids as strings. Example: centers [1, 2] with status {"1": true}
        // finds null for "2", so the result is the manager index and the loop stops.
        for (Long id : sscIds) {
            Boolean isOpen = toOpenStatus.get(String.valueOf(id));
            // 任一中心未开启组长改派，进入专员管理首页
            if (isOpen == null || !isOpen) {
                formId = MANAGER_INDEX;
                isLeaderCanRedirect = false;
                break;
            }
        }
        

        // Reached only when every center reported true; a group leader gets the manager index,
        // anyone else gets the result of getFormIdByIsLeader.
        if (isLeaderCanRedirect) {
             // 所有中心都开启了组长改派
             boolean isUserGroupLeader = TeamLeaderApi.isUserGroupLeader(sscIds, currUserId);
             log.info("WidgetPCIndexPlugin.getFormIdIsAdmin, isUserGroupLeader = {}", isUserGroupLeader);
             formId = isUserGroupLeader ? MANAGER_INDEX : getFormIdByIsLeader();
        }

        log.info("WidgetPCIndexPlugin.getFormIdIsAdmin, formId = {} , allOpenTeamLeader = {}", formId, isLeaderCanRedirect);
        // The sales index can only come from getFormIdByIsLeader here, so the tip appears only for
        // a user who is neither admin nor group leader but has sales view permission.
        if (formId.equals(SALE_INDEX)) {
            getView().showTipNotification(ResManager.loadKDString("\u60a8\u6ca1\u6709\u7ec4\u957f\u6743\u9650\uff0c\u5df2\u4e3a\u60a8\u8df3\u8f6c\u81f3\u4e1a\u52a1\u5458\u9996\u9875\u3002", "WidgetPCIndexPlugin_1", "ssc-task-formplugin",new Object[0]));
        }

        return formId;
    }

    public  String getFormIdByIsLeader() {
        String formId;
        // Checks the view permission on the sales index entity without an org. Without it the user
        // gets "task_errorpage".
        if (checkFunctionPermission(SALE_INDEX)) {
            formId = SALE_INDEX;
        } else {
            formId = "task_errorpage";
        }
        return formId;
    }
    @Deprecated
    public static List<ComboItem> getSscenters(Long userid, String formId) {
        // Kept for old callers and defaults the app id to "ssc".
        return  getSscenters("ssc",userid,formId);
    }

    /**
     * 获取用户分配的共享中心
     *
     * @param userid userId
     * @return 用户分配的共享中心
     */
    public static List<ComboItem> getSscenters(String appId, Long userid, String formId) {
        if (StringUtils.isBlank(appId)) {
            appId="ssc";
        }
        // Fetches the orgs on which the user holds VIEW_PERMID for this app and form, using the
        // fixed arguments shown.
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userid, "12",appId, formId,VIEW_PERMID);
        QFilter orgQFilter = null;
        // All-org permission or a super user leaves orgQFilter null, so no id restriction is
        // built.
        if (hasPermOrgs.hasAllOrgPerm() || PermissionServiceHelper.isSuperUser(userid)) {
        } else {
            List<Long> orgIDs = hasPermOrgs.getHasPermOrgs();
            // A null or empty org list returns an empty list without querying.
            if (orgIDs != null && orgIDs.size() != 0) {
                orgQFilter = new QFilter("id", QCP.in, orgIDs);
            } else {
                return Collections.emptyList();
            }
        }
        QFilter cFilter = new QFilter("fisscc", QCP.equals,'1');
        ORM orm = ORM.create();
        // Reads each org's id and name; the id becomes the combo value as a string.
        DataSet set = orm.queryDataSet("bos_org_index", "bos_org", "id,name",new QFilter[]{orgQFilter, cFilter});
        List<ComboItem> list = new ArrayList<>(10);
        try {
            Iterator<Row> rows = set.iterator();
            while (rows.hasNext()) {
                ComboItem citem = new ComboItem();
                Row groupRow = rows.next();
                String value = groupRow.getString(0);
                Object name = groupRow.get(1);
                // Round-trips the name through JSON to turn the raw column value into a
                // LocaleString caption.
                LocaleString nameStr = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(name), LocaleString.class);
                citem.setCaption(nameStr);
                citem.setValue(value);
                list.add(citem);
            }
        } finally {
            // Closes the DataSet even if building an item throws.
            set.close();
        }
        return list;
    }

    /**
     * isAdminRole是否有组长或者专员管理权限
     */
    @Deprecated
    public static boolean isAdminRole(String sscIds, Long userId, String sscAdminRoleId, String AdminROLEID) {
        // 判断专员管理员和组长角色，用来切换权限
        boolean isLeaderOrCharge = false;

        //获取该中心是否启用组长改派
        boolean isOpen =  TeamLeaderApi.isOpenTeamleader(sscIds);

        // When team-leader reassignment is not enabled for this center, the method returns true
        // without any role check.
        if (!isOpen){
            return true;
        }

        Map<Long, Set<String>> userOrgRole = TeamLeaderApi.getOrgRoleAssignMap(userId);
        // 启用组长改派之后，判断当前用户在该中心是否有传入的角色
        // 遍历判断
        for(Map.Entry<Long, Set<String>> obj : userOrgRole.entrySet()){
            Long sid = obj.getKey();
            // Compares the single center id string with each assigned org id, and stops at the
            // first match whether or not a role matched.
            if(sscIds.equals(String.valueOf(sid))){
                Set<String> roles = obj.getValue();
                for(String r : roles){
                    // Either of the two passed role ids is enough.
                    if(sscAdminRoleId.equals(r) || AdminROLEID.equals(r)){
                        isLeaderOrCharge = true;
                        break;
                    }
                }
                break;
            }
        }

        // A super user returns true even without a matching role.
        if(isLeaderOrCharge || PermissionServiceHelper.isSuperUser(userId)){
            return true;
        }

        return false;


    }

    private boolean checkFunctionPermission(String entityName) {
        RequestContext context = RequestContext.get();
        // Parses the context user id as a long; a non-numeric id throws NumberFormatException.
        long userid = Long.parseLong(context.getUserId());
        boolean hasSpecificPerm = false;
        hasSpecificPerm = PermissionServiceHelper.hasSpecificPerm(userid, null, entityName, VIEW_PERMID);

        return hasSpecificPerm;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clears the same per-user mutex cache that afterCreateNewData clears, so closing the page
        // also releases it.
        MutexCacheHelper.removeMutexCache4User(String.valueOf(RequestContext.get().getCurrUserId()));
    }
}
