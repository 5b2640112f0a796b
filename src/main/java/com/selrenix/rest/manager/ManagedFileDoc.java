package com.selrenix.rest.manager;

/**
 * An open document that is kept in a file.
 */
public interface ManagedFileDoc {

    /**
     * Saves unsaved changes, asking the user where needed. Returns false when the document is left
     * unsaved.
     */
    boolean ensureSaved(boolean silent);
}
