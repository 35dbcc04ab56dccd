// Stand-in for the host platform's class: the model of an open form, on a data object of the form's type.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(DynamicObject data, JSONObject properties) {
        super(data, properties);
    }
}
