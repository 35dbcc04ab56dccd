/*
 * Checks new evaluation dimensions before save and skips records that are already stored. Each new
 * record must fit under the configured count limit for its use organization, then have a number
 * and a name that no other dimension holds. The checks run in that order and stop at the first
 * failure, so a record gets at most one error.
 */
package kd.ssc.task.opplugin.satisfactionevaluation.validator;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

public class EvaluativeDimensionSaveValidator extends AbstractValidator {

    private static final String ENTITY = "som_evaluative_dimension";

    @Override
    public void validate() {

        // 默认最多10个
        int limit = 10;

        // Same limit lookup as enabling: no parameter row or an empty value leaves 10, and a
        // non-numeric value makes parseInt throw.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("task_paramcontrol", "paramvalue", new QFilter[]{new QFilter("paramname", "=", "evaluativeDimensionLimit")});
        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("paramvalue"))) {
            limit = Integer.parseInt(dynamicObject.getString("paramvalue"));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject evaluativeDimension = dataEntity.getDataEntity();
            // 只校验新增
            if (dataEntity.getDataEntity().getDataEntityState().getFromDatabase()) {
                continue;
            }

            // 评价维度数量校验
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter(ENTITY, evaluativeDimension.getDynamicObject("useorg").getLong("id"));
            QFilter statusFilter = new QFilter("enable", "=", "1");
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.ssc.task.opplugin.satisfactionevaluation.validator.EvaluativeDimensionSaveValidator.validate.count", ENTITY, "id",
                    new QFilter[]{filter, statusFilter}, null)) {
                int num = dataSet.count("id", false);
                // The new record adds one to the stored count. With limit 10 and 10 enabled, 11
                // exceeds the limit and the record is rejected, while 9 enabled gives exactly 10
                // and passes. Records in one batch are each compared with the stored count only,
                // not with each other.
                if (num + 1 > limit) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("一个共享中心下最多%s个维度。", "EvaluativeDimensionSaveValidator_0", "ssc-task-opplugin", new Object[]{limit}));
                    continue;
                }
            }

            Long id = evaluativeDimension.getLong("id");

            // 编码唯一性校验
            String number = evaluativeDimension.getString("number");
            // Excluding the record's own id keeps it from matching itself. The number and name
            // queries carry no organization filter, so uniqueness applies across the whole entity.
            QFilter idFilter = new QFilter("id", "!=", id);
            QFilter numberFilter = new QFilter("number", "=", number);
            if (QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, numberFilter})) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("编码“%s”已存在。", "EvaluativeDimensionSaveValidator_1", "ssc-task-opplugin", new Object[]{number}));
                continue;
            }

            // 名称唯一性校验
            String name = evaluativeDimension.getLocaleString("name").getLocaleValue();
            QFilter nameFilter = new QFilter("name", "=", name);
            if (QueryServiceHelper.exists(ENTITY, new QFilter[]{idFilter, nameFilter})) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("名称“%s”已存在。", "EvaluativeDimensionSaveValidator_2", "ssc-task-opplugin", new Object[]{name}));
            }
        }
    }

}
