package ru.dormelin.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test public void uncaughtErrorIsLoggedAndHandedOn() throws Exception {
        AtomicReference<Throwable> before = new AtomicReference<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> before.set(e));
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("wrapper", new IOException("disk is gone"));
            });
            worker.start();
            worker.join();
            String log = new String(Files.readAllBytes(new File(a.getFilesDir(), CrashHandler.LOG).toPath()), "UTF-8");
            assertTrue(log, log.startsWith("Причина: java.io.IOException: disk is gone"));
            assertTrue(log, log.contains("Android 15 (SDK 35)"));
            assertSame("wrapper", before.get().getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    /** A screen that fails to build shows the cause instead of staying blank. */
    public static class BrokenLayout extends MainActivity {
        @Override public void setContentView(int layout) { throw new IllegalStateException("layout is broken"); }
    }

    @Test public void failedScreenShowsTheCause() {
        BrokenLayout a = Robolectric.buildActivity(BrokenLayout.class).setup().get();
        ViewGroup content = a.findViewById(android.R.id.content);
        TextView text = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Причина: java.lang.IllegalStateException: layout is broken"));
    }
}
