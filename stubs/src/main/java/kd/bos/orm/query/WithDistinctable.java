// Stand-in for the host platform's class: whether a query returns distinct rows.
package kd.bos.orm.query;

public class WithDistinctable {
    private static final WithDistinctable DISTINCT = new WithDistinctable(true);
    private final boolean distinct;

    private WithDistinctable(boolean distinct) {
        this.distinct = distinct;
    }

    /** Distinct rows. */
    public static WithDistinctable get() {
        return DISTINCT;
    }

    public boolean isDistinct() {
        return distinct;
    }
}
