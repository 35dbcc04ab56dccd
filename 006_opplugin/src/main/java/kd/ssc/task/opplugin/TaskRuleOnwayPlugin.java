/*
 * Operation plugin that requests the fields TaskRuleOnWayValidator reads, such as effective,
 * createtaskmodel, bindbill_new, applycond and sscbillorgpar, and registers that validator for the
 * operation.
 */
package kd.ssc.task.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * <p>在途规则校验插件。</p>
 */
public class TaskRuleOnwayPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields missing from this list may not be loaded for the operation, and the validator
        // reads each of these.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("ssccenter");
        fieldKeys.add("bindbill");
        fieldKeys.add("bindbill_new");
        fieldKeys.add("applycond");
        fieldKeys.add("sscbillorgpar");
        fieldKeys.add("effective");
        fieldKeys.add("createtaskmodel");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new TaskRuleOnWayValidator());
    }
}
