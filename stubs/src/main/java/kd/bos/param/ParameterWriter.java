// Stand-in for the host platform's class: writes a form's bill parameters; here recorded and kept in the store (bos_billparameter).
package kd.bos.param;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;
import standin.Trace;

public class ParameterWriter {
    public static void saveBillParameter(String formId, Map<String, Object> params) {
        Trace.record("saveBillParameter " + formId + " " + Host.show(params));
        DynamicObject row = new DynamicObject(Store.type("bos_billparameter"));
        row.set("formid", formId);
        row.set("params", Host.show(params));
        Store.save(row);
    }
}
