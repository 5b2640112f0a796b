/*
 * Callbacks through which an updater reports found updates and finished downloads.
 */
package com.selrenix.update;

import java.io.File;
import java.util.ArrayList;

public interface UpdateListener {
    void onUpdatesFound(ArrayList<UpdateInfo> updatesAvailable);
    void onUpdateDownloaded(File file,ArrayList<UpdateInfo> updatesAvailable);
    
}
