package com.selrenix.tools;

/**
 * The operating system, as the os.name property names it.
 */
public class Platform {

    public static boolean isMac() {
        return System.getProperty("os.name").toLowerCase().startsWith("mac");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
