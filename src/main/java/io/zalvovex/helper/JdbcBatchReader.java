/*
 * Reads rows from a JDBC ResultSet in batches of at most maxRows rows, in one of two shapes.
 * readBatch gives one boxed Object[] per row. readOptimizedBatch gives column-major arrays with
 * separate null flags. Both move the cursor with next() and call isExhausted to tell the caller
 * whether to ask again. The typed path maps each column's JDBC type to an array kind in three
 * separate switches (allocation, the read loop and truncateArray), which must agree or the array
 * casts fail. columnLabels and columnTypes return metadata with 0-based positions.
 */
package io.zalvovex.helper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Arrays;

public final class JdbcBatchReader {

    /**
     * Private, so the class is used only through its static methods.
     */
    private JdbcBatchReader() {
    }

    /**
     * Read up to maxRows rows from the ResultSet as plain rows of boxed values.
     *
     * @param resultSet The ResultSet to read from
     * @param maxRows The maximum number of rows to read
     * @return BatchReadResult with one Object[] per row (SQL NULL stays null)
     * @throws SQLException If a database access error occurs
     */
    public static BatchReadResult readBatch(ResultSet resultSet, int maxRows) throws SQLException {
        if (resultSet == null) {
            throw new IllegalArgumentException("resultSet must not be null");
        }
        if (maxRows <= 0) {
            throw new IllegalArgumentException("maxRows must be greater than zero");
        }

        // The column count is read once per batch, so every row array has the same width.
        int columnCount = resultSet.getMetaData().getColumnCount();
        // Sized for a full batch and trimmed by Arrays.copyOf below; for example, maxRows 100 with
        // 37 rows left gives a result of length 37.
        Object[][] rows = new Object[maxRows][];
        int rowCount = 0;
        // rowCount is checked before next(), so a full batch stops without advancing the cursor;
        // the other order would move past one row and lose it.
        while (rowCount < maxRows && resultSet.next()) {
            Object[] row = new Object[columnCount];
            for (int col = 1; col <= columnCount; col++) {
                // JDBC columns are 1-based and the array is 0-based; getObject yields null for SQL
                // NULL, so no separate null tracking is needed here.
                row[col - 1] = resultSet.getObject(col);
            }
            rows[rowCount++] = row;
        }

        boolean exhausted = isExhausted(resultSet, rowCount, maxRows);
        return new BatchReadResult(Arrays.copyOf(rows, rowCount), exhausted);
    }

