// Stand-in for the host platform's class: a transaction; the outermost one commits the H2 work at close, or rolls it back
// (and the data store's saves and deletes with it) once marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import standin.Store;

public class TXHandle implements AutoCloseable {
    private static int depth;
    private static boolean rollback;
    private static Object storeBefore;

    /** A new scenario starts with no transaction open. */
    public static void reset() {
        depth = 0;
        rollback = false;
    }

    TXHandle() {
        try {
            if (depth++ == 0) {
                rollback = false;
                storeBefore = Store.snapshot();
                DB.connection().setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (--depth > 0) {
            return;
        }
        try {
            Connection c = DB.connection();
            if (rollback) {
                c.rollback();
                Store.restore(storeBefore);
            } else {
                c.commit();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
