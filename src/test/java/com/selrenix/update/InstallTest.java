/*
 * Checks UpdateManager's install steps for the package under com.selrenix.update. On Windows, the
 * single installer in a downloaded zip is extracted to the temp folder and started; on Mac, a
 * mount script is written beside the download before the app quits. It also covers the script
 * runner in main and the removal of a kept old app bundle. The operating system is chosen per call
 * through TestSupport.onOs. Exit calls are guarded from @BeforeAll until @AfterAll releases them,
 * with their codes collected in TestSupport.exits.
 */
package com.selrenix.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.selrenix.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InstallTest {

    static File downloads;
    static AbstractUpdater updater;

    @BeforeAll
    static void home() throws Exception {
        downloads = new File(TestSupport.home(), "Downloads");
        // The nanoTime suffix gives each run its own app name, so settings and bundles left by an
        // earlier run cannot match.
        updater = AbstractUpdaterTest.updater("App" + System.nanoTime(), null);
        TestSupport.guardExit();
    }

    @AfterAll
    static void release() {
        TestSupport.releaseExit();
    }

    @Test
    void windowsExtractsTheOneInstallerAndStartsIt() throws Exception {
        // A unique installer name lets the temp-folder search below find only the file extracted
        // in this run.
        String exe = "setup" + System.nanoTime() + ".exe";
        TestSupport.zip(new File(downloads, "update.zip"), exe);
        CompletableFuture<Boolean> started = new CompletableFuture<>();
        // installUpdate receives only the file name "update.zip" and finds it in the Downloads
        // folder where the zip was just written.
        TestSupport.onOs("Windows 10", () -> UpdateManager.installUpdate(updater, "update.zip", TestSupport.future(started)));
        // the installer itself cannot run here, so starting the extracted file is what fails
        Throwable failed = assertThrows(ExecutionException.class, () -> started.get(20, TimeUnit.SECONDS)).getCause();
        // The prefix drops the four characters of ".exe". For example, "setup123.exe" gives
        // "setup123", so a temp file whose name has extra characters after that prefix still
        // matches.
        File[] extracted = new File(System.getProperty("java.io.tmpdir")).listFiles(f -> f.getName().startsWith(exe.substring(0, exe.length() - 4)));
        assertEquals(1, extracted.length);
        assertTrue(failed.getMessage().contains(extracted[0].getPath()), failed.getMessage());
        // The extracted bytes are compared with the bytes of the entry name, so the entry in the
        // zip is expected to hold its own name as content.
        assertArrayEquals(exe.getBytes(), Files.readAllBytes(extracted[0].toPath()));
        extracted[0].delete();
    }

    @Test
    void macRunsTheMountScriptBesideTheDownloadAndQuits() throws Exception {
        CompletableFuture<Boolean> started = new CompletableFuture<>();
        TestSupport.onOs("Mac OS X", () -> UpdateManager.installUpdate(updater, "update.dmg", TestSupport.future(started)));
        assertTrue(started.get(20, TimeUnit.SECONDS));
        // After reporting the start, the code is expected to quit with code 0. The wait allows
        // that exit to come after the future has completed.
        TestSupport.await(() -> TestSupport.exits.contains(0));
        assertTrue(Files.readString(new File(downloads, "bashMountAndCopy.sh").toPath()).startsWith("#!/bin/sh"));
    }

    @Test
    void mainRunsTheMountScriptAndPrintsWhatItSays() throws Exception {
        // The script is replaced by one that echoes its second argument, so the output shows which
        // path main passes in that position.
        Files.writeString(new File(downloads, "bashMountAndCopy.sh").toPath(), "echo \"mounting $2\"\n");
        String out = TestSupport.capture(() -> UpdateManager.main(new String[0]));
        // The second argument must be the fuz_mac_setup path inside Downloads.
        assertTrue(out.startsWith("mounting " + downloads + "/fuz_mac_setup"), out);
    }

    @Test
    void removeOldAppDeletesTheKeptBundle() throws Exception {
        File applications = new File("/applications");
        // mkdir returns true only if this test created the folder, and only then is it deleted at
        // the end.
        boolean made = applications.mkdir();
        // Skips the test, rather than failing it, where the folder cannot be written.
        assumeTrue(applications.canWrite(), "/applications is not writable here");
        File old = new File(applications, updater.getAppName() + "_old.app");
        new File(old, "Contents").mkdirs();
        UpdateManager.removeOldApp(updater);
        // The _old.app bundle, which contains a Contents subfolder, must be removed entirely. Its
        // removal is awaited because it may finish after removeOldApp returns.
        TestSupport.await(() -> !old.exists());
        if (made) {
            applications.delete();
        }
    }
}
