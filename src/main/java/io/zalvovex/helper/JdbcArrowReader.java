/*
 * Reads rows from a JDBC ResultSet in bounded batches and returns each batch as a complete Arrow
 * IPC stream held in a byte array. A BatchReader reads the column metadata once and asks
 * createWriter for one writer per column. Each writer owns an Arrow vector drawn from one JVM-wide
 * root allocator. On each readBatch call the writers are reset (from the second call on), rows are
 * pulled through their setValue methods, the vectors are finished and then serialized with an
 * ArrowStreamWriter, along with a flag saying whether the cursor is spent. Callers must close the
 * BatchReader after its last batch to release the vectors; the static readBatch constructs, reads
 * one batch and closes in a single step.
 */
package io.zalvovex.helper;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Logger;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.DurationVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.FixedSizeBinaryVector;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.IntervalMonthDayNanoVector;
import org.apache.arrow.vector.TimeMicroVector;
import org.apache.arrow.vector.TimeStampMicroTZVector;
import org.apache.arrow.vector.TimeStampMicroVector;
import org.apache.arrow.vector.TimeStampNanoTZVector;
import org.apache.arrow.vector.TimeStampNanoVector;
import org.apache.arrow.vector.UInt1Vector;
import org.apache.arrow.vector.UInt2Vector;
import org.apache.arrow.vector.UInt4Vector;
import org.apache.arrow.vector.UInt8Vector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;
import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.IntervalUnit;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * Converts JDBC result sets into Arrow IPC streams.
 *
 * The reader is driven in batches bounded by a row count, and each column writes straight
 * into an Arrow vector. Column metadata is read once per reader and the writers are reused
 * across its batches.
 */
public final class JdbcArrowReader {
    private static final Logger LOG = Logger.getLogger(JdbcArrowReader.class.getName());
    /**
     * 4 × 1024³ = 4 294 967 296 bytes (4 GiB), used when the system property is absent, empty or
     * not a valid long.
     */
    private static final long DEFAULT_ALLOCATOR_BYTES = 4L * 1024L * 1024L * 1024L;
    /**
     * One root allocator serves every reader and writer in the JVM, so its limit caps the Arrow
     * memory of all open readers together. It is built during class initialization, and LOG and
     * the default are declared above it, so both are ready when parseAllocatorCapacity runs its
     * warning path.
     */
    private static final BufferAllocator SHARED_ALLOCATOR = new RootAllocator(parseAllocatorCapacity());
    /**
     * Calendar is mutable, so each thread gets its own UTC instance; the zone-less nanosecond
     * timestamp writer passes it to getTimestamp so the driver builds the Timestamp in UTC rather
     * than in the JVM's default zone.
     */
    private static final ThreadLocal<Calendar> UTC_CALENDAR = ThreadLocal.withInitial(
            () -> Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    );

    /**
     * Reads the limit from the zalvovex.arrow.allocator.max_bytes system property, trimming
     * whitespace first: ' 1073741824 ' gives 1 GiB, while text such as '1g' logs a warning and
     * falls back to the 4 GiB default.
     */
    private static long parseAllocatorCapacity() {
        String raw = System.getProperty("zalvovex.arrow.allocator.max_bytes");
        if (raw == null || raw.isEmpty()) {
            return DEFAULT_ALLOCATOR_BYTES;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            LOG.warning("zalvovex.arrow.allocator.max_bytes is not a valid long: '"
                    + raw + "'. Using default " + DEFAULT_ALLOCATOR_BYTES + " bytes.");
            return DEFAULT_ALLOCATOR_BYTES;
        }
    }

    /**
     * Private constructor: the class is only used through its static entry point and nested types.
     */
    private JdbcArrowReader() {
    }

    /**
     * One-shot entry point: builds a BatchReader, reads a single batch of at most maxRows rows and
     * closes the reader's vectors before returning. The returned bytes outlive that close because
     * the batch has already been serialized into a byte array. Calling this again on the same
     * ResultSet continues from the cursor, but it re-reads the metadata and rebuilds every writer
     * and its buffers each time, which a reused BatchReader avoids.
     */
    public static ArrowBatchReadResult readBatch(ResultSet resultSet, int maxRows) throws Exception {
        if (resultSet == null) {
            throw new IllegalArgumentException("resultSet must not be null");
        }
        // Checked here as well as in BatchReader.readBatch so a bad count fails before any writer
        // or Arrow buffer is allocated.
        if (maxRows <= 0) {
            throw new IllegalArgumentException("maxRows must be greater than zero");
        }

        try (BatchReader reader = new BatchReader(resultSet)) {
            return reader.readBatch(maxRows);
        }
    }

    /**
     * Reusable reader for one result set: the constructor reads the metadata once and creates one
     * writer per column, and each readBatch call continues from the cursor's current position. The
     * vectors are reused from batch to batch, so the serialized bytes of each batch are its only
     * lasting output. Callers must close the reader to return the writers' buffers to the shared
     * allocator.
     */
    static final class BatchReader implements AutoCloseable {
        private final ResultSet resultSet;
        private final int columnCount;
        /**
         * Indexed from 0 while JDBC columns are 1-based: writer i handles column i + 1.
         */
        private final JdbcVectorWriter[] columnWriters;
        /**
         * Cleared by the first readBatch call; every later call resets all writers before filling,
         * because the constructor's replaceVector calls have only prepared buffers for one batch.
         */
        private boolean firstBatch = true; // allocateNew() already ran in the constructor

        BatchReader(ResultSet resultSet) throws SQLException {
            if (resultSet == null) {
                throw new IllegalArgumentException("resultSet must not be null");
            }
            this.resultSet = resultSet;
            // A failure here propagates before any writer exists, so no Arrow memory has been
            // taken yet.
            ResultSetMetaData metaData = resultSet.getMetaData();
            this.columnCount = metaData.getColumnCount();
            this.columnWriters = new JdbcVectorWriter[columnCount];
            // Decide once whether the source reports unreliable decimal scales,
            // then pass that decision to each column's writer.
            boolean unreliableDecimalScale = isDecimalScaleUnreliable(resultSet);
            // Stays false if createWriter throws, which makes the finally block close the writers
            // built so far; close skips the null slots of columns the loop has not reached.
            boolean constructed = false;
            try {
                for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
                    columnWriters[columnIndex - 1] = createWriter(
                            metaData, SHARED_ALLOCATOR, columnIndex, unreliableDecimalScale);
                }
                constructed = true;
            } finally {
                if (!constructed) {
                    // If any writer constructor throws mid-loop, close the writers already
                    // allocated so their Arrow buffers are returned to the allocator.
                    close();
                }
            }
        }

        /**
         * Fills up to maxRows rows from the current cursor position into the column vectors, then
         * serializes them as one self-contained Arrow IPC stream: schema message, one record batch
         * and end marker. firstBatch is cleared before any row is read, so if a writer throws
         * midway the next call still resets the half-filled vectors before reusing them.
         */
        ArrowBatchReadResult readBatch(int maxRows) throws Exception {
            if (maxRows <= 0) {
                throw new IllegalArgumentException("maxRows must be greater than zero");
            }

            // Vectors are already allocated: the constructor allocates for the first batch,
            // and every later batch starts by resetting the previous buffers.
            if (firstBatch) {
                firstBatch = false;
            } else {
                // Every writer is reset, including ones whose vector finish replaced in the
                // previous batch, so each column starts again at slot 0.
                for (JdbcVectorWriter writer : columnWriters) {
                    writer.reset();
                }
            }

            int rowCount = 0;
            // The row-count test runs before next() so the cursor is never moved onto a row this
            // batch cannot take; in the reverse order the (maxRows + 1)-th row would be consumed
            // and lost. Example: maxRows 2 over five rows reads rows 1 and 2, and the next call
            // starts at row 3.
            while (rowCount < maxRows && resultSet.next()) {
                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    // Each writer gets the same 0-based vector slot rowCount and its own 1-based
                    // JDBC column, and the columns of a row are read left to right.
                    columnWriters[columnIndex].setValue(rowCount, resultSet, columnIndex + 1);
                }
                rowCount++;
            }
            // Computed before the empty-batch return so a call that finds no rows still reports
            // whether the cursor is spent; with rowCount 0 and maxRows at least 1 it is always
            // true.
            boolean exhausted = isExhausted(resultSet, rowCount, maxRows);
            if (rowCount == 0) {
                // No rows: the three-argument result is returned and the vectors are left
                // unfinished, since nothing is serialized.
                return new ArrowBatchReadResult(new byte[0], 0, exhausted);
            }

            List<Field> fields = new ArrayList<>(columnCount);
            List<FieldVector> vectors = new ArrayList<>(columnCount);
            long vectorBufferSize = 0;
            for (JdbcVectorWriter columnWriter : columnWriters) {
                // finish() may replace the vector, so read field, vector and size afterwards.
                columnWriter.finish(rowCount);
                fields.add(columnWriter.getField());
                FieldVector v = columnWriter.getVector();
                vectors.add(v);
                // The summed buffer sizes of this batch's vectors feed the stream's initial
                // capacity computed below.
                vectorBufferSize += v.getBufferSize();
            }

            // Initial capacity estimate: vector buffers plus per-column and fixed IPC
            // overhead, clamped between 8 KB and just under Integer.MAX_VALUE. The stream
            // still grows as needed, so this only affects the first allocation.
            int outLength = (int) Math.max(8192L,
                    Math.min(vectorBufferSize + 1024L + 128L * columnCount, 2147483583L));
            // Example: three columns holding 2 000 bytes of buffers give 2 000 + 1 024 + 3 × 128 =
            // 3 408, which the 8 KB floor raises to 8 192. The cap 2 147 483 583 is
            // Integer.MAX_VALUE − 64, so the int cast cannot overflow.
            ExposedByteArrayOutputStream out = new ExposedByteArrayOutputStream(outLength);

