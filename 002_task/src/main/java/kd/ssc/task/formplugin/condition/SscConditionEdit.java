/*
 * Extends the platform condition editor so that, after the base class has bound its data, the
 * filter grid is filled from a JSON formula passed in the show parameters. The JSON is read first
 * as a CRCondition and, for common-condition fields, as a bare FilterCondition when that holds no
 * filter.
 */
package kd.ssc.task.formplugin.condition;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.ssc.enums.ConditionField;
import kd.ssc.enums.ConditionFieldType;

/**
 * 规则条件编辑插件
 *
 *
 */
public class SscConditionEdit extends ConditionEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // formula holds the condition JSON and fieldKey decides how it is read; a blank formula
        // leaves the grid as the base class bound it.
        String conditionJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        String fieldKey = (String) this.getView().getFormShowParameter().getCustomParam("fieldKey");
        if (StringUtils.isNotBlank(conditionJson)) {
            final CRCondition conditionObj = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            FilterCondition filterCondition = conditionObj.getFilterCondition();
            final FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
            // A CRCondition carrying a filter condition is shown directly; otherwise, for
            // common-condition fields, the same JSON is parsed again as a bare FilterCondition.
            if (filterCondition != null) {
                filterGrid.SetValue(filterCondition);
            } else if (ConditionField.getTypeByFiled(fieldKey) == ConditionFieldType.COMMON_CONDITION) {
                FilterCondition condition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
                // A null parse result leaves the grid unchanged.
                if (condition != null) {
                    filterGrid.SetValue(condition);
                }
            }
        }
    }

}
