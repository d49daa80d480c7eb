/*
 * Opens named Android trace sections, shortening over-long names before passing them through
 * TraceNames.label.
 */
package app.trace;

import android.os.Trace;

import app.util.TraceNames;

public abstract class TraceUtil implements AutoCloseable {
    // Cuts long section names to 124 characters followed by "..."
    public static String truncate(String sectionName) {
        // A name of exactly 124 characters also gains the suffix, becoming 127 characters long.
        if (sectionName.length() < 124) {
            return sectionName;
        }
        return sectionName.substring(0, 124) + "...";
    }

    public static void beginTrace(String sectionName) {
        Trace.beginSection(TraceNames.label(truncate(sectionName)));
    }
}
