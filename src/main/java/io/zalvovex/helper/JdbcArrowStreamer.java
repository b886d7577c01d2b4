package io.zalvovex.helper;

import java.sql.ResultSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Streams ResultSet batches as Arrow IPC bytes with background prefetching.
 *
 * <p>A background producer thread reads JDBC batches and serialises them to
 * Arrow IPC bytes, buffering up to {@code prefetchCount} batches ahead of
 * the consumer.  This overlaps JDBC I/O and Arrow serialisation with the
 * Python-side processing of the previous batch.
 *
 * <p>Python consumer loop:
 * <pre>
 *   streamer = JdbcArrowStreamer(resultSet, batchSize)
 *   while True:
 *       batch = streamer.nextBatch()  # ArrowBatchReadResult or null at end
 *       if batch is None: break
 *       process(batch)
 *   streamer.close()
 * </pre>
 *
 * <p>Thread safety: {@link #nextBatch()} should be called from a single thread.
 * {@link #close()} may be called from any thread.
 *
 * <p>Sentinel detection is by identity (==), not value equality, so a legitimate
 * empty batch ({@code rowCount == 0} but not the sentinel) is not treated as end-of-stream.
 */
public final class JdbcArrowStreamer implements AutoCloseable {

    private static final int DEFAULT_PREFETCH = 2;

    /** End-of-stream sentinel.  Matched by identity so that a real empty batch is not confused with it. */
    private static final ArrowBatchReadResult DONE_SENTINEL =
            new ArrowBatchReadResult(new byte[0], 0, 0, true);

    private final ArrayBlockingQueue<ArrowBatchReadResult> queue;
    private volatile Throwable pendingError;
    private volatile boolean stop;
    private final Thread producerThread;

    public JdbcArrowStreamer(ResultSet resultSet, int batchSize) {
        this(resultSet, batchSize, DEFAULT_PREFETCH);
    }

    public JdbcArrowStreamer(ResultSet resultSet, int batchSize, int prefetchCount) {
        if (batchSize <= 0) {
            throw new IllegalArgumentException("batchSize must be > 0");
        }
        if (prefetchCount < 1) {
            throw new IllegalArgumentException("prefetchCount must be >= 1");
        }
        this.queue = new ArrayBlockingQueue<>(prefetchCount);
        // Capacity bounds memory: the producer waits once prefetchCount batches sit unconsumed.
        this.producerThread = new Thread(() -> produce(resultSet, batchSize), "zalvovex-arrow-producer");
        // Daemon, so a streamer that is never closed does not keep the JVM running.
        this.producerThread.setDaemon(true);
        this.producerThread.start();
    }

    private void produce(ResultSet resultSet, int batchSize) {
        try {
            try (JdbcArrowReader.BatchReader reader = new JdbcArrowReader.BatchReader(resultSet)) {
                // stop is checked only between batches, so a readBatch already in progress runs to
                // completion first.
                while (!stop) {
                    ArrowBatchReadResult result = reader.readBatch(batchSize);
                    boolean last = result.isExhausted();
                    enqueue(result);   // always enqueue so rowCount==0 batches reach Python
                    if (last) {
                        break;
                    }
                }
            }
            // Signal end-of-stream so nextBatch() returns null instead of blocking
            if (!stop) {
                // Skipped after close(); the finally block posts the sentinel in that case.
                enqueue(DONE_SENTINEL);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            pendingError = t;
            // Pending batches are dropped so the consumer reaches the sentinel and error on its
            // next take. The put cannot block, because only this thread adds to the queue.
            queue.clear();
            try { queue.put(DONE_SENTINEL); } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        } finally {
            // Closed: the consumer may be waiting in nextBatch(), so end the stream for it too.
            if (stop) {
                queue.clear();
                // offer never blocks. After clear() there is room, since only this thread adds
                // entries.
                queue.offer(DONE_SENTINEL);
            }
        }
    }

    /**
     * Waits in 100 ms slices so that setting stop ends the wait even if the interrupt is not seen.
     * When stopped, the result is discarded.
     */
    private void enqueue(ArrowBatchReadResult result) throws InterruptedException {
        while (!stop) {
            if (queue.offer(result, 100, TimeUnit.MILLISECONDS)) {
                return;
            }
        }
    }

    /**
     * Return the next batch of Arrow IPC bytes, blocking if none is ready yet.
     * Returns {@code null} when the result set is exhausted.
     *
     * @throws Exception if the producer thread encountered an error
     */
    public ArrowBatchReadResult nextBatch() throws Exception {
        // No timeout. This returns only once the producer queues something; error and close paths
        // both end with the sentinel.
        ArrowBatchReadResult result = queue.take();
        // Checked after every take. A batch taken while an error is being recorded is dropped in
        // favour of the exception. The error is written before the sentinel is queued, so it is
        // visible by then.
        Throwable err = pendingError;
        if (err != null) {
            if (err instanceof Exception) {
                // SQLException and other exceptions are rethrown unchanged. Errors and other
                // Throwables are wrapped.
                throw (Exception) err;
            }
            throw new RuntimeException(err);
        }
        // Identity check: a real empty batch (rowCount==0) is not the sentinel
        return (result == DONE_SENTINEL) ? null : result;
    }

    /**
     * Signal the producer thread to stop.  Safe to call from any thread.
     * The underlying ResultSet is not closed.
     */
    @Override
    public void close() {
        // stop is set before the interrupt so the producer sees it when the interrupt wakes it.
        stop = true;
        producerThread.interrupt();
    }
}
