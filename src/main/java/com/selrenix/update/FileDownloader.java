/*
 * Downloads one URL to a file on a shared background thread. Byte progress goes to a sub-task of
 * the given ProgressHandle, and the handle itself is polled for cancellation after every write.
 * The constructor queues the work at once. The result reaches the FutureCallback as completed with
 * the file, as cancelled, or as failed. Only the download thread writes the two volatile counters,
 * and getProgress and describeProgress read them from any thread.
 */
package com.selrenix.update;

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
     * One static single-thread executor serves all instances, so downloads started together run
     * one after another in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * -1 means no length is known yet. HttpEntity.getContentLength also returns a negative value
     * when the server sends no length, and getProgress then stays at 0.
     */
    private volatile long totalBytes = -1;
    private volatile long bytesReceived = 0;

    public FileDownloader(final String url, final File destination, final FutureCallback<File> futureRes, final ProgressHandle pro) {
        // Progress is written to this sub-task, while cancellation is read from pro, and pro is
        // the handle finished on cancel.
        final ProgressHandle dpro = pro.subTask(120000L);
        final Runnable ru = new Runnable() {

            @Override
            public void run() {
                try (final CloseableHttpClient client = HttpClients.createDefault();
                        CloseableHttpResponse response = client.execute(new HttpGet(url))) {
                    // createNewFile creates the file only when it is absent. An existing file is
                    // truncated by the FileOutputStream below.
                    destination.createNewFile();
                    final HttpEntity entity = response.getEntity();

                    if (entity != null) {
                        totalBytes = entity.getContentLength();
                        // counts written bytes and aborts the download once the user cancels
                        final FileOutputStream outstream = new FileOutputStream(destination) {
                            @Override
                            public void write(byte[] b) throws IOException {
                                super.write(b);
                                // Each write overload adds its own byte count, so the counter
                                // matches the bytes written whichever overload writeTo uses. For
                                // example, a call with a 4096-byte buffer adds 4096.
                                bytesReceived += b.length;
                                this.reportProgress(bytesReceived);
                                checkCancelled();

                            }

                            @Override
                            public void write(int b) throws IOException {
                                super.write(b);
                                bytesReceived++;
                                reportProgress(bytesReceived);

                                checkCancelled();

                            }

                            @Override
                            public void write(byte[] b, int off, int len) throws IOException {
                                super.write(b, off, len);
                                bytesReceived += len;

                                reportProgress(bytesReceived);

                                checkCancelled();

                            }

                            private void reportProgress(long aktSize) {
                                dpro.setProgress(getProgress(), describeProgress());
                            }

                            private void checkCancelled() throws IOException {
                                // Throwing here unwinds entity.writeTo. The try-with-resources
                                // blocks then close the file, the response and the client before
                                // the catch below runs.
                                if (pro.isCancelled()) {
                                    pro.finish(null);
                                    futureRes.cancelled();

                                    throw new UpdateCancelledException("Canceled by User");
                                }
                            }

                        };

                        // The stream is closed before completed is called, so the callback
                        // receives a closed file.
                        try (outstream) {
                            entity.writeTo(outstream);
                        }
                        futureRes.completed(destination);
                    } else {

                        // A response without a body is reported as failed. The destination may
                        // then exist as an empty file left by createNewFile.
                        futureRes.failed(new IOException("Entity is null"));
                    }
                } catch (final IOException ex) {
                    Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
                    // A user cancel arrives here as an UpdateCancelledException, already reported
                    // as cancelled by checkCancelled, and is not reported as failed.
                    if (!(ex instanceof UpdateCancelledException)) {

                        futureRes.failed(ex);
                    }
                } catch (final Throwable ex) {
                    Logger.getLogger(FileDownloader.class.getName()).log(Level.SEVERE, null, ex);
                    if (ex instanceof Exception) {
                        futureRes.failed((Exception) ex);
                    } else {
                        futureRes.failed(new IOException(ex.getMessage()));
                    }
                }

            }
        };

        // Submitting here starts the download without any further call. The constructor returns
        // while the download may still be running.
        executor.submit(ru);

    }

    /**
     * Returns the fraction of the announced length received, clamped to 0..1. For example, 500 of
     * 2000 bytes gives 0.25, and more bytes than announced still gives 1.
     */
    public double getProgress() {
        if (totalBytes < 0) {
            return 0;
        }
        if (bytesReceived < 0) {
            return 0;
        }

        double pro = (double) bytesReceived / totalBytes;
        if (pro > 1) {
            pro = 1;
        }
        if (pro < 0) {
            pro = 0;
        }
        return pro;
    }

    /**
     * Passes the fraction together with the raw byte counts to ProgressFormatter.
     */
    public String describeProgress() {
        return ProgressFormatter.format(getProgress(), totalBytes, bytesReceived);
    }

}
