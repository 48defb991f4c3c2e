/*
 * Keeps a single node server process for the whole JVM. ensureStarted is synchronized and returns
 * early when a process is already held or the port answers; otherwise it starts the script with
 * its output in a log file, registers cleanup, and polls the log for the ready line.
 */
package com.norrato.cribbage;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Starts the local stand-in for the app's outside servers (stubs/server/server.js) once per test JVM,
 * unless one already answers on 127.0.0.1:443. Call it from @BeforeClass. It is stopped when
 * this JVM ends: by the shutdown hook, and (node) because its stdin, a pipe from this JVM, closes.
 */
public final class StandIn {
    /**
     * Set once and never cleared, so later calls return at once.
     */
    private static Process server;

    public static synchronized void ensureStarted() throws Exception {
        if (server != null || listening()) return;
        File log = new File("target/standin/server.log");
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/server/server.js");
        // stdout and stderr both go to the log file, which the ready check below reads.
        Process p = server = pb.redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            p.destroy();
            try { p.waitFor(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        }));
        // Polls every 100 ms up to 150 times, about 15 seconds, and fails early if the process has
        // exited.
        for (int i = 0; !Files.readString(log.toPath()).contains("stand-in ready"); i++) {
            if (!p.isAlive() || i == 150) throw new IllegalStateException("stand-in did not start; see " + log);
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            // A 500 ms connect timeout; any IOException, refusal included, counts as not
            // listening.
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
