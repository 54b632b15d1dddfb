package ru.dormelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dormelin.stubs.StandInServer;

/** Starts the stand-in server of stubs/ on a free port and points Net at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected StandInServer server;

    @Before public void startServer() throws Exception {
        server = new StandInServer(0, Path.of("stubs"));
        System.setProperty("radio360.server", "http://127.0.0.1:" + server.port());
    }

    @After public void stopServer() {
        System.clearProperty("radio360.server");
        server.stop();
    }

    /** Runs the main looper, in simulated time, until the condition holds or 20 s pass for real. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
