// Stand-in for the host platform's class: an operation log entry whose name and description are multi-language texts.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
    private String opKey;

    public String getOpKey() {
        return opKey;
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        setOpName(opName.loadKDString());
    }

    /** The description in the signed-in language, its %n$s filled from the arguments. */
    public void setOpDesc(MultiLangEnumBridge opDesc, String... args) {
        setOpDescription(String.format(opDesc.loadKDString(), (Object[]) args));
    }
}
