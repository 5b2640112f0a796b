/*
 * Runs ErrorReporter.main against a server folder and reads the results back through
 * UpdateManager. The command line is built by args from a release file in folder. After the answer
 * Versenden, a later fetch for that app must list the entry and its download must pass the
 * checksum check. Answering Abbrechen must store nothing and exit with code 4, and too few
 * arguments must only be logged. Exit calls are guarded for the whole class and the recorded codes
 * are cleared before each test.
 */
package com.selrenix.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrenix.TestSupport;
import com.selrenix.rest.gui.UserGui.DownloadProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ErrorReporterTest {

    static File folder;
    static String url;

    @BeforeAll
    static void server() throws Exception {
        folder = new File(TestSupport.home(), "server");
        url = TestSupport.server(folder);
        TestSupport.guardExit();
    }

    @AfterAll
    static void release() {
        TestSupport.releaseExit();
    }

    @BeforeEach
    void clearExits() {
        // Clearing before each test means exits.get(0) and the equality checks below refer only to
        // this test's exits.
        TestSupport.exits.clear();
    }

    static ArrayList<UpdateInfo> fetch(UpdateConfig updater) throws Exception {
        CompletableFuture<ArrayList<UpdateInfo>> updates = new CompletableFuture<>();
        // fetchUpdates reports through a callback. The future makes it a blocking call with a 20
        // second limit.
        UpdateManager.fetchUpdates(updater, TestSupport.future(updates));
        return updates.get(20, TimeUnit.SECONDS);
    }

    static String[] args(String app, File file) {
        // The order is file path, file name, version "3.0.0", app name, "WIN" and the server
        // address. The file names in the tests follow the pattern app_version.zip.
        return new String[]{file.getPath(), file.getName(), "3.0.0", app, "WIN", url};
    }

    @Test
    void sendStoresTheEntryWhoseChecksumTheDownloadChecks() throws Exception {
        File file = TestSupport.zip(new File(folder, "Tool_3.0.0.zip"), "setup.exe");
        // The listed strings are the answers given to the prompts main shows. The output must
        // contain "done", and the first recorded exit code must be 0.
        String out = TestSupport.answer(() -> ErrorReporter.main(args("Tool", file)), "isBeta", "Versenden");
        assertTrue(out.contains("done"), out);
        assertEquals(0, TestSupport.exits.get(0));

        UpdateConfig updater = UpdateConfigTest.config("Tool", url);
        // The first fetched entry for Tool must be the 3.0.0 release that main just sent.
        UpdateInfo stored = fetch(updater).get(0);
        assertEquals("3.0.0", stored.version);
        CompletableFuture<File> download = new CompletableFuture<>();
        // The stored entry is downloaded unchanged, so its checksum must match the file in folder
        // for the download to yield a file.
        UpdateManager.downloadUpdate(updater, stored, new DownloadProgress("Download", 1), TestSupport.future(download));
        assertTrue(download.get(20, TimeUnit.SECONDS).isFile());
    }

    @Test
    void cancelStoresNothingAndExitsFour() throws Exception {
        File file = TestSupport.zip(new File(folder, "Cancel_3.0.0.zip"), "setup.exe");
        TestSupport.answer(() -> ErrorReporter.main(args("Cancel", file)), "Abbrechen");
        // Abbrechen must produce exactly one exit, with code 4.
        assertEquals(List.of(4), TestSupport.exits);
        // No entry may exist for Cancel afterwards.
        assertTrue(fetch(UpdateConfigTest.config("Cancel", url)).isEmpty());
    }

    @Test
    void missingArgumentsAreLogged() {
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        // The handler captures what ErrorReporter logs, so the level of the first record can be
        // checked.
        Logger.getLogger(ErrorReporter.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // A single argument is not a full command line. It must produce a SEVERE record and no
        // exit at all.
        ErrorReporter.main(new String[]{"only-a-file"});
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertTrue(TestSupport.exits.isEmpty());
    }
}
