package app.util;

/** Section labels for android.os.Trace. */
public final class TraceNames {
    private TraceNames() {
    }

    /** The label Trace takes for a section name already cut to at most 127 characters. */
    public static String label(String sectionName) {
        return sectionName;
    }
}
