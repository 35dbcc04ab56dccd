/*
 * Placeholder variable for names that match no known source. It keeps the name and its dot-split
 * segments, and its getValue returns null for every row.
 */
package kd.ssc.formula.var;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;

public class UnKnowVariable implements IVariableMode {

    private String var;
    private String[] keyItems;

    public UnKnowVariable(String var, String[] keyItems) {
        this.var = var;
        this.keyItems = keyItems;
    }

    @Override
    public String getVar() {
        return var;
    }

    /**
     * Changing the name also re-splits it, so getFldKey then returns the new first segment.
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

    @Override
    public String getFldKey() {
        return keyItems[0];
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        return null;
    }
}
