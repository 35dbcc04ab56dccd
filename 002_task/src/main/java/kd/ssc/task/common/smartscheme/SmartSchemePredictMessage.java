package kd.ssc.task.common.smartscheme;

import java.io.Serializable;
import java.util.List;

/**
 * Message on queue kd.ssc.task.ssc_smartscheme_queue: predict the risk of these history tasks, each
 * with the bill type at the same position.
 */
public class SmartSchemePredictMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This list runs parallel to billTypeKeys. The task at index i goes with the bill type at
     * index i, so both lists must keep the same length and order.
     */
    private List<Long> taskIds;

    private List<String> billTypeKeys;

    /**
     * Both lists are kept as passed. They must be serializable for the message to travel on the
     * queue.
     */
    public SmartSchemePredictMessage(List<Long> taskIds, List<String> billTypeKeys) {
        this.taskIds = taskIds;
        this.billTypeKeys = billTypeKeys;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public List<String> getBillTypeKeys() {
        return billTypeKeys;
    }

    @Override
    public String toString() {
        return "SmartSchemePredictMessage{taskIds=" + taskIds + ", billTypeKeys=" + billTypeKeys + "}";
    }
}
