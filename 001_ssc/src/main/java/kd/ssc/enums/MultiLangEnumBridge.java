package kd.ssc.enums;

/**
 * An enum item's display text with its resource key and project, loaded in the signed-in language on each call:
 * the platform's bridge under the name the enums of this package use.
 */
public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    /**
     * description is the default text. resourceID and systemType locate its translation, for
     * example "ssc-task-common".
     */
    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
