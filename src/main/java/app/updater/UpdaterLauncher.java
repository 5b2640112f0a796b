/*
 * Starts a stand-alone updater. It loads the updater string bundle and builds an anonymous
 * AbstractUpdater with fixed product data. It attaches a listener that opens UpdateDialog when
 * updates are found or downloaded. It then switches update checks on with manual download and
 * shows a small dialog with the app name and product key.
 */
package app.updater;

import com.selrenix.rest.i18n.Texts;
import com.selrenix.update.AbstractUpdater;
import com.selrenix.update.UpdateDialog;
import com.selrenix.update.UpdateInfo;
import com.selrenix.update.UpdateListener;
import com.selrenix.update.UpdateManager;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class UpdaterLauncher {

    public static void main(String[] args) {

        // Strings must be loaded and initialised before anything calls Texts.get,
        // including the dialogs the listener below may open.
        Texts.setBundle("com.selrenix.updater.strings.Updaterstrings");
        Texts.load();
        AbstractUpdater conf = new AbstractUpdater() {

            @Override
            public String getProductId() {
                return "1001000";
            }

            @Override
            public String getAppName() {
                return "Updater";
            }

            @Override
            public String getCurrentVersion() {
                return "Updater";
            }

            @Override
            public String getServerUrl() {
                // The server URL comes from the updater.url system property when it is set,
                // otherwise from the built-in default.
                return System.getProperty("updater.url", "https://updates.example/findUpdates/");
            }

        };
        conf.setListener(new UpdateListener() {
            @Override
            public void onUpdatesFound(ArrayList<UpdateInfo> updates) {
                // With a null file, the list panel offers download-and-install, which first
                // replaces the dialog content with a download panel.
                UpdateDialog.showUpdateDialog(conf, updates, null, null);
            }

            @Override
            public void onUpdateDownloaded(File download, ArrayList<UpdateInfo> update) {
                // With the downloaded file passed in, the list panel offers install only.
                UpdateDialog.showUpdateDialog(conf, update, null, download);
            }

        });
        UpdateManager.removeOldApp(conf);
        conf.setCheckUpdates(true);
        conf.setAutomaticDownload(false);
        JDialog d = new JDialog();
        d.setContentPane(new JPanel(new BorderLayout()));
        d.setSize(50, 50);
        d.getContentPane().add(new JLabel(conf.getAppName() + "  " + conf.getProductKey()), BorderLayout.NORTH);
        d.setVisible(true);
    }

}
