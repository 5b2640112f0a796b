/*
 * Checks the install side of UpdateManager for UpdateConfig. startInstall on Windows extracts the
 * installer into AppData/Roaming/Update and starts it only once every open document agrees to be
 * saved. On Mac it writes a mount script beside the download and quits. The tests also cover
 * runMountScript, deleteOldApp and the delayed cleanup of old installers and installed zips.
 * install wraps startInstall under a chosen operating system name and returns its future. home,
 * downloads and config are shared, and exit calls are guarded from @BeforeAll until @AfterAll.
 */
package com.selrenix.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.selrenix.TestSupport;
import com.selrenix.rest.manager.DocumentManager;
import com.selrenix.rest.manager.ManagedFileDoc;
import com.selrenix.rest.manager.PreferenceStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InstallTest {

    static File home;
    static File downloads;
    static UpdateConfig config;

    @BeforeAll
    static void home() throws Exception {
        home = TestSupport.home();
        downloads = new File(home, "Downloads");
        // The nanoTime suffix gives each run its own app name, so state left by an earlier run
        // cannot match.
        config = UpdateConfigTest.config("App" + System.nanoTime(), null);
        TestSupport.guardExit();
    }

    @AfterAll
    static void release() {
        TestSupport.releaseExit();
    }

    static CompletableFuture<Boolean> install(String os, String file) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        TestSupport.onOs(os, () -> UpdateManager.startInstall(config, file, TestSupport.future(result)));
        return result;
    }

    @Test
    void windowsAsksOpenDocumentsToBeSavedThenStartsTheExtractedInstaller() throws Exception {
        TestSupport.zip(new File(downloads, "update.zip"), "setup.exe");
        File exe = new File(home, "AppData/Roaming/Update/setup.exe");
        List<Boolean> asked = new CopyOnWriteArrayList<>();
        // list.add always returns true, so the result is asked.size() > 1. The first ask therefore
        // answers false, meaning unsaved, and every later ask answers true. Each ask also records
        // whether the extracted installer already existed at that moment.
        ManagedFileDoc document = silent -> asked.add(exe.isFile()) && asked.size() > 1;
        // The document is added to the shared DocumentManager list that startInstall consults. It
        // is removed again at the end of this test.
        DocumentManager.getInstance().getDocuments().add(document);

        // the document is left unsaved: nothing is installed
        assertThrows(CancellationException.class, () -> install("Windows 10", "update.zip").get(20, TimeUnit.SECONDS));
        // The installer was already present when the document was asked, as the recorded true
        // shows. After the refusal it must be gone again.
        assertFalse(exe.exists());

        // saved: the installer itself cannot run here, so starting it is what fails
        Throwable failed = assertThrows(ExecutionException.class, () -> install("Windows 10", "update.zip").get(20, TimeUnit.SECONDS)).getCause();
        assertTrue(failed.getMessage().contains(exe.getPath()), failed.getMessage());
        // One ask per attempt, with the installer extracted before each ask.
        assertEquals(List.of(true, true), asked);
        DocumentManager.getInstance().getDocuments().remove(document);
    }

    @Test
    void macRunsTheMountScriptBesideTheDownloadAndQuits() throws Exception {
        assertTrue(install("Mac OS X", "update.dmg").get(20, TimeUnit.SECONDS));
        // The exit with code 0 may follow completion of the future, so it is awaited.
        TestSupport.await(() -> TestSupport.exits.contains(0));
        assertTrue(Files.readString(new File(downloads, "bashMountAndCopy.sh").toPath()).startsWith("#!/bin/sh"));
    }

    @Test
    void runMountScriptPrintsWhatTheScriptSays() throws Exception {
        // The script is replaced by one that echoes its second argument, so the output shows that
        // argument.
        Files.writeString(new File(downloads, "bashMountAndCopy.sh").toPath(), "echo \"mounting $2\"\n");
        String out = TestSupport.capture(() -> UpdateManager.runMountScript(new String[0]));
        // The second argument must be the fuz_mac_setup path inside Downloads.
        assertTrue(out.startsWith("mounting " + downloads + "/fuz_mac_setup"), out);
    }

    @Test
    void deleteOldAppDeletesTheKeptBundle() throws Exception {
        File applications = new File("/applications");
        // mkdir returns true only if this test created /applications, and only then is it deleted
        // at the end.
        boolean made = applications.mkdir();
        // Skips the test, rather than failing it, where the folder cannot be written.
        assumeTrue(applications.canWrite(), "/applications is not writable here");
        File old = new File(applications, config.getName() + "_old.app");
        new File(old, "Contents").mkdirs();
        UpdateManager.deleteOldApp(config);
        // Removal of the bundle is awaited because it may finish after deleteOldApp returns.
        TestSupport.await(() -> !old.exists());
        if (made) {
            applications.delete();
        }
    }

    @Test
    void cleanupDeletesOldInstallersAndTheInstalledZipUnlessItIsNewer() throws Exception {
        File installer = new File(home, "AppData/Roaming/Update/old.exe");
        installer.getParentFile().mkdirs();
        installer.createNewFile();
        UpdateConfig installedOld = UpdateConfigTest.config("Old", null);
        UpdateConfig installedNew = UpdateConfigTest.config("New", null);
        File oldZip = new File(downloads, "Old_1.5.0.zip");
        File newZip = new File(downloads, "New_3.0.0.zip");
        for (File zip : new File[]{oldZip, newZip}) {
            zip.createNewFile();
            // The preference node name is the part before "_", so "Old_1.5.0.zip" is stored as the
            // installed update file of Old and "New_3.0.0.zip" as that of New.
            PreferenceStore.getNode(zip.getName().split("_")[0], "Updater").put("installedUpdateFile", zip.getName());
        }
        TestSupport.onOs("Windows 10", () -> {
            UpdateManager.scheduleCleanup(installedOld);
            UpdateManager.scheduleCleanup(installedNew);
        });
        // After 29 seconds the installer must still exist, so the scheduled cleanup may not run
        // earlier than that.
        Thread.sleep(29000);
        assertTrue(installer.exists());
        // The configs report version 2.0.0, through getTitle in UpdateConfigTest. Old's 1.5.0 zip
        // is therefore deleted with the installer.
        TestSupport.await(() -> !installer.exists() && !oldZip.exists());
        // New's 3.0.0 zip is newer than the running 2.0.0 and must be kept.
        assertTrue(newZip.exists());
    }
}
