package com.drasaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.drasaria.app.utils.SupabaseAuthManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

/**
 * Runs the backend stand-in (stubs/SupabaseStub.java) on this machine for one test, on a free
 * localhost port with a known one-time code, and points the app's manifest setting at it.
 */
public class SupabaseStubRule extends ExternalResource {

    public static final String NUMBER = "923001234567";
    public static final String OTP = "246810";
    private static final String ANON_KEY = "test-anon-key";
    private static final String JAVA_HOME = System.getProperty("java.home");

    private Process process;
    private File store;

    @Override
    protected void before() throws Throwable {
        // Until start(), the app's setting names a port nothing listens on.
        pointAppAt(freePort());
    }

    @Override
    protected void after() {
        stop();
    }

    public SupabaseStubRule start() throws Exception {
        return start("{}");
    }

    /** Starts the stand-in with this store file content (see the stand-in's header). */
    public SupabaseStubRule start(String storeJson) throws Exception {
        int port = freePort();
        store = File.createTempFile("stub-store", ".json");
        store.deleteOnExit();
        Files.write(store.toPath(), storeJson.getBytes(StandardCharsets.UTF_8));
        File log = new File(store.getPath() + ".log");
        log.deleteOnExit();
        process = new ProcessBuilder(JAVA_HOME + "/bin/java", "-cp", compiledStub(),
                "SupabaseStub", "--port", String.valueOf(port), "--otp", NUMBER + "=" + OTP,
                "--anon-key", ANON_KEY, "--store", store.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        long deadline = System.currentTimeMillis() + 120_000;
        while (true) {
            try (Socket ignored = new Socket("localhost", port)) {
                break;
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    fail("stand-in did not start: " + new String(Files.readAllBytes(log.toPath())));
                }
                Thread.sleep(100);
            }
        }
        pointAppAt(port);
        return this;
    }

    /** Stops the stand-in; the app's setting keeps naming its now closed port. */
    public void stop() {
        if (process == null) return;
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        process = null;
    }

    /** Signs this install in through the app's own call. */
    public void signIn() {
        assertTrue(new SupabaseAuthManager(RuntimeEnvironment.getApplication()).signInWithOtp(NUMBER, OTP));
    }

    /** The rows of a table in the stand-in's store file. */
    public JSONArray rows(String table) throws Exception {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
        JSONArray rows = new JSONArray();
        JSONObject byKey = all.optJSONObject(table);
        if (byKey == null) return rows;
        for (Iterator<String> keys = byKey.keys(); keys.hasNext(); ) rows.put(byKey.getJSONObject(keys.next()));
        return rows;
    }

    /** Runs the main looper until the condition holds (background executors post back to it). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("condition not reached in time");
            Thread.sleep(20);
        }
    }

    /**
     * The stand-in compiled once into target/ (the same source `java stubs/SupabaseStub.java`
     * runs), so that each test starts it without compiling it again.
     */
    private static String compiledStub() throws Exception {
        File source = new File("stubs/SupabaseStub.java");
        File dir = new File("target/stub-classes");
        File compiled = new File(dir, "SupabaseStub.class");
        if (compiled.lastModified() < source.lastModified()) {
            Process javac = new ProcessBuilder(JAVA_HOME + "/bin/javac", "-d", dir.getPath(), source.getPath())
                    .inheritIO().start();
            assertEquals(0, javac.waitFor());
        }
        return dir.getPath();
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void pointAppAt(int port) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("com.drasaria.app.SUPABASE_URL", "http://localhost:" + port);
        meta.putString("com.drasaria.app.SUPABASE_ANON_KEY", ANON_KEY);
    }
}
