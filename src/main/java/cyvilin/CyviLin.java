/*
 * Runs a small demo of the updater. It loads the updater's text bundle and defines a fixed update
 * configuration. It registers a listener that opens the shared update dialog both when updates
 * have been found and when one has been downloaded. It then turns auto-check on and auto-download
 * off, and shows a tiny window with the configured name and version.
 */
package cyvilin;

import com.selrenix.rest.i18n.Texts;
import com.selrenix.updater.UpdateConfig;
import com.selrenix.updater.UpdateDialogs;
import com.selrenix.updater.UpdateInfo;
import com.selrenix.updater.UpdateListener;
import com.selrenix.updater.UpdateManager;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CyviLin {
    public static void main(String[] args) {
        // Both calls come before any dialog is built, because every label in UpdateDialogs is
        // fetched through Texts.
        Texts.setBundle("com.selrenix.updater.strings.Updaterstrings");
        Texts.load();
        
        UpdateConfig conf = new UpdateConfig(){
            @Override
            public String getProductId() {
                return "1001000";
            }

            @Override
            public String getName() {
                return "Updater";
            }

            @Override
            public String getTitle() {
                return "Updater";
            }

            @Override
            public String getUpdatesUrl() {
                return System.getProperty("updater.url", "https://updates.example/findUpdates/");
            }
            
        };
        conf.setListener(new UpdateListener() {
            @Override
            public void onUpdatesLoaded(ArrayList<UpdateInfo> updates) {
                // With a null file, the panel's main button opens the download view for the first
                // entry of the list.
                UpdateDialogs.showUpdateDialog(conf, updates, null, null);
            }

            @Override
            public void onUpdateDownloaded(File download, ArrayList<UpdateInfo> update) {
                // With a file, the main button installs right away instead of downloading first.
                UpdateDialogs.showUpdateDialog(conf, update, null, download);
            }
        });
        
        UpdateManager.deleteOldApp(conf);
        UpdateManager.scheduleCleanup(conf);
        conf.setAutoCheck(true);
        conf.setAutoDownload(false);
        JDialog d = new JDialog();
        d.setContentPane(new JPanel(new BorderLayout()));
        d.setSize(50, 50);
        
        d.getContentPane().add(new JLabel(conf.getName() + "  " + conf.getTitle()), BorderLayout.NORTH);
        
        d.setVisible(true);
       
    }
}
