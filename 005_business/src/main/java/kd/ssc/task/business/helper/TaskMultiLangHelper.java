/*
 * Builds a task subject's text in the current language. Each "{field}" in the subject's remark is
 * replaced by that field's display name on the source bill type.
 */
package kd.ssc.task.business.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务的多语言文本
 */
public class TaskMultiLangHelper {

    /**
     * Captures the non-empty text between "{" and the next "}".
     */
    private static final Pattern FIELD = Pattern.compile("\\{([^}]+)}");

    /**
     * 任务主题在当前语言下的文本：主题的表达式（remark）中“{字段标识}”换成来源单据该字段在当前语言下的名称；
     * 主题没有表达式时为主题编码，主题不存在时为空
     *
     * @param taskSubjectId 任务主题ID
     * @param billNumber    来源单据标识
     */
    public static String getTaskSubjectRemarkByMulLang(Long taskSubjectId, String billNumber) {
        // Null and 0 both mean no subject.
        if (taskSubjectId == null || taskSubjectId == 0L) {
            return "";
        }
        DynamicObject subject = QueryServiceHelper.queryOne("task_tasksubject", "number,remark",
                new QFilter[] {new QFilter("id", "=", taskSubjectId)});
        if (subject == null) {
            return "";
        }
        String remark = subject.getString("remark");
        // A blank remark has no placeholders to localise, so the subject number is returned.
        if (remark == null || remark.trim().isEmpty()) {
            return subject.getString("number");
        }
        MainEntityType billType = EntityMetadataCache.getDataEntityType(billNumber);
        Matcher matcher = FIELD.matcher(remark);
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            IDataEntityProperty property = billType.findProperty(matcher.group(1));
            // Falls back to the field key when the bill type has no such property or the property
            // has no display name.
            String name = property == null || property.getDisplayName() == null ? matcher.group(1)
                    : property.getDisplayName().getLocaleValue();
            // quoteReplacement keeps a "$" or "\" in a display name from being read as a group
            // reference. The braces are put back around the localised name.
            matcher.appendReplacement(text, Matcher.quoteReplacement("{" + name + "}"));
        }
        // Copies the text after the last placeholder.
        matcher.appendTail(text);
        return text.toString();
    }
}
