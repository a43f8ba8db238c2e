/*
 * Admits file sends into bounded slots keyed by peer identity and transfer id, then streams each
 * file on its own daemon thread, pacing chunks by receiver acknowledgements. start reserves a slot
 * under the instance lock after checking global and per-peer counts for both active sends and
 * packets waiting in the dispatch executor. The worker emits each chunk through a budgeted
 * executor and waits on the send's ReceiptGate until the receiver credits those bytes.
 * acknowledge, cancel and cancelPeer find the Send in the shared active map; cancelling flags it,
 * cancels its gate and interrupts its worker. On exit the worker frees its slot and reports the
 * outcome to the completion callback.
 */
package com.quavazo.packetweave.api;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/** Server-owned bounded sender for receiver-acknowledged chunked transfers. */
public final class OutboundTransfers {
    /** Default chunk size. */
    public static final int CHUNK_BYTES = 4 * 1024;

    /**
     * Process-wide instance allowing 32 sends in total, 2 per peer, and a 10 second wait for each
     * dispatch or acknowledgement.
     */
    private static final OutboundTransfers SHARED =
            new OutboundTransfers(32, 2, Duration.ofSeconds(10));

    /** @return shared application capacity domain for PacketWeave transfers */
    public static OutboundTransfers shared() { return SHARED; }

    /** Called once after the send completes, fails or is cancelled. */
    public interface Completion {
        /**
         * Receives null when the send ended without error and was not cancelled, otherwise the
         * IOException that ended it.
         */
        void finished(IOException failure);
    }

    private final int globalLimit;
    private final int peerLimit;
    private final Duration timeout;
    /**
     * Guarded by this; one entry per admitted send, removed by its worker when it finishes.
     */
    private final Map<Key, Send> active = new HashMap<>();
    /**
     * Guarded by this; reservations for packets handed to the dispatch executor that have not
     * started running yet.
     */
    private final List<PendingDispatch> pendingDispatches = new ArrayList<>();

    /** Creates a sender with global and per-recipient limits and a timeout. */
    public OutboundTransfers(int globalLimit, int peerLimit, Duration timeout) {
        if (globalLimit <= 0 || peerLimit <= 0 || peerLimit > globalLimit
                || timeout == null || timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("Invalid sending limits");
        }
        this.globalLimit = globalLimit;
        this.peerLimit = peerLimit;
        this.timeout = timeout;
    }

    /**
     * Sends a file after admitting it into a bounded transfer slot.
     *
     * @param peer receiver identity used only for capacity accounting
     * @param id transfer identifier
     * @param file file to send
     * @param byteLimit byte limit for the file
     * @param dispatch executor used for packet submission
     * @param sink emitter for each chunk
     * @param completion completion callback
     * @return whether a slot was admitted
     */
    public boolean start(Object peer, UUID id, Path file, long byteLimit, Executor dispatch,
            ChunkedTransfer.Consumer sink, Completion completion) {
        Objects.requireNonNull(peer);
        Objects.requireNonNull(id);
        Objects.requireNonNull(file);
        Objects.requireNonNull(dispatch);
        Objects.requireNonNull(sink);
        Objects.requireNonNull(completion);
        if (byteLimit <= 0) throw new IllegalArgumentException("Invalid byte limit");

        Key key = new Key(peer, id);
        Send send = new Send(key);
        synchronized (this) {
            // Pruning first stops reservations whose queued task was garbage-collected, such as
            // one the executor dropped, from holding capacity.
            pruneDispatches();
            if (active.size() >= globalLimit || active.containsKey(key)
                    || pendingDispatches.size() >= globalLimit) return false;
            int count = 0;
            // Peers are compared by reference, matching Key equality; with peerLimit 2, a peer
            // that already has two active sends is refused a third.
            for (Key other : active.keySet()) if (other.peer == peer) count++;
            if (count >= peerLimit) return false;
            count = 0;
            // Packets still queued for this peer count too, and a queued packet carrying the same
            // id blocks reuse of that id until it runs.
            for (PendingDispatch other : pendingDispatches) {
                if (other.peer.get() != peer) continue;
                if (other.id.equals(id)) return false;
                if (++count >= peerLimit) return false;
            }
            // The slot is published before the worker starts so acknowledge and cancel can reach
            // it at once.
            active.put(key, send);
        }

        Thread worker = new Thread(() -> {
            IOException failure = null;
            try {
                // Single-element array so the lambdas can advance it; it holds the bytes already
                // sent and acknowledged.
                long[] offset = {0};
                Executor boundedDispatch = task -> {
                    PendingDispatch reservation = new PendingDispatch(peer, id);
                    // The reservation is released just before the packet runs, so budget is held
                    // only while it waits in the executor.
                    Runnable queued = () -> {
                        synchronized (OutboundTransfers.this) {
                            pendingDispatches.remove(reservation);
                        }
                        task.run();
                    };
                    // Held weakly so that if the executor discards the runnable, pruneDispatches
                    // can reclaim the reservation.
                    reservation.task = new WeakReference<Runnable>(queued);
                    synchronized (OutboundTransfers.this) {
                        pruneDispatches();
                        int peerCount = 0;
                        for (PendingDispatch queuedDispatch : pendingDispatches) {
                            if (queuedDispatch.peer.get() == peer) peerCount++;
                        }
                        if (send.cancelled || pendingDispatches.size() >= globalLimit
                                || peerCount >= peerLimit) {
                            throw new RejectedExecutionException("Dispatch budget exhausted");
                        }
                        pendingDispatches.add(reservation);
                    }
                    try {
                        // If the executor refuses the task, the reservation is withdrawn before
                        // rethrowing so it does not leak budget.
                        dispatch.execute(queued);
                    } catch (RuntimeException dispatchError) {
                        synchronized (OutboundTransfers.this) {
                            pendingDispatches.remove(reservation);
                        }
                        throw dispatchError;
                    }
                };
                ChunkedTransfer.Consumer emit = ChunkedTransfer.onExecutor(boundedDispatch,
                        timeout, (index, total, data) -> {
                            // Checked when the packet actually runs, so a packet queued before
                            // cancellation, or after the key was reused by a newer Send, is not
                            // sent.
                            synchronized (OutboundTransfers.this) {
                                if (active.get(key) != send || send.cancelled)
                                    throw new IOException("Transfer cancelled");
                            }
                            // The gate expects the cumulative total; with offset 4096 and a
                            // 4096-byte chunk it waits for an acknowledgement of 8192.
                            send.gate.expect(offset[0] + data.length);
                            sink.accept(index, total, data);
                        });
                ChunkedTransfer.streamFile(file, CHUNK_BYTES, byteLimit, (index, total, data) -> {
                    emit.accept(index, total, data);
                    // Only after the receiver credits this chunk does the offset advance, so at
                    // most one chunk is unacknowledged at a time.
                    send.gate.await(timeout);
                    offset[0] += data.length;
                });
            } catch (IOException sendError) {
                failure = sendError;
            } catch (RuntimeException executionError) {
                failure = new IOException("Transfer failed", executionError);
            } finally {
                synchronized (OutboundTransfers.this) {
                    // A cancellation that ended the stream without raising an error is still
                    // reported as a failure.
                    if (send.cancelled && failure == null) failure = new IOException("Transfer cancelled");
                    // Two-argument remove leaves alone any newer Send registered under the same
                    // key.
                    active.remove(key, send);
                }
            }
            // Callback exceptions are swallowed so they cannot escape the worker thread.
            try { completion.finished(failure); } catch (RuntimeException ignored) { }
        }, "PacketWeave acknowledged send");
        worker.setDaemon(true);
        // cancel reads this field; a cancel arriving before it is set still stops the send through
        // the cancelled flag and gate.
        send.worker = worker;
        try {
            worker.start();
        } catch (RuntimeException error) {
            // Rolls back the reserved slot when the thread cannot be started.
            synchronized (this) { active.remove(key, send); }
            throw error;
        }
        return true;
    }

