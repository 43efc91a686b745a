/*
 * Stand-in for the warranty web service, which can't be had here. It answers the two calls the
 * app's WarrantyNetworkManager makes (WS_CHECK and WS_ACTIVATE on https://warranty.example) on
 * 127.0.0.1, keeping the registrations in memory for as long as it runs. The app reaches it through
 * the JVM's https.proxyHost/https.proxyPort settings: the port answers each CONNECT as a proxy does
 * and then ends the TLS as warranty.example, with the key and certificate in
 * the keystore target/warranty.p12 (the build makes it; property warranty.keystore, password
 * changeit), which the client's javax.net.ssl.trustStore names. Routing is on the path only.
 *
 *   GET  /warranty/warranty-details/?serial_number=N  200 + the stored registration, else 404
 *   POST /warranty/activate/?token=T  (JSON body)       200 + a WarrantyResponse as JSON
 *   either, while set unavailable                       503
 *   either, while set garbled                           200 + an HTML page
 *
 * JSON uses lower_case_with_underscores names and yyyy-MM-dd dates, as the app's Gson does.
 * Run: java it.infofactory.stubs.WarrantyServer PORT [FILE]   (PORT 0 = any free port; FILE holds
 * one registered serial per line, optionally followed by its registration date yyyy-MM-dd;
 * blank lines and lines starting with # are skipped). It prints the port it bound.
 */
