// Stand-in for the host platform's class: one imported row has been written into the form's model.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private final java.util.List<String> cancelMessages = new java.util.ArrayList<>();

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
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

    public java.util.List<String> getCancelMessages() {
        return cancelMessages;
    }
}
