/*
 * Fetches the list of available updates from an update server, downloads a chosen update into the
 * user's Downloads folder with checksum verification, and starts its installation. fetchUpdates
 * yields UpdateInfo entries newest first. downloadUpdate hands one entry to a FileDownloader,
 * tracked in activeDownloads by URL so the same file is not fetched twice at once. startInstall
 * then runs a silent installer extracted from the zip on Windows, or a bundled shell script on
 * macOS, and quits the application. installUpdate stores the installed file name in preferences,
 * and scheduleCleanup later uses that entry to delete the zip and the extracted installers. Open
 * documents must be saved on the event thread before either install proceeds, otherwise the
 * install is cancelled.
 */
package com.selrenix.updater;

import com.selrenix.rest.crypt.AESCrossPlattformKey;
import com.selrenix.rest.gui.UserGui.DownloadProgress;
import com.selrenix.rest.gui.UserGui.ProgressHandle;
import com.selrenix.rest.i18n.Texts;
import com.selrenix.rest.manager.ApplicationManager;
import com.selrenix.rest.manager.DocumentManager;
import com.selrenix.rest.manager.ManagedFileDoc;
import com.selrenix.rest.manager.PreferenceStore;
import com.selrenix.tools.EditCommitter;
import com.selrenix.tools.Platform;
import com.selrenix.tools.hash.Checksums;
import com.selrenix.tools.swing.EdtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

    /**
     * Shared by the sort in fetchUpdates and the version check in cleanupInstalledUpdate; it holds
     * no state.
     */
    static VersionComparator versionComparator = new VersionComparator();

    /**
     * Keyed by the full download URL (updates URL plus "/" plus download link). An entry lives
     * from the start of a download until one of its callbacks runs and removes it.
     */
    private static ConcurrentHashMap<String, FileDownloader> activeDownloads = new ConcurrentHashMap<>();

    /**
     * Blocks the calling thread for the HTTP request and reports the sorted list or the error
     * through ret before returning.
     */
    public static void fetchUpdates(UpdateConfig config, FutureCallback<ArrayList<UpdateInfo>> ret) {
        try (CloseableHttpClient httpClient = HttpClients.createSystem()) {
            AESCrossPlattformKey certKey = new AESCrossPlattformKey();
            // Any platform other than macOS is reported as WIN.
            String system = "WIN";
            if (Platform.isMac()) {
                system = "OSX";
            }
            // The config values and the key are URL-encoded; system and needsBeta are fixed ASCII
            // values.
            String url = config.getUpdatesUrl() + "?getUpdates=" + URLEncoder.encode(config.getProductId(), "UTF-8") + "&appName=" + URLEncoder.encode(config.getName(), "UTF-8") + "&certKey=" + URLEncoder.encode(certKey.getEncodedKey(), "UTF-8") + "&system=" + system + "&needsBeta=" + (config.isBetaEnabled() ? "true" : "false");
            CloseableHttpResponse resp = httpClient.execute(new HttpGet(url));
            String content = EntityUtils.toString(resp.getEntity());
            JSONObject json = new JSONObject(content);
            ArrayList<UpdateInfo> list = new ArrayList<>();
            // When result is false the list stays empty. updaterCert is still read below, so if it
            // is missing the call fails with a JSONException.
            if (json.getBoolean("result")) {
                JSONArray value = json.getJSONArray("value");
                for (int i = 0; i < value.length(); i++) {
                    JSONObject next = value.getJSONObject(i);
                    UpdateInfo f = new UpdateInfo();
                    f.name = next.getString("name");
                    f.version = next.getString("version");
                    f.descriptionEn = next.getString("descr");
                    f.descriptionDe = next.getString("descr_DE");
                    f.downloadLink = next.getString("downLink");
                    f.checksum = next.getString("checkSum");
                    f.beta=false;
                    // beta is optional and read as a string; only "true", in any letter case, sets
                    // the flag.
                    if (next.has("beta")) {
                        if (next.getString("beta").equalsIgnoreCase("true")) {
                            f.beta = true;
                        }
                    }
                    list.add(f);
                }
            }
            final String updaterCert = certKey.decrypt(json.getString("updaterCert"));
            // Only the first certificate is kept; later fetches leave an already set reference
            // unchanged.
            config.updaterCertRef.compareAndSet(null, updaterCert);
            // List.sort is stable, so reversing first puts entries with equal versions in the
            // reverse of the server's order. Example: 1.2, 1.10, 1.9 sort to 1.10, 1.9, 1.2
            // because each part compares as a number.
            Collections.reverse(list);
            // neueste Version zuerst
            list.sort((UpdateInfo f1, UpdateInfo f2) -> versionComparator.compareVersions(f2.version, f1.version));
            ret.completed(list);
        } catch (IOException ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.INFO, null, ex);
            ret.failed(ex);
        } catch (JSONException ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.WARNING, null, ex);
            ret.failed(ex);
        } catch (Exception ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.WARNING, null, ex);
            ret.failed(ex);
        }
    }

    public static void uploadUpdate(String updatesUrl, UpdateInfo newf, FutureCallback<Boolean> ret) {
        try (CloseableHttpClient httpClient = HttpClients.createSystem()) {
            // Prints the same request URL that the next line sends.
            System.out.print(updatesUrl + "?putUpdate=true&" + "name=" + URLEncoder.encode(newf.name, "UTF-8") + "&version=" + newf.version + "&descr=" + URLEncoder.encode(newf.descriptionEn, "UTF-8") + "&descr_DE=" + URLEncoder.encode(newf.descriptionDe, "UTF-8") + "&downLink=" + URLEncoder.encode(newf.downloadLink, "UTF-8") + "&checkSum=" + newf.checksum + "&system=" + newf.system + "&beta=" + (newf.beta ? "true" : "false"));
            // version, checkSum and system are appended without URL encoding, unlike the text
            // fields.
            CloseableHttpResponse resp = httpClient.execute(new HttpGet(updatesUrl + "?putUpdate=true&" + "name=" + URLEncoder.encode(newf.name, "UTF-8") + "&version=" + newf.version + "&descr=" + URLEncoder.encode(newf.descriptionEn, "UTF-8") + "&descr_DE=" + URLEncoder.encode(newf.descriptionDe, "UTF-8") + "&downLink=" + URLEncoder.encode(newf.downloadLink, "UTF-8") + "&checkSum=" + newf.checksum + "&system=" + newf.system + "&beta=" + (newf.beta ? "true" : "false")));
            String content = EntityUtils.toString(resp.getEntity());
            JSONObject json = new JSONObject(content);
            if (json.getBoolean("result")) {
                ret.completed(true);
            } else {
                // A false result fails with the raw response body as the message.
                ret.failed(new Exception(content));
            }
        } catch (IOException ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
            ret.failed(ex);
        } catch (JSONException ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
            ret.failed(ex);
        } catch (Exception ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
            ret.failed(ex);
        }

    }

    private static boolean checkDocumentsOnEdt() {
        // The check runs on the event dispatch thread while this thread waits; the AtomicBoolean
        // carries the answer out of the lambda.
        AtomicBoolean ok = new AtomicBoolean(false);
        EdtUtils.invokeAndWait(() -> ok.set(checkDocumentsSaved()));
        return ok.get();
    }

    private static boolean checkDocumentsSaved() {
        EditCommitter.commitPendingEdits();
        // Stops at the first ManagedFileDoc whose ensureSaved(false) returns false; documents of
        // other types are not checked.
        for (Object doc : DocumentManager.getInstance().getDocuments()) {
            if (doc instanceof ManagedFileDoc) {
                if (!((ManagedFileDoc) doc).ensureSaved(false)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Liefert den Pfad des aktuell laufenden .app-Bundles, sofern es erkennbar
     * und sein Elternordner beschreibbar ist; sonst null.
     */
    private static String getAppBundlePath() {
        try {
            File f = new File(UpdateManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Walks up from the code source location to the first ancestor whose name ends in
            // .app. Example: /Applications/X.app/Contents/Java/app.jar yields /Applications/X.app.
            while (f != null && !f.getName().endsWith(".app")) {
                f = f.getParentFile();
            }
            // When no .app ancestor exists, f ends as null and the method returns null.
            if (f == null || f.getParentFile() == null || !f.getParentFile().canWrite()) {
                return null; // Elternordner nicht beschreibbar → kein Schreib-Update möglich
            }
            return f.getAbsolutePath();
        } catch (Exception ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.WARNING, "App-Pfad nicht ermittelbar", ex);
            return null;
        }
    }

    public static void deleteOldApp(UpdateConfig config) {
        // The path uses a fixed lowercase /applications prefix, the configured name and an
        // _old.app suffix.
        File file = new File("/applications/" + config.getName() + "_old.app");
        if (file.exists()) {
            try {
                // exec starts the removal and returns without waiting for it to finish.
                Runtime.getRuntime().exec(new String[]{"/bin/rm", "-Rf", file.getPath()});
            } catch (IOException ex) {
                Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * The outcome goes once through futureRes and is mirrored on the progress handle. A bad link,
     * an already verified file or a download already in progress is reported at once; otherwise
     * the FileDownloader callbacks report it.
     */
    public static void downloadUpdate(final UpdateConfig conf, final UpdateInfo f, final ProgressHandle pro, final FutureCallback<File> futureRes) {
        final ProgressHandle p;
        // Without a parent handle, a standalone progress object is created instead of a sub-task.
        if (pro != null) {
            p = pro.subTask(20000);
        } else {
            p = new DownloadProgress("Download", 120000);
        }

        final String home = System.getProperty("user.home");
        File file = new File(home + "/Downloads/" + f.downloadLink);
        // Rejects links that resolve outside Downloads or to Downloads itself, such as "../x.zip"
        // or an empty link.
        if (!isInsideFolder(new File(home + "/Downloads/"), file)) {
            final IOException ex = new IOException("Invalid download link '" + f.downloadLink + "'");
            p.fail("Error " + ex.getMessage());
            futureRes.failed(ex);
            return;
        }
        // A file already on disk with a matching checksum is reused without downloading.
        if (file.exists() && verifyChecksum(file, f.checksum)) {
            p.complete(Texts.get("DownloadBeendet"));
            futureRes.completed(file);
            return;
        }
        // A second request for a URL still being downloaded fails at once in the else branch,
        // while the first download keeps reporting to its own callback.
        if (!activeDownloads.containsKey(conf.getUpdatesUrl() + "/" + f.downloadLink)) {
            activeDownloads.computeIfAbsent(conf.getUpdatesUrl() + "/" + f.downloadLink, key -> new FileDownloader(conf.getUpdatesUrl() + "/" + f.downloadLink, file, new FutureCallback<File>() {

                @Override
                public void completed(final File t) {
                    // Each callback removes the key first, so a later call can start the same
                    // download again.
                    activeDownloads.remove(conf.getUpdatesUrl() + "/" + f.downloadLink);
                    // The finished file is verified again. On a mismatch the failure is reported
                    // and the file is deleted.
                    if (verifyChecksum(t, f.checksum)) {
                        p.complete(Texts.get("DownloadBeendet"));
                        futureRes.completed(t);
                    } else {
                        final IOException ex = new IOException("FilecheckException");
                        p.fail("Error " + ex.getMessage());
                        futureRes.failed(ex);
                        t.delete();
                    }
                }

                @Override
                public void failed(Exception ex) {
                    activeDownloads.remove(conf.getUpdatesUrl() + "/" + f.downloadLink);
                    p.fail("Error " + ex.getMessage());
                    futureRes.failed(ex);
                }

                @Override
                public void cancelled() {
                    activeDownloads.remove(conf.getUpdatesUrl() + "/" + f.downloadLink);
                    p.fail("Downloadabgebrochen");
                    futureRes.cancelled();
                }
            }, p));
        } else {
            p.fail("File is downloading ..");
            futureRes.failed(new IOException("File is downloading .."));
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison. Path.startsWith
     * compares whole name elements, so /home/u/Downloads2/x is not inside /home/u/Downloads. Any
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            Path base = folder.getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The comparison ignores case. Any exception, including a missing file or a null expected
     * checksum, yields false.
     */
    private static boolean verifyChecksum(File file, String checkSum) {
        try {
            String checks = Checksums.fileChecksum(file.getPath());
            if (!checkSum.equalsIgnoreCase(checks)) {
                return false;
            } else {
                return true;
            }

        } catch (Exception e) {
            return false;
        }
    }

    public static class VersionComparator implements Comparator {

        public int compareVersions(String o1, String o2) {
            // A null sorts before any non-null string, and two nulls are equal.
            if (o1 == null || o2 == null) {
                return Boolean.compare(o1 != null, o2 != null);
            }

            String[] split1 = o1.split("\\.");
            String[] split2 = o2.split("\\.");
            // Missing trailing parts count as 0, so "1.2" equals "1.2.0". Example: for "1.10"
            // against "1.9" the first parts tie at 1, then 10 > 9 gives a positive result.
            for (int i = 0, max = Integer.max(split1.length, split2.length); i < max; i++) {
                int result = Long.compare(parseVersionPart(split1, i), parseVersionPart(split2, i));
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        }

        private static long parseVersionPart(String[] parts, int index) {
            if (index >= parts.length) {
                return 0;
            }

            // Example: " 3rc1 " is trimmed, cut at the first non-digit to "3" and parsed as 3. A
            // part too large for a long also falls back to 0.
            try {
                // ignore all after real numbers (e.g. 'alpha' or 'beta')
                return Long.parseLong(parts[index].trim().replaceAll("\\D.*", ""));
            } catch (NumberFormatException ex) {
                // empty or contains no number => is always smaller
                return 0;
            }
        }

        @Override
        public int compare(Object o, Object o1) {
            // Raw Comparator entry point; arguments that are not Strings throw ClassCastException.
            return compareVersions((String) o, (String) o1);
        }

    }

    /**
     * Matches a run of at least two dot-separated numbers, such as 4.1.2 inside a file name.
     */
    private static final Pattern versionPattern = Pattern.compile("\\d+(?:\\.\\d+)+");

    /**
     * Installiert ein heruntergeladenes Windows-Update (Zip mit genau einem
     * Installer) im Silent-Modus.
     */
    private static void installUpdate(UpdateConfig config, String filename, FutureCallback<Boolean> callback) {
        // Declared outside the try so the catch can delete an already extracted installer.
        File exeFile = null;
        try {
            File zipFile = new File(System.getProperty("user.home") + "/Downloads/" + filename);
            exeFile = extractInstaller(zipFile);

            // The installer is extracted before the documents are checked, so a cancellation
            // deletes it again.
            if (!checkDocumentsOnEdt()) {
                // offene Dokumente nicht gespeichert → abbrechen
                exeFile.delete();
                callback.cancelled();
                return;
            }

            // Installer ohne Dialog starten
            new ProcessBuilder(exeFile.getAbsolutePath(),
                    "/SP-", "/CLOSEAPPLICATIONS", "/SILENT", "/NOICONS").start();
        } catch (Throwable ex) {
            // Catching Throwable also covers Errors, which are wrapped in an Exception for the
            // callback.
            Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, "Update '" + filename + "' could not be installed", ex);
            if (exeFile != null) {
                exeFile.delete();
            }
            callback.failed(ex instanceof Exception ? (Exception) ex : new Exception(ex));
            return;
        }
        // The name is stored before quitting so cleanupInstalledUpdate can find the zip later;
        // this thread waits for the write on the event thread.
        EdtUtils.invokeAndWait(() -> PreferenceStore.getNode(config.getName(), UpdateConfig.PREF_NODE).put(installedUpdateFileKey, filename));
        // The installer process is not waited for; completion and quit follow right after it
        // starts.
        callback.completed(true);
        EdtUtils.runOnEdt(() -> {
            ApplicationManager.quit(true);
        });
    }

    /**
     * Written by installUpdate with the zip name, then read and cleared by cleanupInstalledUpdate.
     */
    private static final String installedUpdateFileKey = "installedUpdateFile";

    /**
     * Entpackt den Installer des Updates (nur Windows). Das Zip enthält genau
     * eine Datei: eine .exe. Vorherige Installer im Zielordner werden
     * gelöscht.
     */
    private static File extractInstaller(File zip) throws IOException {
        if (!zip.exists()) {
            throw new IOException("Update file '" + zip.getName() + "' not found");
        }
        // Earlier installer files are removed first, so none remains beside the new one.
        cleanUpdateFolder();
        File folder = getUpdateFolder();
        // mkdirs is tried only when the folder is missing; if it fails, that is an error.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Folder '" + folder + "' could not be created");
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            if (zipFile.size() != 1) {
                throw new IOException("Update file '" + zip.getName() + "' must contain exactly one file");
            }
            ZipEntry entry = zipFile.entries().nextElement();
            // Only the last name component of the entry is used, so parts such as "setup/" or
            // "../" are dropped and the file lands directly in the update folder.
            String name = new File(entry.getName()).getName();
            // Locale.ROOT keeps the lowercasing independent of the default locale; ".EXE" matches
            // too.
            if (!name.toLowerCase(Locale.ROOT).endsWith(".exe")) {
                throw new IOException("Update file '" + zip.getName() + "' contains no installer");
            }
            File exe = new File(folder, name);
            try (InputStream in = zipFile.getInputStream(entry);
                    OutputStream out = new FileOutputStream(exe)) {
                IOUtils.copy(in, out);
            } catch (IOException ex) {
                // A partly written installer is removed before the error is rethrown.
                exe.delete();
                throw ex;
            }
            return exe;
        }
    }

    /**
     * Ordner für entpackte Windows-Installer.
     */
    private static File getUpdateFolder() {
        return new File(ApplicationManager.getRoamingFolder(), "Update");
    }

    /**
     * Löscht vorherige Installer aus dem Zielordner.
     */
    private static void cleanUpdateFolder() {
        // listFiles returns null when the folder does not exist, and the method then does nothing.
        File[] files = getUpdateFolder().listFiles();
        if (files != null) {
            for (File f : files) {
                // Subfolders stay in place; a file that cannot be deleted is only logged.
                if (f.isFile() && !f.delete()) {
                    Logger.getLogger(UpdateManager.class.getName()).log(Level.INFO, "Old installer could not be deleted: " + f);
                }
            }
        }
    }

    /**
     * Räumt (nur Windows) nach 30 s den Installer-Ordner und das zuletzt
     * installierte Installer-Zip auf.
     */
    public static void scheduleCleanup(UpdateConfig config) {
        if (!Platform.isWindows()) {
            return;
        }
        Thread t = new Thread(() -> {
            try {
                // Interrupting the thread during the wait ends it without any cleanup.
                Thread.sleep(30000);
            } catch (InterruptedException ex) {
                return;
            }
            // Both steps run on the event thread one after the other, with this thread waiting for
            // each.
            EdtUtils.invokeAndWait(UpdateManager::cleanUpdateFolder);
            EdtUtils.invokeAndWait(() -> cleanupInstalledUpdate(config));
        }, "Updater-CleanUp");
        // A daemon thread does not keep the JVM alive, so quitting within the 30 s skips the
        // cleanup.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Löscht das Installer-Zip des zuletzt installierten Updates, sofern es
     * nicht neuer als die laufende Version ist. Der Eintrag in den
     * Preferences wird nur geleert, wenn die Datei nicht (mehr) existiert.
     */
    private static void cleanupInstalledUpdate(UpdateConfig config) {
        PreferenceStore prefs = PreferenceStore.getNode(config.getName(), UpdateConfig.PREF_NODE);
        String filename = prefs.get(installedUpdateFileKey);
        if (filename == null || filename.isEmpty()) {
            return;
        }

        String zipVersion = null;
        // The loop keeps the last match. Example: "app_4.0.1_setup_4.1.2.zip" gives 4.1.2.
        Matcher m = versionPattern.matcher(filename);
        while (m.find()) {
            zipVersion = m.group();
        }
        // A zip whose version is higher than config.getTitle() is kept along with its preference
        // entry. A name without a version never stops the deletion.
        if (zipVersion != null && versionComparator.compareVersions(zipVersion, config.getTitle()) > 0) {
            return;
        }

        // Only the stored name's last component is used, so the zip is looked up directly in
        // Downloads.
        File zip = new File(System.getProperty("user.home") + "/Downloads/" + new File(filename).getName());
        // The entry is cleared when the zip is already gone or is deleted now; if deletion fails,
        // the entry stays for the next cleanup.
        if (!zip.exists() || zip.delete()) {
            prefs.put(installedUpdateFileKey, "");
        }
    }

    /**
     * Startet die Installation eines heruntergeladenen Updates: unter Windows
     * wird der Installer aus dem Zip gestartet, unter macOS das Skript
     * bashMountAndCopy.sh.
     *
     * @param config Update-Konfiguration
     * @param filename Name der heruntergeladenen Update-Datei
     * @param callback wird über das Ergebnis informiert
     */
    public static void startInstall(UpdateConfig config, String filename, FutureCallback<Boolean> callback) {
        // Both branches work on a new thread and return at once. On any other platform nothing
        // runs and callback is never called.
        if (Platform.isWindows()) {
            new Thread(() -> installUpdate(config, filename, callback), "Updater-Install").start();
        } else if (Platform.isMac()) {
            new Thread() {
                @Override
                public void run() {
                    String home = System.getProperty("user.home");
                    // The script is written anew into Downloads on every macOS install.
                    File f = extractResource(UpdateManager.class, "bashMountAndCopy.sh", home + "/Downloads/bashMountAndCopy.sh");
                    if (f == null || !f.exists()) {
                        callback.failed(new IOException("Cant Create TempFile"));
                    } else {
                        try {
                            if (!checkDocumentsOnEdt()) {
                                callback.cancelled();
                                return;
                            }
                            String appPath = getAppBundlePath();
                            // Script arguments: application name, downloaded file, the script's
                            // own path, and the app bundle path or an empty string when it is
                            // unknown or its parent folder is not writable.
                            String[] argss = {"/bin/sh",
                                home + "/Downloads/bashMountAndCopy.sh",
                                config.getName(),
                                home + "/Downloads/" + filename,
                                home + "/Downloads/bashMountAndCopy.sh",
                                appPath != null ? appPath : ""};
                            Process p = Runtime.getRuntime().exec(argss);
                            // The process streams are closed at once and the process is not waited
                            // for; completion and quit follow immediately.
                            p.getErrorStream().close();
                            p.getInputStream().close();
                            p.getOutputStream().close();
                            callback.completed(true);
                            EdtUtils.runOnEdt(() -> {
                                ApplicationManager.quit(true);
                            });
                        } catch (Exception ex) {
                            Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
                            callback.failed(ex);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Kopiert die Ressourcen-Datei res nach destination.
     *
     * @param res
     * @param destination
     * @return die erzeugte Datei oder null bei Fehler
     */
    public static File extractResource(Class className, String res, String destination) {
        // A name without a leading slash resolves relative to the package of the given class.
        InputStream is = className.getResourceAsStream(res);
        if (is == null) {
            return null;
        }

        File fil = new File(destination);
        // The try closes both streams. The copy reads one byte per call and overwrites an existing
        // destination file.
        try (is; FileOutputStream fos = new FileOutputStream(fil)) {
            for (int bite = is.read(); bite != -1; bite = is.read()) {
                fos.write(bite);
            }
            return fil;
        } catch (Exception e) {
            // Any failure returns null after printing the stack trace.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Startet bashMountAndCopy.sh testweise und gibt dessen Ausgabe aus.
     */
    public static void runMountScript(String[] args) {
        try {
            String home = System.getProperty("user.home");

            // Fixed arguments; the third starts with a space, unlike the script path passed in
            // startInstall.
            String[] argss = {"sh",
                home + "/Downloads/bashMountAndCopy.sh",
                "Fuzzlecheck 4",
                home + "/Downloads/fuz_mac_setup_4.0.0.1609261715.dmg",
                " " + home + "/Downloads/bashMountAndCopy.sh"};
            Process p = Runtime.getRuntime().exec(argss);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            // Blocks until the script closes its standard output; only standard output is echoed.
            while ((line = in.readLine()) != null) {
                System.out.println(line);
            }
            in.close();
        } catch (IOException ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
