/**
 * Prints each error with its stack trace and remembers the first exception logged.
 */
final class ErrorLog {

    private static Exception lastException;

    static void logError(Exception ex, String msg) {
        if (lastException == null) {
            lastException = ex;
        }
        System.out.println("ERROR: " + msg);
        ex.printStackTrace();
    }
}
