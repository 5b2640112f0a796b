/*
 * Downloads one URL into a file on a shared worker thread and reports the outcome through a
 * FutureCallback. The constructor queues the work at once. The worker streams the HTTP entity into
 * an anonymous FileOutputStream subclass whose write overrides count bytes, push progress to a
 * sub-handle and poll for cancellation after every write. The two volatile counters are the only
 * state shared between the worker and getProgress/getProgressText. Cancellation is reported to the
 * callback from inside the stream, and the outer catch then leaves it out of the failure path.
 */
package com.selrenix.updater;

import com.selrenix.rest.SClient.format.ProgressFormatter;
import com.selrenix.rest.gui.UserGui.ProgressHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class FileDownloader {

    /**
     * One thread serves all instances, so queued downloads run one after another in submission
     * order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Stays -1 until the entity arrives, and HttpEntity reports a negative length when the size is
     * unknown; both cases keep getProgress at 0.
     */
    volatile long totalBytes = -1;
    /**
     * Written only by the worker thread; volatile lets other threads calling getProgress see the
     * current count.
     */
    volatile long downloadedBytes = 0;

    public FileDownloader(final String url, final File destination, final FutureCallback<File> futureRes, ProgressHandle pro) {
        final ProgressHandle dpro = pro.subTask(120000);
        Runnable ru=new Runnable() {

            @Override
            public void run() {
                try (CloseableHttpClient client = HttpClients.createDefault();
                        final CloseableHttpResponse response = client.execute(new HttpGet(url))) {
                    // Parent folders are created before the stream opens, since FileOutputStream
                    // fails when the directory is missing.
                    destination.getParentFile().mkdirs();
                    destination.createNewFile();
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        totalBytes = entity.getContentLength();
                        FileOutputStream outstream = new FileOutputStream(destination) {
                            @Override
                            public void write(byte[] b) throws IOException {
                                super.write(b);
                                downloadedBytes += b.length;
                                updateProgress(downloadedBytes);
                                checkCancelled();
                            }

                            @Override
                            public void write(int b) throws IOException {
                                super.write(b);
                                downloadedBytes++;
                                updateProgress(downloadedBytes);
                                checkCancelled();
                            }

                            @Override
                            public void write(byte[] b, int off, int len) throws IOException {
                                super.write(b, off, len);
                                downloadedBytes += len;
                                updateProgress(downloadedBytes);
                                checkCancelled();
                            }

                            private void updateProgress(long downloadedSize) {
                                dpro.setProgress(getProgress(), getProgressText());
                            }

                            private void checkCancelled() throws IOException {
                                // Cancellation is polled on the parent handle pro, while progress
                                // goes to its sub-handle dpro.
                                if (pro.isCancelled()) {
                                    pro.finish(null);
                                    futureRes.cancelled();
                                    // Throwing aborts entity.writeTo. The try-with-resources
                                    // closes the file, and the IOException catch below skips
                                    // failed because cancelled was already sent.
                                    throw new UpdateException("Canceled by User");
                                }
                            }
                        };
                        // The stream is closed before completed runs, so the callback sees the
                        // finished file.
                        try (outstream) {
                            entity.writeTo(outstream);
                        }
                        futureRes.completed(destination);
                    } else {
                        // Without an entity there is no body to write, and the file created above
                        // stays empty.
                        futureRes.failed(new IOException("Entity is null"));
                    }
                } catch (IOException ex) {
                    Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
                    if (!(ex instanceof UpdateException))
                        futureRes.failed(ex);
                } catch (Throwable ex) {
                    Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
                    if (ex instanceof Exception)
                        futureRes.failed((Exception) ex);
                    else
                        futureRes.failed(new IOException(ex.getMessage()));
                }
            }
        };
        executor.submit(ru);
    }

    public double getProgress() {
        if (totalBytes < 0) {
            return 0.0d;
        } else if (downloadedBytes < 0) {
            return 0.0d;
        } else {
            // Example: 512 of 2048 bytes gives 0.25. The clamp keeps the value at 1.0 when more
            // bytes arrive than the announced length.
            double pro = (double) downloadedBytes / totalBytes;
            if (pro > 1.0) {
                pro = 1.0;
            }
            if (pro < 0.0) {
                pro = 0.0;
            }
            return pro;
        }
    }

    public String getProgressText() {
        return ProgressFormatter.format(getProgress(), totalBytes, downloadedBytes);
    }

}
