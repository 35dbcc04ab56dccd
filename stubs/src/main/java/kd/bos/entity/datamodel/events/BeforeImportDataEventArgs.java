// Stand-in for the host platform's class: one imported row before it is written; plug-ins may change it or cancel it.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    private Object source;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    /** The row of the import whose model (the source) takes it. */
    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        this.source = source;
        this.sourceData = sourceData;
    }

    public Object getSource() {
        return source;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCancelMessage(Integer rowIndex, Integer colIndex, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
