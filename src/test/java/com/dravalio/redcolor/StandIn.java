package com.dravalio.redcolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server (stubs/server) once for the test run, keeps what it logs, and lets a
 * test wait for Volley's replies on the main looper.
 */
public class StandIn {
    private static final StringBuffer log = new StringBuffer();
    private static Process process;

    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/server/StandInServer.java", "stubs/server/feed.json", "8089")
                .redirectErrorStream(true).start();
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(started.getInputStream(), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    log.append(line).append('\n');
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        long deadline = System.currentTimeMillis() + 60000;
        while (!listening() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue("stand-in server did not start: " + log, listening());
    }

    /** Stops the server that start() started, so that it answers nothing until started again. */
    public static synchronized void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("localhost", 8089)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The lines the server logged, one a request: path and params. */
    public static String log() {
        return log.toString();
    }

    /** How many requests the server logged that hold this text. */
    public static int count(String text) {
        int n = 0;
        for (String line : log().split("\n")) {
            if (line.contains(text)) n++;
        }
        return n;
    }

    /** Runs the main looper until the condition holds, for 15 seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting", condition.getAsBoolean());
    }
}
