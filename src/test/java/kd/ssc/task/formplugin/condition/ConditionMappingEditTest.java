/*
 * Checks the mapping editors for a condition field and for a bill by replaying scenario files,
 * then reading the rows left in Store. An editor reloads its grid by clearing it and adding one
 * row per mapping, and picks a bill property through the entity tree. It removes rows and asks
 * before closing with unsaved changes. On save, removed mappings are deleted before the remaining
 * rows are saved. The last two tests check only the stored rows after switching fields, or after
 * clearing and re-picking a mapping.
 */
package kd.ssc.task.formplugin.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

/** Mapping editors: a field's or a bill's mappings are loaded, picked, removed and saved on checksave; changes ask before closing. */
class ConditionMappingEditTest {
    /**
     * Folder of the scenario files read by every test here.
     */
    private static final String DIR = "src/test/resources/scenarios/kd/ssc/task/formplugin/condition/";
    /**
     * Confirmation logged when closing with unsaved changes; its text contains a CRLF break.
     */
    private static final String CLOSE = "confirm continue_close: 检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。";

    /**
     * Builds the four setValue lines of one grid row, where field is a whole "name = value" text.
     * Example: rows(1, 0, "confield = 12", "null", "null") gives entryentity[1].id = 0, .confield
     * = 12, .billfield = null and .billfieldnumber = null.
     */
    private static List<String> rows(int row, Object id, Object field, String name, String number) {
        String p = "setValue entryentity[" + row + "].";
        return List.of(p + "id = " + id, p + field, p + "billfield = " + name, p + "billfieldnumber = " + number);
    }

    @Test
    void conditionFieldMappingsAreEditedAndSaved() throws Exception {
        // Every load clears the grid and adds two rows before filling them.
        List<String> load = new ArrayList<>(List.of("deleteEntryData entryentity", "newEntryRows entryentity 2"));
        for (Object[] r : new Object[][] {{0, 21, "Traveler", "expenseentryentity.traveler"}, {1, 22, "Creator", "creator"}}) {
            String p = "setValue entryentity[" + r[0] + "].";
            // Each row gets its id and source bill 41, then billfield is cleared before the name
            // and number are set.
            load.addAll(List.of(p + "id = " + r[1], p + "sourcebill = 41", p + "billfield = null", p + "billfield = " + r[2],
                p + "billfieldnumber = " + r[3]));
        }
        // The field is set first; the rows then load, the field is locked, and the rows load a
        // second time.
        List<String> expected = new ArrayList<>(List.of("setValue dimconfield = 11"));
        expected.addAll(load);
        expected.add("enable false: dimconfield");
        expected.addAll(load);
        // Row 0 is given applier and row 1 is deleted; after the cancelled close, save deletes
        // mapping 22 and saves only 21.
        expected.addAll(List.of("showForm ssc_entitytree {\"entityNumber\":\"er_tripreimbursebill\",\"conFieldType\":\"2\",\"baseDataType\":\"bos_user\"}"
                + " callback callback_selectProp", "setValue entryentity[0].billfield = Applier", "setValue entryentity[0].billfieldnumber = applier",
            "deleteEntryRows entryentity [1]", CLOSE, "cancelled: click btncancel", "deleted ssc_confield_mapping 22",
            "executeOperate save ssc_confield_mapping [21] null", "saved ssc_confield_mapping 21", "success notification: 保存成功。",
            "returnDataToParent success", "close"));
        assertEquals(expected, Host.runFile(DIR + "confield-to-billfield.json"));
        // Only mapping 21 remains in the store, now pointing at applier.
        assertEquals(List.of("applier"), Store.rows("ssc_confield_mapping").stream().map(r -> r.getString("billfieldnumber")).toList());
    }

    @Test
    void billMappingsJoinEveryEnabledFieldAndSaveNewOnesDropCleared() throws Exception {
        // The bill editor lists field 11 with its mapping 21 and field 12 with no mapping, shown
        // as id 0.
        List<String> expected = new ArrayList<>(List.of("deleteEntryData entryentity", "newEntryRows entryentity 2"));
        expected.addAll(rows(0, 21, "confield = 11", "Traveler", "expenseentryentity.traveler"));
        expected.addAll(rows(1, 0, "confield = 12", "null", "null"));
        // Row 1 picks description and row 0's number is cleared; save deletes 21, stores the new
        // row as 1000001, and the grid reloads.
        expected.addAll(List.of("showForm ssc_entitytree {\"entityNumber\":\"er_tripreimbursebill\",\"conFieldType\":\"1\"} callback callback_selectProp",
            "setValue entryentity[1].billfield = Description", "setValue entryentity[1].billfieldnumber = description",
            "setValue entryentity[0].billfieldnumber = null", CLOSE, "cancelled: click btncancel", "deleted ssc_confield_mapping 21",
            "executeOperate save ssc_confield_mapping [0] null", "saved ssc_confield_mapping 1000001", "deleteEntryData entryentity",
            "newEntryRows entryentity 2"));
        // After the reload, field 12 with its saved mapping comes first and field 11 has no
        // mapping.
        expected.addAll(rows(0, 1000001, "confield = 12", "Description", "description"));
        expected.addAll(rows(1, 0, "confield = 11", "null", "null"));
        expected.add("success notification: 保存成功。");
        assertEquals(expected, Host.runFile(DIR + "billfield-to-confield.json"));
        // Mapping 22 of another bill survives; sourcebill is read either as a String or through
        // its id, depending on how the row holds it.
        assertEquals(List.of("22 er_dailyloanbill", "1000001 er_tripreimbursebill"), Store.rows("ssc_confield_mapping").stream()
            .map(r -> r.getPkValue() + " " + (r.get("sourcebill") instanceof String ? r.get("sourcebill") : r.getString("sourcebill.id"))).toList());
    }

    @Test
    void switchingTheFieldAbandonsTheDeletedRowsOfTheOldField() throws Exception {
        // The log is ignored here; only the stored rows are checked.
        Host.runFile(DIR + "confield-switch.json");
        // All three mappings remain after the switch.
        assertEquals(List.of("21 traveler", "22 creator", "23 description"), Store.rows("ssc_confield_mapping").stream()
            .map(r -> r.getPkValue() + " " + r.getString("billfieldnumber")).toList());
    }

    @Test
    void aMappingClearedAndSavedThenPickedAgainIsSavedAsNew() throws Exception {
        JSONObject s = Host.readFile(DIR + "billfield-to-confield.json");
        // Selects row 0, clears its billfield and saves, then picks description through the
        // entity-tree callback and saves again.
        s.put("events", JSON.parseArray("[[\"propertyChanged\", \"dimsourcebill\", \"er_tripreimbursebill\"], [\"selectRows\", \"entryentity\", 0],"
            + " [\"propertyChanged\", \"billfield\", \"\", 0], [\"afterDoOperation\", \"checksave\"],"
            + " [\"closedCallBack\", \"callback_selectProp\", {\"number\": \"description\", \"name\": \"Description\"}], [\"afterDoOperation\", \"checksave\"]]"));
        Host.run(s);
        // The cleared mapping is gone, and the re-picked one is stored under the new id 1000001
        // beside the untouched 22.
        assertEquals(List.of("22 reason", "1000001 description"), Store.rows("ssc_confield_mapping").stream()
            .map(r -> r.getPkValue() + " " + r.getString("billfieldnumber")).toList());
    }
}
