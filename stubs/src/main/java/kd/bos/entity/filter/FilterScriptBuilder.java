// Stand-in for the host platform's class: writes a built filter as a formula (field = "value" ..., joined by and/or).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterScriptBuilder {

    public String[] buildFilterScript(FilterObject filterObject) {
        StringBuilder script = new StringBuilder();
        String logic = null;
        for (SimpleFilterRow row : filterObject.getCondition().getFilterRow()) {
            List<String> parts = new ArrayList<>();
            String cp = row.getCompareType();
            boolean not = cp.contains("not") || "!=".equals(cp) || "<>".equals(cp);
            // "67": the compare TaskFormulaEngine puts on entry rows, to hold for the row's own value: equals
            String op = cp.contains("in") || "=".equals(cp) || "67".equals(cp) || not ? (not ? "<>" : "=") : cp;
            for (FilterValue v : row.getValue()) {
                Object value = v.getValue();
                String text = value instanceof Number ? value.toString() : "\"" + value + "\"";
                parts.add(row.getFieldName() + " " + op + " " + text);
            }
            String one = parts.size() == 1 ? parts.get(0) : "(" + String.join(not ? " and " : " or ", parts) + ")";
            if (logic != null) {
                script.append("1".equals(logic) ? " or " : " and ");
            }
            script.append(one);
            logic = row.getLogic();
        }
        return new String[]{script.toString()};
    }
}
