/*
 * Builds and drives the Swing dialog that offers updates. On the event thread, showUpdateDialog
 * fills one shared dialog with the panel from buildUpdatePanel, which lists the release notes and
 * binds two checkboxes to the config's auto-check and auto-download settings. Without a downloaded
 * file, its main button swaps in buildDownloadPanel, which starts UpdateManager.downloadUpdate at
 * once and unlocks installing when that completes. With a file, the button starts the install
 * directly. UpdateManager results arrive through FutureCallback and are applied to the components
 * via EdtUtils.runOnEdt.
 */
package com.selrenix.updater;

import com.selrenix.GUITools.UIs.Aqua.AquaButtons;
import com.selrenix.GUITools.UIs.Aqua.AquaOptionPane;
import com.selrenix.rest.gui.UserGui.DownloadProgress;
import com.selrenix.rest.gui.UserGui.ProgressListener;
import com.selrenix.rest.gui.WindowUtils;
import com.selrenix.rest.i18n.Texts;
import com.selrenix.tools.GuiTools;
import com.selrenix.tools.swing.EdtUtils;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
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

public class UpdateDialogs {

    /**
     * Created on the first call and then kept, so later calls reuse the same window and the owner
     * given at creation.
     */
    private static JDialog dialog;

    /**
     * Needs a non-empty list, since its first entry is marked current and is the one downloaded or
     * installed; an empty list throws IndexOutOfBoundsException at updates.get(0). d must be the
     * dialog that will hold the panel, because its root pane gets the default button.
     */
    public static JPanel buildUpdatePanel(final UpdateConfig config, final ArrayList<UpdateInfo> updates, File file, JDialog d) {

        GridBagLayout gb = new GridBagLayout();
        JPanel p = new JPanel(gb);
        // y is the row for each addToGrid call; tracing the post-increments gives heading row 1,
        // notes row 2, a spacer row 3, checkboxes rows 4 and 5, and both buttons row 6.
        int y = 1;

        // Empty labels hold columns 0 and 30 at both sides; all real content sits in columns 1 to
        // 4.
        GuiTools.addToGrid(p, new JLabel(""), 0, y, 1, 1, 0, 0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        GuiTools.addToGrid(p, new JLabel(""), 30, y, 1, 1, 0, 0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        JLabel updateDa;
        // The heading depends only on whether a file is given; the file itself is never read here.
        if (file == null) {
            updateDa = new JLabel(Texts.get("UpdateverfuegbarHerunterladenIntallierenFrage"));
        } else {
            updateDa = new JLabel(Texts.get("DownloaderfuegbarHerunterladenIntallierenFrage"));
        }

        GuiTools.addToGrid(p, updateDa, 1, y++, 4, 1, 1, 0, GridBagConstraints.BOTH, new Insets(15, 5, 10, 5), GridBagConstraints.NORTH);

        UpdateInfo uf = updates.get(0);
        String text = "";
        for (UpdateInfo ug : updates) {
            // Notes follow the default locale's language: for de_AT the language is de, matching
            // Locale.GERMAN, so descriptionDe is used; for fr_FR descriptionEn is used. A null
            // description is concatenated as the text null.
            String descr = Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage()) ? ug.descriptionDe : ug.descriptionEn;
            // Identity picks out the first entry: with the list from main, 4.2.2 comes first and
            // gets the AktuelleVersion text in its heading, while 4.2.1 gets a plain heading.
            if (uf == ug) {
                descr = "<h2 style=\"padding-left:10px\">" + ug.version + " - " + Texts.get("AktuelleVersion") + "</h2>"
                        + "<div style=\"padding-left:20px\">" + descr + "</div>";
            } else {
                descr = "<h2 style=\"padding-left:10px\">" + ug.version + "</h2>"
                        + "<div style=\"padding-left:20px\">" + descr + "</div>";
            }

            text = text + descr;
        }

        JEditorPane tp = new JEditorPane("text/html", text);
        tp.setEditable(false);

        // HONOR_DISPLAY_PROPERTIES makes the HTML use the component's font, so the label font set
        // next gives the notes the dialog's font. The caret at 0 keeps the scroll pane at the top.
        tp.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        tp.setFont(new JLabel().getFont());
        tp.setCaretPosition(0);

        JScrollPane sp = new JScrollPane(tp);

        GuiTools.addToGrid(p, sp, 1, y++, 4, 1, 1, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.BASELINE);

        final JCheckBox ch = new JCheckBox();
        final JCheckBox ch2 = new JCheckBox();
        final JButton later = new JButton(new AbstractAction(Texts.get("Spaeter")) {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The window is looked up at click time, so the panel must be inside a window by
                // then.
                SwingUtilities.getWindowAncestor(p).dispose();

            }
        });

        GuiTools.addToGrid(p, new JLabel(""), 0, y++, 4, 1, 0, 0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.BASELINE);

        ch.setSelected(config.isAutoCheck());
        ch.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The new value is taken from config, and the box is then set back from it, so the
                // two always agree. Turning auto-check off disables the auto-download box and
                // relabels the later button to the Schliessen text.
                config.setAutoCheck(!config.isAutoCheck());
                ch.setSelected(config.isAutoCheck());

                ch2.setEnabled(config.isAutoCheck());
                if (config.isAutoCheck()) {
                    later.setText(Texts.get("Spaeter"));
                } else {
                    later.setText(Texts.get("Schliessen"));
                }
            }
        });

        // The text is set after setAction, because setAction copies the action's name onto the
        // button, and this action has none.
        ch.setText(Texts.get("AutomatischUpdatePruefen"));
        GuiTools.addToGrid(p, ch, 2, y, 4, 1, 1, 0, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), GridBagConstraints.WEST);
        ch2.setSelected(config.isAutoDownload());

        ch2.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same pattern as the auto-check box: toggle in config, then copy the result back
                // into the box.
                config.setAutoDownload(!config.isAutoDownload());
                ch2.setSelected(config.isAutoDownload());
            }
        });

        y++;
        ch2.setText(Texts.get("UpdateAutomatischLadenFrage"));
        ch2.setEnabled(config.isAutoCheck());
        GuiTools.addToGrid(p, ch2, 2, y, 4, 1, 0, 0, GridBagConstraints.NONE, new Insets(0, 5, 15, 5), GridBagConstraints.WEST);

        y++;

        AquaButtons.styleSecondary(later);
        GuiTools.addToGrid(p, later, 1, y, 2, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 5), GridBagConstraints.SOUTH);

        final JButton install = new JButton();
        if (file == null) {
            // Clicking replaces the dialog's content with the download panel for the first update;
            // building that panel already starts the download.
            install.setAction(new AbstractAction(Texts.get("JetztHerunterladenUndInstallieren")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    JDialog d = (JDialog) SwingUtilities.getWindowAncestor(p);

                    d.setContentPane(buildDownloadPanel(config, updates.get(0), d));
                    d.setSize(500, 250);

                    d.revalidate();
                }
            });
        } else {
            install.setAction(new AbstractAction(Texts.get("JetztInstallieren")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The button stays disabled until the install fails or is cancelled; on
                    // success nothing re-enables it.
                    install.setEnabled(false);
                    install.setText(Texts.get("UpdateWirdInstalliert"));
                    d.setAlwaysOnTop(false);

                    // Only the first entry's download link is passed on; the file given to this
                    // method chooses the branch but is not handed on.
                    UpdateManager.startInstall(config, updates.get(0).downloadLink, new FutureCallback<Boolean>() {
                        @Override
                        public void completed(Boolean result) {

                        }

                        @Override
                        public void failed(Exception excptn) {
                            // Component changes are wrapped in runOnEdt, so they run on the Swing
                            // event thread whichever thread calls back.
                            EdtUtils.runOnEdt(() -> {
                                install.setText(Texts.get("JetztInstallieren"));
                                install.setEnabled(true);
                                AquaOptionPane.showMessageDialog(d, describeFailure(excptn),
                                        "", JOptionPane.ERROR_MESSAGE);
                            });

                        }

                        @Override
                        public void cancelled() {
                            EdtUtils.runOnEdt(() -> {
                                install.setText(Texts.get("JetztInstallieren"));
                                install.setEnabled(true);
                            });

                        }
                    });
                }
            });
        }
        AquaButtons.stylePrimary(install);
        d.getRootPane().setDefaultButton(install);

        GuiTools.addToGrid(p, install, 4, y, 1, 1, 0.0, 0.0, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 5), GridBagConstraints.SOUTH);

        return p;
    }

    /**
     * Calling this starts the download at once. Installing stays disabled until downloadUpdate
     * reports completion.
     */
    public static JPanel buildDownloadPanel(final UpdateConfig config, final UpdateInfo update, final JDialog d) {

        GridBagLayout gb = new GridBagLayout();
        final JPanel p = new JPanel(gb);
        int y = 1;
        GuiTools.addToGrid(p, new JLabel(""), 0, y, 1, 1, 0, 0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);

        GuiTools.addToGrid(p, new JLabel(""), 30, y, 1, 1, 0, 0, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);
        GuiTools.addToGrid(p, new JLabel(Texts.format("_UpdateWirdHeruntergeladen", update.downloadLink)), 1, y++, 4, 1, 1, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);

        DownloadProgress pro = new DownloadProgress(Texts.get("Download"), y);

        final JProgressBar bar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        final JLabel progressText = new JLabel();
        progressText.setForeground(new Color(100, 100, 100));
        pro.addListener(new ProgressListener() {
            @Override
            public void onProgress(DownloadProgress pro, double newProgress, String message) {
                // Progress arrives as a fraction: 0.375 becomes 37.5, and the int cast truncates
                // it to 37.
                bar.setValue((int) (100 * newProgress));
                progressText.setText(message);
            }

        });
        GuiTools.addToGrid(p, bar, 1, y++, 4, 1, 1, 1, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), GridBagConstraints.SOUTH);
        GuiTools.addToGrid(p, progressText, 1, y++, 4, 1, 1, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH);

        final JButton stopp = new JButton(new AbstractAction(Texts.get("Abbrechen")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A running DownloadProgress is cancelled, and the window stays to show that;
                // once the download has ended, the button closes the window.
                if (pro.isFinished()) {
                    SwingUtilities.getWindowAncestor(p).dispose();
                } else {
                    pro.cancel();
                }
            }
        });
        AquaButtons.styleSecondary(stopp);
        GuiTools.addToGrid(p, stopp, 1, y, 2, 1, 1, 1, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 5), GridBagConstraints.SOUTH);

        final JButton install = new JButton();
        install.setAction(new AbstractAction(Texts.get("JetztInstallieren")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                install.setText(Texts.get("UpdateWirdInstalliert"));
                install.setEnabled(false);
                progressText.setText(Texts.get("UpdateWirdInstalliert"));
                d.setAlwaysOnTop(false);
                // Runs as a later event on the event thread, after this click has been handled;
                // the bar goes indeterminate since no DownloadProgress is passed to startInstall.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        bar.setIndeterminate(true);
                        UpdateManager.startInstall(config, update.downloadLink, new FutureCallback<Boolean>() {
                            @Override
                            public void completed(Boolean result) {

                            }

                            @Override
                            public void failed(Exception excptn) {
                                EdtUtils.runOnEdt(() -> {
                                    bar.setIndeterminate(false);
                                    bar.setValue(0);
                                    install.setText(Texts.get("JetztInstallieren"));
                                    install.setEnabled(true);
                                    // The bar and button are reset so the user can try again, and
                                    // the reason replaces the progress text.
                                    progressText.setText(describeFailure(excptn));
                                });

                            }

                            @Override
                            public void cancelled() {
                                EdtUtils.runOnEdt(() -> {

                                    bar.setIndeterminate(false);
                                    progressText.setText(Texts.get("Fertig"));
                                    install.setText(Texts.get("JetztInstallieren"));
                                    install.setEnabled(true);
                                });

                            }
                        });
                    }
                });

            }

        });
        AquaButtons.stylePrimary(install);
        d.getRootPane().setDefaultButton(install);
        // Only the download's completed callback enables it; after a failed or cancelled download
        // it stays disabled, and the relabelled stop button is the way out.
        install.setEnabled(false);

        GuiTools.addToGrid(p, install, 4, y, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 10, 5), GridBagConstraints.SOUTH);

        // The File passed to completed is not used; installing later uses update.downloadLink
        // again.
        UpdateManager.downloadUpdate(config, update, pro, new FutureCallback<File>() {
            @Override
            public void completed(File result) {
                EdtUtils.runOnEdt(() -> {
                    stopp.setText(Texts.get("Abbrechen"));
                    bar.setValue(100);
                    progressText.setText(Texts.get("Fertig"));
                    install.setEnabled(true);
                });

            }

            @Override
            public void failed(Exception excptn) {
                EdtUtils.runOnEdt(() -> {

                    stopp.setText(Texts.get("Schliessen"));
                    bar.setValue(0);

                    // A null message leaves the label empty.
                    progressText.setText(excptn.getMessage());
                });

            }

            @Override
            public void cancelled() {
                EdtUtils.runOnEdt(() -> {
                    stopp.setText(Texts.get("Schliessen"));
                    bar.setValue(0);

                    progressText.setText(Texts.get("Downloadabgebrochen"));
                });

            }
        });
        return p;
    }

    /**
     * Returns the exception's message when there is one, otherwise its simple class name, and an
     * empty reason for a null exception; new IOException() yields IOException. The reason is
     * filled into the _UpdateFehlgeschlagen text.
     */
    private static String describeFailure(Exception ex) {
        String reason = (ex != null && ex.getMessage() != null)
                ? ex.getMessage()
                : (ex != null ? ex.getClass().getSimpleName() : "");
        return Texts.format("_UpdateFehlgeschlagen", reason);
    }

    /**
     * Does nothing while the shared dialog is visible, so a call during that time is dropped.
     * Otherwise the content is rebuilt from the given arguments each time.
     */
    public static void showUpdateDialog(final UpdateConfig config, final ArrayList<UpdateInfo> updates, Window owner, final File file) {

        EdtUtils.runOnEdt(() -> {
            if (dialog == null) {
                dialog = new JDialog(owner);
                dialog.setResizable(false);
                dialog.setAlwaysOnTop(true);
                dialog.setTitle(Texts.get("UpdateVerfuegbar"));
            }
            if (!dialog.isVisible()) {
                // A dialog closed with dispose is no longer visible, so the next call fills it and
                // shows it again.
                dialog.setContentPane(buildUpdatePanel(config, updates, file, dialog));
                // Height is capped at 650 and at the usable screen height minus 40. Maximum bounds
                // of 728 give 688, so 650 is used; bounds of 600 give 560.
                int maxHeight = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getMaximumWindowBounds().height - 40;
                dialog.setSize(550, Math.min(650, maxHeight));

                WindowUtils.placeRelativeTo(owner, dialog);

                dialog.setVisible(true);
            }
        });

    }

    /**
     * Shows two sample updates with no file, so the download branch is offered. f1, version 4.2.2,
     * is added first, so it is marked current and would be the one downloaded.
     */
    public static void main(String[] args) {

        final UpdateConfig config = new UpdateConfig() {
            @Override
            public String getProductId() {
                return "1";
            }

            @Override
            public String getName() {
                return "AppName";
            }

            @Override
            public String getTitle() {
                return "UpdaterTest";
            }

            @Override
            public String getUpdatesUrl() {
                return null;
            }

        };

        config.setAutoCheck(false);

        Texts.setBundle("com.selrenix.rest.strings.Reststrings");
        Texts.load();
        UpdateInfo f = new UpdateInfo();
        f.descriptionDe = "<h3>Wichtiges Update</h3>"
                + "<ul>"
                + "<li><b>Das ist eine Update</b></li>"
                + "<li>Tolle neue Funktionen 123</li>"
                + "</ul>";

        f.downloadLink = "update5";
        f.name = "Fuzzlecheck";
        f.version = "4.2.1";

        UpdateInfo f1 = new UpdateInfo();
        f1.descriptionDe = "<h3>Kleines Update</h3>"
                + "<ul>"
                + "<li>Ein anderes Update</b></li>"
                + "<li>Schnellere Tabelle/li>"
                + "</ul>";

        f1.downloadLink = "update6";
        f1.name = "Fuzzlecheck";
        f1.version = "4.2.2";

        ArrayList<UpdateInfo> l = new ArrayList<>();
        l.add(f1);
        l.add(f);

        showUpdateDialog(config, l, null, null);
    }

}
