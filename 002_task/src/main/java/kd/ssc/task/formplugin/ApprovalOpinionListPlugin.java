/*
 * Manages a tree list of approval opinions for one shared service centre and copies one centre's
 * whole opinion tree to another centre. The current centre id is kept as a string in the page
 * cache. It arrives there from the common filter when the filter panel opens, from a search, or
 * from the lookup custom parameter when data is bound. refreshNode and beforeDoOperation rebuild
 * the tree's "sscid" filter from that cached id. Two cache flags stop afterBindData from
 * refreshing the tree again. Toolbar clicks, hyperlink clicks and filter changes reset them. After
 * a successful copy operation and a permission check, a modal picker opens; when it closes, the
 * target centre's opinions are deleted and the source tree is re-created level by level in a new
 * transaction.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description: 审批意见设置树列表插件
 */
public class ApprovalOpinionListPlugin extends AbstractTreeListPlugin {

    /**
     * Page-cache key for the current centre id, stored as a decimal string; the permission check,
     * the copy form, the copy callback and both tree-filter builders read it.
     */
    private final static String CK_SSCID = "curSscid";
    /**
     * Page-cache key for a "true"/"false" flag that afterBindData sets once it has refreshed the
     * tree after a save; a missing value parses as false, so the tree is refreshed.
     */
    private final static String CK_REFRESHTREE = "isRefreshTree";
    /**
     * Action id that links the copy picker's close callback to the branch in closedCallBack.
     */
    private final static String CBK_AFTERCOPY = "afterCopy";
    /**
     * Page-cache key for a flag set once the tree has been refreshed for the lookup centre, so
     * afterBindData does that only once until the flag is reset.
     */
    private final static String CK_AFTERF7REFRESH = "afterF7";
    private static final Log log = LogFactory.getLog(ApprovalOpinionListPlugin.class);
    /**
     * Opinion entity that every query, save and delete in the copy path works on.
     */
    private static final String ENTITYID = "task_appropinions";
    private static final String ENTITY_NUMBER = "number";
    /**
     * Dotted path of a node's numbers from its root: a child numbered "A02" under a parent whose
     * longnumber is "A01" gets "A01.A02".
     */
    private static final String ENTITY_LONGNUMBER = "longnumber";
    private static final String LONG_NUMBER_SEPARATOR = ".";

