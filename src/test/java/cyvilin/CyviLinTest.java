/*
 * Starts a local update server on a folder that holds two releases of "Updater", version 1.5.0 and
 * version 2.0.0. Each release has English and German notes. The server URL goes into a system
 * property and the default locale is set to English before CyviLin.main opens the window. The
 * tests then check the name label and the order and language of the listed updates.
 */
package cyvilin;

import static com.selrenix.TestSupport.find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrenix.TestSupport;

import java.io.File;
import java.util.Locale;

import javax.swing.JEditorPane;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CyviLinTest {

    @BeforeAll
    static void start() throws Exception {
        File folder = new File(TestSupport.home(), "server");
        String url = TestSupport.server(folder);
        TestSupport.release(url, folder, "Updater", "1.5.0", "old notes", "alte Notizen");
        TestSupport.release(url, folder, "Updater", "2.0.0", "new notes", "neue Notizen");
        System.setProperty("updater.url", url);
        // The second test relies on English: "current version" and "new notes" must appear and the
        // German notes must not.
        Locale.setDefault(Locale.ENGLISH);
        CyviLin.main(new String[0]);
    }

    @Test
    void startShowsNameAndVersion() throws Exception {
        find(JLabel.class, l -> "Updater  Updater".equals(l.getText()));
    }

    @Test
    void timedCheckListsTheUpdatesNewestFirstInEnglish() throws Exception {
        // This picks the editor pane that mentions the older release, so it finds the pane that
        // lists the updates.
        String text = find(JEditorPane.class, p -> p.getText().contains("1.5.0")).getText();
        int current = text.indexOf("2.0.0 - current version");
        // 2.0.0 must carry the current-version mark and must come before 1.5.0. A missing text
        // gives -1 and fails the assertion.
        assertTrue(current >= 0 && current < text.indexOf("1.5.0"), text);
        assertTrue(text.contains("new notes"), text);
        assertFalse(text.contains("neue Notizen"), text);
    }
}
