/*
 * Checks the update dialog that UpdateDialogs.main opens once, before any test runs. One test
 * checks that the listed updates show the newest first. The other checks that the dialog's two
 * check boxes change settings that a newly built UpdateConfig reads back. Both tests use the same
 * open dialog.
 */
package com.selrenix.updater;

import static com.selrenix.TestSupport.click;
import static com.selrenix.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrenix.TestSupport;
import com.selrenix.rest.i18n.Texts;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UpdateDialogsTest {

    @BeforeAll
    static void demo() throws Exception {
        TestSupport.home();
        UpdateDialogs.main(new String[0]);
    }

    @Test
    void demoListsBothUpdatesNewestFirst() throws Exception {
        String text = find(JEditorPane.class, p -> true).getText();
        // indexOf gives -1 when a text is missing. So this holds only if "4.2.2" is marked as the
        // current version and comes before "4.2.1". If "4.2.1" is absent, the assertion fails,
        // because current < -1 cannot hold.
        int current = text.indexOf("4.2.2 - " + Texts.get("AktuelleVersion"));
        assertTrue(current >= 0 && current < text.indexOf("4.2.1"), text);
    }

    @Test
    void checkBoxesChangeTheSettingsThatARestartReads() throws Exception {
        JCheckBox check = find(JCheckBox.class, b -> b.getText().equals(Texts.get("AutomatischUpdatePruefen")));
        JCheckBox download = find(JCheckBox.class, b -> b.getText().equals(Texts.get("UpdateAutomatischLadenFrage")));
        assertFalse(check.isSelected());
        // Before the test clicks anything, automatic checking is off and the download option is
        // disabled. The download option only becomes clickable once checking is on.
        assertFalse(download.isEnabled());

        click(check);
        click(download);
        assertTrue(check.isSelected());
        assertTrue(download.isSelected());
        TestSupport.button(Texts.get("Spaeter"));
        // A config built anew, as after a restart, must see both flags that the clicks set.
        UpdateConfig restarted = UpdateConfigTest.config("1", null);
        assertTrue(restarted.isAutoCheck());
        assertTrue(restarted.isAutoDownload());

        click(check);
        // Unticking the check box disables the download option again.
        assertFalse(download.isEnabled());
        TestSupport.button(Texts.get("Schliessen"));
        assertFalse(UpdateConfigTest.config("1", null).isAutoCheck());
    }
}
