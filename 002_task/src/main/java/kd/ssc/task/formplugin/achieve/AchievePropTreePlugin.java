/*
 * A field picker that shows an entity's properties as a tree. afterBindData builds a root node
 * from the main entity, adds one child node per other entity, and keeps only properties that suit
 * the "fieldConfiguration" parameter. The page cache holds three things across requests: the
 * serialized tree used by search, the ids of entity-level nodes used to keep OK disabled on them,
 * and a map from node id to display name. Confirming sends the selected id and name back to the
 * parent form as "number" and "name".
 */
package kd.ssc.task.formplugin.achieve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.ssc.utils.FieldTreeSearchUtil;

/**
 * 描述 绩效属性树插件
 */
public class AchievePropTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * An instance copy of the page-cached "propNameCache" map. It is reloaded from the page cache
     * before use because instance state does not carry across requests.
     */
    private Map<String, String> propNameCache;

    private static final String CACHE_KEY_TREE_NODE = "treeNode";
    private static final String SEARCH_AP = "searchap";
    private static final String TREE_AP = "treeviewap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        TreeView tree = getView().getControl(TREE_AP);
        tree.addTreeNodeClickListener(this);
        Search searchEdit = this.getControl(SEARCH_AP);
        searchEdit.addEnterListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter paramter = this.getView().getFormShowParameter();
        String entityNumber = (String) paramter.getCustomParam("entityNumber");
        String entityName = (String) paramter.getCustomParam("entityName");
        String field =(String) paramter.getCustomParam("fieldConfiguration");
        // Passing null for the entry type makes this the main-entity root with id "root".
        TreeNode root = this.createEntityPropertyTree(entityNumber, entityName, null,field);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, EntityType> mapEntry = entityType.getAllEntities();


        for (Map.Entry<String, EntityType> entry : mapEntry.entrySet()) {
            TreeNode entryNode = new TreeNode();
            EntityType entityTypeEntry = entry.getValue();
            String key = entry.getKey();
            // The entity keyed by the main entity number is skipped because the root already holds
            // its properties.
            if (entityNumber.equals(key)) {
                continue;
            }
            entryNode = this.createEntityPropertyTree(key, entityTypeEntry.getDisplayName().toString(), entityTypeEntry,field);
            root.addChild(entryNode);
        }
        TreeView tree = this.getControl(TREE_AP);
        root.setIsOpened(Boolean.TRUE);
        tree.addNode(root);
        // The whole tree is stored as JSON so that search can work on it later without rebuilding
        // it.
        this.getPageCache().put(CACHE_KEY_TREE_NODE, SerializationUtils.toJsonString(root));
        // OK starts disabled and is enabled by treeNodeClick only when a property node is chosen.
        this.getView().setEnable(Boolean.FALSE, "btnok");

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        // The selection is kept in the page cache because click runs as a separate request.
        this.getPageCache().put("selectNode", nodeId);
        String parentNodes = this.getPageCache().get("parentNodes");
        // "parentNodes" holds every entity node id that createEntityPropertyTree registered.
        // Clicking one of those disables OK, and clicking a property enables it.
        List list = SerializationUtils.fromJsonString(parentNodes, List.class);

        this.getView().setEnable(Boolean.valueOf(!list.contains(nodeId)), new String[]{
                "btnok"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            Map<String, Object> returnData = new HashMap();
            String nodeId = this.getPageCache().get("selectNode");
            // With nothing selected, OK closes the form without returning data.
            if (StringUtils.isEmpty(nodeId)) {

                getView().close();
                return;
            }
            returnData.put("number", nodeId);
            propNameCache = SerializationUtils.fromJsonString(this.getPageCache().get("propNameCache"), Map.class);
            // The name comes from the id-to-text map built in generatePropChildren, so it matches
            // the label shown in the tree.
            returnData.put("name", propNameCache.get(nodeId));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Builds one entity node and its property children, and records the node id in "parentNodes".
     * Because callers run it for the root first and then each entry, the list builds up in that
     * order. If KDException is thrown, the node falls back to id "root", with the exception
     * message as text when the error is entityMetaDataNotExist.
     */
    private TreeNode createEntityPropertyTree(String entityNumber, String entityName, EntityType entityTypeEntry,String fieldconfiguration) {
        TreeNode root = new TreeNode();
        try {
            MainEntityType entityType = null;
            DataEntityPropertyCollection proColl = null;
            if (entityTypeEntry == null) {
                root.setId("root");
                root.setText(entityName);
                entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                proColl = entityType.getProperties();
            } else {
                // For a sub-entry whose parent itself has a parent, the id is prefixed, for
                // example parent "A" and key "B" give "A.B".
                if (((entityTypeEntry instanceof SubEntryType)) && (entityTypeEntry.getParent() != null) &&
                        (entityTypeEntry.getParent().getParent() != null)) {
                    entityNumber = entityTypeEntry.getParent().getName() + "." + entityNumber;
                }
                root.setId(entityNumber);
                root.setText(entityName);
                proColl = entityTypeEntry.getProperties();
            }
            // The boolean tells generatePropChildren whether to treat primary keys and "seq" as
            // entry fields.
            List<TreeNode> children = this.generatePropChildren(root.getId(), proColl,fieldconfiguration,entityTypeEntry != null);
            root.setChildren(children);
            String parentNodes = this.getPageCache().get("parentNodes");
            List<String> parentNodeList = new ArrayList(4);
            if (parentNodes != null) {
                parentNodeList = SerializationUtils.fromJsonString(parentNodes, List.class);
            }
            parentNodeList.add(root.getId());
            this.getPageCache().put("parentNodes", SerializationUtils.toJsonString(parentNodeList));
        } catch (KDException e) {
            root.setId("root");
            if (e.getErrorCode().equals(BosErrorCode.entityMetaDataNotExist)) {
                root.setText(e.getLocalizedMessage());
            }
        }
        return root;
    }

    private List<TreeNode> generatePropChildren(String parentID, DataEntityPropertyCollection proColl, String fieldconfiguration,boolean isEntry) {
        String propNameCacheString = this.getPageCache().get("propNameCache");
        // Loads the map once per request, from the page cache if present, so names from earlier
        // entities are kept rather than overwritten.
        if (this.propNameCache == null) {
            if (propNameCacheString != null) {
                this.propNameCache = SerializationUtils.fromJsonString(propNameCacheString, Map.class);
            } else {
                this.propNameCache = new HashMap(16);
            }
        }
        List<TreeNode> nodeList = new ArrayList();
        for (IDataEntityProperty prop : proColl) {
            // Localized properties and nested entry properties never become selectable nodes.
            if (((prop instanceof DynamicLocaleProperty)) || ((prop instanceof EntryProp)))
                continue;
            boolean isMainEntityPK = false;

            if (prop instanceof PKFieldProp) {
                // A primary key is kept only when it is the main entity's own key, and that flag
                // also admits it under the aggregate configurations.
                isMainEntityPK = (!isEntry) && (((PKFieldProp) prop).isPrimaryKey());
                if (!isMainEntityPK) {
                    continue;
                }
            }
            boolean fieldmapping=true;
            // 根据字段配置过滤
            switch (fieldconfiguration){
                // "0" keeps only date-time fields, "1" to "3" keep base data, big integer or text
                // fields, and the aggregates keep decimals or the main key. Any other value keeps
                // everything.
                case "0" :
                    if (!(prop instanceof DateTimeProp)) {
                        fieldmapping = false;
                    }
                    break;
                case "1" :
                case "2" :
                case "3" :
                    if (!((prop instanceof BasedataProp) || (prop instanceof BigIntProp)|| (prop instanceof TextProp))) {
                        fieldmapping = false;
                    }
                    break;
                case "sum" :
                case "max" :
                case "min" :
                case "avg" :
                    if (!(isMainEntityPK || (prop instanceof DecimalProp))) {
                        fieldmapping=false;
                    }
                    break;
                default:
                    break;

            }

            if(!fieldmapping){
                continue;
            }
            String propName = prop.getName();
            // Entry row sequence fields are hidden.
            if ((isEntry) && ("seq".equals(propName)))
                continue;
            TreeNode node = new TreeNode();
            node.setParentid(parentID);
            // Under the main root an id is the bare property name; otherwise the parent id is
            // prefixed, for example "A.B" plus "qty" gives "A.B.qty".
            if ("root".equals(parentID)) {
                node.setId(propName);
            } else {
                node.setId(parentID + "." + propName);
            }
            node.setText(propName);
            // The display name replaces the property name when one exists.
            if ((prop instanceof DynamicProperty)) {
                DynamicProperty dp = (DynamicProperty) prop;
                if (dp.getDisplayName() != null) {
                    node.setText(dp.getDisplayName().toString());
                }
            }
            this.propNameCache.put(node.getId(), node.getText());
            nodeList.add(node);
        }
        // The map is written back after every entity, so the cached copy holds names from all
        // entities built so far.
        this.getPageCache().put("propNameCache", SerializationUtils.toJsonString(this.propNameCache));
        return nodeList;
    }

    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // Search runs on the cached snapshot from afterBindData, not on the live control.
        TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(CACHE_KEY_TREE_NODE), TreeNode.class);
        FieldTreeSearchUtil.doSearch(searchText, rootNode, this.getView());
    }

}
