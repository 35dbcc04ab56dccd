// Stand-in for the data-insight service of another application (idi IDISchemaService), which the host reaches by
// microservice: it checks a bill against the schemas named, each a row of the store's idi_schema (id, item, condition:
// a formula on the bill's fields), and answers as that service does: status, score, isPass, notDetectedItem.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.FormulaEngine;

public class IdiSchemaService {

    public String executeSchemaNativeByList(DynamicObject bill, List<String> schemaList) {
        List<String> failed = new ArrayList<>();
        int passed = 0;
        for (String schemaId : schemaList) {
            DynamicObject schema = Store.byId("idi_schema", schemaId);
            if (schema == null) {
                continue;
            }
            String condition = schema.getString("condition");
            Map<String, Object> values = new HashMap<>();
            for (String name : FormulaEngine.extractVariables(condition)) {
                values.put(name, bill.get(name));
            }
            if (Boolean.TRUE.equals(FormulaEngine.execExcelFormula(condition, values))) {
                passed++;
            } else {
                failed.add(schema.getString("item"));
            }
        }
        JSONObject result = new JSONObject(true);
        result.put("status", "success");
        result.put("score", schemaList.isEmpty() ? 0 : 100L * passed / schemaList.size());
        result.put("isPass", failed.isEmpty());
        result.put("notDetectedItem", failed);
        return result.toJSONString();
    }
}
