// Stand-in for the host platform's class: the functions of a catalogue, made once, by name.
package kd.bos.entity.function;

import java.util.LinkedHashMap;
import java.util.Map;

public class FunctionManage {
    private final Map<String, Object> funcMap = new LinkedHashMap<>();

    public static FunctionManage get(FunctionTypes types) {
        FunctionManage manage = new FunctionManage();
        for (Object item : types.getFunctionTypes()) {
            String[] nameAndClass = (String[]) item;
            try {
                manage.funcMap.put(nameAndClass[0], Class.forName(nameAndClass[1]).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create function " + nameAndClass[1], e);
            }
        }
        return manage;
    }

    public Map<String, Object> getFuncMap() {
        return funcMap;
    }
}