package it.infofactory.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class WarrantyServer {
    public static final String CHECK_PATH = "/warranty/warranty-details/";
    public static final String ACTIVATE_PATH = "/warranty/activate/";
    /** No duration is defined by the app, so a registration lasts two years. */
    public static final int WARRANTY_YEARS = 2;

    private static final String[] STRING_FIELDS =
            {"first_name", "last_name", "email", "retailer", "retailer_email", "city", "country"};
    private static final String[] CONSENT_FIELDS =
            {"data_processing", "remote_access", "marketing_authorization"};
    /** Fields a registration must fill. */
    private static final String[] REQUIRED_FIELDS = {"first_name", "last_name", "email", "retailer", "city", "country"};

    private final Set<Long> acceptedSerials;
    private final Map<Long, JsonObject> registrations = new ConcurrentHashMap<>();
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private HttpServer server;
    private ServerSocket proxy;
    private SSLContext tls;
    private volatile boolean available = true;
    private volatile boolean garbled = false;
    /** Consents a registration must give; at the start those the app's form makes mandatory. */
    private volatile String[] requiredConsents = {"data_processing", "remote_access"};

    /** Accepts any positive serial number. */
    public WarrantyServer() {
        this(null);
    }

    /** @param acceptedSerials the only serial numbers accepted for activation; null = any positive */
    public WarrantyServer(Collection<Long> acceptedSerials) {
        this.acceptedSerials = acceptedSerials == null ? null : new HashSet<>(acceptedSerials);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: WarrantyServer PORT [REGISTERED_SERIALS_FILE]");
            System.exit(2);
        }
        WarrantyServer ws = new WarrantyServer();
        if (args.length == 2) {
            ws.loadRegistered(Paths.get(args[1]));
        }
        System.out.println(ws.start(Integer.parseInt(args[0])));
    }

    /** Binds the proxy port 127.0.0.1:port (0 = any free port) and starts serving; returns the bound port. */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        tls = tls();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", this::handle);
        s.start();
        ServerSocket p = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> acceptConnects(p, s.getAddress().getPort()));
        server = s;
        proxy = p;
        return getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            try {
                proxy.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            server.stop(0);
            server = null;
        }
    }

    /** The proxy port actually bound, or -1 when not running. */
    public synchronized int getPort() {
        return server == null ? -1 : proxy.getLocalPort();
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("warranty.keystore", "target/warranty.p12")))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static Thread daemon(Runnable task) {
        Thread t = new Thread(task, "warranty-proxy");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Answers each connection's CONNECT as a proxy does, ends the TLS that the client then opens,
     * as warranty.example, and relays the plain requests to the HTTP server.
     */
    private void acceptConnects(ServerSocket proxy, int httpPort) {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                daemon(() -> relay(client, httpPort));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void relay(Socket client, int httpPort) {
        try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
            // The CONNECT request's line and headers end at the first empty line.
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(c, null, c.getPort(), false);
            secure.setUseClientMode(false);
            Thread back = daemon(() -> pump(upstream, secure));
            pump(secure, upstream);
            back.join();
        } catch (IOException | InterruptedException ignored) {
            // the client or the server went away
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            if (!(to instanceof SSLSocket)) {
                // the client is gone: the HTTP server may close the connection
                to.shutdownOutput();
            }
        } catch (IOException ignored) {
            // the other side closed
        }
    }

    /** Pre-registers a serial, registered today. */
    public void register(long serialNumber) {
        register(serialNumber, LocalDate.now());
    }

    /** Pre-registers a serial with the given registration date (expiry follows from it). */
    public void register(long serialNumber, LocalDate dateRegistered) {
        JsonObject r = new JsonObject();
        r.addProperty("serial_number", serialNumber);
        for (String f : STRING_FIELDS) {
            r.addProperty(f, "");
        }
        r.addProperty("data_processing", true);
        r.addProperty("remote_access", true);
        r.addProperty("marketing_authorization", false);
        setDates(r, dateRegistered);
        registrations.put(serialNumber, r);
    }

    /** Reads a file of registered serials (format in the comment at the top of this file). */
    public void loadRegistered(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            String[] parts = l.split("\\s+");
            long serial = Long.parseLong(parts[0]);
            register(serial, parts.length > 1 ? LocalDate.parse(parts[1]) : LocalDate.now());
        }
    }

    /** The stored registration as the check call returns it (a copy), or null. */
    public JsonObject getRegistration(long serialNumber) {
        JsonObject r = registrations.get(serialNumber);
        return r == null ? null : r.deepCopy();
    }

    /** Sets the consents a registration must give. */
    public void requireConsents(String... consents) {
        requiredConsents = consents;
    }

    /** While unavailable (down for maintenance) every call is answered 503. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** While garbled (a captive portal in between) every call is answered 200 with an HTML page. */
    public void setGarbled(boolean garbled) {
        this.garbled = garbled;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path != null && !path.endsWith("/")) {
                path += "/";
            }
            if (!available) {
                send(ex, 503, "text/plain", "service unavailable");
            } else if (garbled) {
                send(ex, 200, "text/html", "<html><body>Sign in to the network</body></html>");
            } else if (CHECK_PATH.equals(path)) {
                if (!"GET".equals(method)) {
                    send(ex, 405, "text/plain", "method not allowed");
                } else {
                    check(ex);
                }
            } else if (ACTIVATE_PATH.equals(path)) {
                if (!"POST".equals(method)) {
                    send(ex, 405, "text/plain", "method not allowed");
                } else {
                    activate(ex);
                }
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "stand-in error: " + e);
        } finally {
            ex.close();
        }
    }

    private void check(HttpExchange ex) throws IOException {
        JsonObject r = null;
        try {
            String value = queryParam(ex.getRequestURI().getRawQuery(), "serial_number");
            r = value == null ? null : registrations.get(Long.parseLong(value.trim()));
        } catch (IllegalArgumentException ignored) {
            // bad escape or not a number: not registered
        }
        if (r == null) {
            send(ex, 404, "text/plain", "serial number not registered");
        } else {
            send(ex, 200, "application/json; charset=utf-8", r.toString());
        }
    }

    private void activate(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token;
        try {
            token = queryParam(ex.getRequestURI().getRawQuery(), "token");
        } catch (IllegalArgumentException e) {
            token = null;
        }
        send(ex, 200, "application/json; charset=utf-8", activate(body, token).toString());
    }

    private JsonObject activate(String body, String token) {
        JsonObject req;
        try {
            JsonElement parsed = new JsonParser().parse(body);
            if (!parsed.isJsonObject()) {
                return response("INVALID_REQUEST", "request body is not a JSON object", null);
            }
            req = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return response("INVALID_REQUEST", "unparseable request body: " + e.getMessage(), null);
        }
        if (token == null || token.trim().isEmpty()) {
            return response("INVALID_REQUEST", "missing token", null);
        }
        if (!token.trim().equals(expectedToken(req).trim())) {
            return response("INVALID_REQUEST", "invalid token", null);
        }

        for (String f : REQUIRED_FIELDS) {
            if (text(req, f, "").trim().isEmpty()) {
                return response("INVALID_REQUEST", "missing " + f, null);
            }
        }
        long serial;
        try {
            serial = Long.parseLong(text(req, "serial_number", "0"));
        } catch (NumberFormatException e) {
            serial = 0;
        }
        if (serial <= 0 || (acceptedSerials != null && !acceptedSerials.contains(serial))) {
            return response("INVALID_SERIAL_NUMBER", "serial number " + text(req, "serial_number", "0")
                    + " is not valid", null);
        }

        List<String> missing = new ArrayList<>();
        for (String f : requiredConsents) {
            if (!"true".equals(text(req, f, "false"))) {
                missing.add(f);
            }
        }
        if (!missing.isEmpty()) {
            return response("NO_AGREE_FIELDS", "required consent not given: " + String.join(", ", missing), null);
        }

        JsonObject record = new JsonObject();
        record.addProperty("serial_number", serial);
        for (String f : STRING_FIELDS) {
            JsonElement e = req.get(f);
            if (e != null && !e.isJsonNull()) {
                record.add(f, e.deepCopy());
            }
        }
        for (String f : CONSENT_FIELDS) {
            record.addProperty(f, "true".equals(text(req, f, "false")));
        }
        setDates(record, LocalDate.now());

        JsonObject earlier = registrations.putIfAbsent(serial, record);
        if (earlier != null) {
            return response("ALREADY_REGISTERED", "serial number " + serial + " was already registered on "
                    + earlier.get("date_registered").getAsString(), earlier);
        }
        return response("REGISTERED", "warranty registered for serial number " + serial, record);
    }

    /** The token as WarrantyNetworkManager.createToken(WarrantyRequest) builds it from the same fields. */
    static String expectedToken(JsonObject req) {
        Map<String, String> map = new TreeMap<>();
        map.put("serial_number", text(req, "serial_number", "0"));
        map.put("first_name", text(req, "first_name", "null"));
        map.put("last_name", text(req, "last_name", "null"));
        map.put("email", text(req, "email", "null"));
        map.put("retailer_email", text(req, "retailer_email", ""));
        map.put("retailer", text(req, "retailer", "null"));
        map.put("data_processing", text(req, "data_processing", "null"));
        map.put("remote_access", text(req, "remote_access", "null"));
        map.put("marketing_authorization", text(req, "marketing_authorization", "null"));
        map.put("city", text(req, "city", ""));
        map.put("country", text(req, "country", ""));

        StringBuilder sb = new StringBuilder("verify");
        for (Map.Entry<String, String> e : map.entrySet()) {
            sb.append('-').append(e.getKey()).append(':').append(e.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            // android.util.Base64.DEFAULT: lines of 76 chars, each ended by '\n'
            return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(digest) + "\n";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(JsonObject o, String key, String ifAbsent) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return ifAbsent;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject response(String code, String message, JsonObject registration) {
        JsonObject r = new JsonObject();
        r.addProperty("http_response_code", 200);
        r.addProperty("backend_response_code", code);
        r.addProperty("server_message", message);
        if (registration != null) {
            r.add("date_registered", registration.get("date_registered"));
            r.add("expiry", registration.get("expiry"));
        }
        return r;
    }

    private static void setDates(JsonObject r, LocalDate dateRegistered) {
        r.addProperty("date_registered", dateRegistered.toString());
        r.addProperty("expiry", dateRegistered.plusYears(WARRANTY_YEARS).toString());
    }

    /** Decodes the named parameter of a raw query as web servers do: %XX escapes, '+' a space. */
    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                return URLDecoder.decode(v, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
    }
}
