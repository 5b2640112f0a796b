package com.selrenix.tools;

import java.awt.KeyboardFocusManager;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Ends the edit the user is typing, so that it counts as a change of the document.
 */
public class EditCommitter {

    public static void commitPendingEdits() {
        JTable table = (JTable) SwingUtilities.getAncestorOfClass(JTable.class,
                KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
        if (table != null && table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }
}
