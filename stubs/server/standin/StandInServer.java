/*
 * Stand-in for the app's backend (the *.example hosts the code names); not the real service.
 * A small HTTP server on 127.0.0.1 ports 80, 8080 (hosts starting with "dev") and 443 (TLS with a
 * self-signed certificate for every name in stubs/hosts, made at start), written from the app's
 * callers: the newer app (HttpURLConnection) and the older one (HTTP/1.1 written by hand on raw
 * sockets, read in 1023-byte chunks). Every answer is computed from the seed data in stubs/data;
 * the app's changes (My U lists, recommendations, listen stats, login sessions) are kept in memory
 * while it runs. The licence check always refuses and the DB login only grants the lite level.
 * Alone (from the project folder, as root): java stubs/server/standin/StandInServer.java
 * From tests: standin.StandInServer.ensureStarted()
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {
    /** Trust store holding the stand-in's certificate, relative to the project folder. */
    public static final String TRUSTSTORE = "target/standin-truststore.jks", PASSWORD = "changeit";
    static final String STREAM = "http://www.streamhub.example/stream/", LANS = "eng,ger";
    static final String OK = "!{!{OK}!}!", FAIL = "!{!{FAIL}!}!", FULL = "!{!{FULL}!}!", EXIST = "!{!{EXIST}!}!",
            NONE = "!{!{NONE}!}!", NG_JSON = "[{ \"status\" : \"NG\" }]";
    static final int PER_CITY_GENRE = 40, FAV_MAX = 50, FOLDER_MAX = 10, LIST_MAX = 30;

    static Path base;
    static String dataTime = "2024-05-01 12:00:00", userCountry = "230";
    static final Map<String, Place> countries = new LinkedHashMap<>(),
            provinces = new LinkedHashMap<>(), cities = new LinkedHashMap<>(), genres = new LinkedHashMap<>();
    static final Map<Integer, Station> stations = new LinkedHashMap<>();
    static final List<Integer> highlight = new ArrayList<>();
    static final Map<String, Account> accounts = new HashMap<>();
    // App changes kept while running
    static final Map<Integer, Long> listenSeconds = new ConcurrentHashMap<>();
    static final List<String> recommendations = Collections.synchronizedList(new ArrayList<>());
    /** The older app's listen and fault logs, as received. */
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    static final Set<String> dspSessions = ConcurrentHashMap.newKeySet(), ssoSessions = ConcurrentHashMap.newKeySet();
    static final AtomicInteger nextId = new AtomicInteger(1000);
    static final Map<String, byte[]> cache = new ConcurrentHashMap<>();
    static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-conn");
        t.setDaemon(true);
        return t;
    });

    static final class Place {
        String id, parent, eng, ger;
        String[] extra = {};
        String name(String lan) { return "ger".equals(lan) ? ger : eng; }
    }

    static final class Station {
        int id, top;
        String name, ename, lan, loc, prov = "", city = "", gens, play, type, dab, freq, sleep = "";
        boolean hasGenre(String g) { return ("," + gens + ",").contains("," + g + ","); }
        boolean band(int bit) { return (Integer.parseInt(type) & bit) != 0; }
        String shown(String l) { return ename.isEmpty() || lan.equals(l) ? name : ename; }
    }

    static final class Account {
        String pw, local = "";
        final List<Map<String, String>> folders = new ArrayList<>(), favs = new ArrayList<>(), options = new ArrayList<>(),
                manuals = new ArrayList<>();
    }

    static final class Req {
        String path, setCookie;
        final Map<String, String> h = new HashMap<>(), q = new HashMap<>();
        String p(String k) { return q.getOrDefault(k, ""); }
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("Stand-in server on 127.0.0.1:80, :8080 and :443 (TLS); trust store "
                + base.resolve(TRUSTSTORE) + ", password " + PASSWORD);
        new CountDownLatch(1).await();
    }

    /** Starts the server once per JVM and returns when its ports are bound and the trust store is written. */
    public static synchronized void ensureStarted() {
        if ("up".equals(System.getProperty("standin.server"))) return;
        List<ServerSocket> sockets = new ArrayList<>();
        try {
            Path p = Paths.get(System.getProperty("standin.dir", "")).toAbsolutePath();
            while (p != null && !Files.exists(p.resolve("stubs/data/seed.txt"))) p = p.getParent();
            if (p == null) throw new FileNotFoundException("stubs/data/seed.txt");
            base = p;
            try {
                for (int port : new int[] {80, 8080}) {
                    ServerSocket s = new ServerSocket();
                    s.setReuseAddress(true);
                    sockets.add(s);
                    s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 100);
                }
            } catch (BindException e) {
                for (ServerSocket s : sockets) s.close();
                if (!ping()) throw e;  // else a stand-in (another JVM or class loader) already serves
                System.setProperty("standin.server", "up");
                return;
            }
            if (stations.isEmpty()) load();
            ServerSocket secure = tls().createServerSocket();  // the JVM's first TLS provider (Conscrypt under Robolectric)
            sockets.add(secure);
            secure.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 100);
            if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
            for (ServerSocket s : sockets) {
                Thread t = new Thread(() -> accept(s), "standin-" + s.getLocalPort());
                t.setDaemon(true);
                t.start();
            }
            System.setProperty("standin.server", "up");
        } catch (Exception e) {
            for (ServerSocket s : sockets) try { s.close(); } catch (IOException ignored) { }
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    static boolean ping() {
        try (Socket s = new Socket("127.0.0.1", 80)) {
            s.setSoTimeout(3000);
            s.getOutputStream().write("GET /standin HTTP/1.0\r\n\r\n".getBytes(ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), ISO_8859_1).contains("stand-in");
        } catch (IOException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- data

    static void load() throws IOException {
        for (String line : Files.readAllLines(base.resolve("stubs/data/seed.txt"), UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 2) continue;
            switch (f[0]) {
                case "X" -> { if (f[1].equals("time")) dataTime = f[2]; else userCountry = f[2]; }
                case "L" -> place(countries, f[1], f[2], f[6], f[7]).extra = new String[] {f[3], f[4], f[5]};
                case "P" -> place(provinces, f[1], f[1].split("-")[0], f[2], f[3]);
                case "Y" -> place(cities, f[1], f[1].substring(0, f[1].lastIndexOf('-')), f[2], f[3]);
                case "G" -> place(genres, f[1], f[2], f[3], f[4]);
                case "H" -> { for (String id : f[1].split(",")) highlight.add(Integer.parseInt(id)); }
                case "S" -> {
                    Station s = new Station();
                    s.id = Integer.parseInt(f[1]); s.name = f[2]; s.ename = f[3]; s.lan = f[4];
                    String[] at = f[5].split("-");
                    s.loc = at[0];
                    if (at.length > 1) s.prov = at[0] + "-" + at[1];
                    if (at.length > 2) s.city = f[5];
                    s.gens = f[6]; s.play = f[7]; s.type = f[8]; s.dab = f[9]; s.freq = f[10];
                    s.top = Integer.parseInt(f[11]); s.sleep = f[12];
                    stations.put(s.id, s);
                }
                default -> { }
            }
        }
        generate();
        for (String line : Files.readAllLines(base.resolve("stubs/data/myu.txt"), UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 3) continue;
            Account a = accounts.computeIfAbsent(f[1], k -> new Account());
            switch (f[0]) {
                case "A" -> a.pw = f[2];
                case "Q" -> a.local = f[2];
                case "D" -> a.folders.add(rec("id", f[2], "name", f[4], "sort", f[5], "type", f[3]));
                case "V" -> a.favs.add(rec("id", f[2], "folder_id", f[3], "memo", f[4], "sort", f[5]));
                case "O" -> a.options.add(rec("fav_id", f[2], "gen_id", f[3], "loc_id", f[4], "prov_id", f[5], "city_id", f[6]));
                case "M" -> a.manuals.add(rec("id", f[2], "name", f[4], "url", f[5], "gen_id", f[6], "loc_id", f[7],
                        "folder_id", f[3], "memo", f[8], "sort", f[9]));
                default -> { }
            }
        }
    }

    static Place place(Map<String, Place> m, String id, String parent, String eng, String ger) {
        Place p = new Place();
        p.id = id; p.parent = parent; p.eng = eng; p.ger = ger;
        m.put(id, p);
        return p;
    }

    /** The rule for the bulk stations: PER_CITY_GENRE numbered stations for every city and genre. */
    static void generate() {
        int seq = 0, combo = 0, combos = cities.size() * genres.size();
        for (Place c : cities.values()) {
            Place country = countries.get(c.id.split("-")[0]);
            for (Place g : genres.values()) {
                for (int n = 1; n <= PER_CITY_GENRE; n++) {
                    Station s = new Station();
                    s.id = 10000 + ++seq;
                    s.lan = country.extra[2];
                    s.ename = c.eng + " " + g.eng + " " + n;
                    s.name = s.lan.equals("ger") ? c.ger + " " + g.ger + " " + n : s.ename;
                    s.loc = country.id; s.prov = c.parent; s.city = c.id; s.gens = g.id;
                    s.play = n % 10 == 9 ? "O" : "N";
                    s.type = new String[] {"0", "2", "3", s.loc.equals("230") ? "10" : "1", "0"}[n % 5];
                    s.freq = s.band(2) ? String.format(Locale.ROOT, "%.1f", 87.9 + (s.id % 100) * 0.2) : "";
                    s.dab = s.band(1) ? s.ename.toUpperCase(Locale.ROOT).substring(0, Math.min(16, s.ename.length())).trim() : "";
                    s.top = 100 + (n - 1) * combos + combo;
                    stations.put(s.id, s);
                }
                combo++;
            }
        }
    }

    static Map<String, String> rec(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static String name(Map<String, Place> m, String id, String lan) {
        Place p = m.get(id);
        return p == null ? "" : p.name(lan);
    }

    static Station station(String id) {
        try {
            return stations.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<Station> filter(Predicate<Station> p) {
        return stations.values().stream().filter(p).collect(Collectors.toList());
    }

    /** Stations by popularity: most listened (in this run) first, then the seed rank top_no. */
    static List<Station> ranked() {
        List<Station> l = filter(s -> s.sleep.isEmpty());
        l.sort(Comparator.comparingLong((Station s) -> -listenSeconds.getOrDefault(s.id, 0L)).thenComparingInt(s -> s.top));
        return l;
    }

    // ---------------------------------------------------------------- JSON

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String js(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) b.append(',');
            b.append(q((String) kv[i])).append(':').append(kv[i + 1] instanceof Integer ? kv[i + 1].toString() : q((String) kv[i + 1]));
        }
        return b.append('}').toString();
    }

    static String js(Map<String, String> m) {
        return js(m.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray());
    }

    static <T> String arr(Collection<T> items, Function<T, String> f) {
        return items.stream().map(f).collect(Collectors.joining(",", "[", "]"));
    }

    static String sj(Station s, String... extra) {
        List<Object> kv = new ArrayList<>(List.of("rad_id", "" + s.id, "rad_name", s.name, "rad_ename", s.ename, "lan_code", s.lan,
                "loc_id", s.loc, "prov_id", s.prov, "city_id", s.city, "gen_list", s.gens, "play_type", s.play, "rad_type", s.type,
                "dab_name", s.dab, "frequency", s.freq, "top_no", s.top, "url", STREAM + s.id + ".wav"));
        if (!s.sleep.isEmpty()) kv.addAll(List.of("sleep_id", s.sleep));
        kv.addAll(List.of(extra));
        return js(kv.toArray());
    }

    static String stationList(Collection<Station> l) { return arr(l, s -> sj(s)); }

    // ---------------------------------------------------------------- server

    static SSLServerSocketFactory tls() throws Exception {
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String l : Files.readAllLines(base.resolve("stubs/hosts"))) {
            String[] w = l.trim().split("\\s+");
            if (!l.startsWith("#")) for (int i = 1; i < w.length; i++) san.append(",dns:").append(w[i]);
        }
        Path dir = Files.createTempDirectory("standin"), ks = dir.resolve("key.p12");
        Process pr = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-in server",
                "-ext", san.toString(), "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String msg = new String(pr.getInputStream().readAllBytes());
        if (pr.waitFor() != 0) throw new IOException("keytool: " + msg);
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { key.load(in, PASSWORD.toCharArray()); }
        Files.delete(ks);
        Files.delete(dir);
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("standin", key.getCertificate("standin"));
        Path out = base.resolve(TRUSTSTORE);
        Files.createDirectories(out.getParent());
        Path tmp = Files.createTempFile(out.getParent(), "standin", ".tmp");
        try (OutputStream o = Files.newOutputStream(tmp)) { trust.store(o, PASSWORD.toCharArray()); }
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(key, PASSWORD.toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c.getServerSocketFactory();
    }

    static void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                pool.execute(() -> serve(s));
            } catch (Exception ignored) { }
        }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n') return b.toString().replace("\r", "");
            b.append((char) c);
        }
        return b.length() == 0 ? null : b.toString();
    }

    static void params(Map<String, String> m, String s) {
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;  // the newer app sends most values without encoding them
        }
    }

    static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String first = line(in);
            if (first == null) return;
            Req r = new Req();
            for (String l; (l = line(in)) != null && !l.isEmpty(); ) {
                int c = l.indexOf(':');
                if (c > 0) r.h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
            }
            String body = new String(in.readNBytes(Integer.parseInt(r.h.getOrDefault("content-length", "0").trim())), UTF_8);
            String target = first.split(" ").length > 1 ? first.split(" ")[1] : "/";
            target = target.replaceFirst("^https?://[^/]*", "");
            int qm = target.indexOf('?');
            r.path = (qm < 0 ? target : target.substring(0, qm)).replaceAll("/{2,}", "/");
            if (qm >= 0) params(r.q, target.substring(qm + 1));
            params(r.q, body);
            handle(r, out);
        } catch (Exception | LinkageError ignored) {
            // the client went away or sent something unreadable
        }
    }

    static void send(OutputStream out, Req r, int code, String type, byte[] body) throws IOException {
        String h = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + (r.setCookie == null ? "" : "\r\nSet-Cookie: " + r.setCookie)
                + "\r\nConnection: close\r\n\r\n";
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(h.getBytes(ISO_8859_1));
        all.write(body);
        out.write(all.toByteArray());  // one write: the older app reads the status line and headers in its first read
        out.flush();
    }

    static void handle(Req r, OutputStream out) throws IOException {
        String p = r.path, f = p.substring(p.lastIndexOf('/') + 1);
        if (p.startsWith("/stream/") || f.equals("playURL.php")) { stream(r, out); return; }
        if (p.startsWith("/logo/")) {
            byte[] png = logo(f);
            if (png != null) send(out, r, 200, "image/png", png);
            else send(out, r, 404, "text/plain", "no logo".getBytes(UTF_8));
            return;
        }
        if (p.matches("(/web)?/policy/[A-Za-z_-]+\\.html") && Files.exists(base.resolve("stubs/data/policy/" + f))) {
            send(out, r, 200, "text/html; charset=utf-8", Files.readAllBytes(base.resolve("stubs/data/policy/" + f)));
            return;
        }
        if (f.equals("ssosync_Android.php") || f.equals("ssotopn_Android.php")) {
            send(out, r, 200, "application/x-gzip", gz(ssoSync(r, f.startsWith("ssotopn"))));
            return;
        }
        String t = switch (f) {
            case "standin" -> "stand-in server\n";
            case "GetCountry.php" -> userCountry + "\n";
            case "dsplogin_Android.php" -> dspLogin(r);
            case "dspSyncGZ_App.php" -> dspSync(r);
            case "myU_SyncGZ_App.php" -> myUSync(r);
            case "myU_SetFav.php", "myU_SetFolder.php", "myU_SetManual.php", "myU_SetOption.php" -> myUSet(r, f.substring(7, f.length() - 4));
            case "SyncFavGZ_App.php" -> stationList(Arrays.stream(r.p("data").split(",")).map(StandInServer::station)
                    .filter(Objects::nonNull).collect(Collectors.toList()));
            case "SearchGZ_App.php" -> search(r);
            case "Recommend.php" -> recommend(r) ? OK : FAIL;
            case "GetRecommend_Android.php" -> recommend(r) ? "OK\n" : "NG\n";
            case "recommendations" -> String.join("\n", recommendations) + "\n";  // what was recommended, for a look from outside
            case "Genre_Country_GZ.php" -> genreCountries(r);
            case "GetUrlSub.php" -> urlSub(r);
            case "SF_App.php" -> schedule(r);
            case "listenRadio_Android.php" -> listen(r);
            case "listen", "report" -> logs.add(f + " " + r.q) ? "OK\n" : "NG\n";
            case "ssologin_Android.php" -> ssoLogin(r);
            case "kidcheck_Android.php" -> "NG^E07\n";  // the licence server refuses every licence
            case "CheckmyU_Android.php", "GetmyU_Android.php" -> oldMyU(r, f.startsWith("Get"));
            default -> null;
        };
        if (t == null) send(out, r, 404, "text/plain", "not found\n".getBytes(UTF_8));
        else send(out, r, 200, (t.startsWith("[") || t.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8", t.getBytes(UTF_8));
    }

    static String token() { return UUID.randomUUID().toString().replace("-", ""); }

    static boolean session(Set<String> set, Req r, String name) {
        Matcher m = Pattern.compile(name + "=([0-9a-f]+)").matcher(r.h.getOrDefault("cookie", ""));
        return m.find() && set.contains(m.group(1));
    }

    // ---------------------------------------------------------------- newer app

    static String dspLogin(Req r) {
        if (r.p("PID").isEmpty()) return "NG@E60\n";
        String t = token();
        dspSessions.add(t);
        r.setCookie = "DSPSID=" + t + "; path=/";
        return "OK@" + dataTime + "\n";
    }

    static String dspSync(Req r) {
        if (!session(dspSessions, r, "DSPSID")) return NG_JSON;
        String lan = r.p("lan"), id = r.p("id");
        return switch (r.p("tb")) {
            case "GENRE" -> arr(genres.values(), g -> js("gen_id", g.id, "name", g.name(lan)));
            case "LOCATION" -> arr(countries.values(), c -> js("loc_id", c.id, "con_id", c.parent, "name", c.name(lan),
                    "code", c.extra[0], "total", filter(s -> s.loc.equals(c.id)).size()));
            case "PROVINCE" -> arr(provinces.values(), v -> js("prov_id", v.id, "loc_id", v.parent, "name", v.name(lan)));
            case "CITY" -> arr(cities.values(), c -> js("city_id", c.id, "prov_id", c.parent, "name", c.name(lan)));
            case "TOP" -> stationList(ranked().subList(0, 100));
            case "SLEEP" -> stationList(filter(s -> !s.sleep.isEmpty()));
            case "HIGHLIGHT" -> stationList(highlight.stream().map(stations::get).filter(Objects::nonNull).collect(Collectors.toList()));
            case "RADIO" -> switch (r.p("type")) {
                case "Genre" -> stationList(filter(s -> s.hasGenre(id)));
                case "Country" -> stationList(filter(s -> s.loc.equals(id)));
                case "USA" -> stationList(filter(s -> s.prov.equals(id)));
                default -> NG_JSON;
            };
            default -> NG_JSON;
        };
    }

    static Account account(String user, String pwd) {
        Account a = accounts.get(user);
        return a != null && a.pw != null && a.pw.equals(pwd) ? a : null;
    }

    static String myUSync(Req r) {
        Account a = account(r.p("user"), r.p("pwd"));
        if (a == null) return NONE;
        String lan = r.p("lan");
        synchronized (a) {
            return switch (r.p("list")) {
                case "folder" -> arr(a.folders, StandInServer::js);
                case "fav" -> arr(a.favs, m -> {
                    Station s = station(m.get("id"));
                    return js("id", m.get("id"), "name", s.shown(lan), "gen_list", s.gens, "gen_id", s.gens.split(",")[0], "loc_id", s.loc,
                            "prov_id", s.prov, "city_id", s.city, "status", "1", "folder_id", m.get("folder_id"), "memo", m.get("memo"),
                            "sort", m.get("sort"));
                });
                case "option" -> arr(a.options, m -> js("fav_id", m.get("fav_id"), "gen_id", m.get("gen_id"), "loc_id", m.get("loc_id"),
                        "prov_id", m.get("prov_id"), "prov_name", name(provinces, m.get("prov_id"), lan), "city_id", m.get("city_id")));
                case "local" -> js("city_id", a.local, "city_name", name(cities, a.local, lan));
                case "manual" -> arr(a.manuals, StandInServer::js);
                default -> FAIL;
            };
        }
    }

    static Map<String, String> find(List<Map<String, String>> l, String key, String value) {
        return l.stream().filter(m -> m.get(key).equals(value)).findFirst().orElse(null);
    }

    /** The folder an item goes to: fid, or a new folder named by "folder" when fid is empty. A marker on refusal, null if fid is unknown. */
    static String folderFor(Account a, Req r, String type) {
        String fid = r.p("fid"), name = r.p("folder");
        if (fid.isEmpty() && !name.isEmpty()) return addFolder(a, name, type);
        if (fid.isEmpty() || fid.equals("0")) return "0";
        return find(a.folders, "id", fid) != null ? fid : null;
    }

    static String addFolder(Account a, String name, String type) {
        if (a.folders.stream().anyMatch(m -> m.get("type").equals(type) && m.get("name").equalsIgnoreCase(name))) return EXIST;
        if (a.folders.stream().filter(m -> m.get("type").equals(type)).count() >= FOLDER_MAX) return FULL;
        String id = "" + nextId.incrementAndGet();
        a.folders.add(rec("id", id, "name", name, "sort", "" + (a.folders.size() + 1), "type", type));
        return id;
    }

    static String myUSet(Req r, String what) {
        Account a = account(r.p("user"), r.p("pwd"));
        if (a == null) return NONE;
        String op = r.p("op"), id = r.p("id");
        synchronized (a) {
            switch (what) {
                case "Fav" -> {
                    Map<String, String> fav = find(a.favs, "id", id);
                    if (op.equals("3")) return fav != null && a.favs.remove(fav) ? OK : FAIL;
                    if (op.equals("1") && station(id) == null) return FAIL;
                    if (op.equals("1") && fav != null) return EXIST;
                    if (op.equals("1") && a.favs.size() >= FAV_MAX) return FULL;
                    if (!op.equals("1") && !(op.equals("2") && fav != null)) return FAIL;
                    String folder = folderFor(a, r, "R");
                    if (folder == null || folder.startsWith("!")) return folder == null ? FAIL : folder;
                    if (fav == null) a.favs.add(fav = rec("id", station(id).id + "", "folder_id", "", "memo", "", "sort", "" + (a.favs.size() + 1)));
                    fav.put("folder_id", folder);
                    if (r.q.containsKey("memo")) fav.put("memo", r.p("memo"));
                    return OK;
                }
                case "Folder" -> {
                    String type = r.p("type").isEmpty() ? "R" : r.p("type");
                    Map<String, String> f = find(a.folders, "id", id);
                    if (op.equals("1")) {
                        String made = r.p("folder").isEmpty() ? FAIL : addFolder(a, r.p("folder"), type);
                        return made.startsWith("!") ? made : OK;
                    }
                    if (f == null || !f.get("type").equals(type)) return FAIL;
                    if (op.equals("2") && !r.p("folder").isEmpty()) {
                        if (a.folders.stream().anyMatch(m -> m != f && m.get("type").equals(type) && m.get("name").equalsIgnoreCase(r.p("folder")))) return EXIST;
                        f.put("name", r.p("folder"));
                        return OK;
                    }
                    if (!op.equals("3")) return FAIL;
                    a.folders.remove(f);
                    for (Map<String, String> m : type.equals("R") ? a.favs : a.manuals) if (m.get("folder_id").equals(id)) m.put("folder_id", "0");
                    return OK;
                }
                case "Manual" -> {
                    Map<String, String> m = find(a.manuals, "id", id);
                    if (op.equals("3")) return m != null && a.manuals.remove(m) ? OK : FAIL;
                    if (op.equals("2") && m == null || !op.equals("1") && !op.equals("2")) return FAIL;
                    if (op.equals("1") && (r.p("name").isEmpty() || r.p("url").isEmpty())) return FAIL;
                    if (op.equals("1") && a.manuals.stream().anyMatch(x -> x.get("url").equalsIgnoreCase(r.p("url")))) return EXIST;
                    if (op.equals("1") && a.manuals.size() >= LIST_MAX) return FULL;
                    String folder = folderFor(a, r, "M");
                    if (folder == null || folder.startsWith("!")) return folder == null ? FAIL : folder;
                    if (m == null) a.manuals.add(m = rec("id", "" + nextId.incrementAndGet(), "name", "", "url", "", "gen_id", "", "loc_id", "",
                            "folder_id", "", "memo", "", "sort", "" + (a.manuals.size() + 1)));
                    for (String k : List.of("name", "url", "gen_id", "loc_id", "memo")) if (r.q.containsKey(k)) m.put(k, r.p(k));
                    m.put("folder_id", folder);
                    return OK;
                }
                default -> {  // Option: genre and location choices; a city alone sets the local city
                    if (op.equals("3")) {
                        Map<String, String> o = find(a.options, "fav_id", r.p("fav_id"));
                        return o != null && a.options.remove(o) ? OK : FAIL;
                    }
                    String g = r.p("gen_id"), l = r.p("loc_id"), v = r.p("prov_id"), c = r.p("city_id");
                    if (!op.equals("1") || !g.isEmpty() && !genres.containsKey(g) || !l.isEmpty() && !countries.containsKey(l)) return FAIL;
                    if (g.isEmpty() && l.isEmpty()) {
                        if (!cities.containsKey(c)) return FAIL;
                        a.local = c;
                        return OK;
                    }
                    if (a.options.stream().anyMatch(o -> o.get("gen_id").equals(g) && o.get("loc_id").equals(l) && o.get("prov_id").equals(v)
                            && o.get("city_id").equals(c))) return EXIST;
                    if (a.options.size() >= LIST_MAX) return FULL;
                    a.options.add(rec("fav_id", "" + nextId.incrementAndGet(), "gen_id", g, "loc_id", l, "prov_id", v, "city_id", c));
                    return OK;
                }
            }
        }
    }

    static String locate(Station s, String lan) {
        return Stream.of(name(cities, s.city, lan), name(provinces, s.prov, lan), name(countries, s.loc, lan))
                .filter(x -> !x.isEmpty()).collect(Collectors.joining(", "));
    }

    static String search(Req r) {
        String kw = r.p("kw").trim().toLowerCase(Locale.ROOT), lan = r.p("lan");
        List<Station> l = kw.isEmpty() ? List.of() : filter(s -> (s.name + "\n" + s.ename + "\n" + s.dab).toLowerCase(Locale.ROOT).contains(kw));
        if (l.isEmpty()) return "[{\"status\":\"NONE\"}]";
        return arr(l.subList(0, Math.min(500, l.size())), s -> sj(s, "locate", locate(s, lan)));
    }

    static boolean recommend(Req r) {
        if (r.p("radio").trim().isEmpty()) return false;
        recommendations.add(r.p("radio") + "\t" + r.p("web") + "\t" + r.p("url") + "\t" + r.p("info") + "\t" + r.p("lan"));
        return true;
    }

    static String genreCountries(Req r) {
        String g = r.p("id"), lan = r.p("lan");
        if (!genres.containsKey(g)) return "[{\"status\":\"NONE\"}]";
        List<Place> l = countries.values().stream().filter(c -> stations.values().stream().anyMatch(s -> s.loc.equals(c.id) && s.hasGenre(g)))
                .sorted(Comparator.comparing(c -> c.name(lan))).collect(Collectors.toList());
        List<String> items = new ArrayList<>(List.of(js("id", "top", "name", "Top")));
        l.forEach(c -> items.add(js("id", c.id, "name", c.name(lan))));
        return "[" + String.join(",", items) + "]";
    }

    static String urlSub(Req r) {
        Station s = station(r.p("id"));
        return s == null ? "[]" : "[" + js("format_id", "128", "url", STREAM + s.id + ".wav") + ","
                + js("format_id", "64", "url", STREAM + s.id + ".wav?rate=22050") + "]";
    }

    static String schedule(Req r) {
        String c = r.p("city_id");
        if (!cities.containsKey(c)) return "[{\"status\":\"ERROR\"}]";
        List<Station> l = filter(s -> s.city.equals(c) && s.band(r.p("type").equals("DAB") ? 1 : 2));
        return l.isEmpty() ? "[{\"status\":\"NONE\"}]" : stationList(l);
    }

    static String listen(Req r) {
        Station s = station(r.p("lisid"));
        long sec;
        try {
            sec = Long.parseLong(r.p("second"));
        } catch (NumberFormatException e) {
            sec = 0;
        }
        if (s == null || sec <= 0) return "NG\n";
        listenSeconds.merge(s.id, sec, Long::sum);
        return "OK\n";
    }

    // ---------------------------------------------------------------- older app

    static String ssoLogin(Req r) {
        String t = token();
        ssoSessions.add(t);
        r.setCookie = "SSOID=" + t + "; path=/";
        return "OK^M01";  // the lite level, whatever licence is sent
    }

    static String ssoSync(Req r, boolean top) {
        if (r.h.getOrDefault("cookie", "").isEmpty()) return "NG^E01\n";
        if (!session(ssoSessions, r, "SSOID")) return "NG^E02\n";
        String tid = r.p("tid"), since = r.p("stime");
        if (top) return tid.equals("TOPN") ? "OK^" + ranked().stream().limit(1000).map(s -> "" + s.id).collect(Collectors.joining(",")) + "\n" : "NG^E23\n";
        if (!List.of("RADIO", "GENRE", "LOCATION", "PROVINCE", "CITY").contains(tid)) return "NG^E23\n";
        if (!since.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) return "NG^E24\n";
        if (since.compareTo(dataTime) >= 0) return "OK^\n";  // nothing changed since then
        StringBuilder b = new StringBuilder("OK^\nsync_time=" + dataTime + "\n");
        String cols = "," + LANS + ") VALUES(";
        Function<Place, String> names = p -> Arrays.stream(LANS.split(",")).map(l -> "," + sq(p.name(l))).collect(Collectors.joining()) + ");\n";
        switch (tid) {
            case "RADIO" -> stations.values().forEach(s -> b.append("INSERT OR REPLACE INTO radio(rad_id,sub_id,rad_name,rad_ename,lan_code,")
                    .append("con_id,loc_id,prov_id,city_id,gen_list,url_play,url_web,speech,format,bit_rate,quality,parse,webcast_only,topno) VALUES(")
                    .append(s.id).append(",0,").append(sq(s.name)).append(',').append(sq(s.ename)).append(',').append(sq(s.lan)).append(',')
                    .append(countries.get(s.loc).parent).append(',').append(s.loc).append(',').append(sq(s.prov)).append(',').append(sq(s.city))
                    .append(',').append(sq("@" + s.gens.replace(",", "#,@") + "#")).append(',').append(sq(STREAM + s.id + ".wav")).append(',')
                    .append(sq("http://www.streamhub.example/web/" + s.id + ".html")).append(',').append(sq(s.lan)).append(",1,128000,1,'N',")
                    .append(s.type.equals("0") ? 1 : 0).append(',').append(s.top).append(");\n"));
            case "GENRE" -> genres.values().forEach(g -> b.append("INSERT OR REPLACE INTO genre(gen_id,group_id").append(cols)
                    .append(g.id).append(',').append(g.parent).append(names.apply(g)));
            case "LOCATION" -> countries.values().forEach(c -> b.append("INSERT OR REPLACE INTO location(loc_id,con_id,loc_code2,loc_code3,htcxy")
                    .append(cols).append(c.id).append(',').append(c.parent).append(',').append(sq(c.extra[0])).append(',')
                    .append(sq(c.extra[1])).append(",''").append(names.apply(c)));
            case "PROVINCE" -> provinces.values().forEach(v -> b.append("INSERT OR REPLACE INTO province(prov_id,loc_id").append(cols)
                    .append(sq(v.id)).append(',').append(v.parent).append(names.apply(v)));
            default -> cities.values().forEach(c -> b.append("INSERT OR REPLACE INTO city(city_id,prov_id").append(cols)
                    .append(sq(c.id)).append(',').append(sq(c.parent)).append(names.apply(c)));
        }
        return b.toString();
    }

    static String sq(String s) { return "'" + s.replace("'", "''") + "'"; }

    static byte[] gz(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(s.getBytes(UTF_8)); }
        return b.toByteArray();
    }

    /** My Media U of the older app: check an account, or give its lists in the line grammar PlayerList.13 reads. */
    static String oldMyU(Req r, boolean list) {
        Account a = accounts.get(r.p("username"));
        if (a == null || a.pw == null) return NONE + "\n";
        if (!a.pw.equals(r.p("passwd"))) return FAIL + "\n";
        if (!list) return OK + "\n";
        String lan = r.p("lan");
        StringBuilder b = new StringBuilder("U," + r.p("username") + "\n");
        synchronized (a) {
            b.append("T,*{*{My Favorites}*}*\n");
            oldItems(b, a, a.favs, "R", lan);
            b.append("T,*{*{My Genres and Locations}*}*\n");
            for (Map<String, String> o : a.options) {
                String at = !o.get("city_id").isEmpty() ? o.get("city_id") : !o.get("prov_id").isEmpty() ? o.get("prov_id") : o.get("loc_id");
                String title = Stream.of(name(genres, o.get("gen_id"), lan), name(cities, o.get("city_id"), lan), name(provinces, o.get("prov_id"), lan),
                        name(countries, o.get("loc_id"), lan)).filter(x -> !x.isEmpty()).collect(Collectors.joining(" + "));
                b.append("D,*{*{").append(title).append("}*}**{*{").append(at.isEmpty() ? "0" : at).append(',')
                        .append(o.get("gen_id").isEmpty() ? "0" : o.get("gen_id")).append("}*}*\n");
            }
            b.append(a.local.isEmpty() ? "T,*{*{Local}*}*\n" : "T,*{*{" + name(cities, a.local, lan) + "}*}**{*{" + a.local + "}*}*\n");
            b.append("T,*{*{My Stations}*}*\n");
            oldItems(b, a, a.manuals, "M", lan);
        }
        return b.toString();
    }

    static void oldItems(StringBuilder b, Account a, List<Map<String, String>> items, String type, String lan) {
        List<String> folders = new ArrayList<>(List.of("0"));
        a.folders.stream().filter(f -> f.get("type").equals(type)).forEach(f -> folders.add(f.get("id")));
        for (String fid : folders) {
            if (!fid.equals("0")) b.append("D,*{*{").append(find(a.folders, "id", fid).get("name")).append("}*}*\n");
            for (Map<String, String> m : items) {
                if (!m.get("folder_id").equals(fid)) continue;
                b.append(fid.equals("0") ? "S," : "F,").append(type).append(',').append(m.get("id")).append(",*{*{");
                if (type.equals("M")) { b.append(m.get("name")).append("}*}*,").append(m.get("url")).append('\n'); continue; }
                Station s = station(m.get("id"));
                String genreNames = Arrays.stream(s.gens.split(",")).map(g -> name(genres, g, lan)).collect(Collectors.joining(","));
                b.append(s.shown(lan)).append("}*}*,*{*{").append(name(countries, s.loc, lan)).append(',').append(genreNames).append("}*}*,44\n");
            }
        }
    }

    // ---------------------------------------------------------------- logos and streams

    static byte[] logo(String file) throws IOException {
        Station s = station(file.replace(".png", ""));
        if (s == null && !file.equals("default.png")) return null;
        int id = s == null ? 0 : s.id;
        byte[] png = cache.get("logo" + id);
        if (png != null) return png;
        BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int bg = s == null ? 0x808080 : Color.HSBtoRGB((id * 0.618034f) % 1f, 0.6f, 0.85f);
        String digits = "" + id;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {  // one white bar per digit of the id, as high as the digit
                int d = digits.charAt(x * digits.length() / 64) - '0', col = x * digits.length() % 64;
                im.setRGB(x, y, y >= 60 - 5 * d && y < 60 && col > 8 ? 0xFFFFFF : bg);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        cache.put("logo" + id, b.toByteArray());
        return b.toByteArray();
    }

    /** A station's stream: a WAV (RIFF, 16-bit PCM, stereo) tone of its own pitch, "sec" seconds long (default 600, as a live stream goes on). */
    static void stream(Req r, OutputStream out) throws IOException {
        String f = r.path.substring(r.path.lastIndexOf('/') + 1);
        Station s = station(f.endsWith(".wav") ? f.substring(0, f.length() - 4) : r.p("id"));
        if (s == null) { send(out, r, 404, "text/plain", "no station\n".getBytes(UTF_8)); return; }
        int rate = r.p("rate").equals("22050") ? 22050 : 44100, sec = 600;
        try {
            sec = Math.max(1, Math.min(600, Integer.parseInt(r.p("sec"))));
        } catch (NumberFormatException ignored) { }
        int frames = rate * sec, size = frames * 4;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + size).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(rate).putInt(rate * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(ISO_8859_1)).putInt(size);
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nContent-Length: " + (44 + size) + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
        out.write(h.array());
        double step = 2 * Math.PI * (220 + (s.id % 36) * 20) / rate;
        ByteBuffer b = ByteBuffer.allocate(4096 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short v = (short) (8000 * Math.sin(step * i));
            b.putShort(v).putShort(v);
            if (!b.hasRemaining() || i == frames - 1) {
                out.write(b.array(), 0, b.position());
                b.clear();
            }
        }
        out.flush();
    }
}
