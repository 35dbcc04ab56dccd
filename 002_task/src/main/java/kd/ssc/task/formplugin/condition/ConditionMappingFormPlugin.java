/*
 * Checks each imported condition field mapping row after import. It loads the referenced condition
 * field's type and base data type, finds the named property on the source bill's entity, and
 * cancels the import when that property is missing or its type does not match. Rows without a
 * condition field, a source bill or a field key pass unchecked, as do rows whose condition field
 * is not found or has an unknown type. Any exception during the metadata checks is only logged.
 */
package kd.ssc.task.formplugin.condition;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.business.condition.ConFieldTypeEnum;

/**
 * 条件字段映射的插件
 */
public class ConditionMappingFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ConditionMappingFormPlugin.class);

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // 对导入数据检查，不符合则提示错误信息并取消导入：
        // 1、条件字段所对应的类型与属性类型不匹配 或 类型匹配但基础资料类型不匹配
        // 2、单据中实体不存在本分录包含的字段
        // 条件字段、单据标识或实体属性key为空时不做检查
        IDataModel model = this.getModel();
        DynamicObject conField = (DynamicObject) model.getValue("confield");
        DynamicObject sourceBill = (DynamicObject) model.getValue("sourcebill");
        String fieldNumber = (String) model.getValue("billfieldnumber");
        if (ObjectUtils.isEmpty(conField) || ObjectUtils.isEmpty(sourceBill) || StringUtils.isBlank(fieldNumber)) {
            return;
        }
        QFilter idFilter = new QFilter("id", "=", conField.getLong("id"));
        // Only the field type and the number of its base data type are read from the stored
        // condition field.
        DynamicObject field = QueryServiceHelper.queryOne("ssc_condition_field", "fieldtype,basedatatype.number", idFilter.toArray());
        if (field == null) {
            log.info("error data import,confield is not in system.");
            return;
        }
        String entityNumber = sourceBill.getString("number");
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // The property is looked up by billfieldnumber exactly as imported, so a key that
            // differs in any way counts as missing.
            IDataEntityProperty prop = dataEntityType.getAllFields().get(fieldNumber);
            if (prop == null) {
                // 提示本映射的实体和属性无法对应
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(
                        ResManager.loadKDString("实体“%1$s”不存在key为“%2$s”的属性。", "ConditionMappingFormPlugin_0", "ssc-task-formplugin"), entityNumber, fieldNumber));
                return;
            }
            ConFieldTypeEnum typeEnum = ConFieldTypeEnum.getTypeEnum(field.getString("fieldtype"));
            if (typeEnum == null) {
                return;
            }
            // The property's class must be the enum's property type or a subclass of it; anything
            // else is a type mismatch.
            if (typeEnum.getPropType().isAssignableFrom(prop.getClass())) {
                // 判断基础资料属性是否相同
                if (ConFieldTypeEnum.BASE_DATA == typeEnum) {
                    String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
                    // Base data types are compared case-insensitively, so "ABC" and "abc" match.
                    if (!field.getString("basedatatype.number").equalsIgnoreCase(baseEntityId)) {
                        e.setCancel(true);
                        e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("实体“%1$s”的基础资料属性“%2$s”与条件字段的基础资料类型不匹配。", "ConditionMappingFormPlugin_1", "ssc-task-formplugin"), entityNumber,
                                fieldNumber));
                    }
                }
            } else {
                // 类型不匹配
                e.setCancel(true);
                e.addCancelMessage(0, -1, String.format(ResManager.loadKDString("实体“%1$s”上的属性“%2$s”与条件字段的字段类型不匹配。", "ConditionMappingFormPlugin_2", "ssc-task-formplugin"), entityNumber, fieldNumber));
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
    }
}
