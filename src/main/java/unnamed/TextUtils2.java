package unnamed;

public final class TextUtils2 {
    private TextUtils2() {
    }

    // Gives prefix + cause + middle + stackTrace; a null cause reads "null".
    public static String formatCause(String prefix, String middle, String stackTrace, Object cause) {
        return prefix + cause + middle + stackTrace;
    }
}
