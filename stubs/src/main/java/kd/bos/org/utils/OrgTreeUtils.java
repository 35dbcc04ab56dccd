// Stand-in for the host platform's class: searches an organisation tree; here the store's bos_org rows by name or number.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeSearchParam;
import standin.Store;
import standin.Trace;

public class OrgTreeUtils {

    /** Focuses the first organisation whose name or number holds the text (and clicks it when asked); none: a tip. */
    public static void searchFromLazyOrgTree(OrgTreeSearchParam param) {
        for (DynamicObject org : Store.rows("bos_org")) {
            if (String.valueOf(org.get("name")).contains(param.getSearchText())
                || String.valueOf(org.get("number")).contains(param.getSearchText())) {
                String parentId = org.get("parent") == null ? "" : String.valueOf(org.getLong("parent.id"));
                String id = String.valueOf(org.getPkValue());
                param.getTreeView().focusNode(new TreeNode(parentId, id, String.valueOf(org.get("name"))));
                if (param.isClickNode()) {
                    param.getTreeView().treeNodeClick(parentId, id);
                }
                return;
            }
        }
        Trace.record("tree " + param.getTreeView().getKey() + " search found nothing: " + param.getSearchText());
    }
}
