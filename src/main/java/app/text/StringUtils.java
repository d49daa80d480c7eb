package app.text;

public final class StringUtils {
    private StringUtils() {
    }

    /** True for an empty or whitespace-only string. */
    public static boolean isBlank(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
