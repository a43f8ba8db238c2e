/*
 * Exercises OutboundTransfers through its public calls: constructor argument checks, the shared
 * instance, admission per peer and overall, chunk delivery gated on acknowledgements, cancelling
 * one send or a whole peer, the active session count, and how failures reach the completion
 * callback. Most tests park a 10-byte send with held, which stays active because it is never
 * acknowledged, and then end it by acknowledging, cancelling or letting it time out. Sinks run on
 * the cached dispatch pool, and acknowledgements sent from outside a sink go through the single
 * remote thread.
 */
package com.quavazo.packetweave.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Tests of OutboundTransfers, driven as a caller uses it. */
class OutboundTransfersTest {
    /** Longer than any wait below, so a send that never ends fails the test instead. */
    private static final Duration LONG = Duration.ofMinutes(1);

    @TempDir Path dir;
    private final ExecutorService dispatch = Executors.newCachedThreadPool();
    private final ExecutorService remote = Executors.newSingleThreadExecutor();

    /**
     * shutdownNow interrupts any sink or acknowledgement task still running when a test ends.
     */
    @AfterEach void stop() { dispatch.shutdownNow(); remote.shutdownNow(); }

    private Path file(int size) throws IOException {
        byte[] data = new byte[size];
        // Seeding by the size gives each file repeatable contents for a given length.
        new Random(size).nextBytes(data);
        return Files.write(Files.createTempFile(dir, "send", null), data);
    }

    private static IOException outcome(CompletableFuture<IOException> done) throws Exception {
        // The ten-second bound turns a send that never completes into a test failure rather than a
        // hang.
        return done.get(10, TimeUnit.SECONDS);
    }

