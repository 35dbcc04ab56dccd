// Stand-in for the host platform's class: the tree list of base data kept in groups; the tree shows the group entity's rows.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class TemplateGroupBaseDataPlugin extends AbstractTreeListPlugin {
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /** The group entity of the list's bill form (metadata "groupEntity"). */
    protected String getGroupEntity() {
        String billFormId = getView().getFormShowParameter() instanceof ListShowParameter
            ? ((ListShowParameter) getView().getFormShowParameter()).getBillFormId() : getView().getEntityId();
        return FormView.metadata(billFormId).getString("groupEntity");
    }

    @Override
    public void initialize() {
        loadTree();
    }

    /** The group tree: the root, then each group row (with the tree filter) under its "parent" (0: the root). */
    private void loadTree() {
        TreeNode root = getTreeModel().getRoot();
        if (java.util.Objects.equals(getTreeModel().getCurrentNodeId(), root.getId())) {
            getTreeModel().setCurrentNodeId(ROOT);
        }
        root.setId(ROOT);
        root.setChildren(null);
        String groupEntity = getGroupEntity();
        if (groupEntity == null) {
            return;
        }
        java.util.List<DynamicObject> rows = Store.find(groupEntity, getTreeModel().getTreeFilter().toArray(new QFilter[0]));
        Map<String, TreeNode> nodes = new java.util.LinkedHashMap<>();
        for (DynamicObject row : rows) {
            nodes.put(row.getString("id"), new TreeNode(null, row.getString("id"), row.getString("name")));
        }
        for (DynamicObject row : rows) {
            TreeNode parent = nodes.get(row.getString("parent"));
            TreeNode node = nodes.get(row.getString("id"));
            node.setParentid(parent == null ? ROOT : parent.getId());
            (parent == null ? root : parent).addChild(node);
        }
    }

    /** The tree's toolbar: btnnew opens the group form for a child of the current node, btnedit for the current node. */
    public void treeToolbarClick(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        String current = String.valueOf(getTreeModel().getCurrentNodeId());
        if ("btnnew".equals(key) || "btnedit".equals(key)) {
            BillShowParameter parameter = createFormShowParameter(getGroupEntity(), current, "group_bar_edit");
            parameter.setCustomParam("btnnew".equals(key) ? "parentid" : "pkid", current);
            getView().showForm(parameter);
        }
    }

    /** The group form to open, its close heard by this plug-in under the action id. */
    protected BillShowParameter createFormShowParameter(String entityId, String currentNodeId, String actionId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityId);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        return parameter;
    }

    /** A group form closed with {"isNeedRefresh": "true", "parentId": ...}: the tree is loaded again and that node refreshed. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("group_bar_edit".equals(e.getActionId()) && e.getReturnData() instanceof Map
            && "true".equals(String.valueOf(((Map<?, ?>) e.getReturnData()).get("isNeedRefresh")))) {
            Object parentId = ((Map<?, ?>) e.getReturnData()).get("parentId");
            loadTree();
            getTreeListView().refreshTreeNode(parentId == null || "".equals(parentId) ? ROOT : parentId.toString(), true);
        }
    }
}
