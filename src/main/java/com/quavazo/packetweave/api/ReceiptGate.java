package com.quavazo.packetweave.api;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Holds a send until the receiver has committed the bytes sent so far. */
final class ReceiptGate {
    private long expected;
    private long committed;
    private boolean cancelled;

    /** Sets the committed byte count that the next await waits for. */
    synchronized void expect(long committedBytes) { expected = committedBytes; }

    /** Records the receiver's committed byte count; the highest count seen stands. */
    synchronized void acknowledge(long committedBytes) {
        committed = Math.max(committed, committedBytes);
        notifyAll();
    }

    /** Waits until the committed count reaches the expected one, the gate is cancelled or time runs out. */
    synchronized void await(Duration timeout) throws IOException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (!cancelled && committed < expected) {
            long left = deadline - System.nanoTime();
            if (left <= 0) throw new IOException("No receipt for " + expected + " bytes within " + timeout);
            try {
                TimeUnit.NANOSECONDS.timedWait(this, left);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while awaiting receipt");
            }
        }
        if (cancelled) throw new IOException("Transfer cancelled");
    }

    /** Fails the await in progress and every later one. */
    synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }
}
