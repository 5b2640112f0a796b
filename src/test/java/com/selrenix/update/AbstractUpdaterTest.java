/*
 * Tests the update checks of AbstractUpdater against a local update server that holds releases
 * 1.5.0 and 2.0.0 of App, uploaded once before all tests. updater builds an anonymous subclass for
 * a given app name and server URL, stops its timer so only the test starts checks, and adds every
 * list of found updates to the shared found list; check turns the callback's answer into a
 * [result, exception] pair. The server and found are shared by all tests, and BugReporterTest
 * reuses updater.
 */
package com.selrenix.update;

import static com.selrenix.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrenix.TestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AbstractUpdaterTest {

    static File home;
    static String url;
    static final List<ArrayList<UpdateInfo>> found = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void server() throws Exception {
        home = TestSupport.home();
        File folder = new File(home, "server");
        url = TestSupport.server(folder);
        TestSupport.release(url, folder, "App", "1.5.0", "old", "alt");
        TestSupport.release(url, folder, "App", "2.0.0", "new", "neu");
    }

    static AbstractUpdater updater(String app, String serverUrl) {
        AbstractUpdater updater = new AbstractUpdater() {
            @Override
            public String getProductId() {
                return "1";
            }

            @Override
            public String getAppName() {
                return app;
            }

            @Override
            public String getCurrentVersion() {
                return "1.0.0";
            }

            @Override
            public String getServerUrl() {
                return serverUrl;
            }
        };
        // Stopped before the listener is set, so checks run only when a test starts them.
        updater.timer.stop();
        updater.setListener(new UpdateListener() {
            @Override
            public void onUpdatesFound(ArrayList<UpdateInfo> updates) {
                found.add(updates);
            }

            @Override
            public void onUpdateDownloaded(File file, ArrayList<UpdateInfo> updates) {
                // Opens the update dialog with no owner window for the downloaded file; the
                // automatic-download test waits for its install button.
                UpdateDialog.showUpdateDialog(updater, updates, null, file);
            }
        });
        return updater;
    }

    static Object[] check(AbstractUpdater updater) throws Exception {
        CompletableFuture<Object[]> answer = new CompletableFuture<>();
        // Result goes to index 0 and the exception to index 1; the wait is capped at 20 s.
        updater.checkForUpdates((result, ex) -> answer.complete(new Object[]{result, ex}));
        return answer.get(20, TimeUnit.SECONDS);
    }

    @Test
    void checkForUpdatesAnswersFoundNothingAndFailed() throws Exception {
        // App has releases on the server, so the check answers TRUE and the listener gets them
        // with 2.0.0 first.
        assertEquals(Boolean.TRUE, check(updater("App", url))[0]);
        await(() -> found.size() == 1);
        assertEquals("2.0.0", found.get(0).get(0).version);

        // Other has no releases: FALSE, and no exception, tells "nothing found" apart from a
        // failure.
        Object[] nothing = check(updater("Other", url));
        assertEquals(Boolean.FALSE, nothing[0]);
        assertNull(nothing[1]);

        // Nothing is expected to listen on port 1, so this check fails with an exception.
        AbstractUpdater down = updater("Down", "http://localhost:1/");
        Object[] failed = check(down);
        assertEquals(Boolean.FALSE, failed[0]);
        assertNotNull(failed[1]);
        // the next check is due ten minutes later
        long due = down.getLastCheck() + AbstractUpdater.checkPeriod - System.currentTimeMillis();
        // The next check falls due at last check plus checkPeriod; after a failure that must be
        // about retryDelay from now, within one minute either way.
        assertTrue(Math.abs(due - AbstractUpdater.retryDelay) < 60000, "due in " + due);
        // Neither the empty nor the failed check reaches the listener.
        assertEquals(1, found.size());
    }

    @Test
    void timedCheckWithAutomaticDownloadOpensTheDialogReadyToInstall() throws Exception {
        AbstractUpdater updater = updater("App", url);
        // A last check of 0 makes the previous check look long past.
        updater.setLastCheck(0);
        updater.setAutomaticDownload(true);
        updater.checkAsync(null);
        // The German install button appearing shows the download finished, so the 2.0.0 zip must
        // now be in the test home's Downloads folder.
        TestSupport.button("JetztInstallieren");
        assertTrue(new File(home, "Downloads/App_2.0.0.zip").isFile());
    }

    @Test
    void formatVersionAndNewestFirstOrder() {
        assertEquals("2.3", AbstractUpdater.formatVersion(2003045));
        List<String> versions = new ArrayList<>(List.of("1.9", "2.0", "1.10", "1.10.1"));
        // The arguments are swapped, so the list sorts newest first; parts compare as numbers,
        // putting 1.10 after 1.9 and 1.10.1 after 1.10.
        versions.sort((v1, v2) -> UpdateManager.versionComparator.compareVersions(v2, v1));
        assertEquals(List.of("2.0", "1.10.1", "1.10", "1.9"), versions);
    }
}
