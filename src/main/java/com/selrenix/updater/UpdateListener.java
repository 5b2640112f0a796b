/*
 * Callbacks for a loaded update list and for a finished update download.
 */
package com.selrenix.updater;

import java.io.File;
import java.util.ArrayList;

public interface UpdateListener {

    void onUpdatesLoaded(ArrayList<UpdateInfo> entries);

    void onUpdateDownloaded(File file, ArrayList<UpdateInfo> entries);

}
