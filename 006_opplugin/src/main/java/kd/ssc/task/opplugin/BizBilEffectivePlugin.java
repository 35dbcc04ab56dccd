/*
 * Registers BizBillOrgValidator for the operation and adds the fields it reads, such as
 * bindbill_new, applycond and the sscbillorgpar entries, to the load list so they are present on
 * each bill when validation runs.
 */
package kd.ssc.task.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 *@description 业务单据生效插件，校验受委托组织
 */
public class BizBilEffectivePlugin extends AbstractOperationServicePlugIn {

    /**
     * onPreparePropertys:
     *@description    准备需要的业务字段
     *
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("ssccenter");
        fieldKeys.add("bindbill");
        fieldKeys.add("bindbill_new");
        fieldKeys.add("applycond");
        fieldKeys.add("sscbillorgpar");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new BizBillOrgValidator());
    }
}
