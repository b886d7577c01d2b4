/*
 * Checks that JdbcArrowReader turns JDBC result sets into Arrow IPC batches. Each test builds a
 * result set, either from a query on a fresh in-memory H2 database or from a FakeResultSet that
 * reports metadata H2 cannot give. It reads that set and decodes the bytes back with
 * ArrowStreamReader to compare Arrow types and values. decode is also used by
 * JdbcArrowStreamerTest; it turns one batch into a Decoded record of schema fields and row lists,
 * and readAll wraps a single 100-row read that must consume the whole set. The tests cover
 * batching, the mapping of each JDBC type, decimal rescaling, value-based typing of wide numerics,
 * interval and vector parsing, the CLOB size cap and argument checks.
 */
package io.zalvovex.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.PeriodDuration;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamReader;
import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.IntervalUnit;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.util.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class JdbcArrowReaderTest {

    /** A batch read back from its IPC bytes: the schema's fields and each row's values. */
    record Decoded(List<Field> fields, List<List<Object>> rows) {
        /**
         * Arrow type of the column's schema field, so tests can compare it by equals with an
         * expected ArrowType.
         */
        ArrowType type(int column) {
            return fields.get(column).getType();
        }

        /**
         * Collects one column's value from every row, in row order; a NULL cell stays a null
         * entry, which is why expected lists with nulls use Arrays.asList rather than List.of.
         */
        List<Object> column(int column) {
            List<Object> values = new ArrayList<>();
            rows.forEach(row -> values.add(row.get(column)));
            return values;
        }
    }

    /**
     * A new connection for each test, opened before and closed after it; an unnamed H2 mem URL
     * gives a database private to that connection, so no test sees another's state.
     */
    private Connection connection;

    @BeforeEach
    void openDatabase() throws SQLException {
        connection = DriverManager.getConnection("jdbc:h2:mem:");
    }

    @AfterEach
    void closeDatabase() throws SQLException {
        connection.close();
    }

    /**
     * The statement is not closed here; closing the connection in closeDatabase releases it along
     * with its result set.
     */
    private ResultSet query(String sql) throws SQLException {
        return connection.createStatement().executeQuery(sql);
    }

    /**
     * Reads the batch bytes only up to getIpcLength, since the array may be longer than the
     * written stream. Exactly one record batch is expected. Text cells become String so they equal
     * plain string literals, and every other cell keeps the object its vector returns.
     */
    static Decoded decode(ArrowBatchReadResult batch) throws Exception {
        try (BufferAllocator allocator = new RootAllocator();
             ArrowStreamReader reader = new ArrowStreamReader(
                     new ByteArrayInputStream(batch.getIpcBytes(), 0, batch.getIpcLength()), allocator)) {
            VectorSchemaRoot root = reader.getVectorSchemaRoot();
            assertTrue(reader.loadNextBatch());
            List<List<Object>> rows = new ArrayList<>();
            for (int row = 0; row < root.getRowCount(); row++) {
                List<Object> values = new ArrayList<>();
                for (int col = 0; col < root.getFieldVectors().size(); col++) {
                    Object value = root.getVector(col).getObject(row);
                    values.add(value instanceof Text ? value.toString() : value);
                }
                rows.add(values);
            }
            return new Decoded(root.getSchema().getFields(), rows);
        }
    }

    /**
     * Passes only if one read of up to 100 rows consumes the whole set; a longer set fails the
     * exhausted check instead of silently dropping rows.
     */
    private static Decoded readAll(ResultSet resultSet) throws Exception {
        ArrowBatchReadResult batch = JdbcArrowReader.readBatch(resultSet, 100);
        assertTrue(batch.isExhausted());
        return decode(batch);
    }

    @Test
    void readBatchReadsSeveralBatchesAsArrowIpc() throws Exception {
        // Five rows read two at a time give batches of 2, 2 and 1, and row 2 has a NULL name.
        ResultSet resultSet = query("SELECT CAST(X AS INT) ID, CASE WHEN X = 2 THEN NULL ELSE 'r' || X END NAME"
                + " FROM SYSTEM_RANGE(1, 5)");
        ArrowBatchReadResult first = JdbcArrowReader.readBatch(resultSet, 2);
        ArrowBatchReadResult second = JdbcArrowReader.readBatch(resultSet, 2);
        ArrowBatchReadResult last = JdbcArrowReader.readBatch(resultSet, 2);

        // Only the last, short batch reports exhausted.
        assertEquals(List.of(false, false, true), List.of(first.isExhausted(), second.isExhausted(), last.isExhausted()));
        assertEquals(List.of(2, 2, 1), List.of(first.getRowCount(), second.getRowCount(), last.getRowCount()));
        Decoded decoded = decode(first);
        assertEquals(List.of("ID", "NAME"), List.of(decoded.fields().get(0).getName(), decoded.fields().get(1).getName()));
        assertEquals(new ArrowType.Int(32, true), decoded.type(0));
        assertEquals(ArrowType.Utf8.INSTANCE, decoded.type(1));
        // Arrays.asList because the NULL name must be a null element, which List.of rejects.
        assertEquals(List.of(Arrays.asList(1, "r1"), Arrays.asList(2, null)), decoded.rows());
        assertEquals(List.of(List.of(3, "r3"), List.of(4, "r4")), decode(second).rows());
        assertEquals(List.of(List.of(5, "r5")), decode(last).rows());
    }

    @Test
    void mapsEachJdbcTypeToItsArrowType() throws Exception {
        // NUMERIC(5, 0) and NUMERIC(15, 0) are expected as Int32 and Int64, while NUMERIC(10, 2)
        // becomes a decimal of precision 31. TIMESTAMP(9) is the only nanosecond column, and the
        // zoned timestamp comes back as a UTC microsecond long rather than a LocalDateTime.
        Decoded decoded = readAll(query("SELECT CAST(5 AS NUMERIC(5, 0)), CAST(123456789012 AS NUMERIC(15, 0)),"
                + " CAST(1.5 AS NUMERIC(10, 2)), DATE '2024-01-02', CAST('12:34:56.789' AS TIME(6)),"
                + " CAST('2024-01-02 03:04:05.123456' AS TIMESTAMP(6)),"
                + " CAST('2024-01-02 03:04:05.5+02:00' AS TIMESTAMP(6) WITH TIME ZONE),"
                + " CAST('2024-01-02 03:04:05.123456789' AS TIMESTAMP(9)), UUID '12345678-1234-5678-9abc-123456789abc',"
                + " ARRAY[1, 2, NULL], X'0102', CAST('hello' AS CLOB), INTERVAL '3 04:05:06.789' DAY TO SECOND,"
                + " TRUE, CAST(1.5 AS REAL), CAST(2.5 AS DOUBLE PRECISION),"
                + " TIME WITH TIME ZONE '11:00:00+01:00'"));
        // Each entry holds the expected Arrow type and first-row value; null means only the type
        // is checked, and those bytes are compared below. 2024-01-02 is 54 × 365 + 13 leap days +
        // 1 = 19724 days after 1970-01-01. 12:34:56.789 is 45296.789 s = 45296789000 µs.
        // 03:04:05.5+02:00 is 01:04:05.5 UTC, 19724 × 86400 + 3845.5 = 1704157445.5 s. The
        // interval is 3 × 24 + 4 = 76 hours.
        Object[][] expected = {
            {new ArrowType.Int(32, true), 5},
            {new ArrowType.Int(64, true), 123456789012L},
            {new ArrowType.Decimal(31, 2, 128), new BigDecimal("1.50")},
            {new ArrowType.Date(DateUnit.DAY), 19724},
            {new ArrowType.Time(TimeUnit.MICROSECOND, 64), 45296789000L},
            {new ArrowType.Timestamp(TimeUnit.MICROSECOND, null), LocalDateTime.parse("2024-01-02T03:04:05.123456")},
            {new ArrowType.Timestamp(TimeUnit.MICROSECOND, "UTC"), 1704157445500000L},
            {new ArrowType.Timestamp(TimeUnit.NANOSECOND, null), LocalDateTime.parse("2024-01-02T03:04:05.123456789")},
            {new ArrowType.FixedSizeBinary(16), null},
            {ArrowType.List.INSTANCE, Arrays.asList(1, 2, null)},
            {ArrowType.Binary.INSTANCE, null},
            {ArrowType.Utf8.INSTANCE, "hello"},
            {new ArrowType.Duration(TimeUnit.MICROSECOND), Duration.parse("PT76H5M6.789S")},
            {ArrowType.Bool.INSTANCE, true},
            {new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE), 1.5f},
            {new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE), 2.5d},
            {ArrowType.Utf8.INSTANCE, "11:00:00+01"},
        };
        List<Object> row = decoded.rows().get(0);
        for (int col = 0; col < expected.length; col++) {
            assertEquals(expected[col][0], decoded.type(col), "type of column " + col);
            if (expected[col][1] != null) {
                assertEquals(expected[col][1], row.get(col), "value of column " + col);
            }
        }
        // byte[] values need assertArrayEquals, since array equals compares identity; the UUID's
        // 16 bytes are its hex digits in order.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78, 0x12, 0x34, 0x56, 0x78,
                (byte) 0x9a, (byte) 0xbc, 0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc}, (byte[]) row.get(8));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) row.get(10));
        // The list column's child field carries the element type, Int32 for this integer array.
        assertEquals(new ArrowType.Int(32, true), decoded.fields().get(9).getChildren().get(0).getType());
    }

    @Test
    void unsignedIntegerReportedAsIntegerKeepsItsRange() throws Exception {
        // MySQL reports INT UNSIGNED with the plain INTEGER type code.
        Decoded decoded = readAll(FakeResultSet.of(Types.INTEGER, "INT UNSIGNED", 10, 0, 3000000000L, null));
        // Only the type name tells this column is unsigned, since the type code is plain INTEGER.
        assertEquals(new ArrowType.Int(32, false), decoded.type(0));
        // The vector hands back a signed int, so 3000000000 reads as 3000000000 − 2^32 =
        // −1294967296, and Integer.toUnsignedLong restores it.
        assertEquals(3000000000L, Integer.toUnsignedLong((int) decoded.column(0).get(0)));
        assertNull(decoded.column(0).get(1));
    }

    @Test
    void temporalValueAfterANullColumnIsRead() throws Exception {
        // getObject(int, Class) fails here, and wasNull() still tells of the NULL column before.
        Timestamp timestamp = Timestamp.valueOf("2024-01-02 03:04:05");
        // Each case gives a JDBC type code, a scale and the value for the second column; both
        // scale 6 and scale 9 are covered for each timestamp type.
        Object[][] cases = {
            {Types.DATE, 0, Date.valueOf("2024-01-02")},
            {Types.TIME, 0, Time.valueOf("03:04:05")},
            {Types.TIMESTAMP, 6, timestamp},
            {Types.TIMESTAMP, 9, timestamp},
            {Types.TIMESTAMP_WITH_TIMEZONE, 6, timestamp},
            {Types.TIMESTAMP_WITH_TIMEZONE, 9, timestamp},
        };
        for (Object[] c : cases) {
            // Every column of the fake row shares the case's type, so column 0 is a NULL of the
            // same temporal type and is read first.
            List<Object> row = readAll(FakeResultSet.rows((int) c[0], "T", 0, (int) c[1], new Object[] {null, c[2]}))
                    .rows().get(0);
            assertNull(row.get(0));
            // The message names the type code and scale so a failing case can be told apart in the
            // loop.
            assertNotNull(row.get(1), "type " + c[0] + " scale " + c[1]);
        }
    }

    @Test
    void decimalsAreRescaledAndOverflowToNull() throws Exception {
        // The reported precision is 10 at scale 2, yet the expected Arrow type below has precision
        // 31.
        Decoded decoded = readAll(FakeResultSet.of(Types.DECIMAL, "DECIMAL", 10, 2,
                new BigDecimal("1.005"), new BigDecimal("7"), null,
                new BigDecimal("1e29"), new BigDecimal("1e35")));
        assertEquals(new ArrowType.Decimal(31, 2, 128), decoded.type(0));
        // Values are set to scale 2: 1.005 rounds to 1.01 and 7 becomes 7.00. 1e29 at scale 2
        // needs 30 + 2 = 32 digits and 1e35 needs more, both beyond 31, so they turn null like the
        // SQL NULL instead of failing.
        assertEquals(Arrays.asList(new BigDecimal("1.01"), new BigDecimal("7.00"), null, null, null), decoded.column(0));
    }

    @Test
    void numericsWithoutUsablePrecisionAreTypedFromTheirValues() throws Exception {
        // Precision 50 or 60 fits no fixed type, so each column is typed from its values. A holds
        // 1 and −2 and fits Int32. B's 10000000000 exceeds 2147483647, so Int64. C needs two
        // decimal places for 1.25, giving scale 2 though it declares 3. D's 40-digit value fits no
        // precision-31 decimal and falls back to text, as does the all-NULL column.
        Decoded decoded = readAll(query("SELECT CAST(A AS NUMERIC(50, 0)), CAST(B AS NUMERIC(50, 0)),"
                + " CAST(C AS NUMERIC(50, 3)), CAST(D AS NUMERIC(60, 0)), CAST(NULL AS NUMERIC(50, 0))"
                + " FROM (VALUES (1, 10000000000, 1.25, 1000000000000000000000000000000000000000),"
                + " (-2, NULL, 3, 7)) AS T(A, B, C, D)"));
        assertEquals(new ArrowType.Int(32, true), decoded.type(0));
        assertEquals(List.of(1, -2), decoded.column(0));
        assertEquals(new ArrowType.Int(64, true), decoded.type(1));
        assertEquals(Arrays.asList(10000000000L, null), decoded.column(1));
        assertEquals(new ArrowType.Decimal(31, 2, 128), decoded.type(2));
        assertEquals(List.of(new BigDecimal("1.25"), new BigDecimal("3.00")), decoded.column(2));
        assertEquals(ArrowType.Utf8.INSTANCE, decoded.type(3));
        assertEquals(List.of("1000000000000000000000000000000000000000", "7"), decoded.column(3));
        assertEquals(ArrowType.Utf8.INSTANCE, decoded.type(4));
        assertEquals(Arrays.asList(null, null), decoded.column(4));

        // The type is fixed from the first 1000 rows; a later value that does not fit is an error.
        ResultSet resultSet = query("SELECT CAST(CASE WHEN X = 1001 THEN 10000000000 ELSE X END AS NUMERIC(50, 0))"
                + " FROM SYSTEM_RANGE(1, 1001)");
        // One 2000-row read takes all 1001 rows, so the INT32 type chosen from the first 1000
        // meets row 1001's value within the same batch.
        SQLException error = assertThrows(SQLException.class, () -> JdbcArrowReader.readBatch(resultSet, 2000));
        assertTrue(error.getMessage().contains("10000000000 overflows the INT32 type"), error.getMessage());
    }

    @Test
    void intervalTextIsParsedIntoItsParts() throws Exception {
        // 04:05:06 in nanoseconds: (4 × 60 + 5) × 60 + 6 = 14706 s, times 10^9.
        long time = ((4 * 60 + 5) * 60 + 6) * 1_000_000_000L;
        // The verbose form and the ISO-8601 form of one interval must decode alike: 1 year 2 mons
        // gives 14 months, and the 3 days stay apart from the time part.
        Decoded postgres = readAll(FakeResultSet.of(Types.OTHER, "interval", 0, 0,
                "1 year 2 mons 3 days 04:05:06.5", "-1 days -00:00:01", "P1Y2M3DT4H5M6.5S", "-P1D",
                "100:00:00.1234567", "nonsense"));
        assertEquals(new ArrowType.Interval(IntervalUnit.MONTH_DAY_NANO), postgres.type(0));
        // A negative day with negative time keeps both negative, and -P1D is one negative day with
        // no time. 100:00:00.1234567 keeps six fractional digits, 123456000 ns, with hours past 24
        // staying in the time part. Text that does not parse becomes null.
        assertEquals(Arrays.asList(
                new PeriodDuration(Period.of(0, 14, 3), Duration.ofNanos(time + 500_000_000L)),
                new PeriodDuration(Period.of(0, 0, -1), Duration.ofSeconds(-1)),
                new PeriodDuration(Period.of(0, 14, 3), Duration.ofNanos(time + 500_000_000L)),
                new PeriodDuration(Period.of(0, 0, -1), Duration.ZERO),
                new PeriodDuration(Period.ZERO, Duration.ofHours(100).plusNanos(123_456_000L)),
                null), postgres.column(0));

        // With a DAY TO SECOND type name the column becomes a microsecond Duration. 3 04:05:06.789
        // is 76 h 5 m 6.789 s, the minus of -1 00:00:00.5 covers day and time together, and a
        // value without a day part is time alone.
        Decoded daySecond = readAll(FakeResultSet.of(Types.OTHER, "INTERVAL DAY TO SECOND", 0, 0,
                "3 04:05:06.789", "-1 00:00:00.5", "04:05:06"));
        assertEquals(new ArrowType.Duration(TimeUnit.MICROSECOND), daySecond.type(0));
        assertEquals(List.of(Duration.parse("PT76H5M6.789S"), Duration.parse("-PT24H0.5S"), Duration.ofNanos(time)),
                daySecond.column(0));

        // Type code −103 with a year-month name: 1-2 is 12 + 2 = 14 months, −1-6 is −(12 + 6) =
        // −18, and a lone 3 is read as years, 36 months.
        Decoded yearMonth = readAll(FakeResultSet.of(-103, "INTERVALYM", 0, 0, "1-2", "-1-6", "3"));
        assertEquals(List.of(new PeriodDuration(Period.ofMonths(14), Duration.ZERO),
                new PeriodDuration(Period.ofMonths(-18), Duration.ZERO),
                new PeriodDuration(Period.ofMonths(36), Duration.ZERO)), yearMonth.column(0));
    }

    @Test
    void vectorTextBecomesAListOfDoubles() throws Exception {
        // Bracketed, comma-separated numbers become a list of doubles, exponents included (2e3
        // gives 2000.0), and [] gives an empty list. Text that is not a bracketed list, or has a
        // non-number element, becomes null, as does the SQL NULL.
        Decoded decoded = readAll(FakeResultSet.of(Types.OTHER, "vector", 0, 0,
                "[0.5, -1, 2e3]", "not a vector", "[]", null, "[1,x]"));
        assertEquals(ArrowType.List.INSTANCE, decoded.type(0));
        assertEquals(Arrays.asList(List.of(0.5, -1.0, 2000.0), null, List.of(), null, null), decoded.column(0));

        // A full-text search column is text, not a vector.
        Decoded text = readAll(FakeResultSet.of(Types.OTHER, "tsvector", 0, 0, "'cat':1 'fat':2"));
        // The tsvector type name is not taken as vector, so its text passes through unchanged.
        assertEquals(ArrowType.Utf8.INSTANCE, text.type(0));
        assertEquals(List.of("'cat':1 'fat':2"), text.column(0));
    }

    @Test
    void clobOverTheCapFailsNamingTheSettingsThatRaiseIt() throws Exception {
        // The surefire configuration sets zalvovex.clob.max_chars=8.
        ResultSet resultSet = query("SELECT CAST('0123456789' AS CLOB)");
        // A 10-character CLOB against the cap of 8 set for the test run; batch size 1 suffices
        // since the only row fails.
        SQLException error = assertThrows(SQLException.class, () -> JdbcArrowReader.readBatch(resultSet, 1));
        assertEquals("CLOB value (10 chars) exceeds zalvovex.clob.max_chars=8. Raise the cap via"
                + " jvm_args=[\"-Dzalvovex.clob.max_chars=N\"], or set jvm_args=[\"-Dzalvovex.clob.truncate=true\"]"
                + " to truncate instead.", error.getMessage());
    }

    @Test
    void argumentsAreChecked() throws Exception {
        ResultSet resultSet = query("SELECT 1");
        // Each call matches the message at the same index below. A null result set and a batch
        // size below one are checked on every read method, and the two streamer constructors check
        // batch size and prefetch count.
        List<Executable> calls = List.of(
                () -> JdbcArrowReader.readBatch(null, 1),
                () -> JdbcArrowReader.readBatch(resultSet, 0),
                () -> JdbcBatchReader.readBatch(null, 1),
                () -> JdbcBatchReader.readBatch(resultSet, 0),
                () -> JdbcBatchReader.readOptimizedBatch(null, 1),
                () -> JdbcBatchReader.readOptimizedBatch(resultSet, 0),
                () -> new JdbcArrowStreamer(resultSet, 0),
                () -> new JdbcArrowStreamer(resultSet, 1, 0));
        List<String> messages = new ArrayList<>();
        for (Executable call : calls) {
            messages.add(assertThrows(IllegalArgumentException.class, call).getMessage());
        }
        assertEquals(List.of("resultSet must not be null", "maxRows must be greater than zero",
                "resultSet must not be null", "maxRows must be greater than zero",
                "resultSet must not be null", "maxRows must be greater than zero",
                "batchSize must be > 0", "prefetchCount must be >= 1"), messages);
    }
}