    /** Credits the receiver-committed byte count; a negative count cancels the send. Unknown sends are ignored. */
    public synchronized void acknowledge(Object peer, UUID id, long committedBytes) {
        Send send = active.get(new Key(peer, id));
        if (send == null) return;
        // Negative counts are the receiver's cancel signal; other counts release the worker
        // waiting in the gate.
        if (committedBytes < 0) cancel(send);
        else send.gate.acknowledge(committedBytes);
    }

    /** Cancels one directed transfer. */
    public synchronized void cancel(Object peer, UUID id) {
        Send send = active.get(new Key(peer, id));
        if (send != null) cancel(send);
    }

    /** Cancels every in-flight send for a peer. */
    public synchronized void cancelPeer(Object peer) {
        // cancel(Send) does not change the map, so iterating values here is safe from concurrent
        // modification.
        for (Send send : active.values()) if (send.key.peer == peer) cancel(send);
    }

    /**
     * Callers hold the instance lock.
     */
    private void cancel(Send send) {
        send.cancelled = true;
        send.gate.cancel();
        Thread worker = send.worker;
        if (worker != null) worker.interrupt();
    }

    /** @return number of sender slots currently in use */
    public synchronized int activeSessions() { return active.size(); }

    private void pruneDispatches() {
        // Drops reservations whose queued runnable has been collected without running.
        pendingDispatches.removeIf(pending -> pending.task.get() == null);
    }

    private static final class PendingDispatch {
        /**
         * Weak so a queued reservation does not keep the peer object reachable; matched by
         * reference through get().
         */
        final WeakReference<Object> peer;
        final UUID id;
        WeakReference<Runnable> task;

        PendingDispatch(Object peer, UUID id) {
            this.peer = new WeakReference<Object>(peer);
            this.id = id;
        }
    }

    private static final class Send {
        final Key key;
        final ReceiptGate gate = new ReceiptGate();
        volatile boolean cancelled;
        volatile Thread worker;

        Send(Key key) { this.key = key; }
    }

    /**
     * Identifies a send by peer reference identity plus transfer id.
     */
    private static final class Key {
        final Object peer;
        final UUID id;

        Key(Object peer, UUID id) { this.peer = peer; this.id = id; }

        @Override
        public int hashCode() { return 31 * System.identityHashCode(peer) + id.hashCode(); }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key && ((Key) other).peer == peer && ((Key) other).id.equals(id);
        }
    }
}
