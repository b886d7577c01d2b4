/*
 * Checks JdbcArrowStreamer, which hands out Arrow IPC batches of a result set through nextBatch
 * until it returns null and is closed afterwards. Batches are decoded with
 * JdbcArrowReaderTest.decode. The tests cover the batch sequence with per-batch typing, a read
 * error surfacing from nextBatch, and close waking a consumer blocked in a slow read on another
 * thread.
 */
package io.zalvovex.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.arrow.vector.types.pojo.ArrowType;
import org.junit.jupiter.api.Test;

class JdbcArrowStreamerTest {

    @Test
    void streamsEveryBatchThenNull() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            // N is typed from each batch's values: INT for the first batch, BIGINT after.
            ResultSet resultSet = connection.createStatement().executeQuery(
                    "SELECT ARRAY[X, X + 1] A, CAST(CASE WHEN X <= 2 THEN X ELSE X * 1000000000 END AS NUMERIC(50, 0)) N"
                            + " FROM SYSTEM_RANGE(1, 5)");
            List<JdbcArrowReaderTest.Decoded> batches = new ArrayList<>();
            List<Boolean> exhausted = new ArrayList<>();
            JdbcArrowStreamer streamer = new JdbcArrowStreamer(resultSet, 2);
            ArrowBatchReadResult batch;
            // Loops until nextBatch returns null, recording each batch's exhausted flag; only the
            // last is expected to set it.
            while ((batch = streamer.nextBatch()) != null) {
                batches.add(JdbcArrowReaderTest.decode(batch));
                exhausted.add(batch.isExhausted());
            }
            streamer.close();

            assertEquals(List.of(false, false, true), exhausted);
            // SYSTEM_RANGE yields BIGINT, so array elements decode as Long, while N in the first
            // batch, holding 1 and 2, decodes as Integer.
            assertEquals(List.of(List.of(List.of(1L, 2L), 1), List.of(List.of(2L, 3L), 2)), batches.get(0).rows());
            assertEquals(new ArrowType.Int(32, true), batches.get(0).type(1));
            assertEquals(List.of(List.of(List.of(3L, 4L), 3000000000L), List.of(List.of(4L, 5L), 4000000000L)),
                    batches.get(1).rows());
            // 3 × 10^9 exceeds 2147483647, so the second batch widens N to Int64 in its own
            // schema.
            assertEquals(new ArrowType.Int(64, true), batches.get(1).type(1));
            assertEquals(List.of(List.of(List.of(5L, 6L), 5000000000L)), batches.get(2).rows());
        }
    }

    @Test
    void nextBatchRethrowsTheReadError() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            ResultSet resultSet = connection.createStatement().executeQuery("SELECT 1");
            // Closing the result set first makes the streamer's read fail.
            resultSet.close();
            JdbcArrowStreamer streamer = new JdbcArrowStreamer(resultSet, 10);
            // That SQLException reaches the caller of nextBatch rather than ending the stream with
            // null.
            assertThrows(SQLException.class, streamer::nextBatch);
            streamer.close();
        }
    }

    @Test
    void closeWakesAConsumerWaitingInNextBatch() throws Exception {
        // The first next() waits, as on a slow query, until close() interrupts it from another thread.
        ResultSet rows = FakeResultSet.of(Types.VARCHAR, "VARCHAR", 0, 0, "a");
        // Counted down when the first next() starts, so close() below runs only once the consumer
        // is inside the read.
        CountDownLatch reading = new CountDownLatch(1);
        // Forwards every call to the one-row fake set; only the first next() blocks.
        ResultSet slow = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ResultSet.class}, (proxy, method, args) -> {
                    if (method.getName().equals("next") && reading.getCount() > 0) {
                        reading.countDown();
                        try {
                            // 60 seconds is far past the 10-second wait below, so the test passes
                            // only if close() cuts this sleep short.
                            Thread.sleep(60_000);
                        } catch (InterruptedException e) {
                            // The driver gives up its wait and goes on.
                        }
                    }
                    return method.invoke(rows, args);
                });
        JdbcArrowStreamer streamer = new JdbcArrowStreamer(slow, 10);
        FutureTask<ArrowBatchReadResult> next = new FutureTask<>(streamer::nextBatch);
        Thread consumer = new Thread(next);
        // A daemon thread, so a consumer still stuck cannot keep the test JVM alive.
        consumer.setDaemon(true);
        consumer.start();
        reading.await();
        streamer.close();
        // Once closed, the woken nextBatch returns null even though the delegated next() then
        // yields its row.
        assertNull(next.get(10, TimeUnit.SECONDS));
    }
}
