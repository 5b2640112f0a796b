/*
 * Exercises UpdateManager.downloadUpdate against files the tests write into a server folder under
 * the test home. It covers a download started from UpdateDialog, progress reporting, reuse of a
 * file that is already downloaded, rejected checksums and link names, cancellation, a second
 * request for a file that is still downloading, and the order in which a cancellation is reported.
 * home, folder and updater are set once in @BeforeAll and shared by every test. update computes
 * each expected checksum from the copy in folder, and download turns the callback-based call into
 * a blocking one with a 20 second limit.
 */
package com.selrenix.update;

import static com.selrenix.TestSupport.future;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrenix.TestSupport;
import com.selrenix.rest.gui.UserGui.DownloadProgress;
import com.selrenix.tools.hash.Checksums;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DownloadTest {

    static File home;
    static File folder;
    static AbstractUpdater updater;

    @BeforeAll
    static void server() throws Exception {
        home = TestSupport.home();
        folder = new File(home, "server");
        // The address returned for folder becomes the updates URL of the shared updater, so every
        // download in this class resolves its link against it.
        updater = AbstractUpdaterTest.updater("App", TestSupport.server(folder));
    }

    static UpdateInfo update(String link) throws Exception {
        UpdateInfo info = new UpdateInfo();
        info.version = "2.0.0";
        info.downloadLink = link;
        // The checksum is taken from the file with the link's base name in folder. For
        // "../outside.zip", getName gives "outside.zip", so a real file is still hashed while the
        // link itself keeps its "../" prefix.
        info.checksum = Checksums.fileChecksum(new File(folder, new File(link).getName()).getPath());
        return info;
    }

    static File download(UpdateInfo info, DownloadProgress progress) throws Exception {
        CompletableFuture<File> file = new CompletableFuture<>();
        // downloadUpdate completes the callback made from file. A failure then surfaces from get
        // as ExecutionException and a cancellation as CancellationException, and the tests below
        // rely on both.
        UpdateManager.downloadUpdate(updater, info, progress, future(file));
        return file.get(20, TimeUnit.SECONDS);
    }

    static Throwable failure(UpdateInfo info) {
        // Unwraps the ExecutionException so tests can compare the message of the download's own
        // failure.
        return assertThrows(ExecutionException.class, () -> download(info, new DownloadProgress("Download", 1))).getCause();
    }

    @Test
    void downloadButtonSwapsInTheDownloadPanelAndEnablesInstall() throws Exception {
        TestSupport.zip(new File(folder, "dialog.zip"), "setup.exe");
        ArrayList<UpdateInfo> updates = new ArrayList<>(List.of(update("dialog.zip")));
        // invokeAndWait builds the dialog on the Swing event thread and returns only after that
        // has run, so the button lookups below search a dialog that already exists.
        SwingUtilities.invokeAndWait(() -> UpdateDialog.showUpdateDialog(updater, updates, null, null));
        TestSupport.click(TestSupport.button("JetztHerunterladenUndInstallieren"));
        JButton install = TestSupport.button("JetztInstallieren");
        // The test expects the install button to become enabled only once the download has ended,
        // so this wait puts the progress and checksum checks after completion.
        TestSupport.await(install::isEnabled);
        assertEquals(100, TestSupport.find(JProgressBar.class, b -> true).getValue());
        // The downloaded copy lies in Downloads under the test home, named after the link, and
        // must hash the same as the copy in folder.
        assertEquals(updates.get(0).checksum, Checksums.fileChecksum(home + "/Downloads/dialog.zip"));
    }

    @Test
    void progressFollowsTheBytesAndAFileAlreadyThereIsKept() throws Exception {
        // 300000 bytes is 292.97 KB at 1024 bytes per KB, so the message check below expects the
        // total shown truncated as 292 KB.
        Files.write(new File(folder, "big.zip").toPath(), new byte[300000]);
        List<Double> seen = new CopyOnWriteArrayList<>();
        List<String> messages = new CopyOnWriteArrayList<>();
        DownloadProgress progress = new DownloadProgress("Download", 1);
        // Every progress update reaches this listener from the download thread. The copy-on-write
        // lists let the test thread read them safely afterwards.
        progress.addListener((pro, fraction, message) -> {
            seen.add(fraction);
            messages.add(String.valueOf(message));
        });
        UpdateInfo info = update("big.zip");
        File file = download(info, progress);
        // No handle may stay open on the finished file, because an open file can block a later
        // replace or delete.
        assertEquals(0, TestSupport.openHandles(file));
        // More than two updates, a first fraction below one half and a last one of exactly 1.0
        // together show that progress rises with the bytes instead of jumping straight to done.
        assertTrue(seen.size() > 2 && seen.get(0) < 0.5 && seen.get(seen.size() - 1) == 1.0, seen.toString());
        assertTrue(messages.stream().anyMatch(m -> m.contains("KB of 292 KB")), messages.toString());

        // the server no longer has it, so only the file already there can answer
        new File(folder, "big.zip").delete();
        // The same info is used again, and its checksum matches the file already in Downloads, so
        // the same File must come back even though folder no longer holds it.
        assertEquals(file, download(info, new DownloadProgress("Download", 1)));
    }

    @Test
    void wrongChecksumLinkOutsideDownloadsCancelAndARepeatedRequestEndTheDownload() throws Exception {
        TestSupport.zip(new File(folder, "wrong.zip"), "setup.exe");
        UpdateInfo wrong = update("wrong.zip");
        // The stored checksum is overwritten, so it no longer matches the downloaded file and
        // verification must fail with the message FilecheckException.
        wrong.checksum = "0".repeat(64);
        assertEquals("FilecheckException", failure(wrong).getMessage());
        // The rejected file must also disappear from Downloads. Its removal is awaited rather than
        // checked at once.
        TestSupport.await(() -> !new File(home, "Downloads/wrong.zip").exists());

        TestSupport.zip(new File(folder, "outside.zip"), "setup.exe");
        // The link points one level above Downloads. It must be refused with "Invalid download
        // name", and no outside.zip may appear in the test home, which is the parent of Downloads.
        assertTrue(failure(update("../outside.zip")).getMessage().startsWith("Invalid download name"));
        assertFalse(new File(home, "outside.zip").exists());

        Files.write(new File(folder, "cancel.zip").toPath(), new byte[3000000]);
        DownloadProgress progress = new DownloadProgress("Download", 1);
        // The listener cancels on the first progress update, so the partial file must stay below
        // the 3000000 bytes of the source.
        progress.addListener((pro, fraction, message) -> progress.cancel());
        assertThrows(CancellationException.class, () -> download(update("cancel.zip"), progress));
        assertTrue(new File(home, "Downloads/cancel.zip").length() < 3000000);

        // asked again while it is still downloading, the file is refused at once
        CountDownLatch refused = new CountDownLatch(1);
        DownloadProgress first = new DownloadProgress("Download", 1);
        // The first download blocks inside its progress listener until the latch opens. This keeps
        // it running while the second request for the same file is made.
        first.addListener((pro, fraction, message) -> {
            try {
                refused.await();
            } catch (InterruptedException ex) {
            }
        });
        CompletableFuture<File> running = new CompletableFuture<>();
        CompletableFuture<File> again = new CompletableFuture<>();
        UpdateManager.downloadUpdate(updater, update("cancel.zip"), first, future(running));
        UpdateManager.downloadUpdate(updater, update("cancel.zip"), new DownloadProgress("Download", 1), future(again));
        // The latch is released only after both calls are made. The first download can then
        // finish, and running completes normally before the refusal is read.
        refused.countDown();
        running.get(20, TimeUnit.SECONDS);
        assertEquals("File is downloading ..", assertThrows(ExecutionException.class, () -> again.get(20, TimeUnit.SECONDS)).getCause().getMessage());
    }

    @Test
    void aCancelIsReportedBeforeTheRestOfTheFileArrives() throws Exception {
        List<String> order = new CopyOnWriteArrayList<>();
        CountDownLatch reported = new CountDownLatch(1);
        CompletableFuture<File> file = new CompletableFuture<>();
        // When the future completes, here by cancellation, "cancelled" is appended and the latch
        // given to the holding server is opened.
        file.whenComplete((done, ex) -> {
            order.add("cancelled");
            reported.countDown();
        });
        DownloadProgress progress = new DownloadProgress("Download", 1);
        progress.addListener((pro, fraction, message) -> progress.cancel());
        UpdateInfo info = new UpdateInfo();
        info.downloadLink = "held.zip";
        // Only downloadLink is set. The holding server receives the latch and the order list, and
        // the expected order requires the cancellation to reach the future before "rest" is
        // recorded.
        UpdateManager.downloadUpdate(AbstractUpdaterTest.updater("App", TestSupport.holdingServer(reported, order)), info, progress, future(file));
        assertThrows(CancellationException.class, () -> file.get(20, TimeUnit.SECONDS));
        // Waits for both entries, so the order check also sees the entry that arrives later.
        TestSupport.await(() -> order.size() == 2);
        assertEquals(List.of("cancelled", "rest"), order);
    }
}
