/*
 * Stand-in for the Adhoc backend (the *.php endpoints the app calls), which cannot be had here.
 * A small working server on the JDK's own HTTPS server, with its state in memory: it stores what
 * the app sends and computes what it returns. It serves by path, whatever the host name: its port
 * is a proxy that tunnels each CONNECT to that server, so the JVM's https.proxyHost/https.proxyPort
 * settings point the app's URLs at it. Its certificate, for *.example, is made with the JDK's
 * keytool when it first starts; tls() serves it and trusts it.
 * Pushing messages is the push server's part, not rebuilt here: this server only keeps the push
 * tokens and the broadcast messages meant for each user.
 *
 * Start it by itself:  java stubs/backend/AdhocServer.java 8080
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdhocServer {

    private static final double EARTH_RADIUS = 6371000; // metres
    private static final Pattern JSON_ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static class User {
        String androidId;
        String token;
        int mood;
        boolean invisible;
        boolean located;
        double latitude, longitude;
        long locationTime;
        int accuracy;
        final Set<String> contacts = new LinkedHashSet<>();
        final Map<String, String[]> fixes = new LinkedHashMap<>(); // id -> {name, longitude, latitude}
        final List<String> messages = new ArrayList<>();
    }

    private final Map<String, User> users = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastFixId;
    private static SSLContext tls;
    private final HttpsServer https;
    private final ServerSocket proxy;

    public AdhocServer(int port) throws IOException {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", this::handle);
        https.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptTunnels, "AdhocServer proxy");
        accept.setDaemon(true);
        accept.start();
    }

    /* One key pair and certificate for *.example in each JVM, made by keytool in a new folder. */
    public static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        char[] password = "adhoc-stand-in".toCharArray();
        File store = new File(Files.createTempDirectory("adhoc-tls").toFile(), "stand-in.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(password),
                "-alias", "adhoc", "-keyalg", "EC", "-dname", "CN=backend.example", "-ext", "SAN=dns:*.example",
                "-validity", "3650").inheritIO().start();
        try {
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client)).start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /* Reads "CONNECT host:port HTTP/1.1" and its headers, then joins the client to the HTTPS server. */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            up.start();
            server.getInputStream().transferTo(out); // on its end both sockets close, which ends the other way too
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        AdhocServer server = new AdhocServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Adhoc backend stand-in on 127.0.0.1:" + server.port());
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() throws IOException {
        proxy.close();
        https.stop(0);
    }

    /* The push token stored for a user, or null. */
    public synchronized String token(String adhocId) {
        User user = users.get(adhocId);
        return user == null ? null : user.token;
    }

    /* The broadcast messages kept for a user, for the push server to send. */
    public synchronized List<String> messages(String adhocId) {
        User user = users.get(adhocId);
        return user == null ? List.of() : new ArrayList<>(user.messages);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String query = exchange.getRequestURI().getRawQuery();
        String data = "";
        if (query != null && query.startsWith("data=")) {
            data = URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        synchronized (this) {
            answer = answer(endpoint, data, body);
        }
        byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String endpoint, String data, String body) {
        String[] d = data.split(":", -1);
        switch (endpoint) {
            case "fregister.php":
                return register(d);
            case "FB_register.php":
                return pushToken(data.split(",", -1));
            case "update.php":
                return updateLocation(d);
            case "add.php":
                return addContact(d);
            case "addfix.php":
                return addFix(json(body));
            case "remove.php":
                return remove(d);
            case "getdist20.php":
                return distances(d);
            case "1h.php":
                return oneHourKey(d);
            case "bcast18.php":
                return broadcast(json(body));
            default:
                return null;
        }
    }

    /* data=<adhoc_id>:<android_id>; "1" new user, "2" known user, "0" a number held by another device. */
    private String register(String[] d) {
        if (d.length != 2 || d[0].isEmpty() || d[1].isEmpty()) return "0";
        User user = users.get(d[0]);
        if (user == null) {
            user = new User();
            user.androidId = d[1];
            users.put(d[0], user);
            return "1";
        }
        return user.androidId.equals(d[1]) ? "2" : "0";
    }

    /* The user that adhoc_id names, if android_id is the device it registered from. */
    private User user(String adhocId, String androidId) {
        User user = users.get(adhocId);
        return user != null && user.androidId.equals(androidId) ? user : null;
    }

    /* data=1,<adhoc_id>,<android_id>,<token> stores the token; data=0,<adhoc_id>,<android_id> removes it. */
    private String pushToken(String[] d) {
        if (d.length < 3) return "0";
        User user = user(d[1], d[2]);
        if (user == null) return "0";
        if (d[0].equals("1") && d.length == 4) {
            user.token = d[3];
        } else if (d[0].equals("0")) {
            user.token = null;
        } else {
            return "0";
        }
        return "1";
    }

    /* data=<adhoc_id>:<android_id>:<latitude>:<longitude>:<accuracy> */
    private String updateLocation(String[] d) {
        if (d.length != 5) return "0";
        User user = user(d[0], d[1]);
        if (user == null) return "0";
        try {
            user.latitude = Double.parseDouble(d[2]);
            user.longitude = Double.parseDouble(d[3]);
            user.accuracy = (int) Double.parseDouble(d[4]);
        } catch (NumberFormatException e) {
            return "0";
        }
        user.located = true;
        user.locationTime = System.currentTimeMillis();
        return "1";
    }

    /* data=<adhoc_id>:<android_id>:<scrambled number> */
    private String addContact(String[] d) {
        if (d.length != 3 || d[2].isEmpty() || d[2].equals(d[0])) return "0";
        User user = user(d[0], d[1]);
        if (user == null) return "0";
        user.contacts.add(d[2]);
        return "1";
    }

    /* {"adhoc_id","android_id","fixname","fixlong","fixlat"} */
    private String addFix(Map<String, String> j) {
        User user = user(j.get("adhoc_id"), j.get("android_id"));
        String name = j.get("fixname");
        if (user == null || name == null || name.isEmpty()) return "0";
        try {
            Double.parseDouble(j.get("fixlong"));
            Double.parseDouble(j.get("fixlat"));
        } catch (NullPointerException | NumberFormatException e) {
            return "0";
        }
        user.fixes.put(String.valueOf(++lastFixId), new String[]{name, j.get("fixlong"), j.get("fixlat")});
        return "1";
    }

    /* data=<adhoc_id>:<android_id>:<scrambled number or fixed point id> */
    private String remove(String[] d) {
        if (d.length != 3) return "0";
        User user = user(d[0], d[1]);
        if (user == null) return "0";
        boolean removed = user.contacts.remove(d[2]) | user.fixes.remove(d[2]) != null;
        return removed ? "1" : "0";
    }

    /*
     * data=<adhoc_id>:<android_id>:<time>:<units m|i>:<mood*4 | invisible>
     * "@adhoc,N," then for each contact and fixed point: device type (1 contact, 0 fixed point),
     * scrambled number or <id>:<name>, mood, distance, location age; then the time (ms) and
     * accuracy of the user's own last location. N=-1 for an unknown user.
     */
    private String distances(String[] d) {
        if (d.length != 5) return "@adhoc,-1,0";
        User user = user(d[0], d[1]);
        if (user == null) return "@adhoc,-1,0";
        boolean imperial = d[3].equals("i");
        try {
            int moodField = Integer.parseInt(d[4]);
            user.mood = moodField >> 2;
            user.invisible = (moodField & 1) == 1;
        } catch (NumberFormatException e) {
            return "@adhoc,-1,0";
        }
        long now = System.currentTimeMillis();
        StringBuilder out = new StringBuilder("@adhoc,").append(user.contacts.size() + user.fixes.size()).append(',');
        for (String number : user.contacts) {
            User contact = users.get(number);
            String distance = "<upd>", age = "<wait>";
            int mood = 0;
            if (contact != null) {
                mood = contact.mood;
                if (contact.invisible) {
                    distance = "-";
                    age = "<inv>";
                } else if (contact.located) {
                    if (user.located) {
                        distance = distance(user.latitude, user.longitude, contact.latitude, contact.longitude, imperial);
                    }
                    age = age(now - contact.locationTime);
                }
            }
            out.append("1,").append(number).append(',').append(mood).append(',')
                    .append(distance).append(',').append(age).append(',');
        }
        for (Map.Entry<String, String[]> fix : user.fixes.entrySet()) {
            String[] f = fix.getValue();
            String distance = user.located
                    ? distance(user.latitude, user.longitude, Double.parseDouble(f[2]), Double.parseDouble(f[1]), imperial)
                    : "<upd>";
            out.append("0,").append(fix.getKey()).append(':').append(f[0]).append(",0,")
                    .append(distance).append(",<fix>,");
        }
        out.append(user.located ? user.locationTime : 0).append(',').append(user.located ? user.accuracy : 0);
        return out.toString();
    }

    /* The angle between two places seen from the earth's centre, in radians. */
    static double angle(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    /* Great-circle distance, in m/km or yd/mi. */
    static String distance(double lat1, double lon1, double lat2, double lon2, boolean imperial) {
        double metres = EARTH_RADIUS * angle(lat1, lon1, lat2, lon2);
        if (imperial) {
            double yards = metres / 0.9144;
            return yards < 1760 ? Math.round(yards) + " yd" : String.format(Locale.ROOT, "%.1f mi", yards / 1760);
        }
        return metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000);
    }

    /* A location's age: a number and one of <s> <S> <m> <M> <hh> <HH> <d> <D>. */
    static String age(long millis) {
        long s = Math.max(0, millis / 1000);
        if (s < 60) return s + (s == 1 ? " <s>" : " <S>");
        long m = s / 60;
        if (m < 60) return m + (m == 1 ? " <m>" : " <M>");
        long h = m / 60;
        if (h < 24) return h + (h == 1 ? " <hh>" : " <HH>");
        long days = h / 24;
        return days + (days == 1 ? " <d>" : " <D>");
    }

    /* data=<adhoc_id>:<android_id>: a new key for a one-hour link, or an error. */
    private String oneHourKey(String[] d) {
        if (d.length != 2 || user(d[0], d[1]) == null) return "error: unknown user";
        return String.format("%016x", random.nextLong());
    }

    /*
     * {"adhoc_id","android_id","msg","range"}: keeps the message for each connection whose last
     * location lies within range of the user's; answers how many those are. The range is the angle
     * seen from the earth's centre (the app's 500m is 0.000086396, its "all" 10, past any place).
     */
    private String broadcast(Map<String, String> j) {
        User user = user(j.get("adhoc_id"), j.get("android_id"));
        String msg = j.get("msg");
        if (user == null || msg == null || msg.isEmpty()) return "0";
        double range;
        try {
            range = Double.parseDouble(j.get("range"));
        } catch (NullPointerException | NumberFormatException e) {
            return "0";
        }
        int sent = 0;
        if (user.located) {
            for (String number : user.contacts) {
                User contact = users.get(number);
                if (contact != null && contact.located
                        && angle(user.latitude, user.longitude, contact.latitude, contact.longitude) <= range) {
                    contact.messages.add(j.get("adhoc_id") + ":" + msg);
                    sent++;
                }
            }
        }
        return String.valueOf(sent);
    }

    /* The character that a JSON escape such as \n, \/ or \u00e9 stands for, given what follows the backslash. */
    private static String unescape(String escape) {
        if (escape.length() == 5) return String.valueOf((char) Integer.parseInt(escape.substring(1), 16));
        switch (escape.charAt(0)) {
            case 'n': return "\n";
            case 'r': return "\r";
            case 't': return "\t";
            case 'b': return "\b";
            case 'f': return "\f";
            default: return escape;
        }
    }

    private static Map<String, String> json(String body) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = JSON_FIELD.matcher(body);
        while (m.find()) {
            fields.put(m.group(1), JSON_ESCAPE.matcher(m.group(2)).replaceAll(e -> Matcher.quoteReplacement(unescape(e.group(1)))));
        }
        return fields;
    }
}
