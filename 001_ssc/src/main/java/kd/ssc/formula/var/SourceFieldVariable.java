/*
 * Resolves a dotted formula variable against a bill field once, at construction, into three
 * things: the property to read, a full path from the bill root, and any reference segments after
 * the first. When the field is an entry, the property moves to the entry's primary key or to the
 * named child field. getValue ignores this resolved path and reads by the variable's own name from
 * a property map the caller supplies.
 */
package kd.ssc.formula.var;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;

public class SourceFieldVariable implements IVariableMode {

    private String var;
    private String[] keyItems;
    private String[] refProps;
    private IDataEntityProperty sourceField;
    private String fullPropName;

    public SourceFieldVariable(String var, String[] keyItems, IDataEntityProperty sourceField) {
        this.var = var;
        this.keyItems = keyItems;
        this.sourceField = sourceField;

        List<String> propNames = new ArrayList<>(Arrays.asList(keyItems));
        if (sourceField instanceof EntryProp) {
            // The entry name itself is dropped from the path. With a single key item the entry's
            // primary key stands in, so ["entry"] becomes [primary key name].
            propNames.remove(0);
            if (keyItems.length == 1) {
                EntryType entryType = (EntryType) ((EntryProp) this.sourceField).getItemType();
                this.sourceField = entryType.getPrimaryKey();
                propNames.add(this.sourceField.getName());
            } else {
                EntryType entryType = (EntryType) ((EntryProp) this.sourceField).getItemType();
                IDataEntityProperty subProp = entryType.findProperty(keyItems[1]);
                // If the second key item is not a field of the entry, the whole variable name is
                // tried instead. If neither matches, the entry property is kept.
                if (subProp == null) subProp = entryType.findProperty(var);
                if (subProp != null) this.sourceField = subProp;
            }
        }

        // Fields inside entries get a path prefixed by their containers: for keyItems
        // ["entry","price"] with price inside an entry type named E, propNames is ["price"] and
        // fullPropName is "E.price". Sub-entry fields put the outer entry name first, and head
        // fields keep the variable name unchanged.
        if (this.sourceField.getParent() instanceof SubEntryType) {
            SubEntryType subEntryType = (SubEntryType) this.sourceField.getParent();
            fullPropName = subEntryType.getParent().getName() + "." + subEntryType.getName() + "." + StringUtils.join(propNames.toArray(), ".");
        } else if (this.sourceField.getParent() instanceof EntryType) {
            fullPropName = this.sourceField.getParent().getName() + "." + StringUtils.join(propNames.toArray(), ".");
        } else {
            fullPropName = var;
        }

        // refProps holds the path after its first segment: for the head variable "org.number" it
        // is ["number"]. A single segment, or a remaining first segment of "id" in any case, gives
        // an empty array.
        if (propNames.size() <= 1) {
            refProps = new String[0];
        } else {
            propNames.remove(0);
            if (StringUtils.equalsIgnoreCase(propNames.get(0), "id")) {
                refProps = new String[0];
            } else {
                refProps = propNames.toArray(new String[0]);
            }
        }
    }

    @Override
    public String getVar() {
        return var;
    }

    /**
     * This re-splits keyItems from the new name but leaves sourceField, fullPropName and refProps
     * as the constructor computed them.
     */
    @Override
    public void setVar(String var) {
        this.var = var;
        this.keyItems = StringUtils.split(var, ".");
    }

    @Override
    public String[] getKeyItems() {
        return keyItems;
    }

    @Override
    public void setKeyItems(String[] keyItems) {
        this.keyItems = keyItems;
    }

    public String[] getRefProps() {
        return refProps;
    }

    @Override
    public String getFldKey() {
        return keyItems[0];
    }

    public IDataEntityProperty getSourceField() {
        return sourceField;
    }

    public String getFullPropName() {
        return fullPropName;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // The lookup uses var rather than fullPropName, so the map is expected to be keyed by the
        // variable name.
        DynamicProperty prop = fldProperties.get(this.var);
        return prop.getValueFast(sourceRow);
    }
}
