/*
 * Holds one batch of rows, each an Object[] of column values, together with a flag telling whether
 * the source has no more rows.
 */
package io.zalvovex.helper;

public final class BatchReadResult {
    private final Object[][] rows;
    private final boolean exhausted;

    public BatchReadResult(Object[][] rows, boolean exhausted) {
        this.rows = rows;
        this.exhausted = exhausted;
    }

    public Object[][] getRows() {
        return rows;
    }

    public boolean isExhausted() {
        return exhausted;
    }
}