    /**
     * Read up to maxRows rows from the ResultSet, storing primitives directly.
     *
     * <p>This method uses typed arrays based on JDBC column types to avoid
     * boxing overhead. For fixed-size types (boolean, integer, long, double),
     * primitive arrays are used. For other types, Object[] is used. In both
     * cases SQL NULLs are recorded in the per-column null flags.
     *
     * @param resultSet The ResultSet to read from
     * @param maxRows The maximum number of rows to read
     * @return OptimizedBatchReadResult with typed arrays
     * @throws SQLException If a database access error occurs
     */
    public static OptimizedBatchReadResult readOptimizedBatch(ResultSet resultSet, int maxRows)
            throws SQLException {
        if (resultSet == null) {
            throw new IllegalArgumentException("resultSet must not be null");
        }
        if (maxRows <= 0) {
            throw new IllegalArgumentException("maxRows must be greater than zero");
        }

        // Metadata is read once, and the column types are fixed before any row is read.
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();

        // Determine column types upfront
        int[] columnTypes = new int[columnCount];
        Object[] columns = new Object[columnCount];
        // Every column gets maxRows null flags up front; they are trimmed later along with the
        // values when the batch ends short.
        boolean[][] nulls = new boolean[columnCount][maxRows];

        for (int col = 1; col <= columnCount; col++) {
            int columnType = metaData.getColumnType(col);
            columnTypes[col - 1] = columnType;

            // Each JDBC type is mapped to its storage array. TINYINT and SMALLINT widen into
            // int[], FLOAT, REAL and DOUBLE go into double[], and any other type, such as DECIMAL,
            // dates and strings, is kept boxed in Object[].
            switch (columnType) {
                case Types.BOOLEAN:
                case Types.BIT:
                    columns[col - 1] = new boolean[maxRows];
                    break;
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    columns[col - 1] = new int[maxRows];
                    break;
                case Types.BIGINT:
                    columns[col - 1] = new long[maxRows];
                    break;
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    columns[col - 1] = new double[maxRows];
                    break;
                default:
                    columns[col - 1] = new Object[maxRows];
                    break;
            }
        }

        // Read rows
        int rowCount = 0;
        while (rowCount < maxRows && resultSet.next()) {
            for (int col = 1; col <= columnCount; col++) {
                int columnType = columnTypes[col - 1];
                Object columnArray = columns[col - 1];

                switch (columnType) {
                    case Types.BOOLEAN:
                    case Types.BIT: {
                        // getBoolean gives false for SQL NULL, so wasNull must be checked straight
                        // after this getter and before the next one. A NULL slot keeps its default
                        // value, and only the flag marks it.
                        boolean value = resultSet.getBoolean(col);
                        if (resultSet.wasNull()) {
                            nulls[col - 1][rowCount] = true;
                        } else {
                            ((boolean[]) columnArray)[rowCount] = value;
                        }
                        break;
                    }
                    case Types.TINYINT:
                    case Types.SMALLINT:
                    case Types.INTEGER: {
                        // getInt returns 0 for SQL NULL, so wasNull is the only way to tell a NULL
                        // from a real zero.
                        int value = resultSet.getInt(col);
                        if (resultSet.wasNull()) {
                            nulls[col - 1][rowCount] = true;
                        } else {
                            ((int[]) columnArray)[rowCount] = value;
                        }
                        break;
                    }
                    case Types.BIGINT: {
                        long value = resultSet.getLong(col);
                        if (resultSet.wasNull()) {
                            nulls[col - 1][rowCount] = true;
                        } else {
                            ((long[]) columnArray)[rowCount] = value;
                        }
                        break;
                    }
                    case Types.FLOAT:
                    case Types.REAL:
                    case Types.DOUBLE: {
                        double value = resultSet.getDouble(col);
                        if (resultSet.wasNull()) {
                            nulls[col - 1][rowCount] = true;
                        } else {
                            ((double[]) columnArray)[rowCount] = value;
                        }
                        break;
                    }
                    default: {
                        // For boxed columns a null return marks NULL directly, so wasNull is not
                        // needed.
                        Object value = resultSet.getObject(col);
                        if (value == null) {
                            nulls[col - 1][rowCount] = true;
                        } else {
                            ((Object[]) columnArray)[rowCount] = value;
                        }
                        break;
                    }
                }
            }
            // rowCount goes up only after every column of the row is stored, so it indexes both
            // the value arrays and the null flags for the current row.
            rowCount++;
        }

        // If we read fewer rows than expected, truncate arrays
        if (rowCount < maxRows) {
            for (int col = 0; col < columnCount; col++) {
                // For example, maxRows 500 with 120 rows read gives value and null arrays of
                // length 120 for each column.
                columns[col] = truncateArray(columns[col], rowCount, columnTypes[col]);
                boolean[] truncatedNulls = new boolean[rowCount];
                System.arraycopy(nulls[col], 0, truncatedNulls, 0, rowCount);
                nulls[col] = truncatedNulls;
            }
        }

        boolean exhausted = isExhausted(resultSet, rowCount, maxRows);
        return new OptimizedBatchReadResult(columns, nulls, rowCount, exhausted);
    }

    /**
     * Copies the first length elements into a new array of the same kind; columnType must be the
     * one used at allocation, so that the new array matches the type of the source.
     */
    private static Object truncateArray(Object array, int length, int columnType) {
        switch (columnType) {
            case Types.BOOLEAN:
            case Types.BIT: {
                boolean[] result = new boolean[length];
                System.arraycopy(array, 0, result, 0, length);
                return result;
            }
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER: {
                int[] result = new int[length];
                System.arraycopy(array, 0, result, 0, length);
                return result;
            }
            case Types.BIGINT: {
                long[] result = new long[length];
                System.arraycopy(array, 0, result, 0, length);
                return result;
            }
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE: {
                double[] result = new double[length];
                System.arraycopy(array, 0, result, 0, length);
                return result;
            }
            default: {
                Object[] result = new Object[length];
                System.arraycopy(array, 0, result, 0, length);
                return result;
            }
        }
    }

    /**
     * Uses getColumnLabel, which reflects any SQL alias, and returns the labels in column order,
     * with index 0 for column 1.
     */
    public static String[] columnLabels(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        String[] labels = new String[columnCount];
        for (int index = 1; index <= columnCount; index++) {
            labels[index - 1] = metaData.getColumnLabel(index);
        }
        return labels;
    }

    /**
     * Returns raw java.sql.Types codes, the same codes readOptimizedBatch switches on, so callers
     * can tell which array kind each column will use.
     */
    public static int[] columnTypes(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();
        int[] types = new int[columnCount];
        for (int index = 1; index <= columnCount; index++) {
            types[index - 1] = metaData.getColumnType(index);
        }
        return types;
    }

    /**
     * A short batch means next() returned false, so the set is done. A full batch asks
     * isAfterLast, which is false while the cursor sits on the last row read. For example, 100
     * rows with maxRows 100 gives exhausted false first, and then an empty batch whose 0 < 100
     * gives true.
     */
    private static boolean isExhausted(ResultSet resultSet, int rowCount, int maxRows)
            throws SQLException {
        if (rowCount < maxRows) {
            return true;
        }
        try {
            return resultSet.isAfterLast();
        } catch (SQLFeatureNotSupportedException ignored) {
            return false;
        }
    }
}
