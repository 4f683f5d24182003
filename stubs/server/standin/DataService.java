// A stand-in for the app's data service, for tests and the start command. Plain JDK: it listens
// on 127.0.0.1 port 443 (HTTPS, key store stubs/service.p12) and port 80 (HTTP) for every host the
// app names (stubs/hosts maps them here), signs users in by SMS code (the "SMS" is printed on its
// output), and computes each answer from the data in stubs/data, the request and its clock.
// Data bodies are gzip + AES/ECB/PKCS5Padding (key MD5 of the salt handed out at sign-in) + Base64.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DataService {

    /** Password of stubs/service.p12 and stubs/truststore.p12. */
    public static final String STORE_PASSWORD = "changeit";

    private static DataService running;
    private static final String SERVING = "standin.DataService.serving";

    private final Path dataDir;
    private final Store store;
    private final Answers answers;
    private final String salt;
    private final byte[] key;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> pendingCodes = new ConcurrentHashMap<>(), lastCodes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>(), preferences = new ConcurrentHashMap<>();
    private final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    private final List<String> pageViews = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer http;
    private final HttpsServer https;

    /** Starts the service on the data in stubs/data (relative to the working directory), or returns the running one. */
    public static synchronized DataService start() throws Exception {
        return start(Paths.get("stubs", "data"));
    }

    /**
     * Starts the service on the given data folder (its parent holds service.p12), or returns the running one.
     * Robolectric loads this class once per sandbox (one per test configuration, such as a graphics mode),
     * so the JVM's system properties name the instance that holds the ports: another sandbox's is stopped
     * and this one started, so that a test reads the SMS codes of the service it talks to.
     */
    public static synchronized DataService start(Path dataDir) throws Exception {
        Object serving = System.getProperties().get(SERVING);
        if (running != null && serving == running) return running;
        if (serving != null) serving.getClass().getMethod("stop").invoke(null);
        running = new DataService(dataDir.toAbsolutePath());
        System.getProperties().put(SERVING, running);
        return running;
    }

    public static synchronized void stop() {
        if (running == null) return;
        System.getProperties().remove(SERVING, running);
        running.http.stop(0);
        running.https.stop(0);
        running.pool.shutdownNow();
        running = null;
    }

    /** The latest SMS code issued to the phone number, or null. */
    public static String lastSmsCode(String phone) {
        DataService s = running;
        return s == null ? null : s.lastCodes.get(phone);
    }

    /** Changes a setting of service.properties while the service runs (for a test: a newer versionCode). */
    public static void setting(String name, String value) {
        running.store.props.setProperty(name, value);
    }

    /** The feedback received, each "phone: text". */
    public static List<String> feedback() {
        return new ArrayList<>(running.feedback);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Paths.get(args[0]) : Paths.get("stubs", "data"));
        System.out.println("Data service stand-in on 127.0.0.1:443 (HTTPS) and :80 (HTTP)");
        Thread.currentThread().join();
    }

    private DataService(Path dataDir) throws Exception {
        this.dataDir = dataDir;
        store = new Store(dataDir);
        answers = new Answers(store);
        salt = String.format("%016x", random.nextLong());
        key = MessageDigest.getInstance("MD5").digest(salt.getBytes(StandardCharsets.UTF_8));
        for (String[] u : store.users) preferences.put(u[0], Answers.preference(u.length > 3 ? u[3] : ""));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dataDir.getParent().resolve("service.p12"))) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
    }

    // ---- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) q.putAll(form(body));
            long now = System.currentTimeMillis();
            int i;
            if (path.endsWith(".png") || path.endsWith(".jpg")) {
                image(ex, path);
            } else if ((i = path.indexOf("/mock/f/")) >= 0) {
                send(ex, answers.mockMicaps(path.substring(i + 8)), "text/plain");
            } else if ((i = path.indexOf("/weatherservice/diamond14/")) >= 0) {
                send(ex, answers.env(path.substring(i + 26), q.get("callback"), now), "application/javascript");
            } else if (path.contains("/geocoder/v2")) {
                send(ex, Json.write(answers.geocode(q.get("location"))), "application/json");
            } else if ((i = path.indexOf("/data/")) >= 0) {
                String r = path.substring(i + 6);
                String[] p = r.split("/");
                if (p[0].equals("report") && p.length == 3 && !r.equals("report/merge/list")) {
                    send(ex, answers.reportPage(p[1], p[2], now), "text/html");
                } else {
                    Object o = answers.data(r, q, now);
                    send(ex, o == null ? null : encode(o instanceof String ? (String) o : Json.write(o)), "text/plain");
                }
            } else {
                app(ex, path.substring(path.indexOf("/api/") >= 0 ? path.indexOf("/api/") + 5 : 1), q, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The app-server calls (user/*, setting/*, version/*, app/down/*). */
    private void app(HttpExchange ex, String r, Map<String, String> q, String body) throws Exception {
        String phone = q.getOrDefault("phoneNumber", ""), token = q.getOrDefault("token", "");
        String[] user = null;
        for (String[] u : store.users) if (u[0].equals(phone)) user = u;
        boolean signedIn = !token.isEmpty() && phone.equals(tokens.get(token));
        switch (r) {
            case "user/code": {
                if (user == null) {
                    reply(ex, 200, "text/plain", "-1");
                    return;
                }
                String code = String.format("%06d", random.nextInt(1000000));
                pendingCodes.put(phone, code);
                lastCodes.put(phone, code);
                System.out.println("SMS to " + phone + ": " + code);
                reply(ex, 200, "text/plain", "0");
                return;
            }
            case "user/startup/code": {
                String code = q.getOrDefault("code", "");
                if (user == null || code.isEmpty() || !pendingCodes.remove(phone, code)) {
                    reply(ex, 401, "text/plain", user == null ? "-1" : "-13");
                    return;
                }
                token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                tokens.put(token, phone);
                reply(ex, 200, "application/json", Json.write(startup(user, token, true)));
                return;
            }
            case "user/startup/token":
                if (user == null || !signedIn) reply(ex, 601, "text/plain", "-21");
                else reply(ex, 200, "application/json", Json.write(startup(user, token, false)));
                return;
            case "user/preference":
                if (!signedIn) reply(ex, 401, "text/plain", "-21");
                else if (ex.getRequestMethod().equals("GET")) reply(ex, 200, "application/json", preferences.get(phone));
                else {
                    preferences.put(phone, q.getOrDefault("preference", "{\"city\":[]}"));
                    reply(ex, 200, "text/plain", "0");
                }
                return;
            case "user/pageview":
                pageViews.add(body);
                reply(ex, 200, "text/plain", "0");
                return;
            case "setting/feedback":
                if (!signedIn || q.getOrDefault("content", "").trim().isEmpty()) {
                    reply(ex, 401, "text/plain", "-21");
                    return;
                }
                feedback.add(phone + ": " + q.get("content"));
                System.out.println("Feedback from " + phone + ": " + q.get("content"));
                reply(ex, 200, "text/plain", "0");
                return;
            case "version/check":
                reply(ex, 200, "application/json", Json.write(Json.obj(
                        "versionCode", Integer.parseInt(store.props.getProperty("versionCode")),
                        "versionName", store.props.getProperty("versionName"),
                        "changeLog", store.props.getProperty("changeLog"),
                        "fileName", store.props.getProperty("fileName"))));
                return;
            default:
                Path file = dataDir.resolve("app").resolve(r.substring(r.lastIndexOf('/') + 1));
                if (r.startsWith("app/down/android/") && Files.isRegularFile(file)) reply(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
                else reply(ex, 404, "text/plain", "not found");
        }
    }

    /** The sign-in answer: every value a JSON string. */
    private Map<String, Object> startup(String[] user, String token, boolean withPreference) {
        Map<String, Object> m = Json.obj("ServerTime", String.valueOf(System.currentTimeMillis()),
                "UserInfo", Json.write(Json.obj("phoneNumber", user[0], "token", token, "title", user[2], "userName", user[1], "salt", salt)),
                "Layout", Json.write(answers.layout()));
        if (withPreference) m.put("userPreference", preferences.get(user[0]));
        return m;
    }

    /** The image of the first path segment, from the last, that names one in data/img. */
    private void image(HttpExchange ex, String path) throws IOException {
        String[] segments = path.split("/");
        for (int i = segments.length - 1; i >= 0; i--)
            for (String name : new String[]{segments[i], segments[i] + ".png"}) {
                Path f = dataDir.resolve("img").resolve(name);
                if (!name.isEmpty() && Files.isRegularFile(f)) {
                    reply(ex, 200, "image/png", Files.readAllBytes(f));
                    return;
                }
            }
        reply(ex, 404, "text/plain", "not found");
    }

    // ---- encoding and plumbing

    /** gzip, then AES/ECB/PKCS5Padding with the MD5 of the salt, then Base64. */
    String encode(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(c.doFinal(bytes.toByteArray()));
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** 200 with the text, or 404 when there is none. */
    private static void send(HttpExchange ex, String text, String type) throws IOException {
        if (text == null) reply(ex, 404, "text/plain", "not found");
        else reply(ex, 200, type, text);
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        reply(ex, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
