package io.zalvovex.helper;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLFeatureNotSupportedException;

/**
 * Test helper: a one-column ResultSet (a {@link Proxy}) over the given values, reporting a
 * column type that H2 cannot give. getObject(int, Class) is not supported, as on older drivers.
 */
final class FakeResultSet {

    private FakeResultSet() {
    }

    static ResultSet of(int jdbcType, String typeName, int precision, int scale, Object... values) {
        ResultSetMetaData metaData = (ResultSetMetaData) Proxy.newProxyInstance(
                FakeResultSet.class.getClassLoader(), new Class<?>[] {ResultSetMetaData.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getColumnCount": return 1;
                        case "getColumnType": return jdbcType;
                        case "getColumnTypeName": return typeName;
                        case "getPrecision": return precision;
                        case "getScale": return scale;
                        default: return "V";
                    }
                });
        int[] row = {-1};
        return (ResultSet) Proxy.newProxyInstance(
                FakeResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMetaData": return metaData;
                        case "getStatement": return null;
                        case "next": return ++row[0] < values.length;
                        case "isAfterLast": return row[0] >= values.length;
                        case "wasNull": return values[row[0]] == null;
                        case "getString": return values[row[0]] == null ? null : values[row[0]].toString();
                        case "getBigDecimal": return values[row[0]];
                        case "getObject":
                            if (args.length == 2) {
                                throw new SQLFeatureNotSupportedException();
                            }
                            return values[row[0]];
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
