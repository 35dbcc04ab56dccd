/*
 * Locks the flexpanelap panel of an evaluation dimension after loading when the record is flagged
 * as preset, and unlocks it for all other records.
 */
package kd.ssc.task.satisfactionevaluation;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 评价维度 表单插件
 */
public class EvaluativeDimensionFormPlugin extends AbstractBillPlugIn {

    @Override
    public void afterLoadData(EventObject e) {
        boolean isPreset = (boolean) getModel().getValue("ispreset");
        if (isPreset) {
            getView().setEnable(false, "flexpanelap");
        } else {
            getView().setEnable(true, "flexpanelap");
        }
    }
}
