package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the company's app server (http://app-server.example/), which can't be had here
 * (stubs/, see README). A small HTTP server on the JDK's com.sun.net.httpserver, on 127.0.0.1 at a
 * free port. useAsProxy() points the JVM's proxy settings at it, so the app's URLs stay as they
 * are and the server takes the proxied requests by their path. It registers phones and answers
 * driver queries from drivers.tsv beside this file (mobile number, IMEI, driver number, name),
 * stores uploaded photos in uploads/ under its folder and serves the fdwari.apk put there.
 */
public class AppServer {
    public final File dir;
    /** The FCM token each IMEI registered with. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** When set, uploads are answered as refused. */
    public volatile boolean refuseUploads;
    private final List<String> drivers;
    private final HttpServer server;

    public AppServer(File dir) throws IOException {
        this.dir = dir;
        new File(dir, "uploads").mkdirs();
        drivers = Files.readAllLines(new File("stubs/test/java/stubs/drivers.tsv").toPath(), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/regTOKEN5.aspx", this::register);
        server.createContext("/getEMPINFO", this::empInfo);
        server.createContext("/uplPIC.aspx", this::upload);
        server.createContext("/getAPK.aspx", this::apk);
        server.start();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange ex) throws IOException {
        Map<String, String> form = parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String[] row = find(0, form.get("MOB_NO"));
        if (row == null) {
            answer(ex, "{\"ret_c\":\"ERR1\"}");
        } else if (!row[1].equals(form.get("IME_NO"))) {
            answer(ex, "{\"ret_c\":\"ERR2\"}");
        } else {
            tokens.put(row[1], form.get("TOKEN"));
            answer(ex, driver("OK0", row));
        }
    }

    private void empInfo(HttpExchange ex) throws IOException {
        Map<String, String> form = parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String[] row = find(1, form.get("IME_NO"));
        answer(ex, row == null ? "{\"ret_c\":\"ERR\"}" : driver("OK", row));
    }

    private void upload(HttpExchange ex) throws IOException {
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        byte[] photo = readAll(ex.getRequestBody());
        if (refuseUploads || query.get("FILE_NAME") == null || photo.length == 0) {
            answer(ex, "{\"ret_c\":\"ERR\"}");
            return;
        }
        Files.write(new File(new File(dir, "uploads"), new File(query.get("FILE_NAME")).getName()).toPath(), photo);
        answer(ex, "{\"ret_c\":\"OK\"}");
    }

    private void apk(HttpExchange ex) throws IOException {
        File apk = new File(dir, "fdwari.apk");
        if (!apk.exists()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, apk.length());
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(apk.toPath(), os);
        }
    }

    private String[] find(int column, String value) {
        for (String line : drivers) {
            String[] row = line.split("\t");
            if (row.length == 4 && row[column].equals(value)) return row;
        }
        return null;
    }

    /** The driver's answer, with non-ASCII letters escaped so that no charset can mangle them. */
    private static String driver(String ret_c, String[] row) {
        StringBuilder json = new StringBuilder();
        json.append("{\"ret_c\":\"").append(ret_c).append("\",\"drv_no\":\"").append(row[2])
                .append("\",\"drv_na\":\"").append(row[3]).append("\"}");
        StringBuilder out = new StringBuilder();
        for (char c : json.toString().toCharArray()) {
            if (c < 128) out.append(c);
            else out.append(String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (form == null) return fields;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
