package com.selrenix.rest.gui;

import java.awt.Window;

public class WindowUtils {

    /**
     * Centres window on owner, or on the screen when owner is null.
     */
    public static void placeRelativeTo(Window owner, Window window) {
        window.setLocationRelativeTo(owner);
    }
}
