package com.selrenix.GUITools.UIs.Aqua;

import java.awt.Font;

import javax.swing.JButton;

/**
 * Marks a dialog's main button apart from the others.
 */
public class AquaButtons {

    public static void stylePrimary(JButton button) {
        button.setFont(button.getFont().deriveFont(Font.BOLD));
    }

    public static void styleSecondary(JButton button) {
        button.setFont(button.getFont().deriveFont(Font.PLAIN));
    }
}
