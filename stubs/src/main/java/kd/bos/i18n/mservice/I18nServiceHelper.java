// Stand-in for the host platform's class: the internationalisation service; public holidays from the store's standin_publicholiday rows.
package kd.bos.i18n.mservice;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class I18nServiceHelper {
    private I18nServiceHelper() {
    }

    /**
     * {isSuccess: true, data: {country id: {yyyy-MM-dd: {halfday, worktimebegin, worktimeend}}}} for the days from..to;
     * rows of standin_publicholiday: country, date, halfday, worktimebegin, worktimeend.
     */
    public static Map<String, Object> getPublicHoliday(Collection<Long> countryIds, Date from, Date to) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Object> data = new LinkedHashMap<>();
        for (Long countryId : countryIds) {
            Map<String, Object> days = new LinkedHashMap<>();
            for (DynamicObject row : Store.rows("standin_publicholiday")) {
                String day = row.getString("date");
                if (row.getLong("country") == countryId && day.compareTo(format.format(from)) >= 0 && day.compareTo(format.format(to)) <= 0) {
                    Map<String, Object> detail = new LinkedHashMap<>();
                    detail.put("halfday", row.getBoolean("halfday"));
                    detail.put("worktimebegin", row.getString("worktimebegin"));
                    detail.put("worktimeend", row.getString("worktimeend"));
                    days.put(day, detail);
                }
            }
            data.put(String.valueOf(countryId), days);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("isSuccess", true);
        result.put("data", data);
        return result;
    }
}
