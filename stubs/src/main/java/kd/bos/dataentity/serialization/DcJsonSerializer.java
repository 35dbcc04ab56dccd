// Stand-in for the host platform's class: an object of the binder's type read back from its JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import standin.Store;

public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public Object deserializeFromString(String text, Object refObject) {
        return Store.toObject(binder.getType(), JSON.parseObject(text));
    }
}
