/*
 * Checks each knowledge area being saved in three steps and stops at the first step that fails for
 * that record. The name must not be blank. No other som_knowledge_area row may hold the same name.
 * The usessc collection must have at least one row. Each failure adds one error message against
 * its own data entity, and the loop goes on, so every record in the batch is checked.
 */
package kd.ssc.task.opplugin.smartcs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 知识领域保存校验：名称必录且不重复，至少授权一个共享中心（usessc）
 */
public class AreaSaveValidator extends AbstractValidator {

    private static final String ENTITY_AREA = "som_knowledge_area";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject area = dataEntity.getDataEntity();
            String name = area.getString("name");
            if (StringUtils.isBlank(name)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("领域名称不能为空。",
                        "AreaSaveValidator_0", "ssc-task-opplugin"));
                // Skipping here means the duplicate query never runs with a blank name.
                continue;
            }
            // The AI service tells areas apart by name, so two areas may not share one.
            QFilter[] filters = {new QFilter("name", "=", name), new QFilter("id", "!=", area.getLong("id"))};
            // The id != filter leaves the record itself out, so saving an area again under its own
            // name does not count as a duplicate.
            if (QueryServiceHelper.exists(ENTITY_AREA, filters)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("领域名称“%s”已存在。",
                        "AreaSaveValidator_1", "ssc-task-opplugin"), name));
                continue;
            }
            DynamicObjectCollection useSsc = area.getDynamicObjectCollection("usessc");
            // A null collection and an empty one are both refused with the same message.
            if (useSsc == null || useSsc.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请至少选择一个授权共享中心。",
                        "AreaSaveValidator_2", "ssc-task-opplugin"));
            }
        }
    }
}
