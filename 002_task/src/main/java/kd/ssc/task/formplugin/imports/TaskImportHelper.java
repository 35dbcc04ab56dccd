/*
 * Provides two row checks used during import. checkUniqueForFieldInFile keeps, per field, a JSON
 * list of values already seen in the page cache of the plug-in's view, and cancels a row whose
 * value repeats. invalidSsc4PerBill removes bills whose ssccenter number differs from the given
 * number and logs each of them as failed.
 */
package kd.ssc.task.formplugin.imports;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 引入的公共校验
 */
public class TaskImportHelper {

    private static final String CACHE_PREFIX = "importUnique_";

    /**
     * 引入文件中该字段的值不能重复：与文件中前面的行重复时，该行不引入
     *
     * @param plugin 引入的插件，已引入的值记在它的页面缓存中
     * @param field  字段
     * @param value  该行的值
     * @param e      引入行事件
     */
    public static void checkUniqueForFieldInFile(AbstractFormPlugin plugin, String field, String value,
            BeforeImportDataEventArgs e) {
        IPageCache pageCache = plugin.getView().getPageCache();
        // One cache key per field, so different fields are tracked separately. Nothing in this
        // class clears these lists.
        String cacheKey = CACHE_PREFIX + field;
        String cached = pageCache.get(cacheKey);
        List<String> values = cached == null ? new ArrayList<>()
                : SerializationUtils.fromJsonStringToList(cached, String.class);
        // For example, the values a, b, a for the same field let the first two rows in and cancel
        // the third.
        if (values.contains(value)) {
            e.setCancel(true);
            e.addCancelMessage(null, null, String.format(ResManager.loadKDString("引入文件中“%1$s”为“%2$s”的数据重复。",
                    "TaskImportHelper_0", "ssc-task-formplugin"), field, value));
            return;
        }
        // Only accepted values are added, so a cancelled row leaves the list unchanged.
        values.add(value);
        pageCache.put(cacheKey, SerializationUtils.toJsonString(values));
    }

    /**
     * 单据的共享中心必须是当前引入的共享中心，否则该单据不引入
     *
     * @param billdatas 引入的单据
     * @param logger    引入日志
     * @param sscNumber 当前共享中心编码
     */
    public static void invalidSsc4PerBill(List<ImportBillData> billdatas, ImportLogger logger, String sscNumber) {
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            JSONObject ssc = billData.getData().getJSONObject("ssccenter");
            String number = ssc == null ? null : ssc.getString("number");
            // A bill with no ssccenter or no number is also removed, and the log shows null as its
            // center.
            if (number == null || !number.equals(sscNumber)) {
                logger.log(billData.getStartIndex(), String.format(ResManager.loadKDString(
                        "共享中心“%s”不是当前引入的共享中心。", "TaskImportHelper_1", "ssc-task-formplugin"), number)).fail();
                // Removing through the iterator shrinks the caller's list in place, so later steps
                // see only the kept bills.
                iterator.remove();
            }
        }
    }
}
