/*
 * Contract for a formula variable: its dotted name, the name's segments (the first of which is the
 * field key), and how its value is read from a source row.
 */
package kd.ssc.formula.var;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IVariableMode {

    public String getVar();

    public void setVar(String var);

    public String[] getKeyItems();

    public void setKeyItems(String[] keyItems);

    public String getFldKey();

    public Object getValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow);

}