    /** Starts a 10-byte send that the receiver does not acknowledge; returns once its chunk arrived. */
    private CompletableFuture<IOException> held(OutboundTransfers sender, Object peer, UUID id) throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CompletableFuture<IOException> done = new CompletableFuture<>();
        // A byte limit of 100 admits the 10-byte file; the sink counts down but never
        // acknowledges.
        assertTrue(sender.start(peer, id, file(10), 100, dispatch, (i, t, d) -> sent.countDown(), done::complete));
        // Once the chunk has arrived, the send is active and waiting for its receipt.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        return done;
    }

    private boolean admits(OutboundTransfers sender, Object peer, UUID id) throws IOException {
        return sender.start(peer, id, file(10), 100, dispatch, (i, t, d) -> { }, e -> { });
    }

    @Test void refusesInvalidLimitsAndSharesOneSender() throws Exception {
        // Each argument set here is expected to be refused, including a null, zero or negative
        // timeout.
        for (Executable invalid : List.<Executable>of(() -> new OutboundTransfers(2, 3, LONG),
                () -> new OutboundTransfers(0, 0, LONG), () -> new OutboundTransfers(2, -1, LONG),
                () -> new OutboundTransfers(2, 1, null), () -> new OutboundTransfers(2, 1, Duration.ZERO),
                () -> new OutboundTransfers(2, 1, Duration.ofSeconds(-1)))) {
            assertThrows(IllegalArgumentException.class, invalid);
        }
        OutboundTransfers shared = OutboundTransfers.shared();
        assertSame(shared, OutboundTransfers.shared());
        Object peer = new Object();
        held(shared, peer, UUID.randomUUID());
        held(shared, peer, UUID.randomUUID());
        // The shared sender refuses a third concurrent send for one peer.
        assertFalse(admits(shared, peer, UUID.randomUUID()));
        // Ends the two held sends so the shared instance keeps none of them.
        shared.cancelPeer(peer);
    }

    @Test void sendsFileInOrderedAcknowledgedChunks() throws Exception {
        OutboundTransfers sender = new OutboundTransfers(4, 2, LONG);
        Object peer = new Object();
        UUID id = UUID.randomUUID();
        Path file = file(10_000);
        List<String> seen = new ArrayList<>();
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        AtomicInteger dispatched = new AtomicInteger();
        long[] committed = {0};
        CompletableFuture<IOException> done = new CompletableFuture<>();
        // Wrapping the dispatch pool counts each task the sender hands to the executor.
        Executor counting = task -> { dispatched.incrementAndGet(); dispatch.execute(task); };
        assertTrue(sender.start(peer, id, file, 10_000, counting, (index, total, data) -> {
            seen.add(index + "/" + total + ":" + data.length);
            copy.write(data);
            long count = committed[0] += data.length;
            // The acknowledgement arrives from the remote thread, outside the sink, as a separate
            // receiver's would.
            remote.execute(() -> sender.acknowledge(peer, id, count));
        }, done::complete));
        assertNull(outcome(done));
        // A 10,000-byte file splits into 4096, 4096 and 10,000 - 8192 = 1808 bytes, delivered in
        // order.
        assertEquals(List.of("0/3:4096", "1/3:4096", "2/3:1808"), seen);
        assertArrayEquals(Files.readAllBytes(file), copy.toByteArray());
        // Three tasks for three chunks: one executor hand-over per chunk.
        assertEquals(3, dispatched.get());
        assertEquals(0, sender.activeSessions());
    }

    @Test void admitsWithinGlobalAndPeerLimitsByIdentity() throws Exception {
        OutboundTransfers sender = new OutboundTransfers(3, 2, LONG);
        // Two equal but distinct strings check that peers are told apart by identity, not by
        // equals.
        String peer = new String("peer"), equalPeer = new String("peer");
        UUID id = UUID.randomUUID();
        held(sender, peer, id);
        // The same peer and id cannot start again while that send is active.
        assertFalse(admits(sender, peer, id));
        held(sender, peer, UUID.randomUUID());
        assertFalse(admits(sender, peer, UUID.randomUUID()));
        // The equal string counts as another peer and may reuse the id, so a send is keyed by peer
        // identity together with id; this makes three active sends.
        held(sender, equalPeer, id);
        // With three sends active, a send from any new peer is refused.
        assertFalse(admits(sender, new Object(), id));
        Path file = file(10);
        // A byte limit of zero is rejected by throwing, not by returning false.
        assertThrows(IllegalArgumentException.class,
                () -> sender.start(new Object(), id, file, 0, dispatch, (i, t, d) -> { }, e -> { }));
    }

    @Test void refusesRestartWhileEarlierPacketsAreQueued() throws Exception {
        // The 200 ms timeout makes the first send fail quickly, since its tasks are only queued.
        OutboundTransfers sender = new OutboundTransfers(4, 2, Duration.ofMillis(200));
        List<Runnable> queue = new ArrayList<>();
        Object peer = new Object();
        UUID id = UUID.randomUUID();
        CompletableFuture<IOException> done = new CompletableFuture<>();
        // queue::add keeps the chunk's task without running it, so the wait for that chunk times
        // out.
        assertTrue(sender.start(peer, id, file(10), 100, queue::add, (i, t, d) -> { }, done::complete));
        assertNotNull(outcome(done));
        // Even after the failure, the same peer and id stay refused while the queued task has not
        // run.
        assertFalse(admits(sender, peer, id));
        // Running the queued tasks frees the pair, so held can start it again.
        queue.forEach(Runnable::run);
        held(sender, peer, id);
    }

    @Test void acknowledgementsReleaseChunksAndNegativeOnesCancel() throws Exception {
        OutboundTransfers sender = new OutboundTransfers(4, 2, LONG);
        Object peer = new Object();
        UUID id = UUID.randomUUID();
        // An acknowledgement for a send not yet started must not disturb the later send, which
        // still completes.
        sender.acknowledge(peer, id, 5);
        long[] committed = {0};
        CompletableFuture<IOException> done = new CompletableFuture<>();
        // The receiver acknowledges from inside the sink, before the sender waits.
        assertTrue(sender.start(peer, id, file(10_000), 10_000, dispatch,
                (i, t, d) -> sender.acknowledge(peer, id, committed[0] += d.length), done::complete));
        assertNull(outcome(done));
        CompletableFuture<IOException> cancelled = held(sender, peer, id);
        // A negative acknowledgement cancels the send, which fails and leaves no session behind.
        sender.acknowledge(peer, id, -1);
        assertNotNull(outcome(cancelled));
        assertEquals(0, sender.activeSessions());
    }

    @Test void cancelEndsOneSend() throws Exception {
        OutboundTransfers sender = new OutboundTransfers(4, 2, LONG);
        Object peer = new Object();
        UUID id = UUID.randomUUID();
        CompletableFuture<IOException> done = held(sender, peer, id);
        // Cancelling an id with no send changes nothing; the held send stays counted.
        sender.cancel(peer, UUID.randomUUID());
        assertEquals(1, sender.activeSessions());
        sender.cancel(peer, id);
        assertNotNull(outcome(done));
        assertEquals(0, sender.activeSessions());
    }

    @Test void cancelPeerEndsOnlyThatPeersSends() throws Exception {
        OutboundTransfers sender = new OutboundTransfers(4, 2, LONG);
        Object peer = new Object(), other = new Object();
        UUID id = UUID.randomUUID();
        CompletableFuture<IOException> first = held(sender, peer, id);
        CompletableFuture<IOException> second = held(sender, peer, UUID.randomUUID());
        CompletableFuture<IOException> kept = held(sender, other, id);
        // Cancelling the peer fails both of its sends but leaves the other peer's send with the
        // same id.
        sender.cancelPeer(peer);
        assertNotNull(outcome(first));
        assertNotNull(outcome(second));
        // Acknowledging all 10 bytes lets the kept send finish without failure.
        sender.acknowledge(other, id, 10);
        assertNull(outcome(kept));
    }

    @Test void activeSessionsCountsUnfinishedSends() throws Exception {
        OutboundTransfers sender = new OutboundTransfers(4, 2, LONG);
        Object peer = new Object();
        UUID id = UUID.randomUUID();
        CompletableFuture<IOException> done = held(sender, peer, id);
        held(sender, new Object(), id);
        assertEquals(2, sender.activeSessions());
        sender.acknowledge(peer, id, 10);
        assertNull(outcome(done));
        assertEquals(1, sender.activeSessions());
    }

    @Test void failuresReachTheCompletion() throws Exception {
        // Limits of eight are never reached, and the one-second timeout ends sends that get no
        // receipt.
        OutboundTransfers sender = new OutboundTransfers(8, 8, Duration.ofSeconds(1));
        List<byte[]> got = new ArrayList<>();
        ChunkedTransfer.Consumer keep = (i, t, d) -> got.add(d);
        // A 10,000-byte file over a 9,999 limit fails before any chunk reaches the sink.
        assertNotNull(failure(sender, file(10_000), 9_999, dispatch, keep));
        assertTrue(got.isEmpty());
        // A missing file is reported through the completion, since start still returns true.
        assertNotNull(failure(sender, dir.resolve("missing"), 100, dispatch, keep));
        // At the exact limit the first chunk is delivered, but nothing acknowledges it, so the
        // send fails after one chunk.
        assertNotNull(failure(sender, file(10_000), 10_000, dispatch, keep));
        assertEquals(1, got.size());
        // An executor that drops its tasks leaves the chunk unrun until the wait times out.
        assertNotNull(failure(sender, file(10), 100, task -> { }, keep));
        // A rejecting executor's exception also ends in a failed completion.
        assertNotNull(failure(sender, file(10), 100, task -> { throw new RejectedExecutionException(); }, keep));
        // A runtime exception from the sink fails the send too.
        assertNotNull(failure(sender, file(10), 100, dispatch, (i, t, d) -> { throw new IllegalStateException(); }));
    }

    /**
     * A fresh peer and id for each call keep earlier failed sends from blocking admission.
     */
    private static IOException failure(OutboundTransfers sender, Path file, long byteLimit, Executor executor,
            ChunkedTransfer.Consumer sink) throws Exception {
        CompletableFuture<IOException> done = new CompletableFuture<>();
        assertTrue(sender.start(new Object(), UUID.randomUUID(), file, byteLimit, executor, sink, done::complete));
        return outcome(done);
    }
}
