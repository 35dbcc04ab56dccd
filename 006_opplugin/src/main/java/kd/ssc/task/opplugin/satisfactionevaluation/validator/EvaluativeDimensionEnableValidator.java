/*
 * Caps how many evaluation dimensions can be enabled for the current organization. It reads the
 * limit from a parameter row and counts the enabled dimensions visible to that organization. It
 * then flags each batch record whose position pushes the total past the limit.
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

public class EvaluativeDimensionEnableValidator extends AbstractValidator {

    @Override
    public void validate() {

        // 默认最多10个
        int limit = 10;

        // A missing parameter row or an empty value keeps the default of 10, and a non-numeric
        // value makes parseInt throw.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("task_paramcontrol", "paramvalue", new QFilter[]{new QFilter("paramname", "=", "evaluativeDimensionLimit")});
        if (dynamicObject != null && StringUtils.isNotEmpty(dynamicObject.getString("paramvalue"))) {
            limit = Integer.parseInt(dynamicObject.getString("paramvalue"));
        }

        //获取当前组织已启用的评价维度数量
        int num = 0;

        // 获取用户当前所在组织
        String useOrg = this.getOption().getVariableValue("createOrg", "0");
        // The organization comes from the createOrg option and sets the base-data visibility scope
        // for the count.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("som_evaluative_dimension", Long.parseLong(useOrg));

        QFilter statusFilter = new QFilter("enable", "=", "1");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.ssc.task.opplugin.satisfactionevaluation.validator.EvaluativeDimensionEnableValidator.validate.count", "som_evaluative_dimension", "id",
                new QFilter[]{filter, statusFilter}, null)) {
            num = dataSet.count("id", false);
        }

        // i is the record's position in the batch, so each record adds to the stored count. For
        // example, with limit 10 and 8 enabled, a batch of three gives 9, 10 and 11, and only the
        // third record is rejected.
        int i = 0;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            i++;
            if (num + i > limit) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("一个共享中心下最多%s个维度。", "EvaluativeDimensionSaveValidator_0", "ssc-task-opplugin", new Object[]{limit}));
            }
        }
    }
}
