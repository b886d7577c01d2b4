/*
 * Checks the two plain-Java forms of JdbcBatchReader on one H2 query of three rows, the middle one
 * all NULL, read two rows at a time. readOptimizedBatch gives one typed array per column plus null
 * flags, and readBatch gives boxed rows. Column labels and JDBC types are read from the metadata
 * before any rows.
 */
package io.zalvovex.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class JdbcBatchReaderTest {

    /**
     * Five columns, one for each array kind checked below: int, long, double, boolean and object.
     */
    private static final String QUERY = "SELECT * FROM (VALUES"
            + " (1, CAST(10 AS BIGINT), CAST(1.5 AS DOUBLE PRECISION), TRUE, 'a'),"
            + " (NULL, NULL, NULL, NULL, NULL),"
            + " (3, CAST(30 AS BIGINT), CAST(3.5 AS DOUBLE PRECISION), FALSE, 'c')) AS T(I, L, D, B, S)";

    @Test
    void readOptimizedBatchFillsTypedColumnsAndNullFlags() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            ResultSet resultSet = connection.createStatement().executeQuery(QUERY);
            assertArrayEquals(new String[] {"I", "L", "D", "B", "S"}, JdbcBatchReader.columnLabels(resultSet));
            assertArrayEquals(new int[] {Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.BOOLEAN, Types.VARCHAR},
                    JdbcBatchReader.columnTypes(resultSet));

            OptimizedBatchReadResult first = JdbcBatchReader.readOptimizedBatch(resultSet, 2);
            assertEquals(2, first.getRowCount());
            assertFalse(first.isExhausted());
            Object[] columns = first.getColumns();
            // A NULL cell holds the type's default, 0 or false, in the primitive array, so only
            // the null flags mark it; strings keep a plain null.
            assertArrayEquals(new int[] {1, 0}, (int[]) columns[0]);
            assertArrayEquals(new long[] {10, 0}, (long[]) columns[1]);
            assertArrayEquals(new double[] {1.5, 0}, (double[]) columns[2]);
            assertArrayEquals(new boolean[] {true, false}, (boolean[]) columns[3]);
            assertArrayEquals(new Object[] {"a", null}, (Object[]) columns[4]);
            // Every column's flags match, since the second row is NULL in all five.
            for (boolean[] nulls : first.getNulls()) {
                assertArrayEquals(new boolean[] {false, true}, nulls);
            }

            OptimizedBatchReadResult last = JdbcBatchReader.readOptimizedBatch(resultSet, 2);
            assertEquals(1, last.getRowCount());
            assertTrue(last.isExhausted());
            // The last batch holds only row 3 and reports exhausted.
            assertArrayEquals(new int[] {3}, (int[]) last.getColumns()[0]);
            assertArrayEquals(new boolean[] {false}, (boolean[]) last.getColumns()[3]);
            assertArrayEquals(new Object[] {"c"}, (Object[]) last.getColumns()[4]);
            assertArrayEquals(new boolean[] {false}, last.getNulls()[4]);
        }
    }

    @Test
    void readBatchReturnsPlainRows() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            ResultSet resultSet = connection.createStatement().executeQuery(QUERY);
            BatchReadResult first = JdbcBatchReader.readBatch(resultSet, 2);
            assertFalse(first.isExhausted());
            // readBatch boxes values as Integer, Long, Double, Boolean and String, and SQL NULL
            // stays null.
            assertArrayEquals(new Object[][] {{1, 10L, 1.5, true, "a"}, {null, null, null, null, null}}, first.getRows());
            BatchReadResult last = JdbcBatchReader.readBatch(resultSet, 2);
            assertTrue(last.isExhausted());
            assertArrayEquals(new Object[][] {{3, 30L, 3.5, false, "c"}}, last.getRows());
        }
    }
}
