package library.turboclient.utils;

public final class SizeHelper {

    /**
     * Whole KiB, so that a transfer's figures fit the progress dialog's int range.
     */
    public static int bytesToKilo(long bytes) {
        // This truncates: 1023 bytes gives 0 and 1536 gives 1. Past Integer.MAX_VALUE KiB the cast
        // wraps.
        return (int) (bytes / 1024);
    }
}
