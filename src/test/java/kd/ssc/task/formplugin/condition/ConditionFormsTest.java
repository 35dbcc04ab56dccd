/*
 * Exercises the condition-field and condition-mapping forms through recorded scenarios. The field
 * run locks its type fields and opens the combo-item editor with the current items as JSON. It
 * then writes the edited items into three values, clears them, and rejects two imported rows. The
 * mapping run changes one imported row's bill field number before each replay, so each run fails a
 * different check until a matching base-data type lets the row through.
 */
package kd.ssc.task.formplugin.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Condition fields: combo items edited and imported, a referenced field locked; mappings imported against the bill's fields. */
class ConditionFormsTest {
    /**
     * Folder holding the scenario files of both tests.
     */
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/condition/";

    @Test
    void conditionFieldEditsItsComboItemsAndChecksImportedRows() throws Exception {
        // comboitem and comboitemjson hold captions joined by commas, while comboitemjson_tag
        // keeps the items with their values as JSON.
        assertEquals(List.of("enable false: fieldtype", "enable false: basedatatype", "enable false: conentpanel",
                "setValue comboitem = Cash,Bank", "enable false: number",
                "showForm ssc_comboitem {\"value\":\"{\\\"items\\\":[{\\\"Value\\\":\\\"1\\\",\\\"Caption\\\":\\\"Cash\\\"},"
                        + "{\\\"Value\\\":\\\"2\\\",\\\"Caption\\\":\\\"Bank\\\"}]}\"} callback editCondition",
                "setValue comboitem = Cash,Card", "setValue comboitemjson = Cash,Card",
                "setValue comboitemjson_tag = {\"items\":[{\"Value\":\"1\",\"Caption\":\"Cash\"},{\"Value\":\"3\",\"Caption\":\"Card\"}]}",
                "setValue comboitem = null", "setValue comboitemjson = null", "setValue comboitemjson_tag = null",
                "setValue comboitemjson = No,Yes",
                "setValue comboitemjson_tag = {\"items\":[{\"Value\":\"1\",\"Caption\":\"Yes\"},{\"Value\":\"2\",\"Caption\":\"No\"}]}",
                "import row cancelled: 下拉项的key不能重复。", "import row cancelled: 当字段类型为基础资料时，基础资料类型必录。"),
            Host.runFile(DIR + "condition-field.json"));
    }

    @Test
    void mappingImportChecksTheBillFieldAgainstTheConditionField() throws Exception {
        assertEquals(List.of("import row cancelled: 实体“er_tripreimbursebill”的基础资料属性“applier”与条件字段的基础资料类型不匹配。"),
            Host.runFile(DIR + "condition-mapping.json"));
        // The same object is edited and replayed several times, so each change stays in force for
        // the following runs.
        JSONObject s = Host.readFile(DIR + "condition-mapping.json");
        // A bill property whose type does not match the condition field.
        s.getJSONObject("model").put("billfieldnumber", "description");
        assertEquals(List.of("import row cancelled: 实体“er_tripreimbursebill”上的属性“description”与条件字段的字段类型不匹配。"), Host.run(s));
        // A key the bill does not have, so the existence check fails.
        s.getJSONObject("model").put("billfieldnumber", "payee");
        assertEquals(List.of("import row cancelled: 实体“er_tripreimbursebill”不存在key为“payee”的属性。"), Host.run(s));
        s.getJSONObject("model").put("billfieldnumber", "applier");
        // With applier restored and the base-data type number set to BOS_USER, the empty log shows
        // the row is accepted.
        s.getJSONObject("data").getJSONArray("ssc_condition_field").getJSONObject(0).getJSONObject("basedatatype").put("number", "BOS_USER");
        assertEquals(List.of(), Host.run(s));
    }
}
