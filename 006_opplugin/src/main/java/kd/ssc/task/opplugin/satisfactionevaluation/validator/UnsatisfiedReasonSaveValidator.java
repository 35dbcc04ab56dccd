/*
 * Checks new unsatisfied reasons before save and skips records that are already stored. The
 * number, and then the name, must not be held by any other reason. A failed number check skips the
 * name check, so each record gets at most one error.
 */
package kd.ssc.task.opplugin.satisfactionevaluation.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UnsatisfiedReasonSaveValidator extends AbstractValidator {

    private static final String ENTITY = "som_unsatisfied_reason";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject evaluativeDimension = dataEntity.getDataEntity();
            // 只校验新增
            if (dataEntity.getDataEntity().getDataEntityState().getFromDatabase()) {
                continue;
            }
            Long id = evaluativeDimension.getLong("id");

            // 编码唯一性校验
            String number = evaluativeDimension.getString("number");
            // The id exclusion stops a record matching itself. Both queries span the whole entity
            // with no organization filter.
            QFilter idFilter = new QFilter("id", "!=", id);
            QFilter numberFilter = new QFilter("number", "=", number);
            if (QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, numberFilter})) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("编码“%s”已存在。", "UnsatisfiedReasonSaveValidator_0", "ssc-task-opplugin", new Object[]{number}));
                continue;
            }

            // 名称唯一性校验
            String name = evaluativeDimension.getLocaleString("name").getLocaleValue();
            QFilter nameFilter = new QFilter("name", "=", name);
            if (QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, nameFilter})) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("名称“%s”已存在。", "UnsatisfiedReasonSaveValidator_1", "ssc-task-opplugin", new Object[]{name}));
            }
        }
    }

}
