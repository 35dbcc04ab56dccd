/*
 * Loads distribution scenarios and sets every work-calendar day entry to today. This lets on-duty
 * and present checks in distribution tests see a calendar day whatever day they run. fields prints
 * chosen columns of a stored row as "name=value" pairs for short assertions.
 */
package kd.ssc.task.disRebuild;

import java.time.LocalDate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

/** The distribution scenarios of src/test/resources/scenarios/kd/ssc/task/disRebuild, with their work calendar set to today. */
public class DisScenarios {

    public static JSONObject read(String name) throws Exception {
        JSONObject s = Host.readFile("src/test/resources/scenarios/kd/ssc/task/disRebuild/" + name + ".json");
        JSONArray calendars = s.getJSONObject("data").getJSONArray("ssc_workcalendarsetting");
        // Scenarios without calendars skip the loop. Each calendar present must have a dateentry
        // array, since days is not null-checked.
        for (int i = 0; calendars != null && i < calendars.size(); i++) {
            JSONArray days = calendars.getJSONObject(i).getJSONArray("dateentry");
            for (int j = 0; j < days.size(); j++) {
                // LocalDate.now() uses the system clock and default zone and prints as yyyy-MM-dd.
                days.getJSONObject(j).put("date", LocalDate.now().toString());
            }
        }
        return s;
    }

    /** A stored row's fields, base data as their ids: "personid=7 state=13". */
    public static String fields(String entity, long id, String... names) {
        DynamicObject row = Store.byId(entity, id);
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            Object value = row.get(name);
            // A base-data field prints as its primary key, and an empty field prints as "null".
            value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            // The space goes only before the second and later pairs.
            text.append(text.length() == 0 ? "" : " ").append(name).append('=').append(value);
        }
        return text.toString();
    }
}
