// Stand-in for the host platform's class: opens transactions on the stand-in's H2 database.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    /**
     * Here requiresNew joins any open transaction like required, so it commits or rolls back with
     * the outermost one. The host opens a separate transaction instead.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
