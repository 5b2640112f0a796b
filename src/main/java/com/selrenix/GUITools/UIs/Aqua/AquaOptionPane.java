/*
 * Hands the option and message dialogs straight to JOptionPane with the same arguments, so each
 * shows the standard modal dialog and blocks until the user closes it.
 */
package com.selrenix.GUITools.UIs.Aqua;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * The option dialogs of the Aqua look, taking the arguments of JOptionPane.
 */
public class AquaOptionPane {

    /**
     * Returns the index of the chosen entry of options, or JOptionPane.CLOSED_OPTION (-1) when the
     * dialog is closed without a choice.
     */
    public static int showOptionDialog(Component parent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue) {
        return JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, options, initialValue);
    }

    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }
}
