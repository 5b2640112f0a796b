/*
 * Static helpers that talk to the update server and act on its answers. fetchUpdates queries the
 * server with product, app name, platform and beta wish and returns parsed UpdateInfo entries
 * sorted newest first. downloadUpdate fetches one entry's file into the user's Downloads folder,
 * reuses a file whose checksum already matches, refuses a second concurrent download of the same
 * link and checks the checksum at the end. installUpdate then unpacks and launches the Windows
 * installer or runs a bundled shell script on macOS. uploadUpdate publishes an entry's metadata,
 * and VersionComparator orders dotted version strings.
 */
package com.selrenix.update;

import com.selrenix.rest.gui.UserGui.DownloadProgress;
import com.selrenix.rest.gui.UserGui.ProgressHandle;
import com.selrenix.rest.i18n.Texts;
import com.selrenix.rest.manager.ApplicationManager;
import com.selrenix.tools.Platform;
import com.selrenix.tools.hash.Checksums;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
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
    static UpdateManager.VersionComparator versionComparator = new UpdateManager.VersionComparator();

    /**
     * Downloads in progress, keyed by server URL + "/" + download link; each FileDownloader
     * callback removes its entry so the same link can be fetched again once it ends.
     */
    private static ConcurrentHashMap<String, FileDownloader> pendingDownloads = new ConcurrentHashMap<>();

    /**
     * Runs synchronously on the calling thread and reports through ret before returning. The
     * server must answer {"result": bool, "value": [...]}; result false yields an empty list
     * rather than a failure. An exception thrown inside ret.completed is caught by the last
     * handler and turns into a ret.failed call on the same callback.
     */
    public static void fetchUpdates(AbstractUpdater config, FutureCallback<ArrayList<UpdateInfo>> ret) {
        try (CloseableHttpClient httpClient = HttpClients.createSystem()) {

            // Every platform other than macOS is reported as WIN.
            String system = "WIN";
            if (Platform.isMac()) {
                system = "OSX";
            }

            final HttpGet get = new HttpGet(config.getServerUrl() + "?getUpdates=" + URLEncoder.encode(config.getProductId(), "UTF-8") + "&appName=" + URLEncoder.encode(config.getAppName(), "UTF-8") + "&system=" + system+"&needsBeta="+(config.isNeedsBeta()?"true":"false"));

            final CloseableHttpResponse resp = httpClient.execute(get);
            String content = EntityUtils.toString(resp.getEntity());
            JSONObject json = new JSONObject(content);
            ArrayList<UpdateInfo> list = new ArrayList<>();
            if (json.getBoolean("result")) {
                JSONArray value = json.getJSONArray("value");
                for (int i = 0; i < value.length(); i++) {
                    JSONObject next = value.getJSONObject(i);
                    UpdateInfo info = new UpdateInfo();
                    // Every field except beta is required; a missing key throws JSONException and
                    // fails the whole fetch.
                    info.name = next.getString("name");
                    info.version = next.getString("version");
                    info.descriptionEn = next.getString("descr");
                    info.descriptionDe = next.getString("descr_DE");
                    info.downloadLink = next.getString("downLink");
                    info.checksum = next.getString("checkSum");
                    info.beta = false;
                    // beta is optional and counts only as the string "true", in any case.
                    if (next.has("beta")&&next.getString("beta").equalsIgnoreCase("true")) {
                        info.beta=true;
                    }
                    list.add(info);
                }
            }
            // The arguments are swapped (u2, u1), so the list is descending: 4.2, 4.10, 4.9
            // becomes 4.10, 4.9, 4.2.
            list.sort((u1,u2) -> versionComparator.compareVersions(u2.version, u1.version));
            ret.completed(list);

        } catch (IOException ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.INFO, null, ex);
            ret.failed(ex);
        } catch (JSONException ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.WARNING, null, ex);
            ret.failed(ex);
        }catch (Exception ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.WARNING, null, ex);
            ret.failed(ex);
        }
    }

    /**
     * Sends the entry's metadata as query parameters of a GET with putUpdate=true; a server result
     * of false is reported as a failure carrying the raw response body.
     */
    public static void uploadUpdate(String updatesUrl, UpdateInfo info, FutureCallback<Boolean> ret) {

        try (final CloseableHttpClient httpClient = HttpClients.createSystem()) {
            System.out.print(updatesUrl + "?putUpdate=true&name=" + URLEncoder.encode(info.name, "UTF-8") + "&version=" + info.version + "&descr=" + URLEncoder.encode(info.descriptionEn, "UTF-8") + "&descr_DE=" + URLEncoder.encode(info.descriptionDe, "UTF-8") + "&downLink=" + URLEncoder.encode(info.downloadLink, "UTF-8") + "&checkSum=" + info.checksum + "&system=" + info.system+"&beta="+(info.beta?"true":"false"));

            final HttpGet get = new HttpGet(updatesUrl + "?putUpdate=true&name=" + URLEncoder.encode(info.name, "UTF-8") + "&version=" + info.version + "&descr=" + URLEncoder.encode(info.descriptionEn, "UTF-8") + "&descr_DE=" + URLEncoder.encode(info.descriptionDe, "UTF-8") + "&downLink=" + URLEncoder.encode(info.downloadLink, "UTF-8") + "&checkSum=" + info.checksum + "&system=" + info.system+"&beta="+(info.beta?"true":"false"));

            final CloseableHttpResponse resp = httpClient.execute(get);
            String content = EntityUtils.toString(resp.getEntity());
            JSONObject json = new JSONObject(content);

            if (json.getBoolean("result")) {
                ret.completed(Boolean.TRUE);
            } else {
                ret.failed(new Exception(content));
            }

        } catch (IOException ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
            ret.failed(ex);
        } catch (JSONException ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
            ret.failed(ex);
        }catch (Exception ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
            ret.failed(ex);
        }
    }

    /**
     * Removes a leftover <appName>_old.app from /applications; exec does not wait, so the removal
     * may still be running when this returns.
     */
    public static void removeOldApp(final AbstractUpdater config) {
        File oldApp = new File("/applications/" + config.getAppName() + "_old.app");
        if (oldApp.exists()) {
            try {
                // pass the path as a single argument so names with spaces stay intact
                Runtime.getRuntime().exec(new String[]{"/bin/rm", "-Rf", oldApp.getPath()});
            } catch (IOException ex) {
                Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Reports only through futureRes, possibly from FileDownloader's callbacks rather than this
     * thread. The outcomes are a rejected name, a reused file, a started download, or a refusal
     * because the same link is already downloading.
     */
    public static void downloadUpdate(final AbstractUpdater conf, final UpdateInfo info, ProgressHandle handle, final FutureCallback<File> futureRes) {
        final ProgressHandle progress;
        if (handle != null) {
            progress = handle.subTask(20000L);
        } else {
            progress = new DownloadProgress("Download", 120000L);
        }
        String home = System.getProperty("user.home");
        // downloadLink serves both as the file name under ~/Downloads and as the path appended to
        // the server URL.
        final File file = new File(home + "/Downloads/" + info.downloadLink);
        // Rejects links that resolve outside Downloads; e.g. "../setup.zip" canonicalises into the
        // home folder and fails the prefix test.
        if (!isInsideFolder(file, new File(home + "/Downloads"))) {
            IOException ex = new IOException("Invalid download name '" + info.downloadLink + "'");
            progress.fail("Error " + ex.getMessage());
            futureRes.failed(ex);
            return;
        }
        // A previous download whose checksum matches is reused without any network access.
        if (file.exists() && verifyChecksum(file, info.checksum)) {
            progress.complete(Texts.get("DownloadBeendet"));
            futureRes.completed(file);

        } else {
            // containsKey decides between starting and refusing, and computeIfAbsent inserts the
            // downloader under that same key.
            if (!pendingDownloads.containsKey(conf.getServerUrl() + "/" + info.downloadLink)) {
                pendingDownloads.computeIfAbsent(conf.getServerUrl() + "/" + info.downloadLink, key -> new FileDownloader(conf.getServerUrl() + "/" + info.downloadLink, file, new FutureCallback<File>() {
                    @Override
                    public void completed(File t) {

                        pendingDownloads.remove(conf.getServerUrl() + "/" + info.downloadLink);
                        // A file whose checksum differs is deleted, so the next call downloads it
                        // again instead of reusing it.
                        if (verifyChecksum(t, info.checksum)) {

                            progress.complete(Texts.get("DownloadBeendet"));
                            futureRes.completed(t);
                        } else {
                            IOException ex = new IOException("FilecheckException");
                            progress.fail("Error " + ex.getMessage());
                            futureRes.failed(ex);
                            t.delete();
                        }

                    }

                    @Override
                    public void failed(Exception ex) {
                        pendingDownloads.remove(conf.getServerUrl() + "/" + info.downloadLink);

                        progress.fail("Error " + ex.getMessage());
                        futureRes.failed(ex);
                    }

                    @Override
                    public void cancelled() {
                        pendingDownloads.remove(conf.getServerUrl() + "/" + info.downloadLink);

                        progress.fail("Downloadabgebrochen");
                        futureRes.cancelled();
                    }
                }, progress));
            } else {
                progress.fail("File is downloading ..");
                futureRes.failed(new IOException("File is downloading .."));
            }
        }

    }

    /**
     * Canonical paths resolve .. and symbolic links before comparing. The appended separator stops
     * a sibling such as Downloads2/x from matching Downloads. Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File file, File folder) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Compares case-insensitively with Checksums.fileChecksum. Any exception, including a null
     * expected checksum, yields false, so an unreadable file counts as a mismatch.
     */
    private static boolean verifyChecksum(File file, String checkSum) {
        try {

            String checks = Checksums.fileChecksum(file.getPath());
            if (!checkSum.equalsIgnoreCase(checks)) {
                return false;
            } else {
                return true;

            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * On Windows this runs synchronously. On macOS it works on a new thread and quits the
     * application after launching the script. On any other platform neither branch runs and the
     * callback is never called.
     */
    public static void installUpdate(final AbstractUpdater config, final String filename, final FutureCallback<Boolean> callback) {
        if (Platform.isWindows()) {
            ZipFile zipFile = null;
            try {

                String home = System.getProperty("user.home");
                File file = new File(home + "/Downloads/" + filename);
                String exeFileName = null;

                if (!isInsideFolder(file, new File(home + "/Downloads"))) {
                    throw new IOException("inputFile '" + filename + "' is not in the download folder");
                }

                if (!file.exists()) {
                    throw new IOException("inputFile '" + filename + " not found!");
                }

                try {

                    zipFile = new ZipFile(file);
                    // The archive must hold exactly one entry, the installer itself.
                    if (zipFile.size() != 1) {
                        throw new IOException("zip file contains more than 1 entry");
                    }

                    ZipEntry zipEntry = zipFile.entries().nextElement();

                    // The temp file prefix is the entry name minus its last four characters (e.g.
                    // "setup.exe" gives "setup"), followed by a generated part and ".exe";
                    // createTempFile needs a prefix of at least three characters.
                    File tempExeFile = File.createTempFile(zipEntry.getName().substring(0, zipEntry.getName().length() - 4), ".exe");
                    exeFileName = tempExeFile.getAbsolutePath();
                    System.out.println("exeFileName = " + exeFileName);
                    try (InputStream is = zipFile.getInputStream(zipEntry); OutputStream os = new FileOutputStream(tempExeFile)) {
                        IOUtils.copy(is, os);
                    }

                } finally {
                    // The zip is closed before the installer starts, whether or not extraction
                    // succeeded.
                    if (zipFile != null) {
                        zipFile.close();
                    }
                }

                // Starts the extracted installer with switches for an unattended run; completion
                // is reported as soon as the process starts, not when installation ends.
                new ProcessBuilder(exeFileName, "/SP-", "/CLOSEAPPLICATIONS", "/SILENT", "/NOICONS").start();
                callback.completed(true);

            } catch (IOException ex) {
                Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, "Update command '" + filename + "' could not be executed!", ex);
                callback.failed(ex);
            }
        } else if (Platform.isMac()) {

            new Thread() {
                @Override
                public void run() {
                    String home = System.getProperty("user.home");
                    if (!isInsideFolder(new File(home + "/Downloads/" + filename), new File(home + "/Downloads"))) {
                        callback.failed(new IOException("inputFile '" + filename + "' is not in the download folder"));
                        return;
                    }
                    // The script is loaded relative to this class's package and written next to
                    // the disk image; its own path is passed as the last script argument.
                    File bashScript = extractResource(UpdateManager.class, "bashMountAndCopy.sh", home + "/Downloads/bashMountAndCopy.sh");
                    if (bashScript != null && bashScript.exists()) {
                        try {

                            String[] argss = {"sh", home + "/Downloads/bashMountAndCopy.sh", config.getAppName(), home + "/Downloads/" + filename, home + "/Downloads/bashMountAndCopy.sh"};
                            Process p = Runtime.getRuntime().exec(argss);

                            // The process streams are closed without being read, then the callback
                            // is told of success and the application quits while the script keeps
                            // running.
                            p.getErrorStream().close();
                            p.getInputStream().close();
                            p.getOutputStream().close();
                            callback.completed(true);
                            ApplicationManager.quit(true);

                        } catch (IOException ex) {
                            Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
                            callback.failed(ex);

                        }
                    } else {
                        callback.failed(new IOException("Cant Create TempFile"));
                    }
                }
            }.start();

        }
    }

    /**
     * Copies a class-relative resource byte by byte to destination, overwriting it, and returns
     * that file; returns null when the resource is missing or writing fails.
     */
    public static File extractResource(Class className, String name, String destination) {
        InputStream is = className.getResourceAsStream(name);
        if (is == null) {
            return null;
        }
        File destFile = new File(destination);
        // Naming the existing stream in the try header closes it together with the output stream.
        try (is; FileOutputStream fos = new FileOutputStream(destFile)) {
            int bite = is.read();

            while (bite != -1) {
                fos.write(bite);
                bite = is.read();

            }
            return destFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Manual runner that starts the macOS script with fixed arguments and echoes its standard
     * output until the process closes it.
     */
    public static void main(String[] args) {
        try {
            String home = System.getProperty("user.home");

            String[] argss = {"sh", home + "/Downloads/bashMountAndCopy.sh", "Fuzzlecheck 4", home + "/Downloads/fuz_mac_setup_4.0.0.1609261715.dmg", " " + home + "/Downloads/bashMountAndCopy.sh"};
            Process p = Runtime.getRuntime().exec(argss);

            BufferedReader in
                    = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
            }
            in.close();
        } catch (IOException ex) {
            Logger.getLogger(UpdateManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Raw Comparator over Strings; compare casts both arguments, so non-String elements throw
     * ClassCastException.
     */
    public static class VersionComparator implements Comparator {

        /**
         * Compares dotted numeric versions segment by segment, e.g. "4.10" vs "4.9" gives 10 > 9,
         * so a positive result. A version that is a prefix of the other ranks lower: "1.2" vs
         * "1.2.0" returns -1 at the third segment. Null arguments, case-insensitively equal
         * strings and a non-numeric segment reached before any difference all give 0.
         */
        public int compareVersions(String o1, String o2) {
            if (o1 != null && o2 != null) {
                if (o1.equalsIgnoreCase(o2)) {
                    return 0;
                } else {
                    String[] split1 = o1.split("\\.");
                    String[] split2 = o2.split("\\.");
                    int max = Integer.max(split1.length, split2.length);
                    for (int i = 0; i < max; i++) {
                        if (split1.length <= i) {
                            return -1;
                        }
                        if (split2.length <= i) {
                            return 1;
                        }
                            int checka;
                            int checkb;
                            try {
                                checka = Integer.valueOf(split1[i]);
                                checkb = Integer.valueOf(split2[i]);
                            } catch (NumberFormatException ex) {
                                return 0;
                            }
                        
                        if (checka!=checkb) {
                            return Integer.compare(checka, checkb);
                        }

                    }
                    return 0;

                }

            }
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2
        ) {
            return compareVersions((String) o1, (String) o2);

        }
    }
}
