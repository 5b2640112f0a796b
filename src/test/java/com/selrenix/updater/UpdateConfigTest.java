/*
 * Builds the UpdateConfig objects the other updater tests share and checks update checks,
 * certificate loading, version formatting and ordering. config makes a config whose name and
 * product id are the app name and whose title is "2.0.0". Its check timer is stopped and a
 * listener is attached that appends loaded update lists to the static found list and shows
 * UpdateDialogs once a file has been downloaded. @BeforeAll publishes App releases 1.5.0 and 2.0.0
 * to the server folder. check and certificate return their arrays right after the call, so they
 * hold answers only if the callback has run before the call returns.
 */
package com.selrenix.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrenix.TestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import updateserver.UpdateServer;

class UpdateConfigTest {

    static File home;
    static File folder;
    static String url;
    static final List<ArrayList<UpdateInfo>> found = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void server() throws Exception {
        home = TestSupport.home();
        folder = new File(home, "server");
        url = TestSupport.server(folder);
        TestSupport.release(url, folder, "App", "1.5.0", "old", "alt");
        TestSupport.release(url, folder, "App", "2.0.0", "new", "neu");
    }

    static UpdateConfig config(String app, String updatesUrl) {
        UpdateConfig config = new UpdateConfig() {
            @Override
            public String getName() {
                return app;
            }

            @Override
            public String getProductId() {
                return app;
            }

            @Override
            public String getUpdatesUrl() {
                return updatesUrl;
            }

            @Override
            public String getTitle() {
                return "2.0.0";
            }
        };
        // Stopping the timer leaves the test's explicit calls as the only checks.
        config.checkTimer.stop();
        config.setListener(new UpdateListener() {
            @Override
            public void onUpdatesLoaded(ArrayList<UpdateInfo> updates) {
                found.add(updates);
            }

            @Override
            public void onUpdateDownloaded(File file, ArrayList<UpdateInfo> updates) {
                // A finished download opens the dialog with that file, which is what lets the
                // timed test find the install button.
                UpdateDialogs.showUpdateDialog(config, updates, null, file);
            }
        });
        return config;
    }

    static Object[] check(UpdateConfig config) {
        Object[] answer = new Object[2];
        // The callback fills slot 0 with the boolean result and slot 1 with the exception, if any.
        config.checkForUpdates((result, ex) -> {
            answer[0] = result;
            answer[1] = ex;
        });
        return answer;
    }

    static Object[] certificate(UpdateConfig config) {
        Object[] answer = new Object[2];
        config.loadCertificate((cert, ex) -> {
            answer[0] = cert;
            answer[1] = ex;
        });
        return answer;
    }

    @Test
    void checkForUpdatesAnswersFoundNothingAndFailed() {
        // App has releases on the server. The check answers TRUE and hands one list to the
        // listener, with 2.0.0, the newest, first.
        assertEquals(Boolean.TRUE, check(config("App", url))[0]);
        assertEquals(1, found.size());
        assertEquals("2.0.0", found.get(0).get(0).version);

        // An app without releases answers FALSE with no exception, and the listener is not called.
        assertArrayEquals(new Object[]{Boolean.FALSE, null}, check(config("Other", url)));

        // Nothing listens on port 1 of localhost, so the check fails with an exception.
        UpdateConfig down = config("Down", "http://localhost:1/");
        Object[] failed = check(down);
        assertEquals(Boolean.FALSE, failed[0]);
        assertNotNull(failed[1]);
        // the next check is due ten minutes later
        long due = down.getLastCheck() + UpdateConfig.checkInterval - System.currentTimeMillis();
        assertTrue(Math.abs(due - UpdateConfig.RETRY_DELAY_MS) < 60000, "due in " + due);
        // The failed and the empty check added nothing to found.
        assertEquals(1, found.size());
    }

    @Test
    void timedCheckWithAutomaticDownloadOpensTheDialogReadyToInstall() throws Exception {
        UpdateConfig config = config("App", url);
        // A last check at 0 makes the check due at once, and auto download then fetches the update
        // without a prompt.
        config.setLastCheck(0);
        config.setAutoDownload(true);
        config.checkForUpdates(null, false, false);
        // The install button appears only once the listener has shown the dialog for the
        // downloaded file.
        TestSupport.button("JetztInstallieren");
        assertTrue(new File(home, "Downloads/App_2.0.0.zip").isFile());
    }

    @Test
    void loadCertificateRetriesUntilTheServerAnswersAndKeepsIt() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket frees it so the server can bind
        // it later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpServer[] server = new HttpServer[1];
        Thread later = new Thread(() -> {
            try {
                Thread.sleep(1500);
                // The server starts 1500 ms after the test begins, so the first certificate
                // attempts must fail and be retried.
                server[0] = UpdateServer.start(port, folder);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        later.start();
        UpdateConfig config = config("App", "http://localhost:" + port + "/findUpdates/");
        assertArrayEquals(new Object[]{"CERTIFICATE", null}, certificate(config));
        later.join();
        server[0].stop(0);
        // The server is stopped by now. The same answer must come back from the certificate the
        // config kept from the first load.
        assertArrayEquals(new Object[]{"CERTIFICATE", null}, certificate(config));
    }

    @Test
    void loadCertificateGivesUpAfterFiveTries() {
        long start = System.currentTimeMillis();
        Object[] answer = certificate(config("App", "http://localhost:1/"));
        assertNull(answer[0]);
        assertEquals("Cant load Certificate", ((Exception) answer[1]).getMessage());
        // At least 4000 ms must pass before the config gives up with "Cant load Certificate" and a
        // null certificate.
        assertTrue(System.currentTimeMillis() - start >= 4000);
    }

    @Test
    void formatVersionAndNewestFirstOrder() {
        // 2003045 must format as "2.3", keeping only the first two parts.
        assertEquals("2.3", UpdateConfig.formatVersion(2003045));
        List<String> versions = new ArrayList<>(List.of("1.9", "2.0beta", "1.10", "1.10.1"));
        // Comparing v2 with v1 reverses the order to newest first. The expected list shows parts
        // compared as numbers, since 1.10 sorts after 1.9, and shows 2.0beta still ranking above
        // every 1.x version.
        versions.sort((v1, v2) -> UpdateManager.versionComparator.compareVersions(v2, v1));
        assertEquals(List.of("2.0beta", "1.10.1", "1.10", "1.9"), versions);
    }
}
