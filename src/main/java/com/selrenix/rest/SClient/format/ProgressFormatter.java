package com.selrenix.rest.SClient.format;

/**
 * Describes a transfer for the user, for example "25 % (512 KB of 2048 KB)".
 */
public class ProgressFormatter {

    /**
     * fraction runs from 0 to 1; a negative total means the size is unknown.
     */
    public static String format(double fraction, long total, long received) {
        if (total < 0) {
            return Math.max(received, 0) / 1024 + " KB";
        }
        return (int) (fraction * 100) + " % (" + Math.max(received, 0) / 1024 + " KB of " + total / 1024 + " KB)";
    }
}
