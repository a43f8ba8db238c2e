/*
 * Copies FILE to COPY by starting a send on the shared OutboundTransfers and acting as its own
 * receiver: each chunk runs on the single dispatch thread, is written to COPY and acknowledged
 * with the running byte total, while main blocks on the completion future for the outcome.
 */
import com.quavazo.packetweave.api.OutboundTransfers;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends FILE through the shared sender to a receiver in this process, which writes it to COPY. */
public final class SendFile {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -cp target/classes examples/SendFile.java FILE COPY");
            System.exit(2);
        }
        OutboundTransfers transfers = OutboundTransfers.shared();
        Object receiver = new Object();
        UUID id = UUID.randomUUID();
        // A one-element array lets the chunk lambda add to the total, as captured locals must be
        // effectively final.
        long[] committed = {0};
        CompletableFuture<IOException> done = new CompletableFuture<>();
        ExecutorService dispatch = Executors.newSingleThreadExecutor();
        try (OutputStream copy = Files.newOutputStream(Path.of(args[1]))) {
            // The receiver writes each chunk, then acknowledges the bytes it has committed.
            boolean admitted = transfers.start(receiver, id, Path.of(args[0]), Long.MAX_VALUE, dispatch, (index, total, data) -> {
                copy.write(data);
                committed[0] += data.length;
                System.out.printf("chunk %d/%d: %d bytes%n", index, total, data.length);
                transfers.acknowledge(receiver, id, committed[0]);
            }, done::complete);
            // Only an admitted send is waited on; a refusal becomes a failure of its own.
            IOException failure = admitted ? done.get() : new IOException("Send not admitted");
            if (failure != null) {
                System.err.println("send failed: " + failure);
                System.exit(1);
            }
        } finally {
            // The executor's thread is not a daemon, so without shutdown the JVM would not exit.
            dispatch.shutdown();
        }
        System.out.println("sent " + committed[0] + " bytes to " + args[1]);
    }
}
