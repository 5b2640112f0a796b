/*
 * Command-line tool that prepares and sends an update entry. From six arguments it fills an
 * UpdateInfo and computes the file's checksum. It shows these values in a dialog where German and
 * English notes and a beta flag are entered. On sending, it passes the entry to
 * UpdateManager.uploadUpdate. The process ends through System.exit, and argument and other errors
 * are logged.
 */
package com.selrenix.updater;

import com.selrenix.GUITools.UIs.Aqua.AquaOptionPane;
import com.selrenix.rest.i18n.Texts;
import com.selrenix.tools.GuiTools;
import com.selrenix.tools.hash.Checksums;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.http.concurrent.FutureCallback;

public class ErrorReporter {

    public static void main(String[] args) {
        // Arguments in order: file path, download link, version, name, system, updates URL. With
        // fewer than six, the index error is caught below and logged at SEVERE.
        try {
            UpdateInfo f1 = new UpdateInfo();
            String filename = args[0].trim();
            f1.downloadLink = args[1].trim();
            f1.version = args[2].trim();
            f1.name = args[3].trim();
            // The checksum comes from the local file given as the first argument, not from the
            // download link.
            f1.checksum = Checksums.fileChecksum(filename);
            f1.system = args[4].trim();
            String updatesUrl = args[5].trim();

            String conf = "<html><p><b> Upload File: " + f1.name + "</b><br/>";
            conf = conf + "Version: " + f1.version + " <br/>";
            conf = conf + "downLink: " + f1.downloadLink + " <br/>";
            conf = conf + "checksum: " + f1.checksum + " <br/>";
            conf = conf + "System: " + f1.system + " <br/>";
            conf = conf + "</html>";

            final JPanel pl = new JPanel(new BorderLayout(15, 15));

            pl.add(new JLabel(conf), BorderLayout.NORTH);

            // The first area becomes descriptionDe and the second descriptionEn; both start with
            // placeholder text, which is sent as is if left unchanged.
            JTextArea inputTa = new JTextArea(7, 30);
            inputTa.setText("Beschreibung");

            JTextArea inputTa2 = new JTextArea(7, 30);
            inputTa2.setText("Description");
            GuiTools.setupTextArea(inputTa);
            // Starts checked, so entries are marked beta unless the box is cleared.
            JCheckBox isBeta = new JCheckBox("isBeta", true);

            JPanel scrolp = new JPanel(new GridBagLayout());
            GuiTools.addToGrid(scrolp, inputTa, 0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.CENTER);
            GuiTools.addToGrid(scrolp, inputTa2, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.CENTER);
            GuiTools.addToGrid(scrolp, isBeta, 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.CENTER);
            pl.add(new JScrollPane(scrolp), BorderLayout.CENTER);
            String[] answers = new String[]{Texts.get("Versenden"), Texts.get("Abbrechen")};

            int answer = AquaOptionPane.showOptionDialog(null, pl, Texts.get("FehlerMelden"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, answers, answers[0]
            );
            // Index 0 is the first option, the Versenden text; any other answer skips the upload.
            if (answer == 0 && inputTa.getText() != null) {
                System.out.print("upload");
                f1.descriptionEn = inputTa2.getText().trim();
                f1.descriptionDe = inputTa.getText().trim();
                f1.beta = isBeta.isSelected();

                // Each callback outcome prints a word and exits with status 0.
                UpdateManager.uploadUpdate(updatesUrl, f1, new FutureCallback<Boolean>() {
                    @Override
                    public void completed(Boolean result) {
                        System.out.print("done");
                        System.exit(0);

                    }

                    @Override
                    public void failed(Exception excptn) {
                        System.out.print("Failed! " + excptn.getMessage());
                        System.exit(0);

                    }

                    @Override
                    public void cancelled() {
                        System.out.print("cancelled");
                        System.exit(0);
                    }
                });
            }
            System.exit(4);
        } catch (Exception ex) {
            Logger.getLogger(ErrorReporter.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
