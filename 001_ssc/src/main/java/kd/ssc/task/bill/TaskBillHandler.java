/*
 * Contract for bill-type specific handlers: packing a task's data into a map, validating a task,
 * and reading a business bill's opinion fields and company tax values.
 */
package kd.ssc.task.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public interface TaskBillHandler {


    public Map<String,Object> pack(DynamicObject task, boolean history);

    public void validate (DynamicObject task, boolean istes) ;


    public HashMap<String,Object> getOpinionField(String billId, String entityNumber);

    @SdkDeprecated
    public Map<String,String> getCompanyTax(String entityNumber,String billId) ;

}
