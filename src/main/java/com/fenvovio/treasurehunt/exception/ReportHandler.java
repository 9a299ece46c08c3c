package com.fenvovio.treasurehunt.exception;

import android.content.Context;

import com.fenvovio.treasurehunt.CrashReportActivity;

/**
 * Uncaught-exception handler of the app: it opens CrashReportActivity, which mails a crash report
 * to getEmailAddress(), and then hands the exception on to the handler that was installed before.
 */
public class ReportHandler implements Thread.UncaughtExceptionHandler {

    private static final String CRASH_REPORT_EMAIL = "crash-reports@example.com";

    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private ReportHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context.getApplicationContext();
        this.previousHandler = previousHandler;
    }

    /**
     * Installs the handler as the default uncaught-exception handler, once per process.
     */
    public static void install(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof ReportHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ReportHandler(context, current));
        }
    }

    /**
     * Address the crash reports are mailed to.
     */
    public static String getEmailAddress() {
        return CRASH_REPORT_EMAIL;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            context.startActivity(CrashReportActivity.createIntent(context, exception, null));
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, exception);
            }
        }
    }
}
