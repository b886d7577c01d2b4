package io.zalvovex.helper;

/**
 * A batch of rows encoded as Arrow IPC bytes, plus exhaustion state.
 *
 * <p><b>Constructor variants:</b>
 * <ul>
 *   <li>{@code new ArrowBatchReadResult(bytes, rowCount, exhausted)} — short form where
 *       {@code ipcLength == bytes.length}. Use when the array is already the exact size.</li>
 *   <li>{@code new ArrowBatchReadResult(bytes, ipcLength, rowCount, exhausted)} — reuse form.
 *       The array may be larger than {@code ipcLength} (e.g. a pre-allocated buffer).
 *       Valid data is in {@code bytes[0..ipcLength)}.</li>
 * </ul>
 */
public final class ArrowBatchReadResult {
    /**
     * The array is kept as given, not copied. Only bytes [0, ipcLength) belong to the batch, and
     * anything after them is leftover buffer content.
     */
    private final byte[] ipcBytes;
    private final int ipcLength;
    private final int rowCount;
    private final boolean exhausted;

    /** Reuse form — array may be larger than {@code ipcLength}. */
    public ArrowBatchReadResult(byte[] ipcBytes, int ipcLength, int rowCount, boolean exhausted) {
        this.ipcBytes = ipcBytes;
        this.ipcLength = ipcLength;
        this.rowCount = rowCount;
        this.exhausted = exhausted;
    }

    /** Short form — array is exactly {@code ipcBytes.length} long. */
    public ArrowBatchReadResult(byte[] ipcBytes, int rowCount, boolean exhausted) {
        // ipcBytes must not be null here, because its length is read before delegating.
        this(ipcBytes, ipcBytes.length, rowCount, exhausted);
    }

    /**
     * Returns the stored array itself. Callers should read only the first getIpcLength() bytes.
     */
    public byte[] getIpcBytes() { return ipcBytes; }

    /** Number of valid IPC bytes at the start of {@code ipcBytes}. */
    public int getIpcLength() { return ipcLength; }

    public int getRowCount() { return rowCount; }
    public boolean isExhausted() { return exhausted; }
}
