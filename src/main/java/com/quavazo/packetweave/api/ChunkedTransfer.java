package com.quavazo.packetweave.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Streams a file as ordered chunks and hands chunks to a consumer on an executor. */
public final class ChunkedTransfer {
    private ChunkedTransfer() { }

    /** Takes one chunk: its zero-based index, the number of chunks and its bytes. */
    public interface Consumer {
        void accept(int index, int total, byte[] data) throws IOException;
    }

    /** Hands the file to the consumer in order; a file over the byte limit fails before any chunk. */
    public static void streamFile(Path file, int chunkBytes, long byteLimit, Consumer consumer)
            throws IOException {
        try (SeekableByteChannel channel = Files.newByteChannel(file)) {
            // The size comes from the opened file, so it matches the bytes read below.
            long size = channel.size();
            InputStream in = Channels.newInputStream(channel);
            if (size > byteLimit) throw new IOException("File exceeds byte limit: " + size);
            // An empty file is still one empty chunk, so the receiver learns of it.
            int total = (int) Math.max(1, (size + chunkBytes - 1) / chunkBytes);
            for (int index = 0; index < total; index++) {
                int length = (int) Math.min(chunkBytes, size - (long) index * chunkBytes);
                byte[] data = in.readNBytes(length);
                if (data.length < length) throw new IOException("File ended early: " + file);
                consumer.accept(index, total, data);
            }
        }
    }

    /** Runs each chunk's consumer on the executor and waits up to the timeout for it to finish. */
    public static Consumer onExecutor(Executor executor, Duration timeout, Consumer consumer) {
        return (index, total, data) -> {
            CompletableFuture<Void> done = new CompletableFuture<>();
            // Only the executor holds the task once execute returns.
            executor.execute(() -> {
                try {
                    consumer.accept(index, total, data);
                    done.complete(null);
                } catch (Throwable error) {
                    done.completeExceptionally(error);
                }
            });
            try {
                done.get(timeout.toNanos(), TimeUnit.NANOSECONDS);
            } catch (ExecutionException failed) {
                Throwable cause = failed.getCause();
                if (cause instanceof IOException) throw (IOException) cause;
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                throw (Error) cause;
            } catch (TimeoutException late) {
                throw new IOException("Chunk " + index + " not run within " + timeout);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while chunk " + index + " was sent");
            }
        };
    }
}
