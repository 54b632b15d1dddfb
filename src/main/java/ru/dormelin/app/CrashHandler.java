package ru.dormelin.app;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Краш-лог: текст любой необработанной ошибки пишется в files/crash.log, затем ошибка уходит
 * прежнему обработчику.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String LOG = "crash.log";

    private final Context app;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Context app, Thread.UncaughtExceptionHandler previous) {
        this.app = app;
        this.previous = previous;
    }

    /** Installed once per process; a later call, from a recreated activity, keeps the first. */
    public static void install(Context ctx) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CrashHandler) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(ctx.getApplicationContext(), current));
    }

    @Override public void uncaughtException(Thread t, Throwable e) {
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), LOG), true)) {
            w.write(describe(app, e) + "\n\n");
        } catch (Throwable ignored) { }
        if (previous != null) previous.uncaughtException(t, e);
    }

    /** Настоящая причина (корень цепочки cause), полный стек, версии приложения и Android. */
    public static String describe(Context ctx, Throwable t) {
        Throwable root = t;
        while (root.getCause() != null) root = root.getCause();
        String version = "?";
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception ignored) { }
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        return "Причина: " + root + "\n\nРадио 360 " + version + " · Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")\n\n" + trace;
    }
}
