/*
 * Supplies formula variable values from a single bill row. The caller sets the property map and
 * the active row, and then the expression engine calls tryGetValue once for each variable name.
 * The source bill type is only stored and returned here.
 */
package kd.ssc.formula.context;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.formula.OutValue;

public class TaskExpressionContext implements ExpressionContext {

    private BillEntityType sourceBill;
    private DynamicObject activeRow;
    private Map<String, DynamicProperty> properties;

    public TaskExpressionContext(BillEntityType sourceBill) {
        this.sourceBill = sourceBill;
    }

    public BillEntityType getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(BillEntityType sourceBill) {
        this.sourceBill = sourceBill;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, DynamicProperty> properties) {
        this.properties = properties;
    }

    @Override
    public Boolean tryGetValue(String propName, OutValue<Object> value) {
        // The map is keyed by the full dotted name, so it has to be set before the first lookup. A
        // name missing from the map, or no active row, reports not found.
        DynamicProperty prop = getProperties().get(propName);
        if (prop == null || activeRow == null) return false;

        // Walk down the reference chain to the object that holds the last property
        DynamicObject data = activeRow;
        String[] splitName = StringUtils.split(propName, ".");
        if (splitName != null) {
            // Every segment except the last names a reference. For "org.parent.number" the loop
            // moves to org, then to org's parent, and returns false as soon as either one is null.
            for (int i = 0; i < splitName.length - 1; i++) {
                data = data.getDynamicObject(splitName[i]);
                if (data == null) {
                    return false;
                }
            }
        }

        // The last segment is read from the object the loop reached, using the property mapped to
        // the whole name.
        Object propValue = prop.getValueFast(data);
        value.set(propValue);
        return true;
    }
}
