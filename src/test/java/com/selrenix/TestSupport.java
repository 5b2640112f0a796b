package com.selrenix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrenix.tools.hash.Checksums;
import com.selrenix.update.UpdateInfo;
import com.selrenix.update.UpdateManager;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.apache.http.concurrent.FutureCallback;

import updateserver.UpdateServer;

/**
 * What the tests of both parts share: a home of their own, the update server stand-in with
 * releases on it, clicks on the shown windows, and a guard that records System.exit.
 */
public class TestSupport {

    public static final List<Integer> exits = new CopyOnWriteArrayList<>();

    /**
     * A new user.home with a Downloads folder. Called before anything reads the settings.
     */
    public static File home() throws IOException {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        new File(home, "Downloads").mkdir();
        return home;
    }

    /**
     * Starts the stand-in on a free port, serving folder with a certificate in it; returns its URL.
     */
    public static String server(File folder) throws IOException {
        folder.mkdirs();
        Files.writeString(new File(folder, "updaterCert.pem").toPath(), "CERTIFICATE");
        return "http://localhost:" + UpdateServer.start(0, folder).getAddress().getPort() + "/findUpdates/";
    }

    /**
     * Serves 200000 bytes at every path: the first half at once, the rest once released counts
     * down or 5 s have passed, noting "rest" in order as it goes. Returns its URL.
     */
    public static String holdingServer(CountDownLatch released, List<String> order) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 200000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[100000]);
                body.flush();
                released.await(5, TimeUnit.SECONDS);
                order.add("rest");
                body.write(new byte[100000]);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Puts a zipped release of app into the server's folder and stores its entry, for Windows.
     */
    public static File release(String url, File folder, String app, String version, String notesEn, String notesDe) throws Exception {
        File file = zip(new File(folder, app + "_" + version + ".zip"), "setup_" + version + ".exe");
        UpdateInfo info = new UpdateInfo();
        info.name = app;
        info.version = version;
        info.descriptionEn = notesEn;
        info.descriptionDe = notesDe;
        info.downloadLink = file.getName();
        info.checksum = Checksums.fileChecksum(file.getPath());
        info.system = "WIN";
        CompletableFuture<Boolean> stored = new CompletableFuture<>();
        UpdateManager.uploadUpdate(url, info, future(stored));
        stored.get(20, TimeUnit.SECONDS);
        return file;
    }

    /**
     * A zip with one entry of each name, holding the name's bytes.
     */
    public static File zip(File file, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
            }
        }
        return file;
    }

    /**
     * How many files this process holds open at file's path, as Linux lists them.
     */
    public static long openHandles(File file) throws IOException {
        Path path = file.toPath().toRealPath();
        try (Stream<Path> handles = Files.list(Path.of("/proc/self/fd"))) {
            return handles.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException ex) {
                    return false;
                }
            }).count();
        }
    }

    public static <T> FutureCallback<T> future(CompletableFuture<T> result) {
        return new FutureCallback<T>() {
            @Override
            public void completed(T value) {
                result.complete(value);
            }

            @Override
            public void failed(Exception ex) {
                result.completeExceptionally(ex);
            }

            @Override
            public void cancelled() {
                result.cancel(false);
            }
        };
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits up to 30 s for a component of type that matches in a shown window.
     */
    public static <T extends Component> T find(Class<T> type, Predicate<T> match) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                T found = window.isShowing() ? find(window, type, match) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static <T extends Component> T find(Component c, Class<T> type, Predicate<T> match) {
        if (type.isInstance(c) && match.test(type.cast(c))) {
            return type.cast(c);
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            T found = find(child, type, match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static JButton button(String text) throws InterruptedException {
        return find(JButton.class, b -> text.equals(b.getText()));
    }

    public static void click(AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /**
     * What task prints.
     */
    public static String capture(Runnable task) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            task.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /**
     * Runs a release upload tool and clicks the buttons and boxes of these texts in its dialog, in
     * turn; returns what it printed.
     */
    public static String answer(Runnable tool, String... buttons) {
        new Thread(() -> {
            try {
                for (String text : buttons) {
                    click(find(AbstractButton.class, b -> text.equals(b.getText())));
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }).start();
        return capture(tool);
    }

    /**
     * Keeps System.exit from ending the test's JVM; exits records its status.
     */
    public static void guardExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
    }

    public static void releaseExit() {
        System.setSecurityManager(null);
    }

    /**
     * Runs task as if on the named operating system.
     */
    public static void onOs(String osName, Runnable task) {
        String old = System.getProperty("os.name");
        try {
            // the JDK picks its process launcher by the real os.name, once
            Class.forName("java.lang.ProcessImpl");
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
        System.setProperty("os.name", osName);
        try {
            task.run();
        } finally {
            System.setProperty("os.name", old);
        }
    }
}
