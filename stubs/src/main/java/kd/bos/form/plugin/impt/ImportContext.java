// Stand-in for the host platform's class: what an import runs in (the form imported into).
package kd.bos.form.plugin.impt;

public class ImportContext {
    private final String billFormId;

    public ImportContext(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
