package com.zallemex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs the backend replacement (stubs/backend/Backend.java) in its own process on 127.0.0.1:443,
 * where stubs/hosts sends the app's server names, and waits for the app's answers to come back.
 */
public final class BackendProcess {

    private static Process process;

    private BackendProcess() {
    }

    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/backend/Backend.java")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/backend/server.log")))
                .start();
        Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        await(BackendProcess::listening);
    }

    public static synchronized void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** The records the backend stored, as its GET /stored shows them (a JSON array). */
    public static String stored() throws IOException {
        Request request = new Request.Builder().url(BuildConfig.PRODUCTION_URL_FE + "/stored").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Waits until the backend has stored a record holding the fragment; fails if it never does. */
    public static void awaitStored(String fragment) throws Exception {
        String[] stored = {""};
        await(() -> {
            try {
                stored[0] = stored();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return stored[0].contains(fragment);
        });
        if (!stored[0].contains(fragment)) {
            throw new AssertionError("the backend stored no " + fragment + " in " + stored[0]);
        }
    }

    /** Runs the main looper until the condition holds, for answers that arrive from other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            if (Looper.getMainLooper() != null) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
