package io.zalvovex.helper;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Test helper: a ResultSet (a {@link Proxy}) over the given values, reporting a column type
 * that H2 cannot give. getObject(int, Class) is not supported, as on older drivers, and
 * wasNull() tells of the last value read, as on a real driver.
 */
final class FakeResultSet {

    /**
     * Static helpers only; no instances.
     */
    private FakeResultSet() {
    }

    /** One column, one value a row. */
    static ResultSet of(int jdbcType, String typeName, int precision, int scale, Object... values) {
        // Each value becomes a one-column row, so of(t, n, p, s, "a", null) yields two rows with
        // one value each.
        Object[][] rows = new Object[values.length][];
        for (int i = 0; i < values.length; i++) {
            rows[i] = new Object[] {values[i]};
        }
        return rows(jdbcType, typeName, precision, scale, rows);
    }

    /** As many columns as each row has values, all of the same type. */
    static ResultSet rows(int jdbcType, String typeName, int precision, int scale, Object[]... rows) {
        // Every column reports the same type, precision and scale. rows must hold at least one
        // row, since the column count comes from rows[0].
        ResultSetMetaData metaData = (ResultSetMetaData) Proxy.newProxyInstance(
                FakeResultSet.class.getClassLoader(), new Class<?>[] {ResultSetMetaData.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getColumnCount": return rows[0].length;
                        case "getColumnType": return jdbcType;
                        case "getColumnTypeName": return typeName;
                        case "getPrecision": return precision;
                        case "getScale": return scale;
                        // Column label and name calls get "V", so every column is named V.
                        default: return "V";
                    }
                });
        // The cursor starts before the first row, as on a real result set. The one-element arrays
        // let the handler change the cursor and the last value.
        int[] row = {-1};
        Object[] last = {null};
        return (ResultSet) Proxy.newProxyInstance(
                FakeResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, method, args) -> {
                    // Forces the code under test onto the one-argument getters, as on older
                    // drivers.
                    if (method.getName().equals("getObject") && args.length == 2) {
                        throw new SQLFeatureNotSupportedException();
                    }
                    // Any getter with arguments reads the 1-based column of the current row.
                    // next() must have been called first, or the row index is -1.
                    if (method.getName().startsWith("get") && args != null) {
                        last[0] = rows[row[0]][(int) args[0] - 1];
                    }
                    // No-argument calls such as wasNull() see the value of the last getter, not
                    // the current column.
                    Object value = last[0];
                    switch (method.getName()) {
                        case "getMetaData": return metaData;
                        case "getStatement": return null;
                        case "next": return ++row[0] < rows.length;
                        case "isAfterLast": return row[0] >= rows.length;
                        case "wasNull": return value == null;
                        case "getString": return value == null ? null : value.toString();
                        // A NULL reads as 0, as JDBC getLong does, so callers must check
                        // wasNull().
                        case "getLong": return value == null ? 0L : ((Number) value).longValue();
                        case "getBigDecimal":
                        case "getTimestamp":
                        case "getObject": return value;
                        // Any other call fails with the method name, so a test shows which call
                        // the reader made unexpectedly.
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
