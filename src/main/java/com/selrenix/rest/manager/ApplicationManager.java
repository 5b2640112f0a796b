package com.selrenix.rest.manager;

import java.io.File;

public class ApplicationManager {

    /**
     * Ends the application. The updater quits with force once the installer runs and the open
     * documents are saved.
     */
    public static void quit(boolean force) {
        System.exit(0);
    }

    /**
     * The user's roaming application data folder (Windows).
     */
    public static File getRoamingFolder() {
        return new File(System.getProperty("user.home"), "AppData/Roaming");
    }
}
