/*
 * Drives a grouped list whose left tree holds task_billclassify groups and whose list shows
 * task_taskbill rows. It keeps tree and list on one shared-service centre, blocks new child groups
 * or bills where the data forbids them, and re-parents groups by drag and drop. A drag takes two
 * passes: treeNodeDragged caches the serialized event and asks for confirmation, then
 * confirmCallBack sets the "dragged" flag and replays it. On the replayed pass getNeedUpdateNode
 * rewrites the moved subtree, the rows are saved, and updateTreeNode refreshes the tree. The
 * centre filter comes from ssccenterFilter or the cached "sscid", and replaceSscFilter swaps it
 * into the tree filter.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务中心分类模板（分类层级）
 */
public class TaskTemplateGroupBaseDataPlugin extends TemplateGroupBaseDataPlugin implements TreeNodeDragListener {
    private static final Log log = LogFactory.getLog(TaskTemplateGroupBaseDataPlugin.class);
    /**
     * Centre filter read from the list's show parameters in initialize. It is held on this plugin
     * instance, not in the page cache; when it is null, getSsccenterFilter falls back to the
     * cached "sscid".
     */
    private QFilter ssccenterFilter = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin as the drag listener is what routes drops on the "treeview"
        // control into treeNodeDragged.
        TreeView treeview = getView().getControl("treeview");
        treeview.addTreeNodeDragListener(this);
    }

    @Override
    public void treeToolbarClick(EventObject e) {
        ITreeModel treeModel = getTreeModel();
        Control ctl = (Control) e.getSource();
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        // Only the "btnnew" button on a non-root node is checked; other buttons and the root go
        // straight to the superclass. A non-root id is parsed with Long.parseLong, so it must be
        // numeric.
        if (ctl.getKey().equals("btnnew") && !treeModel.getRoot().getId().equals(currentNodeId)) {
            // Any task_taskbill row in this group means it already holds bills, so a child group
            // is refused by returning before super runs.
            if (QueryServiceHelper.exists("task_taskbill", new QFilter[]{new QFilter("group", "=", Long.parseLong(currentNodeId))})) {
                getView().showMessage(ResManager.loadKDString("该节点下包含业务单据，不允许在该节点下新增叶子节点。", "TaskTemplateGroupBaseDataPlugin_4", "ssc-task-formplugin"));
                return;
            }
        }
        super.treeToolbarClick(e);
    }

    /**
     * 默认过滤条件添加
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds the same centre filter to the list query, so the list shows only bills of the
        // centre the tree is restricted to.
        getSsccenterFilter(e.getQFilters()::add);
    }

    /**
     * 左树拖拽，进行分类树的变更（左移、右移）
     */
    @SuppressWarnings("unchecked")
    @Override
    public void treeNodeDragged(TreeNodeDragEvent treeNodeDragEvent) {
        IPageCache pageCache = getPageCache();
        // The event is cached before any check so confirmCallBack can rebuild it after the dialog
        // closes; each new drag overwrites the previous one.
        pageCache.put("currentTreeNodeDragEvent", JSONObject.toJSONString(treeNodeDragEvent));
        String nodeId = (String) treeNodeDragEvent.getNodeId();
        String toParentId = (String) treeNodeDragEvent.getToParentId();
        String fromParentId = (String) treeNodeDragEvent.getFromParentId();

        if (getTreeModel().getRoot().getId().equals(nodeId)) {
            getView().showMessage(ResManager.loadKDString("根节点不支持拖拽。", "TaskTemplateGroupBaseDataPlugin_3", "ssc-task-formplugin"));
            return;
        }
        // Dropping under the same parent changes nothing in the hierarchy, so there is no dialog
        // and no save.
        if (fromParentId.equals(toParentId)) {
            return;
        }
        TreeNode root = (TreeNode) getTreeModel().getRoot();
        TreeNode treeNode = root.getTreeNode(fromParentId);
        List<DynamicObject> needUpdateNode = new ArrayList<>(16);
        // If the moved node is the old parent's only child, the old parent turns into a leaf. On
        // the first pass this list is dropped unsaved, so it is only written on the confirmed
        // pass.
        if (treeNode.getChildren().size() == 1 && !getTreeModel().getRoot().getId().equals(fromParentId)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(fromParentId), "task_billclassify");
            dynamicObject.set("isleaf", true);
            needUpdateNode.add(dynamicObject);
        }
        DynamicObject task_billclassify = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(nodeId), "task_billclassify");
        // A drop on the root calls getNeedUpdateNode with a null parent, which resets the moved
        // node to level 1 with parent 0 and its own number and name as longnumber and fullname.
        if (getTreeModel().getRoot().getId().equals(toParentId)) {
            //拖动到根节点，用户确认后再处理
            String dragged = pageCache.get("dragged");
            if (dragged != null) {
                needUpdateNode.addAll(getNeedUpdateNode(null, Collections.singleton(task_billclassify)));
                SaveServiceHelper.update(needUpdateNode.toArray(new DynamicObject[] {}));
                updateTreeNode(nodeId, toParentId);
                pageCache.remove("dragged");
            } else {
                getView().showConfirm(ResManager.loadKDString("是否调整业务单据分类级次？", "TaskTemplateGroupBaseDataPlugin_2", "ssc-task-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("TREENODEDRAGGED_ACTION"));
            }
        } else if (StringUtils.isNumeric(toParentId)) {
            long toParentIdl = Long.parseLong(toParentId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(toParentIdl, "task_billclassify");
            //目标节点为叶子节点且包含业务单据时不允许拖拽
            if (dynamicObject.getBoolean("isleaf") && QueryServiceHelper.exists("task_taskbill", new QFilter[]{new QFilter("group", "=", toParentIdl)})) {
                String name = dynamicObject.getString("name");
                getView().showMessage(String.format(ResManager.loadKDString("节点“%1s”为叶子节点且该节点下包含业务单据，请先移除“%2s”节点下的业务单据，再进行拖拽。", "TaskTemplateGroupBaseDataPlugin_1", "ssc-task-formplugin"), name, name));
                return;
            }
            //将父节点拖拽至其子节点，不允许
            if (checkParentToChild(nodeId, toParentId)) return;
            //弹框交由用户确认
            String dragged = pageCache.get("dragged");
            if (dragged != null) {
                // The target is passed as the new parent, so its isleaf flag is cleared and the
                // moved subtree's paths and levels are derived from it.
                needUpdateNode.addAll(getNeedUpdateNode(dynamicObject, Collections.singleton(task_billclassify)));
                SaveServiceHelper.update(needUpdateNode.toArray(new DynamicObject[] {}));
                updateTreeNode(nodeId, toParentId);
                pageCache.remove("dragged");
            } else {
                getView().showConfirm(ResManager.loadKDString("是否调整业务单据分类级次？", "TaskTemplateGroupBaseDataPlugin_6", "ssc-task-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("TREENODEDRAGGED_ACTION"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Only a Yes result on the drag confirmation sets the flag and replays the cached drag;
        // any other result leaves the drag unapplied.
        if ("TREENODEDRAGGED_ACTION".equals(callBackId) && MessageBoxResult.Yes == result) {
            getPageCache().put("dragged", "1");
            String currentTreeNodeDragEvent = getPageCache().get("currentTreeNodeDragEvent");
            if (StringUtils.isNotBlank(currentTreeNodeDragEvent)) {
                JSONObject jsonObject = JSONObject.parseObject(currentTreeNodeDragEvent);
                // The rebuilt event uses the parsed JSON as its source and reads the three ids
                // back from the serialized field names.
                TreeNodeDragEvent treeNodeDragEvent = new TreeNodeDragEvent(jsonObject, jsonObject.getString("nodeId"), jsonObject.getString("fromParentId"), jsonObject.getString("toParentId"));
                treeNodeDragged(treeNodeDragEvent);
            } else {
                log.error(ResManager.loadKDString("当前节点拖拽信息缓存有误。", "TaskTemplateGroupBaseDataPlugin_5", "ssc-task-formplugin"));
            }
        }
    }

    /**
     * 将父节点拖拽至其子节点，不允许
     */
    private boolean checkParentToChild(String nodeId, String toParentId) {
        // Looks up the target id inside the dragged node's subtree; a hit means the target lies
        // below the dragged node.
        TreeNode root = (TreeNode) getTreeModel().getRoot();
        TreeNode currentTreeNode = root.getTreeNode(nodeId);
        TreeNode treeNode = currentTreeNode.getTreeNode(toParentId);
        if (treeNode != null){
            return true;
        }else {
            return false;
        }
    }

    /**
     * 刷新分类树节点数据
     */
    private void updateTreeNode(String nodeId, String toParentId) {
        // Builds a "group_bar_edit" closed-callback event with the moved node and its new parent
        // and feeds it to closedCallBack, which reuses the handler for a closed group editor to
        // refresh the tree.
        Map<Object, Object> params = new HashMap<>(3);
        params.put("currentNode", nodeId);
        params.put("isNeedRefresh", "true");
        params.put("parentId", toParentId);
        ClosedCallBackEvent closedCallBackEvent = new ClosedCallBackEvent(this, "group_bar_edit", params);
        closedCallBack(closedCallBackEvent);
    }

    /**
     * 获取需要更新的node信息，Level、LongNumber、FullName、Parent
     */
    private List<DynamicObject> getNeedUpdateNode(DynamicObject parent, Collection<DynamicObject> values) {
        // Recurses through the subtree: it rewrites the given nodes from parent, loads their
        // children, and calls itself with each child list under its rewritten parent. Example:
        // parent longnumber "A", fullname "Sales", level 2; a node numbered "B" named "Travel"
        // becomes "A.B", "Sales.Travel", level 3, and its child "C" then becomes "A.B.C" at level
        // 4.
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        List<DynamicObject> needUpDate = new ArrayList<>(16);
        // The new parent gains a child, so it can no longer stay a leaf; it is saved along with
        // the moved nodes.
        if (parent != null && parent.getBoolean("isleaf")) {
            parent.set("isleaf", false);
            needUpDate.add(parent);
        }
        // Keyed by id so each child row can find its freshly rewritten parent object. Duplicate
        // ids in values would make toMap throw IllegalStateException.
        Map<Long, DynamicObject> currentNodeIds = values.stream().collect(Collectors.toMap(p -> p.getLong("id"), p -> p));
        for (DynamicObject currentNode : values) {
            if (parent == null) {
                currentNode.set("longnumber", currentNode.getString("number"));
                currentNode.set("fullname", currentNode.getString("name"));
                currentNode.set("level", 1);
                currentNode.set("parent", 0);
            } else {
                currentNode.set("longnumber", parent.getString("longnumber") + "." + currentNode.getString("number"));
                currentNode.set("fullname", parent.getString("fullname") + "." + currentNode.getString("name"));
                currentNode.set("level", parent.getInt("level") + 1);
                currentNode.set("parent", parent.getLong("id"));
            }
            needUpDate.add(currentNode);
        }
        Map<Long, List<DynamicObject>> currentNodeChilddynamicObject = new HashMap<>(16);
        // Children are found by their parent column, which still points at these ids because only
        // the nodes' own fields were rewritten.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("find Children", "task_billclassify", "id,number,name,longnumber,fullname,level,parent,isleaf",
                new QFilter[]{new QFilter("parent", "in", currentNodeIds.keySet())}, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                // Each child is loaded as a full object so it can be saved, and the row's values
                // are then copied onto it.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(next.getLong("id"), "task_billclassify");
                Long parentId =  next.getLong("parent");
                dynamicObject.set("id", next.getLong("id"));
                dynamicObject.set("number", next.getString("number"));
                dynamicObject.set("name", next.getString("name"));
                dynamicObject.set("longnumber", next.getString("longnumber"));
                dynamicObject.set("fullname", next.getString("fullname"));
                dynamicObject.set("parent", parentId);
                dynamicObject.set("level", next.getInteger("level"));
                dynamicObject.set("isleaf", next.getBoolean("isleaf"));
                // Groups children by parent id. merge appends to the existing list, which is why
                // the singleton is wrapped in a mutable ArrayList.
                currentNodeChilddynamicObject.merge(parentId, new ArrayList<>(Collections.singletonList(dynamicObject)), (oldvalue, newvalue) -> {
                    oldvalue.addAll(newvalue);
                    return oldvalue;
                });
            }
        }
        // The recursion ends when no child rows are found; the map then stays empty and nothing
        // more is added.
        currentNodeChilddynamicObject.forEach((k, v) -> needUpDate.addAll(getNeedUpdateNode(currentNodeIds.get(k), v)));
        return needUpDate;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The "isFirst" cache key makes the default centre apply only on the first
        // filter-container init; later inits keep whatever the user chose.
        String isFirst = getPageCache().get("isFirst");
        if (isFirst != null){
            return;
        }
         /*
            高级筛选
         */
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            if (filterColumn instanceof CommonFilterColumn) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String filterColumnField = commonFilterColumn.getFieldName();
                // 判断字段
                if ("ssccenter.id".equals(filterColumnField)) {
                    // 默认的筛选值
                    List<Object> list = commonFilterColumn.getDefaultValues();
                    if (list.size() > 0) {
                        // 获取中心ID
                        String sscId = (String) list.get(0);
                        Long ssccenter = Long.valueOf(sscId);
                        // 修改中心过滤条件
                        replaceSscFilter(new QFilter("ssccenter", "=", ssccenter));
                        // 修改树结构
                        updateTreeNode("8609760E-EF83-4775-A9FF-CCDEC7C0B689", StringUtils.EMPTY);
                    }
                }
            }
        }
        getPageCache().put("isFirst", "1");
    }

    /**
     * 针对新增打开单据形态，判断当前选中节点不能为根节点或非叶子节点
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Blocks "new" on the hard-coded node id and on any numeric group whose isleaf is "0";
        // other ids pass. super runs first, so the cancel is set after the base handling.
        String operationKey = evt.getOperationKey();
        super.beforeItemClick(evt);
        if (operationKey.equals("new")) {
            String currentNodeId = (String) getTreeModel().getCurrentNodeId();
            if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(currentNodeId)) {
                getView().showTipNotification(ResManager.loadKDString("只能在叶子节点分类下新增业务单据。", "TaskTemplateGroupBaseDataPlugin_0", "ssc-task-formplugin"));
                evt.setCancel(true);
            } else if (StringUtils.isNumeric(currentNodeId)) {
                boolean exists = QueryServiceHelper.exists("task_billclassify", new QFilter[]{new QFilter("id", "=", Long.parseLong(currentNodeId)), new QFilter("isleaf", "=", "0")});
                if (exists) {
                    getView().showTipNotification(ResManager.loadKDString("只能在叶子节点分类下新增业务单据。", "TaskTemplateGroupBaseDataPlugin_0", "ssc-task-formplugin"));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // If several filters name the centre, findAny keeps just one of them.
        Optional<QFilter> ssccenter1 = qFilters.stream().filter(p -> p.getProperty().equals("ssccenter") || p.getProperty().equals("ssccenter.id")).findAny();
        ssccenter1.ifPresent(filter -> ssccenterFilter = filter);
        // Applies the same centre to the tree filter that setFilter later applies to the list, so
        // both start on one centre.
        getSsccenterFilter(getTreeModel().getTreeFilter()::add);
    }

    public void getSsccenterFilter(Consumer<QFilter> consumer) {
        // A captured filter takes precedence over the cached "sscid". With neither, the consumer
        // is never called and there is no centre restriction.
        String sscid = getPageCache().get("sscid");
        if (ssccenterFilter != null) {
            consumer.accept(ssccenterFilter);
        } else if (sscid != null) {
            consumer.accept(new QFilter("ssccenter", "=", Long.parseLong(sscid)));
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter == null) {
            return;
        }
        // Only a search whose first field name is "ssccenter.id" touches the tree. The code
        // expects "FieldName" to be present and non-empty once the map is non-null.
        List<Object> objectList = currentCommonFilter.get("FieldName");
        if ("ssccenter.id".equals(objectList.get(0))) {
            // This applies the centre carried in args, or else the captured filter or the cached sscid.
            List<Object> values = currentCommonFilter.get("Value");
            // A value list such as ["10001"] gives the filter ssccenter = 10001L. An empty, blank
            // or non-numeric first value falls back to getSsccenterFilter.
            if (values != null && !values.isEmpty() && StringUtils.isNumeric(String.valueOf(values.get(0)))) {
                replaceSscFilter(new QFilter("ssccenter", "=", Long.valueOf(String.valueOf(values.get(0)))));
            } else {
                getSsccenterFilter(this::replaceSscFilter);
            }
            updateTreeNode("8609760E-EF83-4775-A9FF-CCDEC7C0B689", StringUtils.EMPTY);
        }
    }


    /**
     * 修改中心过滤条件
     * @param qFilter 过滤条件
     */
    private void replaceSscFilter(QFilter qFilter) {
        // The list is modified in place, so the change takes effect on the tree model's own
        // filter.
        List<QFilter> treeFilter = getTreeModel().getTreeFilter();
        // Filters on "ssccenter" and "ssccenter.id" are removed.
        treeFilter.removeIf(p -> p.getProperty().equals("ssccenter") || p.getProperty().equals("ssccenter.id"));
        treeFilter.add(qFilter);
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected BillShowParameter createFormShowParameter(String entityId, String currentNodeId, String actionId) {
        BillShowParameter formShowParameter = super.createFormShowParameter(entityId, currentNodeId, actionId);
        // The cached centre id is passed to the opened bill form as the custom parameter
        // "ssccenter", kept as the cached string.
        String sscid = getPageCache().get("sscid");
        if (sscid != null) {
            formShowParameter.getCustomParams().put("ssccenter", sscid);
        }
        return formShowParameter;
    }
}
