/*
 * Stand-in for TraceDroid (org.ligi:tracedroid 1.x, served only by JitPack), written from this app's
 * calls: uncaught exceptions are written to stack-trace files in the app's files dir and can be
 * sent by e-mail.
 */
package org.ligi.tracedroid.sending;

import android.app.Activity;
import android.content.Intent;

import org.ligi.tracedroid.TraceDroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Sends the stack traces collected by {@link TraceDroid} by e-mail.
 */
public class TraceDroidEmailSender {

    private TraceDroidEmailSender() {
    }

    /**
     * When stack-trace files exist, opens an e-mail (ACTION_SEND) to the given address holding
     * all of them as text and deletes the files.
     *
     * @return true when an e-mail was started, false when there was nothing to send
     */
    public static boolean sendStackTraces(String email, Activity activity) {
        File[] files = TraceDroid.getTraceDir(activity).listFiles();
        if (files == null || files.length == 0) {
            return false;
        }
        StringBuilder body = new StringBuilder();
        for (File file : files) {
            body.append(file.getName()).append('\n').append(read(file)).append('\n');
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Stack traces of " + activity.getPackageName());
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        activity.startActivity(Intent.createChooser(intent, null));
        for (File file : files) {
            file.delete();
        }
        return true;
    }

    private static String read(File file) {
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "(unreadable: " + e.getMessage() + ")";
        }
    }
}
