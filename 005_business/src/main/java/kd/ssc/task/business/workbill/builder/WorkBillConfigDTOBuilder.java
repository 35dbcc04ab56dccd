/*
 * Copies a work bill record into a WorkBillConfigDTO. The number and name are taken as is. Each
 * panel row becomes a map with its own list of field maps, and rows flagged as removed are
 * dropped. The form id is left unset.
 */
package kd.ssc.task.business.workbill.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.ssc.task.business.workbill.WorkBillConfigDTO;

/**
 * Reads a work bill definition into the configuration its form is built from. Panels and fields
 * marked "2" in pcheckmeta / fcheckmeta are being removed and are left out.
 */
public class WorkBillConfigDTOBuilder {

    /**
     * Marker value in pcheckmeta / fcheckmeta for rows being deleted.
     */
    private static final String REMOVED = "2";

    /**
     * The form id is not set here, so the DTO is ready for creating a form.
     */
    public static WorkBillConfigDTO createWorkBillConfigDTO(String bizAppId, DynamicObject workBill) {
        WorkBillConfigDTO dto = new WorkBillConfigDTO();
        dto.setBizAppId(bizAppId);
        dto.setNumber(workBill.getString("number"));
        dto.setName(workBill.getString("name"));
        List<Map<String, Object>> panels = new ArrayList<>();
        for (DynamicObject panelRow : workBill.getDynamicObjectCollection("entryentity")) {
            // A removed panel drops all its fields with it, whatever their own flags say.
            if (REMOVED.equals(panelRow.getString("pcheckmeta"))) {
                continue;
            }
            // LinkedHashMap keeps the keys in the order they are put.
            Map<String, Object> panel = new LinkedHashMap<>(8);
            panel.put("number", panelRow.getString("number"));
            panel.put("name", panelRow.getString("name"));
            panel.put("paneltype", panelRow.getString("paneltype"));
            // getBoolean turns the stored hidden flag into a Boolean for the panel map.
            panel.put("hidden", panelRow.getBoolean("hidden"));
            List<Map<String, Object>> fields = new ArrayList<>();
            DynamicObjectCollection fieldRows = panelRow.getDynamicObjectCollection("subentryentity");
            for (DynamicObject fieldRow : fieldRows) {
                // A removed field is left out while its panel is kept.
                if (REMOVED.equals(fieldRow.getString("fcheckmeta"))) {
                    continue;
                }
                Map<String, Object> field = new LinkedHashMap<>(4);
                field.put("number", fieldRow.getString("fieldnumber"));
                field.put("name", fieldRow.getString("fieldname"));
                fields.add(field);
            }
            // A panel whose fields are all removed still appears, with an empty field list.
            panel.put("fields", fields);
            panels.add(panel);
        }
        dto.setPanels(panels);
        return dto;
    }
}