            // The root is not closed: its vectors belong to the writers and are reused.
            VectorSchemaRoot root = new VectorSchemaRoot(fields, vectors, rowCount);
            // No dictionary provider is passed, so every column is written without dictionary
            // encoding. start, writeBatch and end must run in that order to emit the schema, the
            // single record batch and the end marker. Closing the writer also closes the
            // ByteArrayOutputStream, which has no effect on its buffer or size.
            try (ArrowStreamWriter writer = new ArrowStreamWriter(root, null, out)) {
                writer.start();
                writer.writeBatch();
                writer.end();
            }
            // The raw buffer is usually longer than the stream; only the first out.size() bytes
            // are valid, which is why that size travels with it alongside the row count and
            // exhausted flag.
            return new ArrowBatchReadResult(out.rawBuf(), out.size(), rowCount, exhausted);
        }

        @Override
        public void close() {
            for (JdbcVectorWriter writer : columnWriters) {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception ignored) {
                        // Best-effort: keep closing the rest.
                    }
                }
            }
        }
    }

    /**
     * Whether the decimal scale reported for this result set should not be trusted.
     *
     * True when the database product name contains {@code "HDB"} (SAP HANA); decimal
     * columns are then typed from their values instead of from the reported metadata.
     */
    private static boolean isDecimalScaleUnreliable(ResultSet resultSet) {
        // Any step yielding null, such as a result set with no owning Statement, keeps the
        // metadata-based mapping. The statement and connection are only read here, never closed.
        try {
            Statement statement = resultSet.getStatement();
            if (statement == null) {
                return false;
            }
            Connection connection = statement.getConnection();
            if (connection == null) {
                return false;
            }
            String product = connection.getMetaData().getDatabaseProductName();
            // Upper-casing makes the test case-insensitive, and contains matches the marker
            // anywhere in the reported product name.
            return product != null && product.toUpperCase().contains("HDB");
        } catch (SQLException ignored) {
            // Connection metadata unavailable: keep the metadata-based mapping.
            return false;
        }
    }

    /**
     * Chooses one writer per column from the JDBC type code, the driver's type name and, for
     * numbers and timestamps, the reported precision and scale. The checks run top to bottom and
     * the first match wins, so their order matters: name-based tests for unsigned, time-zone, UUID
     * and interval types come before the generic code tests that would otherwise claim those
     * columns. Anything unmatched, including CHAR and VARCHAR, ends in the text writer.
     */
    private static JdbcVectorWriter createWriter(ResultSetMetaData metaData,
                                                 BufferAllocator allocator,
                                                 int columnIndex,
                                                 boolean unreliableDecimalScale) throws SQLException {
        // The label (the AS alias when there is one) is preferred; the plain column name is used
        // when a driver returns a null or blank label. The chosen text names both the Arrow field
        // and the vector.
        String label = metaData.getColumnLabel(columnIndex);
        if (label == null || label.isBlank()) {
            label = metaData.getColumnName(columnIndex);
        }
        int jdbcType = metaData.getColumnType(columnIndex);
        String typeName = metaData.getColumnTypeName(columnIndex);
        // BIT shares the boolean vector with BOOLEAN, so any BIT column is read through
        // getBoolean, one true/false value per row.
        if (jdbcType == Types.BIT || jdbcType == Types.BOOLEAN) {
            return new BitJdbcVectorWriter(label, allocator);
        }
        // Unsigned Arrow ints (UInt1/2/4/8) so the IPC schema preserves signedness;
        // drivers may report them with the signed type codes.
        if (isUInt8Type(typeName))  return new UInt1JdbcVectorWriter(label, allocator);
        if (isUInt16Type(typeName)) return new UInt2JdbcVectorWriter(label, allocator);
        if (isUInt32Type(typeName)) return new UInt4JdbcVectorWriter(label, allocator);
        if (isUInt64Type(typeName)) return new UInt8JdbcVectorWriter(label, allocator);
        // TINYINT and SMALLINT widen into the same 32-bit vector as INTEGER, so the Arrow schema
        // does not record the narrower source width.
        if (jdbcType == Types.TINYINT
                || jdbcType == Types.SMALLINT
                || jdbcType == Types.INTEGER) {
            return new IntJdbcVectorWriter(label, allocator);
        }
        if (jdbcType == Types.BIGINT) {
            // Example: a BIGINT reported with precision 20 takes the adaptive writer; precision 19
            // or less, including a reported 0, uses a plain 64-bit vector.
            if (metaData.getPrecision(columnIndex) > 19) {
                // A declared precision above 19 may exceed the int64 range:
                // infer INT32 / INT64 / DECIMAL128 / VARCHAR from the values.
                return new AdaptiveNumericJdbcVectorWriter(label, allocator);
            }
            return new BigIntJdbcVectorWriter(label, allocator);
        }
        if (jdbcType == Types.REAL) {
            return new Float4JdbcVectorWriter(label, allocator);
        }
        // JDBC FLOAT is double precision, so it joins DOUBLE in the 64-bit vector while only REAL
        // gets 32 bits.
        if (jdbcType == Types.FLOAT || jdbcType == Types.DOUBLE) {
            return new Float8JdbcVectorWriter(label, allocator);
        }
        if (jdbcType == Types.NUMERIC || jdbcType == Types.DECIMAL) {
            // A reported precision of 0 skips both the integer and the decimal128 branches below
            // and reaches the adaptive writer at the end of this block.
            int precision = metaData.getPrecision(columnIndex);
            int scale = metaData.getScale(columnIndex);
            // The reported scale can't be trusted: infer the Arrow type from the values.
            if (unreliableDecimalScale) {
                return new AdaptiveNumericJdbcVectorWriter(label, allocator);
            }

            // Columns declared with scale 0 get the smallest Arrow integer type that fits.
            if (scale == 0 && precision > 0) {
                // Example: NUMERIC(5,0) becomes a 32-bit int, NUMERIC(15,0) a 64-bit int, and
                // NUMERIC(25,0) falls through to decimal128 below. Nine and eighteen digits are
                // the widest counts that always fit int and long, which the writers read with
                // getInt and getLong.
                if (precision <= 9) {
                    return new IntJdbcVectorWriter(label, allocator);
                }
                if (precision <= 18) {
                    return new BigIntJdbcVectorWriter(label, allocator);
                }
            }
            // decimal128 requires 1 <= precision <= 38 and 0 <= scale <= precision.
            // The Arrow precision is widened to leave room for at least 29 integer
            // digits, capped at 38.
            if (precision > 0 && precision <= DecimalVector.MAX_PRECISION
                    && scale >= 0 && scale <= precision) {
                // Example: NUMERIC(10,2) becomes DECIMAL(31,2), since 2 + 29 = 31 exceeds 10;
                // NUMERIC(38,20) asks for 49 and is capped at DECIMAL(38,20), leaving 18 integer
                // digits.
                int effectivePrecision = Math.min(Math.max(precision, scale + 29), DecimalVector.MAX_PRECISION);
                return new DecimalJdbcVectorWriter(
                        label, allocator, effectivePrecision, scale);
            }
            // Only a precision above 38 is logged; a zero precision, or a negative or too large
            // scale, reaches the adaptive writer without a warning.
            if (precision > DecimalVector.MAX_PRECISION) {
                LOG.warning("Column '" + label + "' has precision "
                        + precision + " which exceeds Arrow "
                        + "DecimalVector.MAX_PRECISION (38). "
                        + "Falling back to string-based numeric "
                        + "representation.");
            }
            // Precision or scale unusable for decimal128: infer the type from the values.
            return new AdaptiveNumericJdbcVectorWriter(label, allocator);
        }
        // Matching the name as well lets a column reported under another code but named date, in
        // any case, still use the day vector.
        if (isDateType(jdbcType, typeName)) {
            return new DateJdbcVectorWriter(label, allocator);
        }
        // TIME WITH TIME ZONE is passed through as text.
        if (isTimeWithTimezoneType(jdbcType, typeName)) {
            return new VarCharJdbcVectorWriter(label, allocator);
        }
        // Reached only after the time-zone test, so plain TIME columns get a microsecond time of
        // day; the writer truncates finer fractions.
        if (jdbcType == Types.TIME) {
            return new TimeMicroJdbcVectorWriter(label, allocator);
        }
        // The name test also catches columns that report the plain TIMESTAMP code with a
        // zone-aware type name, which is why this branch comes before the TIMESTAMP code test.
        // Both writers get the zone string UTC, because they store instants as UTC epoch counts.
        if (isTimestampWithTimezoneType(jdbcType, typeName)) {
            boolean nanos = timestampNeedsNanos(metaData, columnIndex, typeName);
            return nanos
                    ? new TimeStampNanoTZJdbcVectorWriter(label, allocator, "UTC")
                    : new TimeStampMicroTZJdbcVectorWriter(label, allocator, "UTC");
        }
        if (jdbcType == Types.TIMESTAMP) {
            // Same unit rule as the zone-aware branch: nanoseconds only when the type name demands
            // it or the reported scale (fraction digits) exceeds 6.
            boolean nanos = timestampNeedsNanos(metaData, columnIndex, typeName);
            return nanos
                    ? new TimeStampNanoJdbcVectorWriter(label, allocator)
                    : new TimeStampMicroJdbcVectorWriter(label, allocator);
        }
        if (jdbcType == Types.ARRAY) {
            return new ArrayJdbcVectorWriter(label, allocator);
        }
        // UUID detection needs both a listed type code and the name uuid or uniqueidentifier, and
        // it sits before the binary and text branches those codes would otherwise take.
        if (isUuidType(jdbcType, typeName)) {
            return new UuidJdbcVectorWriter(label, allocator);
        }
        if (isIntervalDaySecondType(jdbcType, typeName)) {
            return new DurationMicroJdbcVectorWriter(label, allocator);
        }
        // This test reads only the type name, so any column named interval reaches the
        // month-day-nano writer whatever its code.
        if (isPgIntervalType(jdbcType, typeName)) {
            return new IntervalMonthDayNanoJdbcVectorWriter(label, allocator);
        }
        if (isOracleIntervalYearMonthType(jdbcType, typeName)) {
            return new OracleIntervalYMJdbcVectorWriter(label, allocator);
        }
        if (jdbcType == Types.BINARY
                || jdbcType == Types.VARBINARY
                || jdbcType == Types.LONGVARBINARY
                || jdbcType == Types.BLOB) {
            // BLOB joins the byte-array types and is read through getBytes, so each value is
            // loaded whole into memory.
            return new VarBinaryJdbcVectorWriter(label, allocator);
        }
        if (jdbcType == Types.CLOB) {
            return new ClobJdbcVectorWriter(label, allocator);
        }
        if (jdbcType == Types.SQLXML) {
            return new SqlxmlJdbcVectorWriter(label, allocator);
        }
        if (jdbcType == Types.ROWID) {
            return new RowIdJdbcVectorWriter(label, allocator);
        }
        if (jdbcType == Types.NCHAR
                || jdbcType == Types.NVARCHAR
                || jdbcType == Types.LONGNVARCHAR
                || jdbcType == Types.NCLOB) {
            // NCLOB uses the NString path rather than the chunked CLOB reader, so it is fetched in
            // one call and is not subject to the CLOB length cap.
            return new NVarCharJdbcVectorWriter(label, allocator);
        }
        // Checked after every other specific branch, so a column named vector whose code matched
        // an earlier branch, such as a binary code, never reaches it.
        if (isVectorType(jdbcType, typeName)) {
            return new VectorJdbcVectorWriter(label, allocator);
        }
        // Fallback for CHAR, VARCHAR, LONGVARCHAR and every code not matched above: each value
        // goes through getString.
        return new VarCharJdbcVectorWriter(label, allocator);
    }

    /**
     * Example: 'vector', 'HALFVEC' and ' float_vector ' match after trimming and lower-casing,
     * while 'tsvector' is excluded although it ends in 'vector'. The type code is not consulted.
     */
    private static boolean isVectorType(int jdbcType, String typeName) {
        if (typeName == null) {
            return false;
        }
        String normalized = typeName.trim().toLowerCase();
        return normalized.equals("vector")
                || normalized.equals("halfvec")
                || (normalized.endsWith("vector") && !normalized.equals("tsvector"));
    }

    /**
     * The name comparison is exact after trimming and lower-casing, so a name such as 'uuid[]'
     * does not match.
     */
    private static boolean isUuidType(int jdbcType, String typeName) {
        if (typeName == null) {
            return false;
        }
        String normalized = typeName.trim().toLowerCase();
        return (jdbcType == Types.OTHER
                || jdbcType == Types.JAVA_OBJECT
                || jdbcType == Types.BINARY
                || jdbcType == Types.VARBINARY
                || jdbcType == Types.CHAR
                || jdbcType == Types.VARCHAR)
                && (normalized.equals("uuid") || normalized.equals("uniqueidentifier"));
    }

    /**
     * Any name containing 'with time zone', 'timestamptz' or 'datetimeoffset' counts, in any case.
     * 'time with time zone' would match too, which is why createWriter runs isTimeWithTimezoneType
     * first.
     */
    private static boolean isTimestampWithTimezoneType(int jdbcType, String typeName) {
        if (jdbcType == Types.TIMESTAMP_WITH_TIMEZONE) {
            return true;
        }
        if (typeName == null) {
            return false;
        }
        String normalized = typeName.trim().toLowerCase();
        return normalized.contains("with time zone")
                || normalized.contains("timestamptz")
                || normalized.contains("datetimeoffset");
    }

    /**
     * Substring tests, so any longer type name containing 'timetz' or 'time with time zone'
     * matches as well.
     */
    private static boolean isTimeWithTimezoneType(int jdbcType, String typeName) {
        if (jdbcType == Types.TIME_WITH_TIMEZONE) {
            return true;
        }
        if (typeName == null) {
            return false;
        }
        String normalized = typeName.trim().toLowerCase();
        return normalized.contains("time with time zone")
                || normalized.contains("timetz");
    }

    private static boolean isDateType(int jdbcType, String typeName) {
        if (jdbcType == Types.DATE) {
            return true;
        }
        if (typeName == null) {
            return false;
        }
        return typeName.trim().equalsIgnoreCase("date");
    }

    /**
     * The numeric code is tested before the name, so a column with that code matches even when the
     * driver reports a null type name.
     */
    private static boolean isIntervalDaySecondType(int jdbcType, String typeName) {
        // Vendor type code for INTERVAL DAY TO SECOND.
        if (jdbcType == -104) {
            return true;
        }
        if (typeName == null) {
            return false;
        }
        String normalized = typeName.trim().toLowerCase();
        return normalized.equals("intervalds") || normalized.equals("interval day to second");
    }

    /**
     * jdbcType is ignored: the decision rests only on the trimmed name equalling 'interval' in any
     * case, so qualified names such as 'interval day to second' do not match here.
     */
    private static boolean isPgIntervalType(int jdbcType, String typeName) {
        if (typeName == null) {
            return false;
        }
        return typeName.trim().equalsIgnoreCase("interval");
    }

    private static boolean isOracleIntervalYearMonthType(int jdbcType, String typeName) {
        // Vendor type code for INTERVAL YEAR TO MONTH.
        if (jdbcType == -103) {
            return true;
        }
        if (typeName == null) {
            return false;
        }
        String normalized = typeName.trim().toLowerCase();
        return normalized.equals("intervalym") || normalized.equals("interval year to month");
    }

    /**
     * Example: a timestamp column reporting scale 9 gets nanoseconds, while scale 6 or 3 gets
     * microseconds; if getScale throws, microseconds are used.
     */
    private static boolean timestampNeedsNanos(ResultSetMetaData metaData, int columnIndex, String typeName) {
        if (isNanoPrecisionTimestampType(typeName)) {
            return true;
        }
        try {
            return metaData.getScale(columnIndex) > 6;
        } catch (SQLException ignored) {
            return false;
        }
    }

    /**
     * Traces: 'datetime64' gives true; 'datetime64(3)' parses 3 and gives false; 'datetime64(9,
     * UTC)' stops the digits at the comma and gives true; 'datetime64()' or an unclosed
     * 'datetime64(3' leaves end ≤ start and gives true. Non-numeric text inside also gives true,
     * so any unreadable precision counts as nanoseconds.
     */
    private static boolean isNanoPrecisionTimestampType(String typeName) {
        if (typeName == null) {
            return false;
        }
        String normalized = typeName.trim().toLowerCase();
        if (normalized.equals("datetime64")) {
            return true;
        }
        if (!normalized.startsWith("datetime64(")) {
            return false;
        }
        int start = "datetime64(".length();
        int comma = normalized.indexOf(',', start);
        int close = normalized.indexOf(')', start);
        int end = comma != -1 && (close == -1 || comma < close) ? comma : close;
        if (end <= start) {
            return true;
        }
        try {
            return Integer.parseInt(normalized.substring(start, end).trim()) > 6;
        } catch (NumberFormatException ignored) {
            return true;
        }
    }

    /**
     * Exact match after trimming and lower-casing, so a name carrying a display width, such as
     * 'int(10) unsigned', does not match.
     */
    private static boolean isUInt32Type(String typeName) {
        if (typeName == null) return false;
        String n = typeName.trim().toLowerCase();
        return n.equals("uint32") || n.equals("int unsigned") || n.equals("integer unsigned");
    }

    private static boolean isUInt8Type(String typeName) {
        if (typeName == null) return false;
        return typeName.trim().equalsIgnoreCase("uint8");
    }

    private static boolean isUInt16Type(String typeName) {
        if (typeName == null) return false;
        return typeName.trim().equalsIgnoreCase("uint16");
    }

    private static boolean isUInt64Type(String typeName) {
        if (typeName == null) return false;
        String n = typeName.trim().toLowerCase();
        return n.equals("uint64") || n.equals("bigint unsigned");
    }

    /**
     * Base of every column writer: it holds one top-level Arrow vector at a time and frees it on
     * close or replacement. Per batch the caller runs setValue for rows 0..n−1, then finish(n),
     * then getField and getVector for serialization; reset readies the same buffers for the next
     * batch. Most subclasses cache the typed vector in a field initializer, which runs after this
     * constructor, so getVector() is already set; a subclass that swaps vectors must read
     * getVector() instead of such a cache.
     */
    private abstract static class JdbcVectorWriter implements AutoCloseable {
        private final String label;
        // Used when the vector reports no field of its own.
        private Field placeholderField;
        private FieldVector vector;

        protected JdbcVectorWriter(String label, FieldVector vector, ArrowType placeholderType) {
            this.label = label;
            // replaceVector also allocates, so every writer leaves its constructor with buffers
            // ready for the first batch.
            replaceVector(vector, placeholderType);
        }

        protected final String getLabel() {
            return label;
        }

        /**
         * Closing the previous vector first returns its buffers to the allocator; passing the
         * current vector again skips the close but still allocates anew. The placeholder field
         * carries the writer's label and the given type, and getField uses it only when the vector
         * reports no field.
         */
        protected final void replaceVector(FieldVector newVector, ArrowType placeholderType) {
            if (vector != null && vector != newVector) {
                vector.close();
            }
            this.vector = newVector;
            Field actual = newVector.getField();
            this.placeholderField = actual == null
                    ? new Field(label, FieldType.nullable(placeholderType), null)
                    : actual;
            newVector.allocateNew();
        }

        public Field getField() {
            Field f = vector.getField();
            return f != null ? f : placeholderField;
        }

        public FieldVector getVector() {
            return vector;
        }

        /**
         * Must run after the last setValue of a batch and before the vector is serialized, since
         * the IPC writer emits exactly rowCount slots.
         */
        public void finish(int rowCount) throws SQLException {
            vector.setValueCount(rowCount);
        }

        /**
         * Arrow's reset clears contents and the value count but keeps the allocated capacity, so
         * steady batch sizes avoid reallocation.
         */
        public void reset() {
            vector.reset();
        }

        @Override
        public void close() {
            if (vector != null) {
                vector.close();
            }
        }

        /**
         * Writes the value of 1-based JDBC column columnIndex of the current row into slot index,
         * as a value or a null; an SQLException aborts the whole batch.
         */
        public abstract void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException;
    }

    private static final class BitJdbcVectorWriter extends JdbcVectorWriter {
        /**
         * Cached typed view of the base vector, valid because this writer never swaps it.
         */
        private final BitVector vector = (BitVector) getVector();

        private BitJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new BitVector(label, allocator), ArrowType.Bool.INSTANCE);
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            // getBoolean returns false for SQL NULL, so wasNull, asked right after that getter, is
            // what tells a null from false; the integer and float writers below follow the same
            // pattern.
            boolean value = resultSet.getBoolean(columnIndex);
            if (resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            vector.setSafe(index, value ? 1 : 0);
        }
    }

    private static final class IntJdbcVectorWriter extends JdbcVectorWriter {
        private final IntVector vector = (IntVector) getVector();

        private IntJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new IntVector(label, allocator), new ArrowType.Int(32, true));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            // Also serves SMALLINT, TINYINT and NUMERIC columns with scale 0 and precision up to
            // 9, all read through getInt, which returns 0 for SQL NULL.
            int value = resultSet.getInt(columnIndex);
            if (resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            vector.setSafe(index, value);
        }
    }

    private static final class BigIntJdbcVectorWriter extends JdbcVectorWriter {
        private final BigIntVector vector = (BigIntVector) getVector();

        private BigIntJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new BigIntVector(label, allocator), new ArrowType.Int(64, true));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            // Also serves NUMERIC columns with scale 0 and precision 10 to 18.
            long value = resultSet.getLong(columnIndex);
            if (resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            vector.setSafe(index, value);
        }
    }

    private static final class Float4JdbcVectorWriter extends JdbcVectorWriter {
        private final Float4Vector vector = (Float4Vector) getVector();

        private Float4JdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new Float4Vector(label, allocator),
                    new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            float value = resultSet.getFloat(columnIndex);
            if (resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            vector.setSafe(index, value);
        }
    }

    private static final class Float8JdbcVectorWriter extends JdbcVectorWriter {
        private final Float8Vector vector = (Float8Vector) getVector();

        private Float8JdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new Float8Vector(label, allocator),
                    new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            double value = resultSet.getDouble(columnIndex);
            if (resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            vector.setSafe(index, value);
        }
    }

    /**
     * Writes into a decimal128 vector whose precision and scale were fixed in createWriter; every
     * value is first brought to exactly that scale.
     */
    private static final class DecimalJdbcVectorWriter extends JdbcVectorWriter {
        private final DecimalVector vector = (DecimalVector) getVector();

        private DecimalJdbcVectorWriter(String label, BufferAllocator allocator, int precision, int scale) {
            super(label, new DecimalVector(label, allocator, precision, scale),
                    new ArrowType.Decimal(precision, scale, 128));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            // getBigDecimal returns null for SQL NULL, so no wasNull call is needed.
            BigDecimal value = resultSet.getBigDecimal(columnIndex);
            if (value == null) {
                vector.setNull(index);
                return;
            }
            // Rescale to the vector's scale (HALF_UP). If the value then has more digits
            // than the vector's precision, drop fractional digits; if the integer part
            // alone still does not fit, write null instead of throwing.
            if (value.scale() != vector.getScale()) {
                // Example with DECIMAL(31,2): 12.345 rounds HALF_UP to 12.35 (precision 4), which
                // fits and is written; 7 becomes 7.00.
                value = value.setScale(vector.getScale(), RoundingMode.HALF_UP);
            }
            // Runs only when the integer part alone has more than precision − scale digits.
            // Example with DECIMAL(31,2): a value with 30 integer digits has precision 32 after
            // rescaling, surplus 1, so its scale drops to 1; that no longer equals 2, and the
            // check below writes null.
            if (value.precision() > vector.getPrecision()) {
                int surplus = value.precision() - vector.getPrecision();
                value = value.setScale(Math.max(0, value.scale() - surplus), RoundingMode.HALF_UP);
            }
            // The vector needs the exact scale, so any value still too long, or left at a lower
            // scale by the step above, becomes null instead of raising an error.
            if (value.precision() > vector.getPrecision() || value.scale() != vector.getScale()) {
                vector.setNull(index);
                return;
            }
            vector.setSafe(index, value);
        }
    }

    /**
     * Writer for numeric columns whose declared precision/scale can't be mapped directly.
     * Buffers values until INFERENCE_SAMPLE_LIMIT rows have been seen (or the batch
     * finishes), then picks the smallest fitting type from the non-null values:
     * INT32 / INT64 / DECIMAL(p, scale) / VARCHAR.
     */
    private static final class AdaptiveNumericJdbcVectorWriter extends JdbcVectorWriter {
        private static final int INFERENCE_SAMPLE_LIMIT = 1000;
        private final BufferAllocator allocator;
        /**
         * Buffered values in row order, so list position i is vector slot i; this holds because
         * reset empties the list at the start of each batch. After an early flush the list keeps
         * its contents until finish clears it, but nothing reads it again.
         */
        private final List<BigDecimal> values = new ArrayList<>();
        /**
         * Inference state; reset reverts it, so every batch infers its own kind from its own first
         * rows, and consecutive batches of one reader can carry different Arrow types for this
         * column.
         */
        private boolean typeFixed = false;
        private NumericKind fixedKind = NumericKind.VARCHAR;
        private int fixedPrecision = 0;
        private int fixedScale = 0;

        private AdaptiveNumericJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new VarCharVector(label, allocator), ArrowType.Utf8.INSTANCE);
            this.allocator = allocator;
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            // Example: on the 1 001st row of a batch the first 1 000 values are inferred and
            // flushed into slots 0..999, and this value goes straight to slot 1 000; every later
            // row is written directly and must fit the chosen type.
            BigDecimal value = resultSet.getBigDecimal(columnIndex);
            if (!typeFixed && values.size() >= INFERENCE_SAMPLE_LIMIT) {
                NumericInference inf = inferNumeric(values);
                typeFixed = true;
                fixedKind = inf.kind;
                fixedPrecision = inf.precision;
                fixedScale = inf.scale;
                flushBuffered();
            }
            if (typeFixed) {
                writeOne(index, value);
            } else {
                values.add(value);
            }
        }

        /**
         * Replaces the vector with one of the chosen kind and replays the buffer into slots
         * 0..n−1; the sampled values fit, since the inference saw each of them.
         */
        private void flushBuffered() throws SQLException {
            allocateVectorForKind();
            for (int i = 0; i < values.size(); i++) {
                writeOne(i, values.get(i));
            }
        }

        /**
         * Builds the error for a value that does not fit the integer type inferred from
         * the sampled rows, keeping the {@link ArithmeticException} as the cause.
         */
        private SQLException overflow(BigDecimal value, String targetKind, ArithmeticException cause) {
            return new SQLException(
                    "Column '" + getLabel() + "': value "
                            + value.toPlainString() + " overflows the "
                            + targetKind + " type inferred from the first "
                            + INFERENCE_SAMPLE_LIMIT + " rows. The sampled rows did not "
                            + "predict values this large; widen the source type or cast "
                            + "the column to DECIMAL/VARCHAR in the query.",
                    cause);
        }

        private void allocateVectorForKind() {
            // INT and BIGINT ignore the inferred precision; DECIMAL applies the same widening to
            // at least 29 integer digits as createWriter.
            switch (fixedKind) {
                case INT:
                    replaceVector(new IntVector(getLabel(), allocator), new ArrowType.Int(32, true));
                    break;
                case BIGINT:
                    replaceVector(new BigIntVector(getLabel(), allocator), new ArrowType.Int(64, true));
                    break;
                case DECIMAL: {
                    // Example: inferred DECIMAL(4,1) becomes DECIMAL(30,1), since 1 + 29 = 30
                    // exceeds 4; the widened value is written back to fixedPrecision.
                    int arrowPrecision = Math.min(Math.max(fixedPrecision, fixedScale + 29), DecimalVector.MAX_PRECISION);
                    fixedPrecision = arrowPrecision;
                    replaceVector(
                            new DecimalVector(getLabel(), allocator, arrowPrecision, fixedScale),
                            new ArrowType.Decimal(arrowPrecision, fixedScale, 128));
                    break;
                }
                case VARCHAR:
                default:
                    replaceVector(new VarCharVector(getLabel(), allocator), ArrowType.Utf8.INSTANCE);
                    break;
            }
        }

        /**
         * Writes one value into the current vector according to fixedKind; allocateVectorForKind
         * must have run first, because each branch casts getVector() to that kind's class.
         */
        private void writeOne(int index, BigDecimal value) throws SQLException {
            switch (fixedKind) {
                case INT:
                    if (value == null) {
                        ((IntVector) getVector()).setNull(index);
                    } else {
                        try {
                            ((IntVector) getVector()).setSafe(index, value.intValueExact());
                        } catch (ArithmeticException e) {
                            // Reached only for rows after the sample: a later value too large for
                            // the inferred type, or with a non-zero fraction such as 2.5, fails
                            // intValueExact and aborts the whole batch rather than being truncated
                            // or nulled.
                            throw overflow(value, "INT32", e);
                        }
                    }
                    break;
                case BIGINT:
                    if (value == null) {
                        ((BigIntVector) getVector()).setNull(index);
                    } else {
                        try {
                            ((BigIntVector) getVector()).setSafe(index, value.longValueExact());
                        } catch (ArithmeticException e) {
                            throw overflow(value, "INT64", e);
                        }
                    }
                    break;
                case DECIMAL: {
                    if (value == null) {
                        ((DecimalVector) getVector()).setNull(index);
                    } else {
                        // Rescale to the inferred scale, drop fractional digits if the
                        // precision is exceeded, and write null if it still overflows.
                        DecimalVector dv = (DecimalVector) getVector();
                        // Example with inferred DECIMAL(30,1): a later value 3.14 rounds to 3.1,
                        // while one with more than 29 integer digits ends as null after the checks
                        // below.
                        BigDecimal adjusted = value.setScale(fixedScale, RoundingMode.HALF_UP);
                        if (adjusted.precision() > dv.getPrecision()) {
                            int extra = adjusted.precision() - dv.getPrecision();
                            adjusted = adjusted.setScale(Math.max(0, adjusted.scale() - extra), RoundingMode.HALF_UP);
                        }
                        if (adjusted.precision() > dv.getPrecision() || adjusted.scale() != dv.getScale()) {
                            dv.setNull(index);
                        } else {
                            dv.setSafe(index, adjusted);
                        }
                    }
                    break;
                }
                case VARCHAR:
                default:
                    // toPlainString avoids exponent notation, so a driver value of 3E+2 is written
                    // as the text 300.
                    if (value == null) {
                        ((VarCharVector) getVector()).setNull(index);
                    } else {
                        ((VarCharVector) getVector()).setSafe(
                                index, value.toPlainString().getBytes(StandardCharsets.UTF_8));
                    }
                    break;
            }
        }

        @Override
        public void finish(int rowCount) throws SQLException {
            // A batch that never reached the sample limit is typed here from all its rows; one
            // that already flushed goes straight to clearing. An empty or all-null batch infers
            // VARCHAR.
            if (!typeFixed) {
                NumericInference inf = inferNumeric(values);
                typeFixed = true;
                fixedKind = inf.kind;
                fixedPrecision = inf.precision;
                fixedScale = inf.scale;
                allocateVectorForKind();
                for (int i = 0; i < values.size(); i++) {
                    writeOne(i, values.get(i));
                }
            }
            values.clear();
            super.finish(rowCount);
        }

        @Override
        public void reset() {
            // Returns the kind to VARCHAR, but the vector from the previous batch, whatever its
            // type, stays in place until the next inference replaces it.
            values.clear();
            typeFixed = false;
            fixedKind = NumericKind.VARCHAR;
            fixedPrecision = 0;
            fixedScale = 0;
            super.reset();
        }
    }

    /**
     * Tries a typed getObject(LocalDate) read first and falls back to the untyped object,
     * converting LocalDate, java.sql.Date, Timestamp or text; text that fails to parse becomes
     * null rather than an error.
     */
    private static final class DateJdbcVectorWriter extends JdbcVectorWriter {
        private final DateDayVector vector = (DateDayVector) getVector();

        private DateJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new DateDayVector(label, allocator), new ArrowType.Date(DateUnit.DAY));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            LocalDate value = null;
            boolean typedRead = false;
            // Drivers lacking the typed getter may throw an SQLException, a RuntimeException or
            // AbstractMethodError (raised when a driver class predates the method); all three fall
            // back to the untyped read below.
            try {
                value = resultSet.getObject(columnIndex, LocalDate.class);
                typedRead = true;
            } catch (AbstractMethodError | SQLException | RuntimeException ignored) {
            }
            // After a failed typed read, wasNull() still tells of the column read before.
            if (value == null && typedRead && resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            if (value == null) {
                Object objectValue = resultSet.getObject(columnIndex);
                if (objectValue == null) {
                    vector.setNull(index);
                    return;
                }
                if (objectValue instanceof LocalDate) {
                    value = (LocalDate) objectValue;
                } else if (objectValue instanceof Date) {
                    value = ((Date) objectValue).toLocalDate();
                } else if (objectValue instanceof Timestamp) {
                    // A Timestamp keeps only its local date, as toLocalDateTime sees it in the
                    // JVM's default zone.
                    value = ((Timestamp) objectValue).toLocalDateTime().toLocalDate();
                } else {
                    try {
                        // String.valueOf covers any other object class; text such as 'YYYY-MM-DD
                        // hh:mm:ss' is cut to its date part by parseLocalDate.
                        value = parseLocalDate(String.valueOf(objectValue));
                    } catch (DateTimeParseException ignored) {
                        vector.setNull(index);
                        return;
                    }
                }
            }
            // Days since the epoch, so the day after the epoch day is 1; the int cast holds for
            // dates within about 5.8 million years of the epoch.
            vector.setSafe(index, (int) value.toEpochDay());
        }
    }

    private static final class TimeMicroJdbcVectorWriter extends JdbcVectorWriter {
        private final TimeMicroVector vector = (TimeMicroVector) getVector();

        private TimeMicroJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new TimeMicroVector(label, allocator), new ArrowType.Time(TimeUnit.MICROSECOND, 64));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            LocalTime value = null;
            boolean typedRead = false;
            try {
                value = resultSet.getObject(columnIndex, LocalTime.class);
                typedRead = true;
            } catch (AbstractMethodError | SQLException | RuntimeException ignored) {
            }
            if (value == null && typedRead && resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            if (value == null) {
                Object objectValue = resultSet.getObject(columnIndex);
                if (objectValue == null) {
                    vector.setNull(index);
                    return;
                }
                if (objectValue instanceof LocalTime) {
                    value = (LocalTime) objectValue;
                } else if (objectValue instanceof Time) {
                    value = ((Time) objectValue).toLocalTime();
                } else {
                    try {
                        // Text with an offset keeps its local clock time; the offset is dropped,
                        // not applied.
                        value = parseLocalTime(String.valueOf(objectValue));
                    } catch (DateTimeParseException ignored) {
                        vector.setNull(index);
                        return;
                    }
                }
            }
            // Example: 00:00:01.5 is 1 500 000 000 ns of day, stored as 1 500 000 µs;
            // sub-microsecond digits are truncated.
            vector.setSafe(index, value.toNanoOfDay() / 1_000L);
        }
    }

    /**
     * Zone-less timestamps are stored as their wall-clock fields counted as if in UTC. An
     * OffsetDateTime or text with an offset is first shifted to UTC, while a Timestamp goes
     * through toLocalDateTime in the JVM's default zone.
     */
    private static final class TimeStampMicroJdbcVectorWriter extends JdbcVectorWriter {
        private final TimeStampMicroVector vector = (TimeStampMicroVector) getVector();

        private TimeStampMicroJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new TimeStampMicroVector(label, allocator),
                    new ArrowType.Timestamp(TimeUnit.MICROSECOND, null));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            LocalDateTime value = null;
            boolean typedRead = false;
            try {
                value = resultSet.getObject(columnIndex, LocalDateTime.class);
                typedRead = true;
            } catch (AbstractMethodError | SQLException | RuntimeException ignored) {
            }
            if (value == null && typedRead && resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            if (value == null) {
                Object objectValue = resultSet.getObject(columnIndex);
                if (objectValue == null) {
                    vector.setNull(index);
                    return;
                }
                if (objectValue instanceof LocalDateTime) {
                    value = (LocalDateTime) objectValue;
                } else if (objectValue instanceof Timestamp) {
                    value = ((Timestamp) objectValue).toLocalDateTime();
                } else if (objectValue instanceof OffsetDateTime) {
                    value = ((OffsetDateTime) objectValue).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
                } else {
                    try {
                        value = parseLocalDateTime(String.valueOf(objectValue));
                    } catch (DateTimeParseException ignored) {
                        vector.setNull(index);
                        return;
                    }
                }
            }
            vector.setSafe(index, toEpochMicros(value));
        }
    }

    /**
     * Stores instants as UTC epoch microseconds; the vector's zone string is only metadata for
     * readers of the stream.
     */
    private static final class TimeStampMicroTZJdbcVectorWriter extends JdbcVectorWriter {
        private final TimeStampMicroTZVector vector = (TimeStampMicroTZVector) getVector();

        private TimeStampMicroTZJdbcVectorWriter(String label, BufferAllocator allocator, String timeZone) {
            super(label, new TimeStampMicroTZVector(label, allocator, timeZone),
                    new ArrowType.Timestamp(TimeUnit.MICROSECOND, timeZone));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            OffsetDateTime value = null;
            boolean typedRead = false;
            try {
                value = resultSet.getObject(columnIndex, OffsetDateTime.class);
                typedRead = true;
            } catch (AbstractMethodError | SQLException | RuntimeException ignored) {
            }
            if (value == null && typedRead && resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            if (value == null) {
                Object objectValue = resultSet.getObject(columnIndex);
                if (objectValue == null) {
                    vector.setNull(index);
                    return;
                }
                if (objectValue instanceof OffsetDateTime) {
                    value = (OffsetDateTime) objectValue;
                } else if (objectValue instanceof Timestamp) {
                    // A Timestamp already denotes an instant, so its epoch value is written
                    // directly without a zone step.
                    vector.setSafe(index, toEpochMicros(((Timestamp) objectValue).toInstant()));
                    return;
                } else {
                    try {
                        // Unlike the zone-less writer, text without an offset fails
                        // parseOffsetDateTime here and the row becomes null.
                        value = parseOffsetDateTime(String.valueOf(objectValue));
                    } catch (DateTimeParseException ignored) {
                        vector.setNull(index);
                        return;
                    }
                }
            }
            vector.setSafe(index, toEpochMicros(value.toInstant()));
        }
    }

    private static long toEpochMicros(LocalDateTime value) {
        // Works before the epoch because getNano is always the non-negative fraction: half a
        // second before the epoch is second −1 plus 500 000 µs, giving −500 000.
        return value.toEpochSecond(ZoneOffset.UTC) * 1_000_000L + (value.getNano() / 1_000L);
    }

    private static long toEpochMicros(Instant value) {
        // Same sum on the instant's epoch seconds; digits finer than microseconds are truncated,
        // so 1 999 ns adds 1 µs.
        return value.getEpochSecond() * 1_000_000L + (value.getNano() / 1_000L);
    }

    /**
     * A short batch proves next() returned false. A full batch leaves the cursor on its last row,
     * where isAfterLast reports false, so a result set ending exactly at a batch boundary is
     * reported exhausted only by the following call, which reads 0 rows. Drivers throwing
     * SQLFeatureNotSupportedException count as not exhausted; other SQLExceptions propagate.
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

    /**
     * ByteBuffer.array returns the whole 16-byte backing array, exactly the FixedSizeBinary(16)
     * width the UUID vector expects.
     */
    private static byte[] uuidToBytes(UUID value) {
        return ByteBuffer.allocate(16)
                .putLong(value.getMostSignificantBits())
                .putLong(value.getLeastSignificantBits())
                .array();
    }

    /**
     * Picks the narrowest kind all non-null values fit: INT if each has no real fraction and fits
     * intValueExact, then BIGINT under the same rule with longValueExact, then DECIMAL(p, s) with
     * s the largest fraction digit count, and VARCHAR when p would exceed 38 or no non-null value
     * exists.
     */
    private static NumericInference inferNumeric(List<BigDecimal> values) {
        boolean seenNonNull = false;
        boolean allScaleZero = true;
        boolean allFitInt = true;
        boolean allFitLong = true;
        int maxScale = 0;
        for (BigDecimal v : values) {
            if (v == null) {
                continue;
            }
            seenNonNull = true;
            // Normalizing first makes 2.00 count as scale 0 and keeps 300, which strips to 3E+2,
            // at scale 0, so only real fraction digits raise maxScale.
            BigDecimal norm = normalizeDecimal(v);
            int scale = norm.scale();
            if (scale > 0) {
                allScaleZero = false;
            }
            maxScale = Math.max(maxScale, Math.max(scale, 0));
            if (allFitInt) {
                try {
                    // intValueExact also fails on a non-zero fraction. Each flag is tested only
                    // while still true, so a column stops paying for exceptions once it has
                    // failed.
                    v.intValueExact();
                } catch (ArithmeticException ignored) {
                    allFitInt = false;
                }
            }
            if (allFitLong) {
                try {
                    v.longValueExact();
                } catch (ArithmeticException ignored) {
                    allFitLong = false;
                }
            }
        }
        if (!seenNonNull) {
            return new NumericInference(NumericKind.VARCHAR, 0, 0);
        }
        // Example: [5, 7.00, null] gives INT with nominal precision 10; [5, 3000000000] gives
        // BIGINT with 19.
        if (allScaleZero && allFitInt) {
            return new NumericInference(NumericKind.INT, 10, 0);
        }
        if (allScaleZero && allFitLong) {
            return new NumericInference(NumericKind.BIGINT, 19, 0);
        }
        // A value with scale s needs maxScale − s extra digits once padded to the common scale.
        // Example: [1, 2.5, 300] gives maxScale 1 and digit counts 1+1, 2+0 and 3+1, so
        // DECIMAL(4,1).
        int precision = 1;
        for (BigDecimal v : values) {
            if (v == null) {
                continue;
            }
            BigDecimal norm = normalizeDecimal(v);
            int scale = norm.scale();
            precision = Math.max(precision, norm.precision() + Math.max(maxScale - scale, 0));
        }
        // Example: values needing 40 digits exceed decimal128 and are kept as plain text instead.
        if (precision <= DecimalVector.MAX_PRECISION) {
            return new NumericInference(NumericKind.DECIMAL, precision, maxScale);
        }
        return new NumericInference(NumericKind.VARCHAR, 0, 0);
    }

    /**
     * Example: 2.50 becomes 2.5; 300 strips to 3E+2 and is set back to 300 at scale 0; 0.000
     * becomes 0 at scale 0.
     */
    private static BigDecimal normalizeDecimal(BigDecimal value) {
        BigDecimal norm = value.stripTrailingZeros();
        if (norm.scale() < 0) {
            return norm.setScale(0);
        }
        return norm;
    }

    /**
     * Reshapes database text for java.time's ISO parsers: the space before a signed offset is
     * removed, the first remaining space becomes 'T' when no 'T' exists, and the offset's hour and
     * minute parts are padded or split to the ±HH:MM form.
     */
    private static String normalizeTemporalText(String value) {
        String normalized = value.trim().replace(" +", "+").replace(" -", "-");
        if (normalized.contains(" ") && !normalized.contains("T")) {
            normalized = normalized.replaceFirst(" ", "T");
        }
        if (normalized.length() >= 6) {
            int offsetStart = normalized.length() - 6;
            char sign = normalized.charAt(offsetStart);
            if ((sign == '+' || sign == '-') && normalized.charAt(offsetStart + 2) == ':') {
                normalized = normalized.substring(0, offsetStart + 1) + "0" + normalized.substring(offsetStart + 1);
            }
        }
        if (normalized.length() >= 5) {
            char sign = normalized.charAt(normalized.length() - 5);
            // Example: 'hh:mm:ss +0530' loses its space above, then the fifth character from the
            // end is '+' and the third is not a colon, so it becomes 'hh:mm:ss+05:30'.
            if ((sign == '+' || sign == '-') && normalized.charAt(normalized.length() - 3) != ':') {
                normalized = normalized.substring(0, normalized.length() - 2) + ":" + normalized.substring(normalized.length() - 2);
            }
        }
        return normalized;
    }

    /**
     * Tries an offset-bearing time first, keeping the clock time and discarding the offset, then a
     * plain local time; the second parse's exception reaches the caller, which writes null.
     */
    private static LocalTime parseLocalTime(String value) {
        String normalized = normalizeTemporalText(value);
        try {
            return OffsetTime.parse(normalized).toLocalTime();
        } catch (DateTimeParseException ignored) {
            return LocalTime.parse(normalized);
        }
    }

    /**
     * Offset text is moved to the same instant at UTC and then stripped of its offset, matching
     * how the zone-less writer treats OffsetDateTime objects; text without an offset is taken
     * as-is.
     */
    private static LocalDateTime parseLocalDateTime(String value) {
        String normalized = normalizeTemporalText(value);
        try {
            return OffsetDateTime.parse(normalized).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        } catch (DateTimeParseException ignored) {
            return LocalDateTime.parse(normalized);
        }
    }

    /**
     * No fallback: text without an offset throws DateTimeParseException, which the caller turns
     * into null.
     */
    private static OffsetDateTime parseOffsetDateTime(String value) {
        return OffsetDateTime.parse(normalizeTemporalText(value));
    }

    /**
     * Keeps only what precedes the first space or 'T', so date-time text parses as its date; the
     * rest must be ISO YYYY-MM-DD or LocalDate.parse throws.
     */
    private static LocalDate parseLocalDate(String value) {
        String normalized = value.trim();
        if (normalized.contains(" ")) {
            normalized = normalized.substring(0, normalized.indexOf(' '));
        }
        if (normalized.contains("T")) {
            normalized = normalized.substring(0, normalized.indexOf('T'));
        }
        return LocalDate.parse(normalized);
    }

    /**
     * Wall-clock fields counted as UTC, like toEpochMicros; a signed long of nanoseconds covers
     * about 292 years either side of the epoch.
     */
    private static long toEpochNanos(LocalDateTime value) {
        return value.toEpochSecond(ZoneOffset.UTC) * 1_000_000_000L + value.getNano();
    }


    /**
     * Example: '-1 02:03:04.5' drops the sign, reads 1 day and 7 384 500 000 µs of time, totals 86
     * 400 000 000 + 7 384 500 000 = 93 784 500 000 and negates it. Only a leading '-' affects the
     * sign, and it applies to days and time together.
     */
    private static long parseDaySecondIntervalMicros(String value) {
        boolean negative = value.startsWith("-");
        if (negative) {
            value = value.substring(1).trim();
        }
        int firstSpace = value.indexOf(' ');
        long days = 0;
        long timeMicros;
        if (firstSpace >= 0) {
            days = Long.parseLong(value.substring(0, firstSpace).trim());
            timeMicros = parseTimeMicros(value.substring(firstSpace + 1).trim());
        } else {
            timeMicros = parseTimeMicros(value);
        }
        long total = days * 86_400_000_000L + timeMicros;
        return negative ? -total : total;
    }

    /**
     * Time part of an interval, {@code H:MM:SS[.fraction]}, to microseconds. Hours may
     * pass 24; fraction digits finer than microseconds are dropped. The caller strips the sign.
     */
    private static long parseTimeMicros(String value) {
        // Fewer than three colon-separated parts make parts[1] or parts[2] throw, and both callers
        // catch that and write null. Example: '02:03:04.5' gives (2·60 + 3)·60 + 4 = 7 384 s plus
        // 500 000 µs, so 7 384 500 000.
        String[] parts = value.split(":");
        long hours = Long.parseLong(parts[0].trim());
        long minutes = Long.parseLong(parts[1].trim());
        String secondsPart = parts[2].trim();
        int dot = secondsPart.indexOf('.');
        long seconds = Long.parseLong(dot < 0 ? secondsPart : secondsPart.substring(0, dot));
        long micros = 0;
        if (dot >= 0) {
            String fraction = secondsPart.substring(dot + 1);
            // Right-padding to six digits makes '.5' mean 500 000 µs rather than 5; digits past
            // six are cut by the substring below.
            while (fraction.length() < 6) {
                fraction += "0";
            }
            micros = Long.parseLong(fraction.substring(0, 6));
        }
        return ((hours * 60L + minutes) * 60L + seconds) * 1_000_000L + micros;
    }

    /**
     * An interval in the three fields the month-day-nano Arrow vector stores; they stay apart
     * because months and days have no fixed length in nanoseconds.
     */
    private static final class IntervalComponents {
        final int months;
        final int days;
        final long nanoseconds;

        IntervalComponents(int months, int days, long nanoseconds) {
            this.months = months;
            this.days = days;
            this.nanoseconds = nanoseconds;
        }
    }

    /**
     * ISO 8601 durations, optionally signed, go to parseIso8601Interval; otherwise the verbose
     * text form is read unit by unit, each match being removed before the next search so what
     * remains must be an H:MM:SS clock part. Example: '1 year 2 mons 3 days 04:05:06' gives 14
     * months, 3 days and 14 706 s = 14 706 000 000 000 ns.
     */
    private static IntervalComponents parseIntervalComponents(String value) {
        if (value.startsWith("P") || value.startsWith("+P") || value.startsWith("-P")) {
            return parseIso8601Interval(value);
        }
        int months = 0;
        int days = 0;
        long nanoseconds = 0;
        // Each pattern consumes only its first match, and the optional trailing s accepts both
        // singular and plural unit words.
        java.util.regex.Matcher yearMatcher = java.util.regex.Pattern
                .compile("(-?\\d+)\\s+years?", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(value);
        if (yearMatcher.find()) {
            months += Integer.parseInt(yearMatcher.group(1)) * 12;
            value = yearMatcher.replaceFirst(" ").trim();
        }
        java.util.regex.Matcher monthMatcher = java.util.regex.Pattern
                .compile("(-?\\d+)\\s+mons?", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(value);
        if (monthMatcher.find()) {
            months += Integer.parseInt(monthMatcher.group(1));
            value = monthMatcher.replaceFirst(" ").trim();
        }
        java.util.regex.Matcher dayMatcher = java.util.regex.Pattern
                .compile("(-?\\d+)\\s+days?", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(value);
        if (dayMatcher.find()) {
            // Days are assigned, not added, since no earlier unit contributes to them.
            days = Integer.parseInt(dayMatcher.group(1));
            value = dayMatcher.replaceFirst(" ").trim();
        }
        String remaining = value.trim();
        if (!remaining.isEmpty()) {
            // A sign before the clock part applies only to the nanoseconds: '1 day -01:00:00'
            // gives days 1 and −3 600 000 000 000 ns.
            boolean negative = remaining.startsWith("-");
            if (negative) {
                remaining = remaining.substring(1).trim();
            }
            long timeNanos = parseTimeMicros(remaining) * 1_000L;
            nanoseconds = negative ? -timeNanos : timeNanos;
        }
        return new IntervalComponents(months, days, nanoseconds);
    }

    /**
     * Example: 'P1Y2M3DT4H5M6.5S' gives 14 months, 3 days and (4·3600 + 5·60)·10⁹ + 6 500 000 000
     * = 14 706 500 000 000 ns. Splitting at 'T' keeps the date 'M' (months) apart from the time
     * 'M' (minutes), and a leading '-' negates all three fields.
     */
    private static IntervalComponents parseIso8601Interval(String value) {
        boolean negative = value.startsWith("-");
        if (negative || value.startsWith("+")) {
            value = value.substring(1);
        }
        int tIndex = value.indexOf('T');
        // substring(1) skips the 'P' that follows any stripped sign.
        String datePart = tIndex < 0 ? value.substring(1) : value.substring(1, tIndex);
        String timePart = tIndex < 0 ? "" : value.substring(tIndex + 1);
        int years = extractIsoComponent(datePart, 'Y');
        int months = extractIsoComponent(datePart, 'M');
        int days = extractIsoComponent(datePart, 'D');
        int hours = extractIsoComponent(timePart, 'H');
        int minutes = extractIsoComponent(timePart, 'M');
        long seconds = extractIsoSeconds(timePart);
        int totalMonths = years * 12 + months;
        long totalNanos = ((hours * 3600L + minutes * 60L) * 1_000_000_000L) + seconds;
        int sign = negative ? -1 : 1;
        return new IntervalComponents(sign * totalMonths, sign * days, sign * totalNanos);
    }

    /**
     * Finds the designator's first occurrence and reads the digit run just before it; an absent
     * designator gives 0. Example: in '1Y2M3D', 'M' sits at index 3 and its run is '2'. Fractions
     * are only read for seconds.
     */
    private static int extractIsoComponent(String value, char designator) {
        int index = value.indexOf(designator);
        if (index < 0) {
            return 0;
        }
        int start = index - 1;
        while (start > 0 && Character.isDigit(value.charAt(start - 1))) {
            start--;
        }
        try {
            return Integer.parseInt(value.substring(start, index));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * The seconds run starts after whichever of 'M' or 'H' comes last before 'S', or at 0 when
     * neither appears. Example: '4H5M6.5S' yields '6.5', so 6 s plus the fraction '5' padded to
     * 500 000 000 ns, giving 6 500 000 000.
     */
    private static long extractIsoSeconds(String value) {
        int index = value.indexOf('S');
        if (index < 0) {
            return 0;
        }
        int minute = value.lastIndexOf('M', index);
        int hour = value.lastIndexOf('H', index);
        int start = Math.max(minute, hour) + 1;
        String component = value.substring(start, index);
        int dot = component.indexOf('.');
        if (dot < 0) {
            return Long.parseLong(component) * 1_000_000_000L;
        }
        long seconds = Long.parseLong(component.substring(0, dot));
        String fraction = component.substring(dot + 1);
        while (fraction.length() < 9) {
            fraction += "0";
        }
        // Digits past nanoseconds are truncated, not rounded.
        if (fraction.length() > 9) {
            fraction = fraction.substring(0, 9);
        }
        return seconds * 1_000_000_000L + Long.parseLong(fraction);
    }

    /**
     * ByteArrayOutputStream that exposes its internal buffer to avoid the
     * {@code toByteArray()} copy. Only the first {@link #size()} bytes of
     * {@link #rawBuf()} are valid.
     */
    private static final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
        ExposedByteArrayOutputStream(int initialCapacity) { super(initialCapacity); }
        /**
         * Returns the live internal array without copying; later writes to the stream would change
         * or replace it, so it is handed out only once the stream is complete.
         */
        byte[] rawBuf() { return buf; }
    }

    private static final class VarBinaryJdbcVectorWriter extends JdbcVectorWriter {
        private final VarBinaryVector vector = (VarBinaryVector) getVector();

        private VarBinaryJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new VarBinaryVector(label, allocator), ArrowType.Binary.INSTANCE);
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            byte[] value = resultSet.getBytes(columnIndex);
            if (value == null) {
                vector.setNull(index);
                return;
            }
            vector.setSafe(index, value);
        }
    }

    // UUIDs are written as 16 big-endian bytes (most significant half first).
    private static final class UuidJdbcVectorWriter extends JdbcVectorWriter {
        private final FixedSizeBinaryVector vector = (FixedSizeBinaryVector) getVector();

        private UuidJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new FixedSizeBinaryVector(label, allocator, 16), new ArrowType.FixedSizeBinary(16));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            // Accepts a UUID object or any value whose string form is a UUID; UUID.fromString
            // throws IllegalArgumentException for other text, which is not caught here and aborts
            // the batch.
            Object objectValue = resultSet.getObject(columnIndex);
            if (objectValue == null) {
                vector.setNull(index);
                return;
            }
            UUID value;
            if (objectValue instanceof UUID) {
                value = (UUID) objectValue;
            } else {
                value = UUID.fromString(String.valueOf(objectValue));
            }
            vector.setSafe(index, uuidToBytes(value));
        }
    }

    // Abstract base for the VarCharVector-backed string writers (VarChar, NVarChar).
    // Subclasses only differ in how they extract a String from the ResultSet; the shared
    // writeString(index, str) has an ASCII fast path (every char <= 0x7F is copied as one
    // byte into a reused scratch buffer) with UTF-8 encoding for any non-ASCII content.
    private abstract static class AbstractVarCharWriter extends JdbcVectorWriter {
        protected final VarCharVector vector;
        /**
         * Scratch buffer for the ASCII path, reused across rows and batches; it only ever grows.
         */
        private byte[] encodeBuf = new byte[256];

        protected AbstractVarCharWriter(String label, BufferAllocator allocator) {
            super(label, new VarCharVector(label, allocator), ArrowType.Utf8.INSTANCE);
            this.vector = (VarCharVector) getVector();
        }

        protected final void writeString(int index, String value) {
            int n = value.length();
            // bulk ASCII check before per-char copy
            int firstNonAscii = -1;
            for (int i = 0; i < n; i++) {
                if (value.charAt(i) > 0x7F) {
                    firstNonAscii = i;
                    break;
                }
            }
            if (firstNonAscii == -1) {
                // Grows to the larger of the string length and double the current size: 256
                // becomes 512 for a 300-char string and 600 for a 600-char one.
                if (n > encodeBuf.length) {
                    encodeBuf = new byte[Math.max(n, encodeBuf.length * 2)];
                }
                for (int i = 0; i < n; i++) {
                    // For chars up to 0x7F the low byte is exactly the UTF-8 encoding, so this
                    // copy equals getBytes(UTF_8) output.
                    encodeBuf[i] = (byte) value.charAt(i);
                }
                // setSafe copies the n bytes into the vector's data buffer, which is what lets the
                // scratch buffer be overwritten by the next row.
                vector.setSafe(index, encodeBuf, 0, n);
            } else {
                // The scan stops at the first non-ASCII char and the JDK encodes the whole string,
                // so a surrogate pair becomes one 4-byte UTF-8 sequence.
                vector.setSafe(index, value.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static final class VarCharJdbcVectorWriter extends AbstractVarCharWriter {
        private VarCharJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, allocator);
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            String value = resultSet.getString(columnIndex);
            if (value == null) {
                vector.setNull(index);
                return;
            }
            writeString(index, value);
        }
    }

    // NCHAR / NVARCHAR / LONGNVARCHAR / NCLOB columns: read through resultSet.getNString().
    // If the driver fails on getNString(), switch to getString() for the rest of the column.
    private static final class NVarCharJdbcVectorWriter extends AbstractVarCharWriter {
        /**
         * Not reset between batches, so after one failure getString is used for every later row
         * this reader reads.
         */
        private boolean useNString = true;

        private NVarCharJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, allocator);
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            String value;
            if (useNString) {
                try {
                    value = resultSet.getNString(columnIndex);
                } catch (SQLException | RuntimeException e) {
                    useNString = false;
                    // The same row is re-read with getString, so the row whose getNString failed
                    // is not lost.
                    value = resultSet.getString(columnIndex);
                }
            } else {
                value = resultSet.getString(columnIndex);
            }
            if (value == null) {
                vector.setNull(index);
                return;
            }
            writeString(index, value);
        }
    }

    private static final class ClobJdbcVectorWriter extends JdbcVectorWriter {
        // Chunk size for reading large CLOBs; getSubString() is 1-based and counted in
        // chars (UTF-16 code units), not bytes.
        private static final int CLOB_CHUNK_CHARS = 1024 * 1024;
        // Hard cap on CLOB length: oversized values are rejected by default, or truncated
        // with `-Dzalvovex.clob.truncate=true`. Default 64M chars, override with
        // `-Dzalvovex.clob.max_chars=N`.
        private static final long MAX_CLOB_CHARS;
        private static final boolean CLOB_TRUNCATE;
        private static volatile boolean clobTruncationWarned = false;

        static {
            // 64 × 1024 × 1024 = 67 108 864 chars.
            long defaultMax = 64L * 1024L * 1024L;
            // Read once during class initialization, so changing the property later in the JVM has
            // no effect; the same holds for the truncate flag.
            String raw = System.getProperty("zalvovex.clob.max_chars");
            if (raw == null || raw.isEmpty()) {
                MAX_CLOB_CHARS = defaultMax;
            } else {
                long parsed;
                try {
                    parsed = Long.parseLong(raw.trim());
                } catch (NumberFormatException e) {
                    Logger.getLogger("io.zalvovex.helper")
                            .warning("zalvovex.clob.max_chars is not a valid long: '"
                                    + raw + "'. Using default " + defaultMax + " chars.");
                    parsed = defaultMax;
                }
                MAX_CLOB_CHARS = parsed;
            }
            // -Dzalvovex.clob.truncate=true flips the policy from reject
            // (default) to truncation. A WARNING is logged on the first
            // truncated value only.
            CLOB_TRUNCATE = Boolean.parseBoolean(
                    System.getProperty("zalvovex.clob.truncate", "false"));
        }
        private final VarCharVector vector = (VarCharVector) getVector();

        private ClobJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new VarCharVector(label, allocator), ArrowType.Utf8.INSTANCE);
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            Clob clob = resultSet.getClob(columnIndex);
            if (clob == null) {
                vector.setNull(index);
                return;
            }
            try {
                // The length is in chars, the same unit as the cap and the chunk size.
                long len = clob.length();
                if (len == 0) {
                    // An empty CLOB is written as an empty string, not null.
                    vector.setSafe(index, new byte[0]);
                    return;
                }
                long effective = len;
                if (len > MAX_CLOB_CHARS) {
                    if (!CLOB_TRUNCATE) {
                        // Rejecting throws out of setValue and aborts the whole batch; the finally
                        // block still frees the handle.
                        throw new SQLException(
                                "CLOB value (" + len + " chars) exceeds "
                                        + "zalvovex.clob.max_chars="
                                        + MAX_CLOB_CHARS + ". Raise the cap "
                                        + "via jvm_args=[\"-Dzalvovex.clob.max_chars=N\"], "
                                        + "or set jvm_args="
                                        + "[\"-Dzalvovex.clob.truncate=true\"] "
                                        + "to truncate instead.");
                    }
                    if (!clobTruncationWarned) {
                        clobTruncationWarned = true;
                        Logger.getLogger("io.zalvovex.helper")
                                .warning("CLOB value (" + len + " chars) exceeds "
                                        + "zalvovex.clob.max_chars="
                                        + MAX_CLOB_CHARS + "; truncating "
                                        + "(zalvovex.clob.truncate=true).");
                    }
                    effective = MAX_CLOB_CHARS;
                }
                // Single substring call when the effective length fits in
                // one chunk, avoiding the StringBuilder path.
                String str;
                if (effective <= CLOB_CHUNK_CHARS) {
                    // Positions are 1-based, so (1, effective) covers the whole value or its
                    // truncated prefix.
                    str = clob.getSubString(1, (int) effective);
                } else {
                    StringBuilder sb = new StringBuilder(
                            (int) Math.min(effective, Integer.MAX_VALUE));
                    long pos = 1;
                    while (pos <= effective) {
                        // Example: a 2 500 000-char CLOB reads 1 048 576, 1 048 576 and 402 848
                        // chars from positions 1, 1 048 577 and 2 097 153; pos then reaches 2 500
                        // 001 and the loop stops.
                        int chunkLen = (int) Math.min(
                                CLOB_CHUNK_CHARS, effective - pos + 1);
                        sb.append(clob.getSubString(pos, chunkLen));
                        pos += chunkLen;
                    }
                    str = sb.toString();
                }
                if (str == null) {
                    vector.setNull(index);
                } else {
                    // The assembled String is encoded to UTF-8 in one step, so a value near the
                    // cap holds its chars and its bytes in memory at once.
                    vector.setSafe(index, str.getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                // Release the driver's LOB handle for this row.
                try {
                    clob.free();
                } catch (Exception ignored) {
                    // Driver may not implement free().
                }
            }
        }
    }

    private static final class SqlxmlJdbcVectorWriter extends JdbcVectorWriter {
        private final VarCharVector vector = (VarCharVector) getVector();

        private SqlxmlJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new VarCharVector(label, allocator), ArrowType.Utf8.INSTANCE);
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            SQLXML xml = resultSet.getSQLXML(columnIndex);
            if (xml == null) {
                vector.setNull(index);
                return;
            }
            try {
                // getString loads the whole XML document as one String, with no length cap of its
                // own.
                String str = xml.getString();
                if (str == null) {
                    vector.setNull(index);
                } else {
                    vector.setSafe(index, str.getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                // Release the driver's SQLXML handle for this row.
                try {
                    xml.free();
                } catch (Exception ignored) {
                    // Some drivers may not implement free(); that's fine.
                }
            }
        }
    }

    /**
     * ROWID is an opaque per-row identifier; the driver's raw bytes are written
     * as binary instead of being stringified.
     */
    private static final class RowIdJdbcVectorWriter extends JdbcVectorWriter {
        private final VarBinaryVector vector = (VarBinaryVector) getVector();

        private RowIdJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new VarBinaryVector(label, allocator), ArrowType.Binary.INSTANCE);
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            java.sql.RowId rowId = resultSet.getRowId(columnIndex);
            if (rowId == null) {
                vector.setNull(index);
                return;
            }
            // The identifier's byte length can vary, hence a variable-width binary vector.
            vector.setSafe(index, rowId.getBytes());
        }
    }

    /**
     * Reads day-to-second intervals as microsecond durations, first through a typed Duration read
     * and, when the driver cannot provide one, by parsing its text; text that fails to parse
     * becomes null.
     */
    private static final class DurationMicroJdbcVectorWriter extends JdbcVectorWriter {
        private final DurationVector vector = (DurationVector) getVector();

        private DurationMicroJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new DurationVector(label, FieldType.nullable(new ArrowType.Duration(TimeUnit.MICROSECOND)), allocator),
                    new ArrowType.Duration(TimeUnit.MICROSECOND));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            try {
                Duration value = resultSet.getObject(columnIndex, Duration.class);
                if (value == null) {
                    vector.setNull(index);
                    return;
                }
                // Digits finer than microseconds are truncated: 1 500 ns becomes 1 µs.
                vector.setSafe(index, value.toNanos() / 1_000L);
            } catch (SQLFeatureNotSupportedException | ClassCastException | AbstractMethodError ignored) {
                // Only unsupported-feature, cast and missing-method failures reach this text path;
                // any other SQLException from the typed read propagates.
                String valueText = resultSet.getString(columnIndex);
                if (valueText == null) {
                    vector.setNull(index);
                    return;
                }
                try {
                    vector.setSafe(index, parseDaySecondIntervalMicros(valueText.trim()));
                } catch (Exception parseFailure) {
                    vector.setNull(index);
                }
            }
        }
    }

    private static final class IntervalMonthDayNanoJdbcVectorWriter extends JdbcVectorWriter {
        private final IntervalMonthDayNanoVector vector = (IntervalMonthDayNanoVector) getVector();

        private IntervalMonthDayNanoJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new IntervalMonthDayNanoVector(label, FieldType.nullable(new ArrowType.Interval(IntervalUnit.MONTH_DAY_NANO)), allocator),
                    new ArrowType.Interval(IntervalUnit.MONTH_DAY_NANO));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            String value = resultSet.getString(columnIndex);
            if (value == null) {
                vector.setNull(index);
                return;
            }
            try {
                // Any failure while parsing, whether from the regexes, number parsing or string
                // indexing, yields null for the row instead of aborting the batch.
                IntervalComponents components = parseIntervalComponents(value.trim());
                vector.setSafe(index, components.months, components.days, components.nanoseconds);
            } catch (Exception parseFailure) {
                vector.setNull(index);
            }
        }
    }

    private static final class OracleIntervalYMJdbcVectorWriter extends JdbcVectorWriter {
        private final IntervalMonthDayNanoVector vector = (IntervalMonthDayNanoVector) getVector();

        private OracleIntervalYMJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new IntervalMonthDayNanoVector(label, FieldType.nullable(new ArrowType.Interval(IntervalUnit.MONTH_DAY_NANO)), allocator),
                    new ArrowType.Interval(IntervalUnit.MONTH_DAY_NANO));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            String value = resultSet.getString(columnIndex);
            if (value == null) {
                vector.setNull(index);
                return;
            }
            try {
                // Day and nanosecond fields are 0 because this type carries only years and months.
                int months = parseYearMonthIntervalMonths(value.trim());
                vector.setSafe(index, months, 0, 0L);
            } catch (Exception parseFailure) {
                vector.setNull(index);
            }
        }
    }

    /**
     * Example: '-1-6' gives 18 months, negated to −18; '2' gives 24; '+1-06' gives 18, since
     * Integer.parseInt accepts the plus sign. Only a leading '-' is taken as the sign; the inner
     * '-' separates years from months.
     */
    private static int parseYearMonthIntervalMonths(String value) {
        boolean negative = value.startsWith("-");
        if (negative) {
            value = value.substring(1).trim();
        }
        int dash = value.indexOf('-');
        if (dash < 0) {
            int years = Integer.parseInt(value.trim());
            return negative ? -(years * 12) : (years * 12);
        }
        int years = Integer.parseInt(value.substring(0, dash).trim());
        int months = Integer.parseInt(value.substring(dash + 1).trim());
        int total = years * 12 + months;
        return negative ? -total : total;
    }

    /**
     * Prefers a LocalDateTime read, counted as UTC wall clock; otherwise asks for a Timestamp
     * built with the thread's UTC calendar, so its epoch value reflects the same UTC reading.
     */
    private static final class TimeStampNanoJdbcVectorWriter extends JdbcVectorWriter {
        private final TimeStampNanoVector vector = (TimeStampNanoVector) getVector();

        private TimeStampNanoJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new TimeStampNanoVector(label, FieldType.nullable(new ArrowType.Timestamp(TimeUnit.NANOSECOND, null)), allocator),
                    new ArrowType.Timestamp(TimeUnit.NANOSECOND, null));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            LocalDateTime value = null;
            boolean typedRead = false;
            try {
                value = resultSet.getObject(columnIndex, LocalDateTime.class);
                typedRead = true;
            } catch (AbstractMethodError | SQLException | RuntimeException ignored) {
            }
            if (value == null && typedRead && resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            if (value == null) {
                Timestamp timestamp = resultSet.getTimestamp(columnIndex, UTC_CALENDAR.get());
                if (timestamp == null) {
                    vector.setNull(index);
                    return;
                }
                // getNanos() is the non-negative fraction, so the seconds must be floored.
                long epochNanos = Math.floorDiv(timestamp.getTime(), 1_000L) * 1_000_000_000L + timestamp.getNanos();
                // Example: getTime() of −1 500 ms with getNanos() 500 000 000 floors to second −2,
                // giving −2 000 000 000 + 500 000 000 = −1 500 000 000 ns; truncating division
                // would give −500 000 000.
                vector.setSafe(index, epochNanos);
                return;
            }
            vector.setSafe(index, toEpochNanos(value));
        }
    }

    private static final class TimeStampNanoTZJdbcVectorWriter extends JdbcVectorWriter {
        private final TimeStampNanoTZVector vector = (TimeStampNanoTZVector) getVector();

        private TimeStampNanoTZJdbcVectorWriter(String label, BufferAllocator allocator, String timeZone) {
            super(label, new TimeStampNanoTZVector(label,
                            FieldType.nullable(new ArrowType.Timestamp(TimeUnit.NANOSECOND, timeZone)),
                            allocator),
                    new ArrowType.Timestamp(TimeUnit.NANOSECOND, timeZone));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            OffsetDateTime value = null;
            boolean typedRead = false;
            try {
                value = resultSet.getObject(columnIndex, OffsetDateTime.class);
                typedRead = true;
            } catch (AbstractMethodError | SQLException | RuntimeException ignored) {
            }
            if (value == null && typedRead && resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            if (value == null) {
                // No calendar is passed here, unlike the zone-less nanosecond writer; the
                // Timestamp is taken as the instant the driver returns.
                Timestamp timestamp = resultSet.getTimestamp(columnIndex);
                if (timestamp == null) {
                    vector.setNull(index);
                    return;
                }
                // getNanos() is the non-negative fraction, so the seconds must be floored.
                long epochNanos = Math.floorDiv(timestamp.getTime(), 1_000L) * 1_000_000_000L + timestamp.getNanos();
                vector.setSafe(index, epochNanos);
                return;
            }
            Instant instant = value.toInstant();
            // Epoch seconds scaled to nanoseconds plus the non-negative nano field, the same sum
            // as the fallback above.
            vector.setSafe(index, instant.getEpochSecond() * 1_000_000_000L + instant.getNano());
        }
    }

    private static final class UInt4JdbcVectorWriter extends JdbcVectorWriter {
        private final UInt4Vector vector = (UInt4Vector) getVector();

        private UInt4JdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new UInt4Vector(label, FieldType.nullable(new ArrowType.Int(32, false)), allocator),
                    new ArrowType.Int(32, false));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            long value = resultSet.getLong(columnIndex);
            if (resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            // The cast keeps the low 32 bits: 4 294 967 295 becomes −1 as an int, whose bit
            // pattern the unsigned vector reads back as 4 294 967 295.
            vector.setSafe(index, (int) value);
        }
    }

    private static final class UInt8JdbcVectorWriter extends JdbcVectorWriter {
        private final UInt8Vector vector = (UInt8Vector) getVector();

        private UInt8JdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new UInt8Vector(label, FieldType.nullable(new ArrowType.Int(64, false)), allocator),
                    new ArrowType.Int(64, false));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            // Read through getLong, so the 64 stored bits are whatever the driver returns for that
            // getter.
            long value = resultSet.getLong(columnIndex);
            if (resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            vector.setSafe(index, value);
        }
    }

    private static final class UInt1JdbcVectorWriter extends JdbcVectorWriter {
        private final UInt1Vector vector = (UInt1Vector) getVector();

        private UInt1JdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new UInt1Vector(label, FieldType.nullable(new ArrowType.Int(8, false)), allocator),
                    new ArrowType.Int(8, false));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            int value = resultSet.getInt(columnIndex);
            if (resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            // Same low-bits rule: 255 casts to the byte −1, which the unsigned 8-bit vector reads
            // back as 255.
            vector.setSafe(index, (byte) value);
        }
    }

    private static final class UInt2JdbcVectorWriter extends JdbcVectorWriter {
        private final UInt2Vector vector = (UInt2Vector) getVector();

        private UInt2JdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, new UInt2Vector(label, FieldType.nullable(new ArrowType.Int(16, false)), allocator),
                    new ArrowType.Int(16, false));
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            int value = resultSet.getInt(columnIndex);
            if (resultSet.wasNull()) {
                vector.setNull(index);
                return;
            }
            // char is an unsigned 16-bit type, so 65 535 is stored with its bits unchanged.
            vector.setSafe(index, (char) value);
        }
    }

    /**
     * Element kinds for SQL ARRAY columns, chosen from the array's JDBC base type; each maps to
     * one Arrow child type in initializeDataVector.
     */
    private enum ArrayElementKind {
        INT,
        BIGINT,
        FLOAT8,
        BIT,
        DATE,
        TIMESTAMP,
        VARCHAR,
        VARBINARY;

        static ArrayElementKind fromSqlBaseType(int sqlType) {
            if (sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER) {
                return INT;
            }
            if (sqlType == Types.BIGINT) {
                return BIGINT;
            }
            // NUMERIC and DECIMAL elements also land in FLOAT8, so they are stored through
            // doubleValue() as binary doubles.
            if (sqlType == Types.REAL || sqlType == Types.FLOAT || sqlType == Types.DOUBLE || sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) {
                return FLOAT8;
            }
            if (sqlType == Types.BIT || sqlType == Types.BOOLEAN) {
                return BIT;
            }
            if (sqlType == Types.DATE) {
                return DATE;
            }
            // Zone-aware elements share the zone-less microsecond child; OffsetDateTime elements
            // are converted by their instant.
            if (sqlType == Types.TIMESTAMP || sqlType == Types.TIMESTAMP_WITH_TIMEZONE) {
                return TIMESTAMP;
            }
            if (sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY || sqlType == Types.BLOB) {
                return VARBINARY;
            }
            // Every other base type, including the text types, becomes VARCHAR and is written via
            // String.valueOf.
            return VARCHAR;
        }
    }

    /**
     * Result kinds of inferNumeric, listed in the order it tries them.
     */
    private enum NumericKind { INT, BIGINT, DECIMAL, VARCHAR }

    /**
     * Kind plus precision and scale chosen by inferNumeric; the writer reads precision and scale
     * only for DECIMAL.
     */
    private static final class NumericInference {
        private final NumericKind kind;
        private final int precision;
        private final int scale;

        private NumericInference(NumericKind kind, int precision, int scale) {
            this.kind = kind;
            this.precision = precision;
            this.scale = scale;
        }
    }

    /**
     * Writes VECTOR columns as an Arrow ListVector of Float8 ("item" child field).
     * The driver's text, e.g. "[0.1,0.2,...]", is parsed and each row is recorded with
     * {@link ListVector#startNewValue(int)} and {@link ListVector#endValue(int, int)}.
     *
     * Parsing is strict: a value must be a bracketed, comma-separated numeric list like
     * {@code [1.0,2.5,-3]}. Invalid text is written as NULL for that row.
     */
    private static final class VectorJdbcVectorWriter extends JdbcVectorWriter {
        private final ListVector vector;
        private Float8Vector dataVector;
        /**
         * Next free slot in the child Float8 vector; it runs across all rows of a batch, so row
         * i's elements follow row i−1's.
         */
        private int elementCursor;

        private VectorJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, ListVector.empty(label, allocator), ArrowType.List.INSTANCE);
            this.vector = (ListVector) getVector();
            Field childField = new Field("item",
                    FieldType.nullable(new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE)), null);
            // The child field must be installed before getDataVector returns a Float8Vector, and
            // it needs its own allocateNew because replaceVector allocated the list before any
            // child existed.
            vector.initializeChildrenFromFields(List.of(childField));
            this.dataVector = (Float8Vector) vector.getDataVector();
            dataVector.allocateNew();
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            String vectorText = resultSet.getString(columnIndex);
            double[] parsed = vectorText == null ? null : parseVector(vectorText);
            if (parsed == null) {
                // A null value and unparsable text both become a null list entry that consumes no
                // child slots.
                vector.setNull(index);
                return;
            }
            // startNewValue begins the row at the child's current end offset and endValue records
            // parsed.length elements, so elementCursor and the list offsets must advance together.
            vector.startNewValue(index);
            for (double value : parsed) {
                dataVector.setSafe(elementCursor, value);
                elementCursor++;
            }
            vector.endValue(index, parsed.length);
        }

        @Override
        public void reset() {
            super.reset();
            // The child is fetched again after the list reset, and the cursor restarts at 0 to
            // match the emptied offsets.
            this.dataVector = (Float8Vector) vector.getDataVector();
            elementCursor = 0;
        }

        /**
         * Strictly parse a bracketed, comma-separated numeric list into a
         * {@code double[]}; returns null for invalid text.
         */
        private static double[] parseVector(String value) {
            // Examples: '[1.0, 2.5, -3]' gives three doubles; '[]' gives an empty array, an empty
            // list rather than null; '[1,,2]' fails parseDouble on the empty part and gives null;
            // '1,2' without brackets gives null. String.split drops trailing empty parts, so
            // '[1,2,]' still yields two values.
            String trimmed = value.trim();
            if (trimmed.length() < 2 || trimmed.charAt(0) != '[' || trimmed.charAt(trimmed.length() - 1) != ']') {
                return null;
            }
            String body = trimmed.substring(1, trimmed.length() - 1).trim();
            if (body.isEmpty()) {
                return new double[0];
            }
            String[] parts = body.split(",");
            double[] out = new double[parts.length];
            try {
                for (int i = 0; i < parts.length; i++) {
                    out[i] = Double.parseDouble(parts[i].trim());
                }
                return out;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    private static final class ArrayJdbcVectorWriter extends JdbcVectorWriter {
        private final ListVector vector;
        /**
         * Fixed by the first non-null array this writer sees and kept across batches; later arrays
         * are written as that kind whatever their own base type.
         */
        private ArrayElementKind elementKind;
        private FieldVector dataVector;
        private int elementCursor;

        private ArrayJdbcVectorWriter(String label, BufferAllocator allocator) {
            super(label, ListVector.empty(label, allocator), ArrowType.List.INSTANCE);
            this.vector = (ListVector) getVector();
        }

        @Override
        public void setValue(int index, ResultSet resultSet, int columnIndex) throws SQLException {
            Array array = resultSet.getArray(columnIndex);
            if (array == null) {
                vector.setNull(index);
                return;
            }
            try {
                // getArray loads all elements into a Java array; primitive arrays are then read
                // element by element through reflection, which boxes each value.
                Object elements = array.getArray();
                if (elements == null) {
                    vector.setNull(index);
                    return;
                }
                if (elementKind == null) {
                    elementKind = ArrayElementKind.fromSqlBaseType(array.getBaseType());
                    // The child is created lazily because its type is only known from the first
                    // array's base type.
                    initializeDataVector();
                }
                int elementCount = java.lang.reflect.Array.getLength(elements);
                vector.startNewValue(index);
                for (int i = 0; i < elementCount; i++) {
                    Object element = java.lang.reflect.Array.get(elements, i);
                    writeArrayElement(element);
                    elementCursor++;
                }
                vector.endValue(index, elementCount);
            } finally {
                try {
                    // Freeing in finally releases the driver's array even when an element write
                    // throws.
                    array.free();
                } catch (SQLException ignored) {
                    // Some drivers may not implement free().
                }
            }
        }

        /**
         * Writes the element at elementCursor in the child; an element whose class does not fit a
         * numeric, boolean or binary branch throws ClassCastException and aborts the batch.
         */
        private void writeArrayElement(Object element) {
            // The VARCHAR default matters only if this ran before a kind was set, which setValue
            // prevents by initializing first.
            ArrayElementKind kind = elementKind == null ? ArrayElementKind.VARCHAR : elementKind;
            if (element == null) {
                setNull(kind, elementCursor);
                return;
            }
            switch (kind) {
                case INT:
                    ((IntVector) dataVector).setSafe(elementCursor, ((Number) element).intValue());
                    return;
                case BIGINT:
                    ((BigIntVector) dataVector).setSafe(elementCursor, ((Number) element).longValue());
                    return;
                case FLOAT8:
                    ((Float8Vector) dataVector).setSafe(elementCursor, ((Number) element).doubleValue());
                    return;
                case BIT:
                    // Accepts a Boolean or any Number, mapping 0 to false and every other number
                    // to true.
                    if (element instanceof Boolean) {
                        ((BitVector) dataVector).setSafe(elementCursor, ((Boolean) element).booleanValue() ? 1 : 0);
                    } else {
                        ((BitVector) dataVector).setSafe(elementCursor, ((Number) element).intValue() == 0 ? 0 : 1);
                    }
                    return;
                case VARBINARY:
                    ((VarBinaryVector) dataVector).setSafe(elementCursor, (byte[]) element);
                    return;
                // Element classes other than LocalDate and java.sql.Date become null rather than
                // failing.
                case DATE:
                    if (element instanceof LocalDate) {
                        ((DateDayVector) dataVector).setSafe(elementCursor, (int) ((LocalDate) element).toEpochDay());
                    } else if (element instanceof Date) {
                        ((DateDayVector) dataVector).setSafe(elementCursor, (int) ((Date) element).toLocalDate().toEpochDay());
                    } else {
                        ((DateDayVector) dataVector).setNull(elementCursor);
                    }
                    return;
                case TIMESTAMP:
                    // LocalDateTime and Timestamp elements are counted as UTC wall clock, while
                    // OffsetDateTime elements use their instant; any other class becomes null.
                    if (element instanceof LocalDateTime) {
                        ((TimeStampMicroVector) dataVector).setSafe(elementCursor, toEpochMicros((LocalDateTime) element));
                    } else if (element instanceof Timestamp) {
                        ((TimeStampMicroVector) dataVector).setSafe(elementCursor, toEpochMicros(((Timestamp) element).toLocalDateTime()));
                    } else if (element instanceof OffsetDateTime) {
                        ((TimeStampMicroVector) dataVector).setSafe(elementCursor, toEpochMicros(((OffsetDateTime) element).toInstant()));
                    } else {
                        ((TimeStampMicroVector) dataVector).setNull(elementCursor);
                    }
                    return;
                case VARCHAR:
                default:
                    ((VarCharVector) dataVector).setSafe(elementCursor, String.valueOf(element).getBytes(StandardCharsets.UTF_8));
            }
        }

        /**
         * Installs an 'item' child field of the chosen Arrow type into the list and allocates it;
         * the list itself was allocated in the constructor.
         */
        private void initializeDataVector() {
            ArrayElementKind kind = elementKind == null ? ArrayElementKind.VARCHAR : elementKind;
            Field childField;
            switch (kind) {
                case INT:
                    childField = new Field("item", FieldType.nullable(new ArrowType.Int(32, true)), null);
                    break;
                case BIGINT:
                    childField = new Field("item", FieldType.nullable(new ArrowType.Int(64, true)), null);
                    break;
                case FLOAT8:
                    childField = new Field("item", FieldType.nullable(new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE)), null);
                    break;
                case BIT:
                    childField = new Field("item", FieldType.nullable(ArrowType.Bool.INSTANCE), null);
                    break;
                case VARBINARY:
                    childField = new Field("item", FieldType.nullable(ArrowType.Binary.INSTANCE), null);
                    break;
                case DATE:
                    childField = new Field("item", FieldType.nullable(new ArrowType.Date(DateUnit.DAY)), null);
                    break;
                case TIMESTAMP:
                    childField = new Field("item", FieldType.nullable(new ArrowType.Timestamp(TimeUnit.MICROSECOND, null)), null);
                    break;
                case VARCHAR:
                default:
                    childField = new Field("item", FieldType.nullable(ArrowType.Utf8.INSTANCE), null);
                    break;
            }
            vector.initializeChildrenFromFields(List.of(childField));
            this.dataVector = vector.getDataVector();
            dataVector.allocateNew();
        }

        @Override
        public void finish(int rowCount) throws SQLException {
            // No non-null array has been seen yet: a VARCHAR child is created so the list has a
            // concrete child type in the schema. This also fixes the kind to VARCHAR for later
            // batches.
            if (dataVector == null) {
                elementKind = ArrayElementKind.VARCHAR;
                initializeDataVector();
            }
            // The child's count is the total element count over all rows: rows with 2, 0 and 3
            // elements give 5.
            dataVector.setValueCount(elementCursor);
            // Mark the last written row before the base finish() sets the
            // outer value count, so the written list offsets are kept.
            if (rowCount > 0) {
                vector.setLastSet(rowCount - 1);
            }
            super.finish(rowCount);
        }

        @Override
        public void reset() {
            // The child is re-read only once a kind exists; before that dataVector is still null
            // and finish creates one.
            super.reset();
            if (elementKind != null) {
                dataVector = vector.getDataVector();
            }
            elementCursor = 0;
        }

        /**
         * Nulls one child slot, casting dataVector to the class that matches the given kind.
         */
        private void setNull(ArrayElementKind kind, int index) {
            switch (kind) {
                case INT:
                    ((IntVector) dataVector).setNull(index);
                    return;
                case BIGINT:
                    ((BigIntVector) dataVector).setNull(index);
                    return;
                case FLOAT8:
                    ((Float8Vector) dataVector).setNull(index);
                    return;
                case BIT:
                    ((BitVector) dataVector).setNull(index);
                    return;
                case VARBINARY:
                    ((VarBinaryVector) dataVector).setNull(index);
                    return;
                case DATE:
                    ((DateDayVector) dataVector).setNull(index);
                    return;
                case TIMESTAMP:
                    ((TimeStampMicroVector) dataVector).setNull(index);
                    return;
                case VARCHAR:
                default:
                    ((VarCharVector) dataVector).setNull(index);
            }
        }
    }
}
