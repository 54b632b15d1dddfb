package ru.dormelin.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dormelin.stubs.StandInServer;

/** Starts the stand-in server of stubs/ on a free port, points Net at it, and reads the screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected StandInServer server;
    protected MainActivity a;

    @Before public void startServer() throws Exception {
        server = new StandInServer(0, Path.of("stubs"));
        System.setProperty("radio360.server", "http://127.0.0.1:" + server.port());
    }

    @After public void stopServer() {
        System.clearProperty("radio360.server");
        server.stop();
    }

    /** Launches MainActivity and waits for the popular stations. */
    protected MainActivity start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> list().getAdapter().getCount() > 0);
        return a;
    }

    protected ListView list() { return a.findViewById(R.id.list); }

    protected View row(int i) { return list().getAdapter().getView(i, null, list()); }

    protected String text(View parent, int id) { return ((TextView) parent.findViewById(id)).getText().toString(); }

    /** The text of the empty view, or null while it is hidden. */
    protected String empty() {
        TextView empty = a.findViewById(R.id.empty);
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
    }

    protected List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) titles.add(text(row(i), R.id.rowTitle));
        return titles;
    }

    /** Runs the main looper for that much simulated time. */
    protected static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper, in simulated time, until the condition holds or 20 s pass for real. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(10);
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
