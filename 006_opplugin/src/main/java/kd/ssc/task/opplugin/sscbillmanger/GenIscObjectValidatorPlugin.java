/*
 * Checks each work bill entity before an integration object is generated or regenerated. A missing
 * data source, number or name, and a target id of 0, are gathered into one error message per
 * entity. Only an entity with none of these goes on to the uniqueness query, which looks in the
 * integration metadata schema for another entity-type record with the same full name under the
 * same data source. Separately, any entity with a nonzero source id gets a warning that continuing
 * overwrites the existing source object.
 */
package kd.ssc.task.opplugin.sscbillmanger;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * description: 生成、重新生成集成对象校验类
 */
public class GenIscObjectValidatorPlugin extends AbstractValidator {

    /**
     * 集成对象类型值
     */
    private final static String ISC_ENTITY_TYPE = "ENTITY";
    /**
     * 集成元数据标识
     */
    private final static String ISC_METADATA_SCHEMA = "isc_metadata_schema";

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
    }

    @Override
    public void validate() {
        StringBuilder errorMsg = new StringBuilder();
        DynamicObject sourceDatas;
        String sourceNumber;
        String sourceName;
        Long sourceId;
        Long targetId;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // The builder is shared by the loop, so it is emptied for each entity; otherwise one
            // entity's errors would be reported again on the next.
            errorMsg.setLength(0);
            sourceDatas = (DynamicObject) dataEntity.getValue("source_datas");
            sourceNumber = (String) dataEntity.getValue("source_number");
            sourceName = (String) dataEntity.getValue("source_name");
            sourceId = (Long) dataEntity.getValue("sourceid");
            targetId = (Long) dataEntity.getValue("targetid");
            // 数据源必填校验
            if (sourceDatas == null) {
                errorMsg.append(ResManager.loadKDString("“数据源”不能为空。", "SynIscObjectValidatorPlugin_0", "ssc-task-opplugin"));
                errorMsg.append("\n\r");
            }
            //编码不能为空
            if (StringUtils.isEmpty(sourceNumber)) {
                errorMsg.append(ResManager.loadKDString("“编码”不能为空。", "GenIscObjectValidatorPlugin_0", "ssc-task-opplugin"));
                errorMsg.append("\n\r");
            }
            //名称不能为空
            if (StringUtils.isEmpty(sourceName)) {
                errorMsg.append(ResManager.loadKDString("“名称”不允许为空。", "GenIscObjectValidatorPlugin_1", "ssc-task-opplugin"));
                errorMsg.append("\n\r");
            }
            // 目标对象未生成时，需先同步集成对象
            if (Long.valueOf("0").equals(targetId)) {
                // Only a target id equal to 0 takes this branch; a null target id does not,
                // because Long.equals returns false for null.
                errorMsg.append(ResManager.loadKDString("工单未生成目标对象，请先进行同步集成对象操作。", "GenIscObjectValidatorPlugin_3", "ssc-task-opplugin"));
                errorMsg.append("\n\r");
            }
            if (errorMsg.length() > 0) {
                // Each error ends with "\n\r", and dropping the last character strips only the
                // final "\r"; for example "A\n\rB\n\r" becomes "A\n\rB\n".
                addMessage(dataEntity, errorMsg.substring(0, errorMsg.length() - 1), ErrorLevel.Error);
            } else {
                if (sourceDatas == null) {
                    continue;
                }
                //集成对象唯一性校验
                if (!checkNameUniqueness(sourceDatas.getPkValue(), sourceId, sourceNumber)) {
                    // Also reached when the data source has a null primary key, since the
                    // uniqueness check returns false in that case.
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("选择的数据源已存在集成对象“%s”。", "GenIscObjectValidatorPlugin_2", "ssc-task-opplugin"), sourceNumber));
                }
            }
            // This warning is added whether or not the entity already received errors above.
            if (sourceId != 0) {
                addWarningMessage(dataEntity, ResManager.loadKDString("源对象已经生成，继续则覆盖原有源对象内容。", "GenIscObjectValidatorPlugin_4", "ssc-task-opplugin"));
            }
        }
    }

    /**
     * 集成对象名称唯一性校验，同一个数据源下集成对象名称是唯一的
     */
    private boolean checkNameUniqueness(Object dataId, Long oldId, String name) {
        if (dataId == null) {
            return false;
        }
        List<QFilter> filters = new ArrayList<>();
        // Uniqueness is scoped to one data source: group must match its key, type must be ENTITY,
        // and full_name must equal the number passed in by the caller.
        QFilter groupFilter = new QFilter("group", "=", dataId);
        filters.add(groupFilter);
        QFilter typeFilter = new QFilter("type", "=", ISC_ENTITY_TYPE);
        filters.add(typeFilter);
        QFilter nameFilter = new QFilter("full_name", "=", name);
        filters.add(nameFilter);
        // When the work bill already has a source object, that record is excluded so it does not
        // count as its own duplicate; an old id of 0 adds no exclusion.
        if (!oldId.equals(Long.valueOf("0"))) {
            filters.add(new QFilter("id", "!=", oldId));
        }
        // 判断集成数据是否唯一
        return !QueryServiceHelper.exists(ISC_METADATA_SCHEMA, filters.toArray(new QFilter[0]));
    }

}
