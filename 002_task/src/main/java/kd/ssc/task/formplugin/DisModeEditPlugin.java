/*
 * When a new bill is created, a non-blank "sscId" show parameter from the caller is put into the
 * scenter field; otherwise that field keeps its default.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

import org.apache.commons.lang3.StringUtils;

public class DisModeEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String sscId = (String) this.getView().getFormShowParameter().getCustomParam("sscId");
        if (StringUtils.isNotBlank(sscId)) {
            this.getModel().setValue("scenter", sscId);
        }
    }
}
