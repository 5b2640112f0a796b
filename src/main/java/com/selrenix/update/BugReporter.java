/*
 * Prepares one update entry for upload. It fills an UpdateInfo from six command-line arguments
 * plus a checksum of a local file. An option dialog then shows these values with German and
 * English description fields and a beta box. On Versenden, UpdateManager.uploadUpdate sends the
 * entry to the given URL. The exit status reports the outcome: 0 from the upload callbacks and 4
 * when nothing is sent.
 */
package com.selrenix.update;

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

public class BugReporter {

    public static void main(String[] args) {
        try {

            UpdateInfo f = new UpdateInfo();

            // The arguments are read in this order: 0 is the file to checksum, 1 the download
            // link, 2 the version, 3 the name, 4 the system and 5 the upload URL. Fewer than six
            // arguments throw ArrayIndexOutOfBoundsException, which the catch below only logs.
            String filename = args[0].trim();

            f.downloadLink = args[1].trim();
            f.version = args[2].trim();
            f.name = args[3].trim();
            f.checksum = Checksums.fileChecksum(filename);
            f.system = args[4].trim();
            String updatesUrl = args[5].trim();
            // JLabel renders this string as HTML because it starts with <html>.
            String conf = "<html><p><b> Upload File: " + f.name + "</b><br/>";
            conf += "Version: " + f.version + " <br/>";
            conf += "downLink: " + f.downloadLink + " <br/>";
            conf += "checksum: " + f.checksum + " <br/>";
            conf += "System: " + f.system + " <br/>";
            conf += "</html>";

            JPanel pl = new JPanel(new BorderLayout(15, 15));
            pl.add(new JLabel(conf), BorderLayout.NORTH);

            // inputTa holds the German text (descriptionDe) and inputTa2 the English one. Each
            // starts with a placeholder word that is sent unchanged if the user leaves it.
            JTextArea inputTa = new JTextArea(7, 30);
            inputTa.setText("Beschreibung");
            JTextArea inputTa2 = new JTextArea(7, 30);
            inputTa2.setText("Description");

            GuiTools.setupTextArea(inputTa);

            // Beta is preselected, so an untouched dialog uploads a beta entry.
            JCheckBox isBeta = new JCheckBox("isBeta", true);

            JPanel scrolp = new JPanel(new GridBagLayout());
            GuiTools.addToGrid(scrolp, inputTa, 0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.CENTER);
            GuiTools.addToGrid(scrolp, inputTa2, 0, 1, 1, 1, 1, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.CENTER);
            GuiTools.addToGrid(scrolp, isBeta, 0, 2, 1, 1, 1, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), GridBagConstraints.CENTER);
            // Both text areas and the checkbox sit in one scroll pane, so the dialog keeps its
            // size.
            pl.add(new JScrollPane(scrolp), BorderLayout.CENTER);
            String answers[] = {Texts.get("Versenden"), Texts.get("Abbrechen")};
            int answer = AquaOptionPane.showOptionDialog(null, pl, Texts.get("FehlerMelden"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, answers, answers[0]);
            // 0 is the first answer ("Versenden")
            if (answer == 0 && inputTa.getText() != null) {

                System.out.print("upload");

                // The texts are trimmed before upload, so leading and trailing blank lines are
                // dropped.
                f.descriptionEn = inputTa2.getText().trim();
                f.descriptionDe = inputTa.getText().trim();
                f.beta = isBeta.isSelected();
                // The upload runs on this thread, and each of its outcomes exits with status 0.
                UpdateManager.uploadUpdate(updatesUrl, f, new FutureCallback<Boolean>() {
                    @Override
                    public void completed(Boolean t) {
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

            // Reached for any answer other than 0. Exit status 4 differs from the 0 that the
            // upload callbacks use.
            System.exit(4);

        } catch (Exception ex) {
            // Failures such as missing arguments are only logged, and main then returns without
            // calling System.exit.
            Logger.getLogger(BugReporter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
