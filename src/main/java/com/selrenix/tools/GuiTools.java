package com.selrenix.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JTextArea;

public class GuiTools {

    /**
     * Adds comp to a panel laid out by a GridBagLayout, at column x and row y, w columns wide and h
     * rows high. fill and anchor take the GridBagConstraints values.
     */
    public static void addToGrid(Container panel, Component comp, int x, int y, int w, int h, double wx, double wy, int fill, Insets insets, int anchor) {
        panel.add(comp, new GridBagConstraints(x, y, w, h, wx, wy, anchor, fill, insets, 0, 0));
    }

    /**
     * Wraps long lines at word ends.
     */
    public static void setupTextArea(JTextArea area) {
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
    }
}