    /**
     * 树形列表设置默认参数
     *
     * @param args
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

    /**
     * 初始化过滤面板时，按默认的共享中心刷新树
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        // Every column whose field name contains "sscid" counts; the loop does not break, so each
        // matching column with a String first default overwrites the cached centre and refreshes
        // the tree again.
        for (FilterColumn singleColumn : columnList) {
            String fieldName = singleColumn.getFieldName();
            if (StringUtils.isNotBlank(fieldName) && fieldName.contains("sscid")) {
                List<Object> valueList = singleColumn.getDefaultValues();
                if (!valueList.isEmpty()) {
                    Object firstValueTmp = valueList.get(0);
                    if (firstValueTmp instanceof String) {
                        String sscid = (String) firstValueTmp;
                        // Both flags are cleared so that the next afterBindData is free to refresh
                        // once more for the new centre.
                        this.getPageCache().put(CK_REFRESHTREE, "false");
                        this.getPageCache().put(CK_AFTERF7REFRESH, "false");
                        this.getPageCache().put(CK_SSCID, sscid);
                        refreshTreeListWithFilter(Long.parseLong(sscid));
                    }
                }
            }
        }
    }

    /**
     * 值变化后刷新树形列表
     *
     * @param args
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getSearchClickEvent().getCurrentCommonFilter();
        if (currentCommonFilter == null) {
            return;
        }
        // "FieldName" and "Value" are parallel lists: for fields ["name", "sscid.id"] and values
        // ["x", "123"], sscIndex is 1, so the centre becomes "123".
        List<Object> field = currentCommonFilter.get("FieldName");
        int sscIndex = -1;
        int index = -1;
        for (Object fieldTmp : field) {
            index++;
            String fieldName = (String) fieldTmp;
            if (StringUtils.equals(fieldName, "sscid.id")) {
                sscIndex = index;
                break;
            }
        }
        if (sscIndex >= 0) {
            List<Object> value = currentCommonFilter.get("Value");
            if (!value.isEmpty()) {
                String sscidStr = (String) value.get(sscIndex);
                // A blank centre value leaves the cached centre and the tree as they were.
                if (StringUtils.isNotBlank(sscidStr)) {
                    this.getPageCache().put(CK_SSCID, sscidStr);
                    this.getPageCache().put(CK_REFRESHTREE, "false");
                    this.getPageCache().put(CK_AFTERF7REFRESH, "false");
                    refreshTreeListWithFilter(Long.parseLong(sscidStr));
                }
            }
        }
    }

    /**
     * 工具栏按钮点击前，重置刷树标志位
     *
     * @param evt
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Clearing both flags here lets the bind that follows a toolbar action refresh the tree
        // again.
        this.getPageCache().put(CK_REFRESHTREE, "false");
        this.getPageCache().put(CK_AFTERF7REFRESH, "false");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        // The picker opens only when the "tblcuscopy" operation itself succeeded and the user
        // holds the copy permission on the centre.
        if (StringUtils.equals(e.getOperateKey(), "tblcuscopy") && e.getOperationResult().isSuccess()) {
            boolean hasPermission = checkCopyOpinionPermission(appId);
            if (!hasPermission) {
                return;
            }
            showCopyOpinionForm();
        }
    }

    /**
     * A blank app id falls back to "ssc", and the app is resolved to its id through
     * AppMetadataCache. The result is true only when checkPermission returns 1; any other value
     * shows an error notification and returns false.
     */
    private boolean checkCopyOpinionPermission(String appId) {
        if (StringUtils.isBlank(appId)) {
            appId = "ssc";
        }
        IListView listView = (IListView) this.getView();
        List<Long> sscIds = listView.getSelectedMainOrgIds();
        // Permission is checked against the first selected main org only, or the cached centre when
        // none is selected.
        Long sscId = sscIds.isEmpty() ? Long.valueOf(this.getPageCache().get(CK_SSCID)) : sscIds.get(0);
        Long userId = RequestContext.get().getCurrUserId();
        appId = AppMetadataCache.getAppInfo(appId).getId();
        int isPermission = PermissionServiceHelper.checkPermission(userId, sscId, appId, "task_appropinions", "16G+FIXN+/=D");
        boolean permissionResult = isPermission == 1;
        if (!permissionResult) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无“常用审批意见”的“复制到目标”权限，请联系管理员。",
                            "ApprovalOpinionListPlugin_0", "ssc-task-formplugin", new Object[0])
            );
        }
        return permissionResult;
    }

    /**
     * Opens "task_copyopinions" modally and passes it the cached source centre as the string
     * parameter "sscid"; its close is routed back to closedCallBack through CBK_AFTERCOPY.
     */
    private void showCopyOpinionForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("task_copyopinions");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().put("sscid", this.getPageCache().get(CK_SSCID));
        CloseCallBack callBack = new CloseCallBack(this, CBK_AFTERCOPY);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String backId = event.getActionId();
        // The copy runs only when the picker returns a Map with Boolean "certainCopy" true and a
        // Long "sscid". Any other return, such as null from a cancelled dialog, does nothing. The
        // source is always the cached centre.
        if (StringUtils.equals(CBK_AFTERCOPY, backId)) {
            Object rtnValue = event.getReturnData();
            if (rtnValue instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> keyInfo = (Map<String, Object>) rtnValue;
                Object certainCopy = keyInfo.get("certainCopy");
                if (certainCopy instanceof Boolean) {
                    Boolean isCertainCopy = (Boolean) certainCopy;
                    if (isCertainCopy) {
                        Object sscidTmp = keyInfo.get("sscid");
                        if (sscidTmp instanceof Long) {
                            Long targetSscid = (Long) sscidTmp;
                            Long sourSscid = Long.valueOf(this.getPageCache().get(CK_SSCID));
                            copyOpinionFromSourceToTarget(sourSscid, targetSscid);
                        }
                    }
                }
            }
        }
    }

    private void copyOpinionFromSourceToTarget(Long sourSscid, Long targetSscid) {
        // Deleting the target's opinions and rebuilding them share one new transaction. An
        // exception in either step marks a rollback, so the target keeps its old opinions; the
        // error is logged and no success message is shown.
        try (TXHandle th = TX.requiresNew()) {
            try {
                //1.删除目标组织下的数据
                deleteTargetOpinions(targetSscid);
                //2.遍历源组织下的树结构，更新树的层级关系
                saveCopyOpinions(sourSscid, targetSscid);
            } catch (Exception e) {
                th.markRollback();
                log.error("formplugin.ApprovalOpinionListPlugin.copyOpinionFromSourceToTarget同步数据错误", e);
                return;
            }
            //3.提示成功
            this.getView().showSuccessNotification(ResManager.loadKDString("审批意见复制成功。",
                    "ApprovalOpinionListPlugin_1", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * Roots are copied first and then each deeper level, so every child's new parent already
     * exists when the child is saved. Each level works on its own copy of the same query result,
     * and the original is closed at the end.
     */
    private void saveCopyOpinions(Long sourSscid, Long targetSscid) {
        if (sourSscid == null || targetSscid == null) {
            return;
        }
        //查找源组织下的数据，构建标准树（和目标组织数据一模一样），扩展标准，记录层级关系old node id ——> new node id。
        QFilter[] qFilters = new QFilter[]{new QFilter("sscid", "=", sourSscid)};
        String selectField = getSelectField(ENTITYID);
        int level = getTreeLevel(sourSscid);
        // A source centre with no opinions gives -1 here, so nothing is copied, although the
        // target was already emptied in the same transaction.
        if (level <= 0) {
            return;
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("SSC_ApprovalOpinions", ENTITYID, selectField, qFilters,
                ENTITY_NUMBER);
        //记录上一次保存的节点和id对应关系
        Map<Integer, Map<Long, Long>> map = new HashMap<>(2);
        Map<Long, DynamicObject> dstObjMap = new HashMap<>(16);
        for (int i = 1; i <= level; i++) {
            DataSet dataSetCopy = dataSet.copy();
            saveEachLevelData(dataSetCopy, map, targetSscid, i, dstObjMap);
        }
        dataSet.close();
    }

    /**
     * Sorting by level descending and taking one row yields the deepest level: levels 1, 2 and 3
     * give 3. No rows gives -1.
     */
    private int getTreeLevel(Long sscid) {
        QFilter[] qFilters = new QFilter[]{new QFilter("sscid", "=", sscid)};
        String selectField = "level";
        DynamicObjectCollection levelDyos = QueryServiceHelper.query(ENTITYID, selectField, qFilters, "level desc",
                1);
        if (levelDyos == null || levelDyos.isEmpty()) {
            return -1;
        }
        DynamicObject levelDyo = levelDyos.get(0);
        return levelDyo.getInt("level");
    }

    private void saveEachLevelData(DataSet dataSet, Map<Integer, Map<Long, Long>> map, Long targetSscid, int i,
                                   Map<Long, DynamicObject> dstObjMap) {
        // The rows of level i are sorted by number. levelData is walked to build the new objects,
        // and rememberMapping walks levelDataCopy to pair the same rows, in the same order, with
        // the saved objects.
        DataSet levelData = dataSet.filter("level = " + i).orderBy(new String[]{ENTITY_NUMBER});
        DataSet levelDataCopy = levelData.copy();
        // Root nodes have no parent, so longnumber equals the newly coded number.
        if (i == 1) {
            List<DynamicObject> copyData = new ArrayList<>(10);
            for (Row row : levelData) {
                DynamicObject newDyo = BusinessDataServiceHelper.newDynamicObject(ENTITYID);
                copyDyoFromRow(row, newDyo);
                newDyo.set("sscid", targetSscid);
                // The number comes from the code rule for the new target object, so copied numbers
                // differ from the source numbers.
                String newNumber = getCodeRuleNumber(ENTITYID, newDyo, null);
                newDyo.set(ENTITY_NUMBER, newNumber);
                newDyo.set(ENTITY_LONGNUMBER, newNumber);
                copyData.add(newDyo);
            }
            //保存目标组织下同级的数据
            DynamicObject[] newDyos = SaveServiceHelper.save(copyData.toArray(new DynamicObject[]{}));
            rememberMapping(levelDataCopy, newDyos, map, i, dstObjMap);
        } else {
            //查找上一级目标对象和源数据parent的映射关系
            Map<Long, Long> childMap = map.get(i - 1);
            List<DynamicObject> copyData = new ArrayList<>(10);
            for (Row row : levelData) {
                DynamicObject newDyo = BusinessDataServiceHelper.newDynamicObject(ENTITYID);
                copyDyoFromRow(row, newDyo);
                newDyo.set("sscid", targetSscid);
                String newNumber = getCodeRuleNumber(ENTITYID, newDyo, null);
                newDyo.set(ENTITY_NUMBER, newNumber);
                // The source parent id is translated through the previous level's map. A row whose
                // parent was not copied is skipped and never saved. For example, source parent 100
                // was saved as 900 with longnumber "A01", so child "A02" gets parent 900 and
                // longnumber "A01.A02".
                Long parentId = childMap.get(row.getLong("parent"));
                if (parentId != null) {
                    DynamicObject parent = dstObjMap.get(parentId);
                    // If the new parent object cannot be found, longnumber stays unset, because
                    // copyDyoFromRow never copies it.
                    if (parent != null) {
                        StringBuilder longNumber = new StringBuilder(parent.getString(ENTITY_LONGNUMBER))
                                .append(LONG_NUMBER_SEPARATOR).append(newNumber);
                        newDyo.set(ENTITY_LONGNUMBER, longNumber);
                    }
                    newDyo.set("parent", parentId);
                    copyData.add(newDyo);
                }
            }
            DynamicObject[] newDyos = SaveServiceHelper.save(copyData.toArray(new DynamicObject[]{}));
            rememberMapping(levelDataCopy, newDyos, map, i, dstObjMap);
        }
    }

    private void rememberMapping(DataSet levelData, DynamicObject[] newDyos, Map<Integer, Map<Long, Long>> map,
                                 int i, Map<Long, DynamicObject> dstObjMap) {
        // Only the previous level's mapping is read, so older levels are dropped: at level 3, the
        // level 1 map is removed.
        if (i > 2) {
            map.remove(i - 2);
        }
        int index = 0;
        Map<Long, Long> childMap = new HashMap<>(10);
        for (Row row : levelData) {
            Long srcId = row.getLong("id");
            // Pairing is by position: the n-th row of the level is matched with the n-th saved
            // object.
            Long dstId = (Long) newDyos[index].getPkValue();
            childMap.put(srcId, dstId);
            dstObjMap.put(dstId, newDyos[index]);
            index++;
        }
        map.put(i, childMap);
    }

    /**
     * Copies every field that getSelectField names except id, number and longnumber, which the
     * caller sets. Copied values such as sscid and parent are then overwritten by the caller.
     */
    private void copyDyoFromRow(Row row, DynamicObject newDyo) {
        String selectField = getSelectField(ENTITYID);
        for (String name : selectField.split(",")) {
            if (StringUtils.equals("id", name) || StringUtils.equals(ENTITY_NUMBER, name)
                    || StringUtils.equals(ENTITY_LONGNUMBER, name)) {
                continue;
            }
            newDyo.set(name, row.get(name));
        }
    }

    /**
     * Looks up the code rule of the opinion entity for the given object and takes the next number
     * from it.
     */
    private String getCodeRuleNumber(String entityId, DynamicObject dataInfo, String orgID) {
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ENTITYID, dataInfo, null);
        return CodeRuleServiceHelper.getNumber(codeRule, dataInfo);
    }

    /**
     * Comma-joined names of all fields of the entity, plus id and masterid. It serves both as the
     * query select list and as the list of fields copied to new objects.
     */
    private String getSelectField(String entity) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        return String.join(",", fields.keySet()) + ",id,masterid";
    }

    /**
     * Removes every opinion of the target centre; a null target deletes nothing.
     */
    private void deleteTargetOpinions(Long targetSscid) {
        if (targetSscid == null) {
            return;
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("sscid", "=", targetSscid)};
        DeleteServiceHelper.delete(ENTITYID, qFilters);
    }

    /**
     * 操作前按当前共享中心设置树过滤
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations run against a tree filtered to the cached centre; with no cached centre, the
        // existing filter is left alone.
        String sscidStr = getPageCache().get(CK_SSCID);
        if (StringUtils.isNotBlank(sscidStr)) {
            setTreeFilter(sscidStr);
        }
    }

    private void setTreeFilter(String sscid) {
        ListView thisView = (ListView) this.getView();
        TreeListView treeView = (TreeListView) thisView.getTreeListView();
        TreeListModel treeModel = (TreeListModel) treeView.getTreeModel();
        // 重设树的过滤条件
        List<QFilter> qFilterList = new ArrayList<>(1);
        QFilter qFilter = new QFilter("sscid", "=", Long.valueOf(sscid));
        qFilterList.add(qFilter);
        treeModel.setTreeFilter(qFilterList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        boolean isLookUp = parameter.isLookUp();
        // F7打开且尚未按F7刷过树
        if (isLookUp && !Boolean.parseBoolean(this.getPageCache().get(CK_AFTERF7REFRESH))) {
            // In lookup mode the centre comes from the custom parameter "sscId" and is cast to
            // String.
            this.getPageCache().put(CK_SSCID, (String) parameter.getCustomParam("sscId"));
            ListFilterParameter filterParameter = parameter.getListFilterParameter();

            //过滤参数可能为null
            if (filterParameter != null) {
                // The first list filter's value is taken as the centre id; concatenating it to ""
                // accepts both a Long and a String, so 123 becomes "123" and then 123.
                Object sscid = filterParameter.getQFilters().get(0).getValue();
                //过滤值可能为null
                if (sscid != null) {
                    refreshTreeListAfterF7Select(Long.parseLong(sscid + ""));
                }
            }
        }

        // 已经刷过树则不再刷
        String refreshTree = this.getPageCache().get(CK_REFRESHTREE);
        Boolean isRefresh = Boolean.valueOf(refreshTree);
        if (isRefresh) {
            return;
        }
        // The return data "beforeClose" marks a return from a save; the tree is then refreshed
        // once and CK_REFRESHTREE is set so later binds skip it.
        Object rtnValue = this.getView().getReturnData();
        if (rtnValue instanceof String) {
            String rtnStr = (String) rtnValue;
            if (StringUtils.equals(rtnStr, "beforeClose")) {
                String sscidStr = this.getPageCache().get(CK_SSCID);
                if (StringUtils.isNotBlank(sscidStr)) {
                    //从保存后返回，刷新一下树
                    refreshTreeListAfterSave(Long.parseLong(sscidStr));
                }
            }
        }
    }

    /**
     * 序时列表点击超链接时重置刷树标志位
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Clearing both flags here lets the next bind refresh the tree after the opened record
        // returns.
        this.getPageCache().put(CK_REFRESHTREE, "false");
        this.getPageCache().put(CK_AFTERF7REFRESH, "false");
    }

    /**
     * F7返回时刷树
     *
     * @param sscId
     */
    private void refreshTreeListAfterF7Select(long sscId) {
        // 标记已按F7刷树
        this.getPageCache().put(CK_AFTERF7REFRESH, "true");
        // 刷新
        refreshTreeListWithFilter(sscId);
    }

    /**
     * 序时列表保存后刷树
     *
     * @param sscId
     */
    private void refreshTreeListAfterSave(long sscId) {
        // 标记已在保存后刷树
        this.getPageCache().put(CK_REFRESHTREE, "true");
        // 刷新
        refreshTreeListWithFilter(sscId);
    }

    /**
     * 根据过滤刷新序时列表树
     *
     * @param sscId
     */
    private void refreshTreeListWithFilter(long sscId) {
        // Only the root node is reloaded and redrawn; its children come back under whatever filter
        // the tree model holds at that time.
        ListView thisView = (ListView) this.getView();
        TreeListView treeView = (TreeListView) thisView.getTreeListView();
        TreeListModel treeModel = (TreeListModel) treeView.getTreeModel();
        // 刷新根节点
        TreeNode root = treeModel.getRoot();
        treeModel.refreshNode(root.getId());
        treeListView.refreshTreeNode(root.getId(), false);
    }

    /**
     * 刷新树节点时，按当前共享中心重新设置树过滤
     *
     * @param e
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        String sscIdString = this.getPageCache().get(CK_SSCID);
        TreeListModel treeModel = (TreeListModel) this.getTreeListView().getTreeModel();
        // The existing filter list is cleared in place and then given the centre condition; with
        // no cached centre, the tree is left unfiltered.
        List<QFilter> treeFilter = treeModel.getTreeFilter();
        //先清除过滤
        treeFilter.clear();
        //不为null和empty
        if (StringUtils.isNotEmpty(sscIdString)) {
            // Long.valueOf throws NumberFormatException if the cached value is not numeric.
            Long sscId = Long.valueOf(sscIdString);
            QFilter qFilter = new QFilter("sscid", "=", sscId);
            treeModel.getTreeFilter().add(qFilter);
        }
    }
}
