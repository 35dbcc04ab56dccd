// Stand-in for the host platform's class: the import's log of rows that failed (recorded for Host to print).
package kd.bos.entity.plugin;

import standin.Trace;

public class ImportLogger {
    private Integer row;
    private String message;

    public ImportLogger log(Integer row, String message) {
        this.row = row;
        this.message = message;
        return this;
    }

    /** The row last logged fails with its message. */
    public ImportLogger fail() {
        Trace.record("import row " + row + " failed: " + message);
        return this;
    }
}
