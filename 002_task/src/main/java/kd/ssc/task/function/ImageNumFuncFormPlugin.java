/*
 * Supplies the parameter form for an image-count function, whose only parameter is the bill's ID
 * property. That property defaults to "id", must be non-blank to pass checkSetting, and is written
 * bare into the expression, e.g. F(id).
 */
package kd.ssc.task.function;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.func.AbstractFuncParamPlugIn;

public class ImageNumFuncFormPlugin extends AbstractFuncParamPlugIn {
    private static final String CURRENT_BILL_ID = "currentbillid";

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue(CURRENT_BILL_ID, "id");
    }

    @Override
    public String getSetting() {
        String currentBillID = (String) getModel().getValue(CURRENT_BILL_ID);
        return String.format("%s(%s)", getFuncId(), currentBillID);
    }

    @Override
    public Boolean checkSetting(StringBuilder msgBuilder) {
        String currentBillID = (String) getModel().getValue(CURRENT_BILL_ID);
        boolean result = StringUtils.isNotBlank(currentBillID);
        if (!result) {
            // Reuses the attachment-count plugin's resource key, so both forms show the same
            // message text.
            String errMsg = ResManager.loadKDString("请填写本单“ID属性”。", "AttachmentsNumFuncFormPlugin_0", "ssc-task-formplugin", new Object[0]);
            msgBuilder.append(errMsg);
        }
        return result;
    }
}
