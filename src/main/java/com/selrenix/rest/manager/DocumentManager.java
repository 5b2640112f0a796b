package com.selrenix.rest.manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The documents the application has open. The application adds and removes them.
 */
public class DocumentManager {

    private static final DocumentManager instance = new DocumentManager();

    private final List<Object> documents = new CopyOnWriteArrayList<>();

    public static DocumentManager getInstance() {
        return instance;
    }

    public List<Object> getDocuments() {
        return documents;
    }
}
