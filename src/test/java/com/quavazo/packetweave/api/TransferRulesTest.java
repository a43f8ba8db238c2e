/*
 * Drives ChunkedTransfer and ReceiptGate directly: chunk counts and lengths from streamFile, the
 * exact exception onExecutor rethrows, and how the gate treats early, lower and post-cancel
 * receipts.
 */
package com.quavazo.packetweave.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chunk split, the executor hand-over and the receipt gate that the sends rest on. */
class TransferRulesTest {
    @TempDir Path dir;

    @Test void splitsWholeChunksAndSendsAnEmptyFileAsOneEmptyChunk() throws Exception {
        List<String> seen = new ArrayList<>();
        ChunkedTransfer.Consumer record = (i, t, d) -> seen.add(i + "/" + t + ":" + d.length);
        // Size 0 under limit 1 gives max(1, 0) = 1 chunk of 0 bytes.
        ChunkedTransfer.streamFile(Files.createFile(dir.resolve("empty")), 4, 1, record);
        // A limit equal to the size is allowed; (8 + 3) / 4 = 2 chunks of 4 bytes.
        ChunkedTransfer.streamFile(Files.write(dir.resolve("eight"), new byte[8]), 4, 8, record);
        assertEquals(List.of("0/1:0", "0/2:4", "1/2:4"), seen);
    }

    @Test void onExecutorRethrowsWhatTheConsumerThrew() {
        // A direct executor runs the task in the caller, so the future is complete before the
        // wait.
        Executor direct = Runnable::run;
        IOException io = new IOException("sink");
        IllegalStateException state = new IllegalStateException("sink");
        assertSame(io, assertThrows(IOException.class, () -> ChunkedTransfer.onExecutor(direct,
                Duration.ofSeconds(10), (i, t, d) -> { throw io; }).accept(0, 1, new byte[0])));
        assertSame(state, assertThrows(IllegalStateException.class, () -> ChunkedTransfer.onExecutor(direct,
                Duration.ofSeconds(10), (i, t, d) -> { throw state; }).accept(0, 1, new byte[0])));
    }

    @Test void gateCountsEarlyAndHighestReceiptsAndStaysCancelled() throws Exception {
        ReceiptGate gate = new ReceiptGate();
        gate.expect(8192);
        gate.acknowledge(8192);
        // The lower receipt leaves the count at 8192, so the await returns at once.
        gate.acknowledge(4096);
        gate.await(Duration.ofMillis(1));
        gate.expect(12288);
        // One byte short of 12,288, so the await times out.
        gate.acknowledge(12287);
        assertThrows(IOException.class, () -> gate.await(Duration.ofMillis(20)));
        gate.cancel();
        // Cancellation wins even once the full count is acknowledged.
        gate.acknowledge(12288);
        assertEquals("Transfer cancelled",
                assertThrows(IOException.class, () -> gate.await(Duration.ofSeconds(10))).getMessage());
    }
}
