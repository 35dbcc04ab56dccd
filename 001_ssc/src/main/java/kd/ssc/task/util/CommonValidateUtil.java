package kd.ssc.task.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks shared by the save validators: a required property and its uniqueness within an
 * organization. The messages are appended to the caller's buffer, which is reported as one error.
 */
public class CommonValidateUtil {

    /**
     * An empty value appends nullTip; otherwise, when another record (id differs) of the entity
     * has the same value in the same organization, existTip is appended.
     */
    public static void validatePropertyIfExisted(ExtendedDataEntity dataEntity, String entityName, Long id,
                                                 String property, String value, String orgProperty, Long orgId,
                                                 String nullTip, String existTip, StringBuffer errorMsg) {
        // A blank value appends only nullTip and skips the uniqueness query.
        if (StringUtils.isBlank(value)) {
            errorMsg.append(nullTip);
            return;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter(property, "=", value));
        filters.add(new QFilter(orgProperty, "=", orgId));
        // Excluding the record's own id keeps a record that is saved again from matching itself.
        filters.add(new QFilter("id", "!=", id));
        if (QueryServiceHelper.exists(entityName, filters.toArray(new QFilter[0]))) {
            errorMsg.append(existTip);
        }
    }

    /**
     * Appends tip when the property is missing, an empty text or an empty entry.
     */
    public static void nullValidateAndTip(ExtendedDataEntity dataEntity, String property, String tip,
                                          StringBuffer errorMsg) {
        Object value = dataEntity.getValue(property);
        // Whitespace-only text counts as empty. Values of other types, such as numbers, never
        // count as empty here.
        if (value == null || (value instanceof String && StringUtils.isBlank((String) value))
                || (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty())) {
            errorMsg.append(tip);
        }
    }

    /**
     * Ends a joined message as a sentence: trailing line breaks are dropped and a final "；" or ";"
     * becomes "。", e.g. "编号不能为空；\n该名称已存在；" becomes "编号不能为空；\n该名称已存在。".
     */
    public static String replaceEnding(String msg) {
        if (msg == null) {
            return null;
        }
        // Only a run of CR/LF at the very end is stripped. A trailing space stays, and then the
        // semicolon before it is not replaced.
        String result = msg.replaceAll("[\\r\\n]+$", "");
        // Only one character is replaced, e.g. "a;;" becomes "a;。".
        if (result.endsWith("；") || result.endsWith(";")) {
            result = result.substring(0, result.length() - 1) + "。";
        }
        return result;
    }
}
