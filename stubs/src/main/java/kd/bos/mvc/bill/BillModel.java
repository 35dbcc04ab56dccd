// Stand-in for the host platform's class: the model of a bill, on its data object; its primary key is the object's id.
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormDataModel;

public class BillModel extends FormDataModel {
    public BillModel(DynamicObject data, JSONObject properties) {
        super(data, properties);
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
