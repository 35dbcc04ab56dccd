/*
 * Runs the calculation-factor scenario and compares its whole log, then runs it again with
 * entityobject removed and only a click on conditiontext.
 */
package kd.ssc.task.formplugin.achieve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;

/** Calculation factor: its field mapping rows, a factor used by a target is locked, fields and conditions are picked from the entity. */
class CalFactorEditTest {
    private static final String FILE = "src/test/resources/scenarios/kd/ssc/task/formplugin/achieve/cal-factor-edit.json";

    @Test
    void factorLoadsItsMappingLocksWhenUsedAndPicksFields() throws Exception {
        // Loading clears the mapping entry and adds four rows with params 0 to 3. It fills row 1
        // from the saved mapping and shows the entity-based fields while hiding javaplugin. The
        // used factor locks header fields and every dimension cell, then only description is
        // re-enabled. A pick without an aggregation mode gives a notice. The field pickers open on
        // the trip entity with a callback named after the configuration, and fieldmapping keeps
        // empty objects for params 2 and 3.
        assertEquals(List.of("deleteEntryData fieldmappingentry",
            "newEntryRows fieldmappingentry 4",
            "setValue fieldmappingentry[0].indicatorparam = 0",
            "setValue fieldmappingentry[1].indicatorparam = 1",
            "setValue fieldmappingentry[2].indicatorparam = 2",
            "setValue fieldmappingentry[3].indicatorparam = 3",
            "setValue fieldmappingentry[1].dimensions = Applier",
            "setValue fieldmappingentry[1].dimensionnumber = applier",
            "setValue aggobject = Applier",
            "visible false: javaplugin",
            "visible true: entityobject,conditiontext,aggmode,aggobject,flexpanelap1",
            "mustInput false: javaplugin",
            "mustInput true: entityobject",
            "mustInput true: aggmode",
            "mustInput true: aggobject",
            "setValue javaplugin = null",
            "enable false: number,name",
            "enable false: description,datasource,javaplugin,entityobject,conditiontext,aggmode,aggobject",
            "enable false row 0: dimensions",
            "enable false row 1: dimensions",
            "enable false row 2: dimensions",
            "enable false row 3: dimensions",
            "enable true: description",
            "setValue aggobject = null",
            "setValue aggfieldnumber = null",
            "notification: 请选择聚合方式。",
            "setValue aggobject = null",
            "setValue aggfieldnumber = null",
            "showForm som_achieveproptree {\"entityName\":\"Trip\",\"fieldConfiguration\":\"count\",\"entityNumber\":\"er_tripreimbursebill\"} callback count",
            "setValue aggobject = Description",
            "setValue aggfieldnumber = description",
            "showForm som_achieveproptree {\"entityName\":\"Trip\",\"fieldConfiguration\":\"0\",\"entityNumber\":\"er_tripreimbursebill\"} callback 0",
            "setValue fieldmappingentry[0].dimensions = Date",
            "setValue fieldmappingentry[0].dimensionnumber = bizdate",
            "setValue fieldmapping = {\"0\":{\"fieldNumber\":\"bizdate\",\"fieldName\":\"Date\"},\"1\":{\"fieldNumber\":\"applier\",\"fieldName\":\"Applier\"},\"2\":{},\"3\":{}}"), Host.runFile(FILE));

        JSONObject noEntity = Host.readFile(FILE);
        // With no entity chosen, the condition editor does not open and a notice asks for an
        // entity first.
        noEntity.getJSONObject("model").remove("entityobject");
        noEntity.put("events", JSON.parseArray("[[\"click\", \"conditiontext\"]]"));
        assertEquals(List.of("notification: 请先选择实体对象。"), Host.run(noEntity));
    }
}
