/*
 * Stand-in for TraceDroid (org.ligi:tracedroid 1.x, served only by JitPack), written from this app's
 * calls: uncaught exceptions are written to stack-trace files in the app's files dir and can be
 * sent by e-mail.
 */
package org.ligi.tracedroid;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Installs an uncaught-exception handler that writes each crash's stack trace to
 * {@code <files dir>/tracedroid/<time>.stacktrace} and then passes the crash on to the previous
 * handler.
 */
public class TraceDroid {

    /** Folder, under the app's files dir, that holds the stack-trace files. */
    public static final String TRACE_DIR = "tracedroid";
    /** Extension of a stack-trace file. */
    public static final String TRACE_EXTENSION = ".stacktrace";

    private TraceDroid() {
    }

    /**
     * Installs the handler once per process; later calls do nothing.
     */
    public static synchronized void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof TraceHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new TraceHandler(getTraceDir(context), current));
    }

    /** Returns the folder of the stack-trace files. */
    public static File getTraceDir(Context context) {
        return new File(context.getFilesDir(), TRACE_DIR);
    }

    private static final class TraceHandler implements Thread.UncaughtExceptionHandler {

        private final File dir;
        private final Thread.UncaughtExceptionHandler previous;

        TraceHandler(File dir, Thread.UncaughtExceptionHandler previous) {
            this.dir = dir;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                dir.mkdirs();
                File file = new File(dir, System.currentTimeMillis() + TRACE_EXTENSION);
                PrintWriter writer = new PrintWriter(new FileWriter(file));
                writer.println("Thread: " + thread.getName());
                throwable.printStackTrace(writer);
                writer.close();
            } catch (IOException e) {
                // The crash is still passed on below.
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
