/*
 * Command-line demo that runs one SQL query over a JDBC URL and prints the result batch by batch
 * in one of four modes. arrow and stream decode Arrow IPC batches and print the schema and rows as
 * tab-separated text, arrays prints each column's typed array with its null flags, and rows prints
 * each row. The connection, statement and result set are opened together and closed by
 * try-with-resources. A usage or mode error exits with code 2, an argument or SQL failure while
 * reading with code 1.
 */
package io.zalvovex.helper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.StringJoiner;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.ipc.ArrowStreamReader;

/**
 * Example: runs a query and prints each batch that the library reads from its result.
 *
 * <pre>
 *   JdbcReaderExample &lt;arrow|stream|arrays|rows&gt; &lt;jdbc-url&gt; &lt;sql&gt; &lt;batch-size&gt;
 * </pre>
 */
public final class JdbcReaderExample {

    private JdbcReaderExample() {
    }

    public static void main(String[] args) throws Exception {
        // Exit code 2 marks a usage error, separate from the 1 used for read failures.
        if (args.length != 4) {
            System.err.println("usage: JdbcReaderExample <arrow|stream|arrays|rows> <jdbc-url> <sql> <batch-size>");
            System.exit(2);
        }
        try (Connection connection = DriverManager.getConnection(args[1]);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(args[2])) {
            // A non-numeric size throws NumberFormatException, a subclass of
            // IllegalArgumentException, so it lands in the catch below with exit code 1; a size
            // below one is rejected by the readers with the same result.
            int batchSize = Integer.parseInt(args[3]);
            switch (args[0]) {
                case "arrow": {
                    ArrowBatchReadResult batch;
                    // A do-while prints at least one batch, even an empty first one, and stops
                    // after the batch that reports exhausted.
                    do {
                        batch = JdbcArrowReader.readBatch(resultSet, batchSize);
                        printArrow(batch);
                    } while (!batch.isExhausted());
                    break;
                }
                case "stream": {
                    // The streamer returns null after its last batch; the finally block closes it
                    // even when printing throws.
                    JdbcArrowStreamer streamer = new JdbcArrowStreamer(resultSet, batchSize);
                    try {
                        ArrowBatchReadResult batch;
                        while ((batch = streamer.nextBatch()) != null) {
                            printArrow(batch);
                        }
                    } finally {
                        streamer.close();
                    }
                    break;
                }
                case "arrays": {
                    // Labels and types are read from the metadata once, before any batch, and
                    // index every batch's columns.
                    String[] labels = JdbcBatchReader.columnLabels(resultSet);
                    int[] types = JdbcBatchReader.columnTypes(resultSet);
                    OptimizedBatchReadResult batch;
                    do {
                        batch = JdbcBatchReader.readOptimizedBatch(resultSet, batchSize);
                        System.out.println("rows=" + batch.getRowCount() + " exhausted=" + batch.isExhausted());
                        for (int col = 0; col < labels.length; col++) {
                            System.out.println(labels[col] + " (JDBC type " + types[col] + "): "
                                    + arrayText(batch.getColumns()[col])
                                    + " nulls=" + Arrays.toString(batch.getNulls()[col]));
                        }
                    } while (!batch.isExhausted());
                    break;
                }
                case "rows": {
                    BatchReadResult batch;
                    do {
                        batch = JdbcBatchReader.readBatch(resultSet, batchSize);
                        System.out.println("rows=" + batch.getRows().length + " exhausted=" + batch.isExhausted());
                        for (Object[] row : batch.getRows()) {
                            System.out.println(Arrays.toString(row));
                        }
                    } while (!batch.isExhausted());
                    break;
                }
                default:
                    System.err.println("unknown mode '" + args[0] + "': use arrow, stream, arrays or rows");
                    System.exit(2);
            }
        } catch (IllegalArgumentException | SQLException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * An empty batch prints only its counts line. Any other batch is decoded with its own
     * allocator, closed along with the reader, and prints its schema once, then each record batch
     * in the stream as tab-separated text.
     */
    private static void printArrow(ArrowBatchReadResult batch) throws Exception {
        System.out.println("rows=" + batch.getRowCount() + " exhausted=" + batch.isExhausted());
        if (batch.getRowCount() == 0) {
            return;
        }
        try (BufferAllocator allocator = new RootAllocator();
             ArrowStreamReader reader = new ArrowStreamReader(
                     new ByteArrayInputStream(batch.getIpcBytes(), 0, batch.getIpcLength()), allocator)) {
            VectorSchemaRoot root = reader.getVectorSchemaRoot();
            System.out.println(root.getSchema());
            while (reader.loadNextBatch()) {
                System.out.print(root.contentToTSVString());
            }
        }
    }

    /**
     * Reflective Array access lets one loop print both primitive arrays and Object[] columns;
     * String.valueOf shows a null cell as null.
     */
    private static String arrayText(Object array) {
        StringJoiner text = new StringJoiner(", ", "[", "]");
        for (int i = 0; i < Array.getLength(array); i++) {
            text.add(String.valueOf(Array.get(array, i)));
        }
        return text.toString();
    }
}
