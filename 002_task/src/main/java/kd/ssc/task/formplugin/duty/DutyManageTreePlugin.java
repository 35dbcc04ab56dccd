/*
 * Drives a page that pairs a lazily loaded organization tree with a duty configuration form opened
 * in the "settingspanel" container. After data binding it checks the save permission, builds the
 * tree root, walks down to the first permitted node and simulates a click on it. A node click
 * loads that node's children, then tries to close the current form (asking first when it has
 * unsaved changes) and opens the form for the clicked org, editing its existing duty record if
 * there is one. The page cache holds the shared state: the serialized tree, the embedded form's
 * page id, the shown node id, the save flag and a marker that lets the next close or switch skip
 * the unsaved-changes prompt. The toolbar save runs the save operation on the embedded form's
 * data, not on this page's model.
 */
package kd.ssc.task.formplugin.duty;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.SSCTypeEnum;

public class DutyManageTreePlugin extends AbstractFormPlugin implements
        TreeNodeClickListener, TreeNodeQueryListener, SearchEnterListener {

    /**
     * The tree control that lazy loading, focusing and searching all act on.
     */
    private static final String KEY_TREE_VIEW = "treeviewap";
    /**
     * JSON of the whole tree root; it is rewritten whenever children are attached, so
     * getTreeNodeRoot and the search see every node loaded so far.
     */
    private static final String CK_TREE_NODE = "treeCache";
    /**
     * Page id of the embedded form; no entry means no form is open.
     */
    private static final String CK_CONFIG_PAGE_ID = "configFormPageIdCache";
    /**
     * Set to "true" only when the permission check passes; otherwise it stays absent and
     * openConfigForm passes null as canEdit.
     */
    private static final String CK_CAN_SAVE = "canSaveCache";
    /**
     * Id of the node whose form is shown; used to ignore repeat clicks and to restore focus after
     * a cancelled switch.
     */
    private static final String CK_CURRENT_NODE_ID = "currentTreeNodeId";
    /**
     * Its presence alone marks that the user chose to discard changes; the stored value is an
     * empty string, and checks test only for non-null.
     */
    private static final String IS_CONFIRM_CHANGE = "isConfirmChange";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks go to itemClick, tree clicks and lazy-load queries to treeNodeClick, and
        // Enter in the search box to search.
        this.addItemClickListeners(new String[]{"toolbarap"});
        TreeView treeView = (TreeView) getView().getControl(KEY_TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);

        Search search = (Search) getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The permission check must come first: the simulated click in initTreeNode opens the
        // form, which reads CK_CAN_SAVE from the cache.
        checkUserPermission();
        initTreeNode();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("btnrefresh".equals(itemKey)) {
            // Refresh is handed to the embedded form; when no form is open it does nothing.
            IFormView dutyConfigForm = getCurrentCofFormView();
            if (dutyConfigForm != null) {
                dutyConfigForm.invokeOperation("refresh");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equals(operateKey)) {
            IFormView dutyConfigView = getCurrentCofFormView();
            if (dutyConfigView != null) {
                IDataModel dutyConfigModel = dutyConfigView.getModel();
                // Saves the embedded form's data entity through the ssc_dutymanage save operation,
                // because the edited data lives in that form's model.
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "ssc_dutymanage",
                        new DynamicObject[]{dutyConfigModel.getDataEntity(true)}, OperateOption.create());
                if (!operationResult.isSuccess()) {
                    getView().showOperationResult(operationResult);
                } else {
                    // Clearing the dirty flag keeps the next node switch or page close from
                    // raising the unsaved-changes prompt.
                    dutyConfigModel.setDataChanged(false);
                    getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "DutyManageTreePlugin_6", "ssc-task-formplugin"));
                    String sscType = (String) dutyConfigModel.getValue("sscbusinesstype");
                    // For the HR business type the type field is locked after a successful save,
                    // and sendFormAction pushes that change to the embedded form's client.
                    if (SSCTypeEnum.HR.getValue().equals(sscType)) {
                        dutyConfigView.setEnable(Boolean.FALSE, new String[]{"sscbusinesstype"});
                        getView().sendFormAction(dutyConfigView);
                    }
                }
                // Runs whether the save succeeded or failed, so the embedded model's cached state
                // is updated either way.
                dutyConfigModel.updateCache();
            }
        }
    }

    /**
     * 点击节点后，先尝试加载它的子节点，然后再判断右侧表单是否有未保存的改动，如有改动就弹窗确认
     * 若点击的节点与目前展示内容（右侧表单）一致，不做加载
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        String currentTreeNodeId = getPageCache().get(CK_CURRENT_NODE_ID);
        // Clicking the node whose form is already shown does nothing, so no reload and no prompt
        // happen.
        if (nodeId.equals(currentTreeNodeId)) {
            ;
        } else {
            queryTreeNodeChildren(evt);
            // A false result means a confirm dialog is pending; the form is then opened from
            // confirmCallBack, not here.
            if (closeConfigForm()) {
                openConfigForm(Long.parseLong(nodeId));
            }
        }
    }

    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // 尝试加载当前树节点的子节点
        String nodeId = evt.getNodeId().toString();
        // Children are fetched with the same org view and permission filter used to build the
        // root.
        OrgTreeParam param = getOrgTreeParam(Long.parseLong(nodeId));
        List<TreeNode> treeChildren = OrgUnitServiceHelper.getTreeChildren(param);
        // An empty child list leaves the tree untouched, so leaves are never updated.
        if (treeChildren.size() > 0) {
            TreeNode treeNodeRoot = getTreeNodeRoot();
            if (treeNodeRoot == null) {
                return;
            }
            // The node is taken from a freshly deserialized copy of the tree, so the updated root
            // must be written back to the cache below.
            TreeNode node = treeNodeRoot.getTreeNode(nodeId);
            node.setChildren(treeChildren);
            TreeView tree = (TreeView) getView().getControl(KEY_TREE_VIEW);
            tree.updateNode(node);
            tree.expand(nodeId);
            getPageCache().put(CK_TREE_NODE, SerializationUtils.toJsonString(treeNodeRoot));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        IFormView view = getView();
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // "close" comes from beforeClosed: on Yes the marker is set so that the repeated close
        // passes beforeClosed at once.
        if ("close".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(result)) {
                getPageCache().put(IS_CONFIRM_CHANGE, "");
                view.close();
            }
        } else if ("data_change_confirm".equals(callBackId)) {
            TreeView tree = (TreeView) view.getControl(KEY_TREE_VIEW);
            if (MessageBoxResult.Yes.equals(result)) {
                getPageCache().put(IS_CONFIRM_CHANGE, "");
                String focusNodeId = tree.getTreeState().getFocusNodeId();
                closeConfigForm();
                openConfigForm(Long.parseLong(focusNodeId));
            } else {
                // On any other answer the focus goes back to the node whose form is still shown,
                // so the tree selection matches the form.
                String currentNodeId = getPageCache().get(CK_CURRENT_NODE_ID);
                TreeNode rootNode = getTreeNodeRoot();
                if (rootNode != null) {
                    TreeNode curNode = rootNode.getTreeNode(currentNodeId);
                    tree.focusNode(curNode);
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // A set marker means the user already agreed to discard changes.
        if (getPageCache().get(IS_CONFIRM_CHANGE) != null) {
            return;
        }
        IFormView dutyConfigForm = getCurrentCofFormView();
        if (dutyConfigForm != null) {
            boolean dataChanged = dutyConfigForm.getModel().getDataChanged();
            if (dataChanged) {
                // The close is cancelled and a confirm is shown; a Yes answer closes the page
                // again through confirmCallBack.
                e.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回保存", "DutyManageTreePlugin_3", "ssc-task-formplugin"));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "DutyManageTreePlugin_4", "ssc-task-formplugin"));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                getView().showConfirm(
                        ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "DutyManageTreePlugin_2", "ssc-task-formplugin"),
                        "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
    }

    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // Blank search text is ignored.
        if (StringUtils.isBlank(searchText)) {
            return;
        }
        IFormView view = getView();
        TreeView treeView = (TreeView) getControl(KEY_TREE_VIEW);
        // Searches the lazily loaded tree stored under CK_TREE_NODE with the same org view as
        // getOrgTreeParam; setClickNode(true) asks that the matched node also be clicked.
        OrgTreeSearchParam searchParam = new OrgTreeSearchParam(searchText, view, treeView, CK_TREE_NODE, "12");
        searchParam.setClickNode(true);
        OrgTreeUtils.searchFromLazyOrgTree(searchParam);
    }

    /**
     * 先加载根节点，再定位到第一个有权限的节点
     */
    private void initTreeNode() {
        // 获取初始化根节点
        OrgTreeParam rootOrgParam = getOrgTreeParam(0L);
        // Id 0 requests the root within the user's permitted range. If there is none, the call is
        // retried without that restriction, and as a last resort a placeholder node "0" is used.
        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(rootOrgParam);
        if (root == null) {
            rootOrgParam.setBuildRootNodeInRange(false);
            root = OrgUnitServiceHelper.getTreeRootNodeById(rootOrgParam);
            if (root == null) {
                root = new TreeNode("", "0", ResManager.loadKDString("全部", "DutyManageTreePlugin_0", "ssc-task-formplugin"));
            }
        }
        TreeNode treeRoot = root;
        // Runs before the tree is serialized, so any children findInitFocusNode attaches are part
        // of the cached tree.
        TreeNode focusNode = findInitFocusNode(treeRoot);
        getPageCache().put(CK_TREE_NODE, SerializationUtils.toJsonString(treeRoot));
        TreeView treeView = (TreeView) getControl(KEY_TREE_VIEW);
        treeView.addNode(treeRoot);
        treeView.focusNode(focusNode);
        treeView.addTreeNodeClickListener(this);
        // Simulates a click on the focus node so its form opens. For the placeholder "0",
        // openConfigForm returns without opening anything.
        treeView.treeNodeClick("", focusNode.getId());
    }

    /**
     * 若默认根节点没有相应权限，则找它的子节点，直到找到第一个有权限的节点定位它
     */
    private TreeNode findInitFocusNode(TreeNode node) {
        String nodeId = node.getId();
        // Only the first child of each level is followed. Example: root A has no permission and
        // children [B, C]; B has no permission and no children, so B is returned without
        // permission and C is never checked.
        if (hasOrgPermission(Long.parseLong(nodeId))) {
            return node;
        }
        OrgTreeParam param = getOrgTreeParam(Long.parseLong(nodeId));
        List<TreeNode> treeChildren = OrgUnitServiceHelper.getTreeChildren(param);
        if (treeChildren.size() > 0) {
            node.setChildren(treeChildren);
            return findInitFocusNode(treeChildren.get(0));
        }
        return node;
    }

    private void checkUserPermission() {
        long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        // A blank app id falls back to "ssc", and the id is then resolved through
        // AppMetadataCache.getAppInfo.
        if (StringUtils.isBlank(appId)) {
            appId = "ssc";
        }
        appId = AppMetadataCache.getAppInfo(appId).getId();
        String entityName = "ssc_dutymanageview";
        boolean savePer = PermissionServiceHelper.checkPermission(
                Long.valueOf(userId), appId, entityName,
                "0=KX5+QVF5+R");
        if (savePer) {
            getPageCache().put(CK_CAN_SAVE, "true");
        } else {
            // Without permission the save button is hidden and CK_CAN_SAVE stays absent, so forms
            // open with a null canEdit.
            getView().setVisible(Boolean.FALSE, new String[]{"btnsave"});
        }
    }

    /**
     * 试着关闭右侧表单，如果有改动，则弹窗确认
     *
     * @return 表单关闭与否，用来确定是否要打开新的表单
     */
    private boolean closeConfigForm() {
        IPageCache pageCache = getPageCache();
        String pageId = pageCache.get(CK_CONFIG_PAGE_ID);
        // With no page id cached, nothing is open and the caller may open a form.
        if (pageId != null) {
            // A set marker means the discard was already confirmed: the form is closed without
            // checking it, and the marker is consumed.
            if (getPageCache().get(IS_CONFIRM_CHANGE) != null) {
                sendCloseForm(pageId);
                pageCache.remove(IS_CONFIRM_CHANGE);
            } else {
                IFormView dutyConfigForm = getView().getView(pageId);
                // If the view is no longer on the page, the stale page id is overwritten by the
                // next openConfigForm.
                if (dutyConfigForm == null) {
                    return true;
                }
                boolean dataChanged = dutyConfigForm.getModel().getDataChanged();
                if (dataChanged) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("data_change_confirm", this);
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回保存", "DutyManageTreePlugin_3", "ssc-task-formplugin"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接切换", "DutyManageTreePlugin_5", "ssc-task-formplugin"));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    getView().showConfirm(
                            ResManager.loadKDString("检测到您有内容更改，是否不保存直接切换？若不保存，将丢失这些更改的信息。",
                                    "DutyManageTreePlugin_1", "ssc-task-formplugin"),
                            "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                    // Returning false stops treeNodeClick from opening the new form until the user
                    // answers.
                    return false;
                }
                // A form without changes is closed right away.
                sendCloseForm(pageId);
            }
        }
        return true;
    }

    /**
     * 关闭右侧表单，清掉页面Cache中的pageId
     */
    private void sendCloseForm(String pageId) {
        Map<String, Object> arg = new HashMap<>();
        arg.put("pageId", pageId);
        ((IClientViewProxy) getView().getService(IClientViewProxy.class)).addAction("closeWindow", arg);
        getPageCache().remove(CK_CONFIG_PAGE_ID);
    }

    /**
     * 右侧表单参数：
     * 1、业务组织ID
     * 2、父业务组织ID
     * 3、Pk ID
     * 4、是否可编辑
     */
    private void openConfigForm(long sscId) {
        // Ids below 1, such as the placeholder root "0", open nothing and leave the cache
        // unchanged.
        if (sscId < 1) {
            return;
        }
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("ssc_dutymanage");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("settingspanel");

        formShowParameter.setCustomParam("sscId", sscId);
        formShowParameter.setCustomParam("canEdit", getPageCache().get(CK_CAN_SAVE));
        // With an existing duty record for this org the form opens that record for editing;
        // otherwise it opens empty for a new one.
        Long pkId = getDutyConfigIdBySSCId(sscId);
        if (pkId != null) {
            formShowParameter.setPkId(pkId);//如果数据库中有对应的组织的职责配置，直接修改
        } //否则新增
        TreeNode rootNode = getTreeNodeRoot();
        if (rootNode != null) {
            // The parent org id comes from the cached tree and is passed only when it is not
            // empty.
            TreeNode treeNode = rootNode.getTreeNode(String.valueOf(sscId));
            String parentId = treeNode.getParentid();
            if (StringUtils.isNotEmpty(parentId)) {
                formShowParameter.setCustomParam("parentId", parentId);
            }
        }
        this.getView().showForm(formShowParameter);
        // The page id and node id are recorded only after showForm, so the cache always points to
        // the form just opened.
        getPageCache().put(CK_CONFIG_PAGE_ID, formShowParameter.getPageId());
        getPageCache().put(CK_CURRENT_NODE_ID, String.valueOf(sscId));
    }

    private IFormView getCurrentCofFormView() {
        IPageCache pageCache = getPageCache();
        String pageId = pageCache.get(CK_CONFIG_PAGE_ID);
        if (pageId != null) {
            return getView().getView(pageId);
        }
        return null;
    }

    private OrgTreeParam getOrgTreeParam(long orgId) {
        OrgTreeParam param = new OrgTreeParam();
        param.setId(orgId);
        param.setOrgViewNumber("12");
        param.setBuildRootNodeInRange(true);
        long userId = RequestContext.get().getCurrUserId();
        // Users without permission on all orgs get an id filter limited to their permitted orgs;
        // users with all-org permission get no filter.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId, false);
        if (!userHasPermOrgs.hasAllOrgPerm()) {
            QFilter idFilter = new QFilter("id", "in", userHasPermOrgs.getHasPermOrgs());
            param.setCustomFilterList(Arrays.asList(idFilter.toArray()));
        }
        return param;
    }

    private TreeNode getTreeNodeRoot() {
        String cache = getPageCache().get(CK_TREE_NODE);
        // A blank cache yields null, and callers then skip the tree work. Each call returns a new
        // deserialized copy.
        if (StringUtils.isBlank(cache)) {
            return null;
        }
        return (TreeNode) SerializationUtils.fromJsonString(cache, TreeNode.class);
    }

    private Long getDutyConfigIdBySSCId(long sscId) {
        // Looks up the duty record by its sscorg field; returns null when none exists.
        QFilter sscFilter = new QFilter("sscorg", "=", sscId);
        DynamicObject dutyConfig = QueryServiceHelper.queryOne("ssc_dutymanage",
                "id", sscFilter.toArray());
        if (null != dutyConfig) {
            return dutyConfig.getLong("id");
        }
        return null;
    }

    private boolean hasOrgPermission(Long orgId) {
        long userId = RequestContext.get().getCurrUserId();
        // Permissions are fetched again on every call. All-org permission always gives true;
        // otherwise the result is membership in the permitted set.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId, false);
        if (!userHasPermOrgs.hasAllOrgPerm()) {
            return userHasPermOrgs.getHasPermOrgs().contains(orgId);
        }
        return true;
    }
}
