/*
 * Builds the Swing update dialog. showUpdateDialog keeps one shared dialog and fills it with the
 * list panel, which sorts the offered updates newest first and shows their localized descriptions
 * next to the update-check settings. Without a downloaded file, the install button swaps in the
 * download panel. That panel starts the download at once and enables installing only after it
 * completes. With a file, the button calls UpdateManager.installUpdate directly. Both install
 * paths use the newest entry's download link. The checkboxes write straight into the
 * AbstractUpdater passed in.
 */
package com.selrenix.update;

import com.selrenix.GUITools.UIs.Aqua.AquaButtons;
import com.selrenix.GUITools.UIs.Aqua.AquaOptionPane;
import com.selrenix.rest.gui.UserGui.DownloadProgress;
import com.selrenix.rest.gui.UserGui.ProgressListener;
import com.selrenix.rest.gui.WindowUtils;
import com.selrenix.rest.i18n.Texts;
import com.selrenix.tools.GuiTools;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.http.concurrent.FutureCallback;

/**
 * A symple dialog
 */
public class UpdateDialog {

    /**
     * Shared by all callers and created on first use in showUpdateDialog.
     */
    private static JDialog updateDialog;

    /**
     * f selects the mode: null means nothing has been downloaded yet, and a file means the
     * download is done. updates must hold at least one entry because updates.get(0) is read. d
     * must be non-null because its default button is set here.
     */
    public static JPanel createUpdateListPanel(AbstractUpdater config, ArrayList<UpdateInfo> updates, File f, JDialog d) {
        GridBagLayout gb = new GridBagLayout();
        JPanel p = new JPanel(gb);
        int y = 1;
        // The empty labels in columns 0 and 30 act as side spacers around the content columns.
        GuiTools.addToGrid(p, new JLabel(""), 0, y, 1, 1, 0, 0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        GuiTools.addToGrid(p, new JLabel(""), 30, y, 1, 1, 0, 0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        JLabel updateDa;
        if (f == null) {
            updateDa = new JLabel(Texts.get("UpdateverfuegbarHerunterladenIntallierenFrage"));
        } else {
            updateDa = new JLabel(Texts.get("DownloaderfuegbarHerunterladenIntallierenFrage"));
        }
        GuiTools.addToGrid(p, updateDa, 1, y++, 4, 1, 1, 0, GridBagConstraints.BOTH, new Insets(15, 5, 10, 5), GridBagConstraints.NORTH);
        // Sorts the caller's list in place, newest first. From here on, index 0 counts as the
        // current version, both for the heading and for what the install buttons fetch. For
        // example, [4.2.1, 4.2.2] becomes [4.2.2, 4.2.1], so 4.2.2 is installed.
        updates.sort((u1, u2) -> UpdateManager.versionComparator.compareVersions(u2.version, u1.version));
        UpdateInfo uf = updates.get(0);
        String text = "";
        for (UpdateInfo ug : updates) {
            // A German default locale shows descriptionDe; any other language shows descriptionEn.
            String descr = Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage()) ? ug.descriptionDe : ug.descriptionEn;
            // The check compares identity, so only the first sorted entry gets the current-version
            // heading, even when another entry has the same version string.
            if (uf == ug) {
                descr = "<h2 style=\"padding-left:10px\">" + ug.version + " - " + Texts.get("AktuelleVersion") + "</h2><div style=\"padding-left:20px\">" + descr + "</div>";
            } else {
                descr = "<h2 style=\"padding-left:10px\">" + ug.version + "</h2><div style=\"padding-left:20px\">" + descr + "</div>";
            }
            text += descr;
        }
        // Descriptions are inserted as HTML, so any markup in descriptionDe or descriptionEn is
        // rendered.
        JEditorPane tp = new JEditorPane("text/html", text);

        tp.setEditable(false);
        // With HONOR_DISPLAY_PROPERTIES, the pane uses the font set on it, here the default label
        // font, in place of the HTML default font.
        tp.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        tp.setFont(new JLabel().getFont());
        JScrollPane sp = new JScrollPane(tp);
        GuiTools.addToGrid(p, sp, 1, y++, 4, 1, 1, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.BASELINE);
        JCheckBox ch = new JCheckBox();
        JCheckBox ch2 = new JCheckBox();

        // This button only closes the window; any settings changed with the checkboxes stay in
        // config.
        JButton later = new JButton(new AbstractAction(Texts.get("Spaeter")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.getWindowAncestor(p).dispose();
            }
        });
        GuiTools.addToGrid(p, new JLabel(""), 0, y++, 4, 1, 0, 0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.BASELINE);
        ch.setSelected(config.isCheckUpdates());
        // setAction replaces the checkbox text with the action's name, which this action lacks, so
        // the label is set after this call.
        ch.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The handler toggles the config value rather than reading the box state, then
                // copies the value back, so the box and config always agree. Turning checks off
                // also disables the automatic-download box and relabels the later button as close.
                config.setCheckUpdates(!config.isCheckUpdates());
                ch.setSelected(config.isCheckUpdates());
                ch2.setEnabled(config.isCheckUpdates());
                if (config.isCheckUpdates()) {
                    later.setText(Texts.get("Spaeter"));
                } else {
                    later.setText(Texts.get("Schliessen"));

                }
            }
        });

        ch.setText(Texts.get("AutomatischUpdatePruefen"));

        GuiTools.addToGrid(p, ch, 2, y, 4, 1, 1, 0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.CENTER);
        // Same toggle-and-copy-back pattern for automatic download. ch2 is enabled only while
        // update checking is on, both here and after each toggle of ch.
        ch2.setSelected(config.isAutomaticDownload());
        ch2.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                config.setAutomaticDownload(!config.isAutomaticDownload());
                ch2.setSelected(config.isAutomaticDownload());
            }
        });
        y++;
        ch2.setText(Texts.get("UpdateAutomatischLadenFrage"));
        ch2.setEnabled(config.isCheckUpdates());
        GuiTools.addToGrid(p, ch2, 2, y, 4, 1, 0, 0, GridBagConstraints.BOTH, new Insets(0, 5, 15, 5), GridBagConstraints.CENTER);
        y++;

        AquaButtons.styleSecondary(later);
        GuiTools.addToGrid(p, later, 1, y, 2, 1, 0, 0, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 5), GridBagConstraints.SOUTH);
        JButton install = new JButton();

        if (f == null) {
            // Replaces the dialog content with the download panel, and building that panel starts
            // the download. The panel's window ancestor must be a JDialog for this cast to
            // succeed.
            install.setAction(new AbstractAction(Texts.get("JetztHerunterladenUndInstallieren")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JDialog d = (JDialog) SwingUtilities.getWindowAncestor(p);
                    d.setContentPane(createDownloadPanel(config, updates.get(0), d));
                    d.setSize(500, 250);
                    d.revalidate();
                }
            });
        } else {
            install.setAction(new AbstractAction(Texts.get("JetztInstallieren")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Installs from the newest entry's download link rather than from the file f.
                    UpdateManager.installUpdate(config, updates.get(0).downloadLink, new FutureCallback<Boolean>() {
                        @Override
                        public void completed(Boolean t) {

                        }

                        @Override
                        public void failed(Exception excptn) {
                            // After a failure the button stays disabled. invokeLater queues the
                            // error box on the Swing event thread, whichever thread runs the
                            // callback.
                            install.setEnabled(false);
                            SwingUtilities.invokeLater(() -> AquaOptionPane.showMessageDialog(d, excptn.getMessage(), "", JOptionPane.ERROR_MESSAGE));
                        }

                        @Override
                        public void cancelled() {
                        }
                    });
                }
            });
        }
        install.setDefaultCapable(true);
        // Pressing Enter in the dialog triggers install.
        d.getRootPane().setDefaultButton(install);
        AquaButtons.stylePrimary(install);

        GuiTools.addToGrid(p, install, 4, y, 1, 1, 0, 0, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 5), GridBagConstraints.SOUTH);

        return p;
    }

    public static JPanel createDownloadPanel(AbstractUpdater config, UpdateInfo update, JDialog d) {
        GridBagLayout gb = new GridBagLayout();
        JPanel p = new JPanel(gb);
        int y = 1;
        GuiTools.addToGrid(p, new JLabel(""), 0, y, 1, 1, 0, 0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        GuiTools.addToGrid(p, new JLabel(""), 30, y, 1, 1, 0, 0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        // The heading names the download link being fetched.
        GuiTools.addToGrid(p, new JLabel(Texts.format("_UpdateWirdHeruntergeladen", update.downloadLink)), 1, y++, 4, 1, 1, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        DownloadProgress pro = new DownloadProgress(Texts.get("Download"), y);

        JProgressBar bar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        JLabel progressText = new JLabel();
        progressText.setForeground(new Color(100, 100, 100));

        // Maps progress from 0..1 onto the 0..100 bar. The int cast truncates, so 0.376 becomes
        // 37.
        pro.addListener(new ProgressListener() {
            @Override
            public void onProgress(DownloadProgress pro, double newProgress, String message) {
                bar.setValue((int) (newProgress * 100));
                progressText.setText(message);
            }
        });

        GuiTools.addToGrid(p, bar, 1, y++, 4, 1, 1, 1, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), GridBagConstraints.SOUTH);
        GuiTools.addToGrid(p, progressText, 1, y++, 4, 1, 1, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);

        JButton stopp = new JButton(new AbstractAction(Texts.get("Abbrechen")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancels the download if it is still running, else closes the window.
                if (pro.isFinished()) {
                    SwingUtilities.getWindowAncestor(p).dispose();
                } else {
                    pro.cancel();
                }
            }
        });
        AquaButtons.styleSecondary(stopp);

        GuiTools.addToGrid(p, stopp, 1, y, 2, 1, 1, 1, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 5), GridBagConstraints.SOUTH);
        JButton install = new JButton();
        install.setAction(new AbstractAction(Texts.get("JetztInstallieren")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button is disabled at once so a second click cannot start another install.
                // The install call itself is queued with invokeLater and runs in a later event.
                install.setText(Texts.get("UpdateWirdInstalliert"));
                install.setEnabled(false);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The install callback carries no progress, so the bar only shows
                        // activity.
                        bar.setIndeterminate(true);
                        UpdateManager.installUpdate(config, update.downloadLink, new FutureCallback<Boolean>() {
                            @Override
                            public void completed(Boolean t) {

                            }

                            @Override
                            public void failed(Exception excptn) {
                                // After a failed install the button stays disabled, and the error
                                // replaces the progress text.
                                install.setEnabled(false);
                                progressText.setText(excptn.getMessage());
                            }

                            @Override
                            public void cancelled() {
                            }
                        });
                    }
                });
            }
        });
        install.setDefaultCapable(true);
        d.getRootPane().setDefaultButton(install);
        AquaButtons.stylePrimary(install);
        // Install stays disabled until the download's completed callback enables it, even though
        // it is already the default button.
        install.setEnabled(false);
        GuiTools.addToGrid(p, install, 4, y, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 5), GridBagConstraints.SOUTH);
        // The download starts as soon as the panel is built. pro connects the Abbrechen button and
        // the progress listener to it.
        UpdateManager.downloadUpdate(config, update, pro, new FutureCallback<File>() {
            @Override
            public void completed(File t) {
                // On success the bar is filled, the text reads Fertig and install becomes
                // available.
                stopp.setText(Texts.get("Abbrechen"));
                bar.setValue(100);
                progressText.setText(Texts.get("Fertig"));
                install.setEnabled(true);
            }

            @Override
            public void failed(Exception excptn) {
                // After a failure or a cancel, the stop button reads Schliessen and the bar drops
                // back to 0.
                stopp.setText(Texts.get("Schliessen"));
                bar.setValue(0);
                progressText.setText(excptn.getMessage());
            }

            @Override
            public void cancelled() {
                stopp.setText(Texts.get("Schliessen"));
                bar.setValue(0);
                progressText.setText(Texts.get("Downloadabgebrochen"));
            }
        });
        return p;
    }

    /**
     * owner becomes the dialog's owner only on the first call; later calls use it only for
     * placement. While the dialog is visible, a call changes nothing and returns the existing
     * dialog, so the updates and file passed in are ignored.
     */
    public static JDialog showUpdateDialog(AbstractUpdater config, ArrayList<UpdateInfo> updates, Window owner, File f) {
        if (updateDialog == null) {
            updateDialog = new JDialog(owner);
            updateDialog.setResizable(false);
            updateDialog.setAlwaysOnTop(true);
            updateDialog.setTitle(Texts.get("UpdateVerfuegbar"));

        }
        if (!updateDialog.isVisible()) {
            // A hidden dialog gets a fresh list panel on every call, so it shows the latest
            // updates.
            updateDialog.setContentPane(createUpdateListPanel(config, updates, f, updateDialog));
            updateDialog.setSize(550, 450);
            WindowUtils.placeRelativeTo(owner, updateDialog);
            updateDialog.setVisible(true);

        }
        return updateDialog;
    }

    /**
     * Demo entry point that shows the dialog with two sample updates and no server URL.
     */
    public static void main(String[] args) {
        AbstractUpdater c1 = new AbstractUpdater() {
            @Override
            public String getProductId() {
                return "1";
            }

            @Override
            public String getAppName() {
                return "AppName";
            }

            @Override
            public String getCurrentVersion() {
                return "UpdaterTest";
            }

            @Override
            public String getServerUrl() {
                return null;
            }

        };
        // With checks off, the automatic-download box starts disabled.
        c1.setCheckUpdates(false);

        // The bundle must be loaded before the panels call Texts.get.
        Texts.setBundle("com.selrenix.rest.strings.Reststrings");
        Texts.load();

        UpdateInfo f = new UpdateInfo();
        f.descriptionDe = "<h3>Wichtiges Update</h3><ul><li><b>Das ist eine Update</b></li><li>Tolle neue Funktionen 123</li></ul>";
        f.downloadLink = "update5";
        f.name = "Fuzzlecheck";
        f.version = "4.2.1";

        UpdateInfo f1 = new UpdateInfo();
        f1.descriptionDe = "<h3>Kleines Update</h3><ul><li>Ein anderes Update</b></li><li>Schnellere Tabelle/li></ul>";
        f1.downloadLink = "update6";
        f1.name = "Fuzzlecheck";
        f1.version = "4.2.2";
        ArrayList<UpdateInfo> l = new ArrayList<>();
        l.add(f);
        l.add(f1);
        // Because the list is sorted newest first, 4.2.2 appears as the current version.
        UpdateDialog.showUpdateDialog(c1, l, null, null);
    }

}
