// Stand-in for the host platform's class: one imported row has been written into the form's model.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs {
    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
