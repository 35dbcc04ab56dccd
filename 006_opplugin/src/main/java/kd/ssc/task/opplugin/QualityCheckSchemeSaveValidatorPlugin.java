/*
 * Validates a quality check scheme before it is saved, gathering the problems found for one record
 * into a single error message. validate reads each entity and passes its number and name, scoped
 * by the shared service center, to CommonValidateUtil. It then calls nullTip for each required
 * field, and every call appends to the same per-entity buffer. For the check point and business
 * bill entries, nullTip also checks for repeated names, a row limit and sampling values. Messages
 * are joined with \n\r, and the final separator is trimmed before the text is attached to the
 * entity as an error.
 */
package kd.ssc.task.opplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.ssc.task.util.CommonValidateUtil;

/**
 * @Description: 质检方案保存校验插件
 */
public class QualityCheckSchemeSaveValidatorPlugin extends AbstractValidator {
    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Sets the entity key to the quality check scheme form, the same key passed to the
        // uniqueness checks below.
        setEntityKey("task_qualitycheckscheme");
    }

    public void validate() {
        StringBuffer errorMsg = null;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // A new buffer for each entity keeps one record's messages out of the next record's
            // error.
            errorMsg = new StringBuffer();
            // The primary key is read through its string form, so it must be numeric text or
            // Long.valueOf throws.
            Long id = Long.valueOf(String.valueOf(dataEntity.getBillPkId()));
            String name = dataEntity.getValue("name") == null ? null : dataEntity.getValue("name").toString();
            String number = dataEntity.getValue("number") == null ? null : dataEntity.getValue("number").toString();
            Object objSSCCenter = dataEntity.getValue("ssccenter");
            // Zero stands for no service center, so an unset center still gives a value to scope
            // the number and name checks; a missing center is reported separately by the nullTip
            // call below.
            Long ssccenter = 0L;
            if (objSSCCenter != null) {
                DynamicObject dySSCCenter = (DynamicObject) objSSCCenter;
                ssccenter = dySSCCenter.getLong("id");
            }
            // Number and name each get an empty-value message and an already-exists message, with
            // ssccenter as the scoping property. Each message ends in \n\r so messages can be
            // joined and the last separator trimmed.
            CommonValidateUtil.validatePropertyIfExisted(dataEntity, "task_qualitycheckscheme", id, "number", number, "ssccenter", ssccenter, ResManager.loadKDString("编号不能为空；", "QualityCheckSchemeSaveValidatorPlugin_0", "ssc-task-opplugin", new Object[0]) + "\n\r", ResManager.loadKDString("该编号已存在；", "QualityCheckSchemeSaveValidatorPlugin_1", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);
            CommonValidateUtil.validatePropertyIfExisted(dataEntity, "task_qualitycheckscheme", id, "name", name, "ssccenter", ssccenter, ResManager.loadKDString("名称不能为空；", "QualityCheckSchemeSaveValidatorPlugin_2", "ssc-task-opplugin", new Object[0]) + "\n\r", ResManager.loadKDString("该名称已存在；", "QualityCheckSchemeSaveValidatorPlugin_3", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);
            nullTip(dataEntity,"ssccenter",ResManager.loadKDString("共享中心不能为空；","QualityCheckSchemeSaveValidatorPlugin_4","ssc-task-opplugin",new Object[0]) + "\n\r" ,errorMsg);
            nullTip(dataEntity, "qualitychecktasktype", ResManager.loadKDString("质检任务类型不能为空；", "QualityCheckSchemeSaveValidatorPlugin_5", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);
            nullTip(dataEntity, "dismethod", ResManager.loadKDString("任务分配方式不能为空；", "QualityCheckSchemeSaveValidatorPlugin_6", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);
            nullTip(dataEntity, "tasktype", ResManager.loadKDString("任务类型不能为空；", "QualityCheckSchemeSaveValidatorPlugin_8", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);
            // A zero duration is reported like a missing one, because nullTip treats a value of 0
            // as empty.
            nullTip(dataEntity, "taskduration", ResManager.loadKDString("任务期限(小时)不能为空或者为0；", "QualityCheckSchemeSaveValidatorPlugin_9", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);
            nullTip(dataEntity, "samplingmethod", ResManager.loadKDString("抽检方式不能为空；", "QualityCheckSchemeSaveValidatorPlugin_10", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);
            nullTip(dataEntity, "timeframe", ResManager.loadKDString("“时间范围类型”不能为空。", "QualityCheckSchemeSaveValidatorPlugin_11", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);
            // Start and end dates are required and compared only when the time frame value is the
            // string 9; any other time frame skips them.
            if( dataEntity.getValue("timeframe") != null && dataEntity.getValue("timeframe").toString().equals("9") ) {
                nullTip(dataEntity, "startdate", ResManager.loadKDString("起始日期不能为空；", "QualityCheckSchemeSaveValidatorPlugin_14", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);
                nullTip(dataEntity, "enddate", ResManager.loadKDString("结束日期不能为空；", "QualityCheckSchemeSaveValidatorPlugin_15", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);

                Object objStartdate = dataEntity.getValue("startdate");
                Object objEnddate = dataEntity.getValue("enddate");
                // Comparing millisecond values lets equal dates pass; only an end strictly before
                // the start is reported.
                if (objStartdate != null && objEnddate != null) {
                    Date startDate = (Date)objStartdate;
                    Date endDate = (Date)objEnddate;
                    long startTime = startDate.getTime();
                    long endTime = endDate.getTime();
                    if (startTime > endTime) {
                        errorMsg.append(ResManager.loadKDString("结束日期不能早于起始日期；", "QualityCheckSchemeSaveValidatorPlugin_16", "ssc-task-opplugin", new Object[0])).append("\n\r");
                    }
                }

            }
            nullTip(dataEntity, "selectedorg", ResManager.loadKDString("抽选组织不能为空；", "QualityCheckSchemeSaveValidatorPlugin_17", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);
            nullTip(dataEntity, "isautoprocess", ResManager.loadKDString("审批类型不能为空；", "QualityCheckSchemeSaveValidatorPlugin_18", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);
            nullTip(dataEntity, "disrule", ResManager.loadKDString("任务分配规则不能为空；", "QualityCheckSchemeSaveValidatorPlugin_19", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);


            // For these two entries nullTip does more than a null check: it also rejects repeated
            // check point names, too many bill rows and missing sampling values.
            nullTip(dataEntity, "cpentry", ResManager.loadKDString("质检点不能为空；", "QualityCheckSchemeSaveValidatorPlugin_20", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);
            nullTip(dataEntity, "taskbillentry", ResManager.loadKDString("业务单据不能为空；", "QualityCheckSchemeSaveValidatorPlugin_24", "ssc-task-opplugin", new Object[0]) + "\n\r", errorMsg);

            // Example: the buffer "A；\n\rB；\n\r" puts lastIndex at the final separator, and
            // lastIndex + 2 equals the length, so output becomes "A；\n\rB；". If the last message
            // was appended without a suffix, such as a duplicate check point name, the text is
            // kept whole.
            if (errorMsg.length() > 0) {
                String output = errorMsg.toString();
                String suffix = "\n\r";
                // 判断lastIndexOf()方法返回的位置和字符串的长度相加是否等于字符串的长度
                int lastIndex = output.lastIndexOf(suffix);
                if ((lastIndex + suffix.length()) == output.length()) {
                    output = output.substring(0, lastIndex);
                }
                addMessage(dataEntity, CommonValidateUtil.replaceEnding(output), ErrorLevel.Error);
            }
        }
    }

    /**
     * Appends description to errorMsg when the property's value is missing, blank, an empty entry
     * collection or zero; cpentry and taskbillentry get entry-level checks first and stop at the
     * first problem found.
     */
    private boolean nullTip(ExtendedDataEntity dataEntity, String property, String description, StringBuffer errorMsg) {
        Object fieldValue = null;
        if (property.equals("cpentry")) {
            DynamicObjectCollection collection = (DynamicObjectCollection) dataEntity.getValue("cpentry");
            Set<String> cpnameSet = new HashSet<>();
            // Rows are scanned in order, and the first row without a check point ends the check
            // with the empty message. After the loop, fieldValue holds the last row's check point,
            // or stays null for an empty collection, which then reports the empty message below.
            for (DynamicObject cpEntry : collection) {
                fieldValue = cpEntry.get("cpname");
                if (fieldValue == null) {
                    errorMsg.append(description);
                    return true;
                }
                DynamicObject checkPoint = (DynamicObject) fieldValue;
                String name = checkPoint.getString("name");
                // HashSet.add returns false for a name already seen, so two rows whose check
                // points share a name add one duplicate message naming it, without the \n\r
                // suffix.
                if (!cpnameSet.add(name)) { // 如果质检点列表里面有重名的质检点
                    errorMsg.append(String.format(ResManager.loadKDString("质检点分录列表中存在名称（%s）相同的质检点；", "QualityCheckSchemeSaveValidatorPlugin_21", "ssc-task-opplugin", new Object[0]), name));
                    return false;
                }
            }
        } else if (property.equals("taskbillentry")){
            DynamicObjectCollection collection = (DynamicObjectCollection) dataEntity.getValue(property);
            // Rows are counted before any are read: 100 or more rows add the limit message and end
            // the check, so at most 99 rows pass.
            if (collection.size() > 99) {
                errorMsg.append(String.format(ResManager.loadKDString("一个质检方案只支持抽检最多100个业务单据；", "QualityCheckSchemeSaveValidatorPlugin_25", "ssc-task-opplugin", new Object[0])));
                return true;
            }
            for (DynamicObject taskBill : collection) {
                fieldValue = taskBill.get("multaskbill");
                if (fieldValue == null) {
                    errorMsg.append(description);
                    return true;
                } else {
                    // The sampling method is compared with the string 0; any other value,
                    // including null, selects the sample-count rule.
                    Object samplingmethod = dataEntity.getValue("samplingmethod");
                    if ("0".equals(samplingmethod)) { // 比例抽检方式
                        // scale is parsed as an integer from its string form, so a scale of 0
                        // counts as missing; a non-integer string would make parseInt throw.
                        if (taskBill.get("scale") == null || Integer.parseInt(taskBill.getString("scale")) == 0) {
                            errorMsg.append(ResManager.loadKDString("比例（%）不能为空；","QualityCheckSchemeSaveValidatorPlugin_12","ssc-task-opplugin",new Object[0]));
                            return false;
                        }
                    }else { // 指定数量抽检方式
                        if (taskBill.get("samplenum") == null || Integer.parseInt(taskBill.getString("samplenum")) == 0) {
                            errorMsg.append(ResManager.loadKDString("样本数（单）不能为空或者为0；","QualityCheckSchemeSaveValidatorPlugin_13","ssc-task-opplugin",new Object[0]));
                            return false;
                        }
                    }
                }
            }
        }else {
            fieldValue = dataEntity.getValue(property);
        }
        // Reached for plain properties and for entries whose rows all passed; fieldValue then
        // holds the last row's value, or null for an empty entry.
        if (fieldValue == null) {
            errorMsg.append(description);
            return true;
        }
        if (fieldValue instanceof String) { // 如果property类型是String
            String valueStr = fieldValue.toString();
            if (StringUtils.isEmpty(valueStr)) {
                errorMsg.append(description);
                return true;
            }
        } else if (fieldValue instanceof DynamicObjectCollection) { // 如果property类型是分录
            DynamicObjectCollection entryCollection = (DynamicObjectCollection) fieldValue;
            if (entryCollection.size() <= 0) {
                errorMsg.append(description);
                return true;
            }
        } else if (fieldValue instanceof Integer) { // 如果property类型是int
            Integer value = Integer.valueOf(String.valueOf(fieldValue));
            if (value == null || value == 0) {
                errorMsg.append(description);
                return false;
            }
        } else {
            // Other types, such as reference objects or numbers other than Integer, are judged by
            // their string form; a form of exactly 0 counts as empty, so a Long 0 is reported.
            String valueStr = fieldValue.toString();
            if (StringUtils.isEmpty(valueStr) || valueStr.equals("0")) {
                errorMsg.append(description);
                return true;
            }
        }
        return false;
    }
}
