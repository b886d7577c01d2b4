package io.zalvovex.helper;

/**
 * Column-major batch. Index i of columns and of nulls describe the same column, each with rowCount
 * entries.
 */
public final class OptimizedBatchReadResult {
    /**
     * Columns stored as typed arrays.
     * For fixed-size types: primitive array (boolean[], int[], long[], double[])
     * For other types: Object[] (nulls also flagged separately)
     */
    private final Object[] columns;
    
    /** Null flags for each column, one per row */
    private final boolean[][] nulls;
    
    private final int rowCount;
    private final boolean exhausted;

    public OptimizedBatchReadResult(
            Object[] columns,
            boolean[][] nulls,
            int rowCount,
            boolean exhausted) {
        this.columns = columns;
        this.nulls = nulls;
        this.rowCount = rowCount;
        this.exhausted = exhausted;
    }

    public Object[] getColumns() {
        return columns;
    }

    /**
     * Check these flags, not the value arrays: a null row in a primitive column holds false, 0 or
     * 0.0.
     */
    public boolean[][] getNulls() {
        return nulls;
    }

    public int getRowCount() {
        return rowCount;
    }

    public boolean isExhausted() {
        return exhausted;
    }

    /**
     * columnIndex is 0-based. Each call scans every flag in the column.
     */
    public boolean hasNulls(int columnIndex) {
        boolean[] columnNulls = nulls[columnIndex];
        for (int i = 0; i < columnNulls.length; i++) {
            if (columnNulls[i]) {
                return true;
            }
        }
        return false;
    }
}
