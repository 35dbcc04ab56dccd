/*
 * Steps through tree nodes that match a search text, focusing one match per call. The state
 * between calls lives in the page cache under four keys prefixed with the page id: the last text,
 * the full match list, the list being stepped through, and the next index. A new text recomputes
 * the matches and resets the index, while repeating the same text reuses the cached list. To focus
 * a node, its ancestors are first expanded from the outermost down.
 */
package kd.ssc.utils;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 树搜索控件工具类
 */
public class FieldTreeSearchUtil {

    /**
     * 执行搜索操作
     *
     * @param text 输入搜索框的文本
     * @param rootNode 树的根节点（注意非树的第一个节点）
     * @param view IFormView
     */
    public static void doSearch(String text, TreeNode rootNode, IFormView view) {

        IPageCache pageCache = view.getService(IPageCache.class);
        //树节点控件searchNodes存放缓存键
        String searchNodesCacheKey = view.getPageId() + "_searchNodes";
        //树节点控件matchNodes存放缓存键
        String matchNodesCacheKey = view.getPageId() + "_matchNodes";
        //树节点控件oldSearchText存放缓存键
        String oldSearchTextCacheKey = view.getPageId() + "_oldSearchText";
        //树节点控件searchIndex存放缓存键
        String searchIndexCacheKey = view.getPageId() + "_searchIndex";

        //获取上次搜索的关键字
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored right away, but the comparison below uses the old value read just
        // before.
        pageCache.put(oldSearchTextCacheKey, text);

        List<TreeNode> searchNodes;
        //获取上次搜索匹配的节点
        String matchNodesJson = pageCache.get(matchNodesCacheKey);
        // The cached list is reused only when this is a repeat of the last text (or no text was
        // stored yet) and a non-blank match list is cached. Otherwise the search runs again.
        if ((oldSearchText == null || oldSearchText.equals(text)) &&
                StringUtils.isNotBlank(matchNodesJson)) {
            String searchNodesJson = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesJson)) {
                // Prefers the stepping list and falls back to the full match list when the
                // stepping list is blank.
                searchNodes = SerializationUtils.fromJsonStringToList(matchNodesJson, TreeNode.class);
            } else {
                searchNodes = SerializationUtils.fromJsonStringToList(searchNodesJson, TreeNode.class);
            }
        } else {
            searchNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), text, 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(searchNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(searchNodes));
            // A fresh search restarts stepping at the first match.
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
        TreeView treeView;
        if (searchNodes.isEmpty()) {
            // With no matches, the search is run again, the empty result is cached, the index is
            // reset, and a "not found" tip is shown.
            searchNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), text, 100);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(searchNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(searchNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            view.showTipNotification(ResManager.loadKDString("已完成搜索，未找到搜索项。", "FieldTreeSearchUtil_0", "ssc-task-common",
                    new Object[0]));
        } else {
            treeView = view.getControl("treeviewap");
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // Example with 3 matches and a stored index of 0: calls focus matches 0, 1, 2 and
                // store 1, 2, 3. On the next call the 3 equals the size, so it wraps to 0.
                if (indexCache == searchNodes.size()) {
                    indexCache = 0;
                }
                focusNode(treeView, rootNode, searchNodes.get(indexCache));
                indexCache = indexCache + 1;
                pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
            } else {
                // With no stored index, the first match is focused and 0 is stored, so the
                // following call focuses the first match again.
                focusNode(treeView, rootNode, searchNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // Written back so the next call with the same text reads this list from the stepping
            // key.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(searchNodes));
        }
    }

    /**
     * 聚焦树节点，即显示
     *
     * @param treeView treeview
     * @param rootNode root
     * @param treeNode 树节点
     */
    private static void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        // Ancestors are expanded first so the node is inside an open branch before it is shown and
        // focused.
        expandParents(treeView, rootNode, treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
    }

    /**
     * 展开树节点
     *
     * @param treeView treeview
     * @param rootNode root
     * @param node 树节点
     */
    private static void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        // Recurses up to the highest ancestor found under rootNode, then expands on the way back
        // down, so outer nodes open before inner ones. It stops at a blank parent id or a parent
        // not found under rootNode.
        String pid = node.getParentid();
        if (StringUtils.isNotBlank(pid)) {
            TreeNode p = rootNode.getTreeNode(pid);
            if (p != null) {
                expandParents(treeView, rootNode, p);
                treeView.expand(pid);
            }
        }
    }
}
