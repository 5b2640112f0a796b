/*
 * Stand-in for the update server, which is outside this project and cannot be had here. A small
 * HTTP server on the JDK's com.sun.net.httpserver that does the server's work on a folder:
 * <url>?putUpdate=true&name=&version=&descr=&descr_DE=&downLink=&checkSum=&system=&beta= stores an
 * entry in <folder>/updates.txt; <url>?getUpdates=<key>&appName=&system=&needsBeta=[&certKey=]
 * answers the stored entries of that app and system (beta ones only when asked), with the
 * certificate in <folder>/updaterCert.pem encrypted with the sent key; <url>/<downLink> serves the
 * file of that name from the folder.
 * Start: java stubs/updateserver/UpdateServer.java <port> <folder>
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UpdateServer {

    private static final String[] FIELDS = {"name", "version", "descr", "descr_DE", "downLink", "checkSum", "beta"};

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Update server on http://localhost:" + server.getAddress().getPort() + "/findUpdates/");
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } catch (Exception ex) {
                ex.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> request = parse(query);
        File entries = new File(folder, "updates.txt");
        if (request.containsKey("putUpdate")) {
            Files.writeString(entries.toPath(), query + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(exchange, "{\"result\":true}");
        } else if (request.containsKey("getUpdates")) {
            List<String> value = new ArrayList<>();
            for (String line : entries.exists() ? Files.readAllLines(entries.toPath()) : List.<String>of()) {
                Map<String, String> entry = parse(line);
                if (entry.getOrDefault("name", "").equals(request.get("appName"))
                        && entry.getOrDefault("system", "").equals(request.get("system"))
                        && (!"true".equals(entry.get("beta")) || "true".equals(request.get("needsBeta")))) {
                    List<String> fields = new ArrayList<>();
                    for (String field : FIELDS) {
                        fields.add(quote(field) + ":" + quote(entry.getOrDefault(field, "")));
                    }
                    value.add("{" + String.join(",", fields) + "}");
                }
            }
            String cert = "";
            File certFile = new File(folder, "updaterCert.pem");
            if (request.containsKey("certKey") && certFile.exists()) {
                cert = ",\"updaterCert\":" + quote(encrypt(request.get("certKey"), Files.readAllBytes(certFile.toPath())));
            }
            send(exchange, "{\"result\":true,\"value\":[" + String.join(",", value) + "]" + cert + "}");
        } else {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), exchange.getResponseBody());
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /**
     * Base64 of a random 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text.
     */
    private static String encrypt(String key, byte[] data) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] out = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(encrypted, 0, out, 16, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
