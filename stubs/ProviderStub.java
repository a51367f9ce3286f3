/*
 * Runs an HTTP server on the loopback address that answers like an IPTV provider, building every
 * answer from catalogue.txt and the media/ folder. handle logs each request and routes it by path
 * to the API, M3U, guide, media or logo handler. Unlike a real provider, its content is generated
 * or repeated rather than real.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

/**
 * Stand-in for an IPTV provider: an Xtream Codes API server on 127.0.0.1.
 *
 * It serves `player_api.php` (login and the actions XtreamUrlBuilder builds), `get.php` (an M3U
 * playlist of the same catalogue, with the guide URL in its header), `xmltv.php` (an XMLTV guide
 * around the current time, gzip-compressed with `gz=1`), the live, movie and episode files at
 * `/live|movie|series/USER/PASS/ID.EXT` (byte ranges answered with 206), and `/logo/ID.png`.
 * Every answer is computed from stubs/catalogue.txt (credentials included) and the files in
 * stubs/media/.
 *
 * Run alone: `java stubs/ProviderStub.java [port]` (default 8080) from the project folder; in
 * tests: `ProviderStub.start(0)`, then `baseUrl()` and `stop()`.
 */
public final class ProviderStub {

    /** Length of stubs/media/live.ts in milliseconds: live streams send one copy per clip length. */
    private static final long LIVE_CLIP_MS = 2_000L;
    /** A live connection is closed after this long, so no stream runs forever. */
    private static final long LIVE_MAX_MS = 30 * 60_000L;
    /** Guide slot length, and how far before and after now the guide reaches. */
    private static final long SLOT_MS = 30 * 60_000L;
    private static final long GUIDE_BEFORE_MS = 2 * 60 * 60_000L;
    private static final long GUIDE_AFTER_MS = 6 * 60 * 60_000L;

    private final HttpServer server;
    private final ExecutorService pool;
    private final Catalogue catalogue;
    private final Path media;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private ProviderStub(HttpServer server, ExecutorService pool, Catalogue catalogue, Path media) {
        this.server = server;
        this.pool = pool;
        this.catalogue = catalogue;
        this.media = media;
    }

    /** Starts the stand-in on 127.0.0.1:[port] (0 = any free port), reading the catalogue in stubs/. */
    public static ProviderStub start(int port) {
        return start(port, stubsDir());
    }

    /** Starts the stand-in with the catalogue.txt and media/ of [dir]. */
    public static ProviderStub start(int port, Path dir) {
        try {
            Catalogue catalogue = Catalogue.read(dir.resolve("catalogue.txt"));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "provider-stub");
                t.setDaemon(true);
                return t;
            });
            ProviderStub stub = new ProviderStub(server, pool, catalogue, dir.resolve("media"));
            server.createContext("/", stub::handle);
            server.setExecutor(pool);
            server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The project's stubs/ folder: the system property stubs.dir, else ./stubs, else the working folder. */
    private static Path stubsDir() {
        String prop = System.getProperty("stubs.dir");
        if (prop != null) return Paths.get(prop);
        Path local = Paths.get("stubs");
        return Files.isRegularFile(local.resolve("catalogue.txt")) ? local : Paths.get(".");
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every request so far, as "METHOD /path?query", with " Range: ..." when one was sent. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ProviderStub stub = start(port);
        Catalogue.User user = stub.catalogue.users.get(0);
        System.out.println("Provider stand-in on " + stub.baseUrl() + " (user " + user.name + " / " + user.password + ")");
        System.out.println("M3U: " + stub.baseUrl() + "get.php?username=" + user.name + "&password=" + user.password + "&type=m3u_plus&output=ts");
    }

    // ── Routing ────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        String rawQuery = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                + (rawQuery != null ? "?" + rawQuery : "") + (range != null ? " Range: " + range : ""));
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(rawQuery);
            String[] seg = path.substring(1).split("/");
            if (path.equals("/player_api.php")) {
                api(ex, q);
            } else if (path.equals("/get.php")) {
                playlist(ex, q);
            } else if (path.equals("/xmltv.php")) {
                guide(ex, q);
            } else if (seg.length == 4 && (seg[0].equals("live") || seg[0].equals("movie") || seg[0].equals("series"))) {
                media(ex, seg[0], pathDecode(seg[1]), pathDecode(seg[2]), seg[3]);
            } else if (seg.length == 2 && seg[0].equals("logo") && seg[1].endsWith(".png")) {
                send(ex, 200, "image/png", logo(seg[1]));
            } else {
                text(ex, 404, "not found");
            }
        } catch (IOException e) {
            // The client went away mid-answer.
        } finally {
            ex.close();
        }
    }

    /** `player_api.php`: login without action, else one of the catalogue actions. */
    private void api(HttpExchange ex, Map<String, String> q) throws IOException {
        Catalogue.User user = catalogue.login(q.get("username"), q.get("password"));
        String action = q.get("action");
        if (user == null) {
            Map<String, Object> denied = map("user_info", map("auth", 0));
            json(ex, action == null ? 200 : 401, denied);
            return;
        }
        if (action == null) {
            json(ex, 200, map("user_info", userInfo(user), "server_info", serverInfo()));
            return;
        }
        if (!user.active()) {
            json(ex, 403, map("user_info", map("auth", 0, "status", "Expired")));
            return;
        }
        String cat = q.get("category_id");
        switch (action) {
            case "get_live_categories": json(ex, 200, categories("live")); break;
            case "get_vod_categories": json(ex, 200, categories("movie")); break;
            case "get_series_categories": json(ex, 200, categories("series")); break;
            case "get_live_streams": json(ex, 200, liveStreams(cat)); break;
            case "get_vod_streams": json(ex, 200, vodStreams(cat)); break;
            case "get_series": json(ex, 200, seriesList(cat)); break;
            case "get_vod_info": json(ex, 200, vodInfo(q.get("vod_id"))); break;
            case "get_series_info": json(ex, 200, seriesInfo(q.get("series_id"))); break;
            default: json(ex, 400, map("error", "unknown action " + action));
        }
    }

    private Map<String, Object> userInfo(Catalogue.User u) {
        long now = System.currentTimeMillis() / 1000;
        // active_cons is always "0", and max_connections is reported but never enforced, whereas a
        // provider with connection limits counts and refuses extra streams.
        return map("username", u.name, "password", u.password, "message", "", "auth", 1,
                "status", u.active() ? "Active" : "Expired",
                "exp_date", String.valueOf(u.expiresAt()), "is_trial", "0", "active_cons", "0",
                "created_at", String.valueOf(now - 86_400L * 30),
                "max_connections", String.valueOf(u.maxConnections),
                "allowed_output_formats", List.of("ts"));
    }

    private Map<String, Object> serverInfo() {
        long now = System.currentTimeMillis();
        SimpleDateFormat f = utc("yyyy-MM-dd HH:mm:ss");
        return map("url", "127.0.0.1", "port", String.valueOf(port()), "https_port", "", "server_protocol", "http",
                "rtmp_port", "", "timezone", "UTC", "timestamp_now", now / 1000, "time_now", f.format(new Date(now)));
    }

    private List<Object> categories(String type) {
        List<Object> out = new ArrayList<>();
        for (Catalogue.Category c : catalogue.categories) {
            if (c.type.equals(type)) out.add(map("category_id", c.id, "category_name", c.name, "parent_id", 0));
        }
        return out;
    }

    private List<Object> liveStreams(String cat) {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Catalogue.Live l : catalogue.live) {
            num++;
            if (cat != null && !cat.equals(l.category)) continue;
            out.add(map("num", num, "name", l.name, "stream_type", "live", "stream_id", l.id,
                    "stream_icon", baseUrl() + "logo/" + l.id + ".png", "epg_channel_id", l.tvgId,
                    "added", "1600000000", "category_id", l.category, "custom_sid", "", "tv_archive", 0,
                    "direct_source", "", "tv_archive_duration", 0));
        }
        return out;
    }

    private List<Object> vodStreams(String cat) {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Catalogue.Movie m : catalogue.movies) {
            num++;
            if (cat != null && !cat.equals(m.category)) continue;
            out.add(map("num", num, "name", m.name, "stream_type", "movie", "stream_id", m.id,
                    "stream_icon", baseUrl() + "logo/" + m.id + ".png", "rating", m.rating,
                    "rating_5based", Double.parseDouble(m.rating) / 2, "added", "1600000000",
                    "category_id", m.category, "container_extension", m.ext, "custom_sid", "", "direct_source", ""));
        }
        return out;
    }

    private List<Object> seriesList(String cat) {
        List<Object> out = new ArrayList<>();
        int num = 0;
        for (Catalogue.Series s : catalogue.series) {
            num++;
            if (cat != null && !cat.equals(s.category)) continue;
            Map<String, Object> row = seriesFields(s);
            row.put("num", num);
            row.put("series_id", s.id);
            out.add(row);
        }
        return out;
    }

    private Map<String, Object> seriesFields(Catalogue.Series s) {
        return map("name", s.name, "cover", baseUrl() + "logo/" + s.id + ".png", "plot", s.plot, "cast", "",
                "director", "", "genre", s.genre, "releaseDate", s.year + "-01-01", "last_modified", "1600000000",
                "rating", s.rating, "rating_5based", Double.parseDouble(s.rating) / 2, "backdrop_path", List.of(),
                "youtube_trailer", "", "episode_run_time", "1", "category_id", s.category);
    }

    /** Like the real API, an unknown id answers empty "info" and "movie_data". */
    private Map<String, Object> vodInfo(String id) {
        Catalogue.Movie m = catalogue.movie(id);
        if (m == null) return map("info", List.of(), "movie_data", List.of());
        long secs = m.minutes * 60L;
        Map<String, Object> info = map("movie_image", baseUrl() + "logo/" + m.id + ".png",
                "cover_big", baseUrl() + "logo/" + m.id + ".png", "name", m.name, "o_name", m.name,
                "releasedate", m.year + "-01-01", "year", m.year,
                "duration_secs", secs, "duration", String.format(Locale.US, "%02d:%02d:00", m.minutes / 60, m.minutes % 60),
                "genre", m.genre, "director", m.director, "cast", m.cast, "actors", m.cast,
                "plot", m.plot, "description", m.plot, "rating", m.rating,
                "rating_imdb", m.rating, "imdb_votes", String.valueOf(1000 + m.id),
                "rating_kinopoisk", m.rating, "kinopoisk_votes", String.valueOf(500 + m.id),
                "country", "Stubland", "tmdb_id", String.valueOf(m.id));
        Map<String, Object> data = map("stream_id", m.id, "name", m.name, "added", "1600000000",
                "category_id", m.category, "container_extension", m.ext, "custom_sid", "", "direct_source", "");
        return map("info", info, "movie_data", data);
    }

    /** Seasons, series info and episodes keyed by season number; an unknown id answers empty lists. */
    private Map<String, Object> seriesInfo(String id) {
        Catalogue.Series s = catalogue.seriesById(id);
        if (s == null) return map("seasons", List.of(), "info", List.of(), "episodes", List.of());
        Map<String, Object> episodes = new LinkedHashMap<>();
        for (Catalogue.Episode e : catalogue.episodes) {
            if (e.series != s.id) continue;
            @SuppressWarnings("unchecked")
            List<Object> season = (List<Object>) episodes.computeIfAbsent(String.valueOf(e.season), k -> new ArrayList<>());
            season.add(map("id", String.valueOf(e.id), "episode_num", e.number, "title", e.title,
                    "container_extension", e.ext, "season", e.season, "custom_sid", "", "added", "1600000000",
                    "direct_source", "", "info", map("duration_secs", 2, "duration", "00:00:02", "plot", e.title,
                            "movie_image", baseUrl() + "logo/" + e.id + ".png")));
        }
        List<Object> seasons = new ArrayList<>();
        for (Map.Entry<String, Object> season : episodes.entrySet()) {
            seasons.add(map("season_number", Integer.parseInt(season.getKey()), "name", "Season " + season.getKey(),
                    "episode_count", ((List<?>) season.getValue()).size(), "cover", baseUrl() + "logo/" + s.id + ".png"));
        }
        return map("seasons", seasons, "info", seriesFields(s), "episodes", episodes);
    }

    /** `get.php`: the catalogue as an extended M3U; movies and episodes carry /movie/ and /series/ URLs. */
    private void playlist(HttpExchange ex, Map<String, String> q) throws IOException {
        Catalogue.User user = catalogue.login(q.get("username"), q.get("password"));
        if (user == null || !user.active()) {
            text(ex, user == null ? 401 : 403, "");
            return;
        }
        String base = baseUrl();
        String creds = "username=" + queryEncode(user.name) + "&password=" + queryEncode(user.password);
        String streamCreds = pathEncode(user.name) + "/" + pathEncode(user.password);
        String epg = base + "xmltv.php?" + creds;
        StringBuilder sb = new StringBuilder("#EXTM3U url-tvg=\"" + epg + "\" x-tvg-url=\"" + epg + "\"\n");
        for (Catalogue.Live l : catalogue.live) {
            extinf(sb, l.tvgId, l.name, base + "logo/" + l.id + ".png", catalogue.categoryName("live", l.category));
            sb.append(base).append("live/").append(streamCreds).append('/').append(l.id).append(".ts\n");
        }
        for (Catalogue.Movie m : catalogue.movies) {
            extinf(sb, "", m.name, base + "logo/" + m.id + ".png", catalogue.categoryName("movie", m.category));
            sb.append(base).append("movie/").append(streamCreds).append('/').append(m.id).append('.').append(m.ext).append('\n');
        }
        for (Catalogue.Episode e : catalogue.episodes) {
            Catalogue.Series s = catalogue.seriesById(String.valueOf(e.series));
            String name = String.format(Locale.US, "%s S%02d E%02d", s.name, e.season, e.number);
            extinf(sb, "", name, base + "logo/" + s.id + ".png", catalogue.categoryName("series", s.category));
            sb.append(base).append("series/").append(streamCreds).append('/').append(e.id).append('.').append(e.ext).append('\n');
        }
        send(ex, 200, "audio/x-mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void extinf(StringBuilder sb, String tvgId, String name, String logo, String group) {
        sb.append("#EXTINF:-1 tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(name)
                .append("\" tvg-logo=\"").append(logo).append("\" group-title=\"").append(group).append("\",")
                .append(name).append('\n');
    }

    /**
     * `xmltv.php`: every live channel with half-hour programmes from two hours before now to six
     * hours after. `gz=1` sends the file gzip-compressed as a plain body (no Content-Encoding).
     */
    private void guide(HttpExchange ex, Map<String, String> q) throws IOException {
        Catalogue.User user = catalogue.login(q.get("username"), q.get("password"));
        if (user == null || !user.active()) {
            text(ex, user == null ? 401 : 403, "");
            return;
        }
        SimpleDateFormat f = utc("yyyyMMddHHmmss Z");
        SimpleDateFormat hm = utc("HH:mm");
        long now = System.currentTimeMillis();
        long first = (now - GUIDE_BEFORE_MS) / SLOT_MS * SLOT_MS;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub\">\n");
        for (Catalogue.Live l : catalogue.live) {
            sb.append("  <channel id=\"").append(xml(l.tvgId)).append("\"><display-name>").append(xml(l.name))
                    .append("</display-name></channel>\n");
        }
        for (Catalogue.Live l : catalogue.live) {
            // The programmes are made up: one per half hour, titled from the channel name, not
            // real listings.
            for (long start = first; start < now + GUIDE_AFTER_MS; start += SLOT_MS) {
                Date s = new Date(start);
                sb.append("  <programme start=\"").append(f.format(s)).append("\" stop=\"")
                        .append(f.format(new Date(start + SLOT_MS))).append("\" channel=\"").append(xml(l.tvgId)).append("\">")
                        .append("<title>").append(xml(l.name + " at " + hm.format(s))).append("</title>")
                        .append("<desc>").append(xml("Half an hour of " + l.name + " from " + hm.format(s) + " UTC."))
                        .append("</desc></programme>\n");
            }
        }
        sb.append("</tv>\n");
        byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
        if ("1".equals(q.get("gz"))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write(body);
            }
            send(ex, 200, "application/gzip", bytes.toByteArray());
        } else {
            send(ex, 200, "application/xml", body);
        }
    }

    /** A live, movie or episode file: credentials and id checked against the catalogue. */
    private void media(HttpExchange ex, String kind, String user, String pass, String file) throws IOException {
        Catalogue.User u = catalogue.login(user, pass);
        if (u == null || !u.active()) {
            text(ex, u == null ? 401 : 403, "");
            return;
        }
        int dot = file.lastIndexOf('.');
        String id = dot > 0 ? file.substring(0, dot) : file;
        String ext = dot > 0 ? file.substring(dot + 1) : "";
        boolean known;
        switch (kind) {
            case "live": known = catalogue.liveById(id) != null && ext.equals("ts"); break;
            case "movie": known = catalogue.movie(id) != null && ext.equals(catalogue.movie(id).ext); break;
            default: known = catalogue.episode(id) != null && ext.equals(catalogue.episode(id).ext);
        }
        if (!known) {
            text(ex, 404, "not found");
            return;
        }
        if (kind.equals("live")) {
            // Every live channel gets the same live.ts, sent again every LIVE_CLIP_MS and closed
            // after LIVE_MAX_MS, whereas a real channel carries its own continuous broadcast.
            live(ex);
        } else {
            // Every movie and episode gets the same clip.mp4, whatever its id or extension.
            ranged(ex, Files.readAllBytes(media.resolve("clip.mp4")), "video/mp4");
        }
    }

    /** Live: the TS clip sent again and again at its own pace, with no length, until the client leaves. */
    private void live(HttpExchange ex) throws IOException {
        byte[] clip = Files.readAllBytes(media.resolve("live.ts"));
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        long end = System.currentTimeMillis() + LIVE_MAX_MS;
        try {
            while (System.currentTimeMillis() < end) {
                out.write(clip);
                out.flush();
                Thread.sleep(LIVE_CLIP_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whole file (200) or one byte range (206 with Content-Range; 416 when it starts past the end). */
    private static void ranged(HttpExchange ex, byte[] data, String type) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int len = data.length;
        int from = 0;
        int to = len - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            String a = spec.substring(0, spec.indexOf('-')).trim();
            String b = spec.substring(spec.indexOf('-') + 1).trim();
            if (a.isEmpty()) {
                from = Math.max(0, len - Integer.parseInt(b));
            } else {
                from = Integer.parseInt(a);
                if (!b.isEmpty()) to = Math.min(to, Integer.parseInt(b));
            }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            partial = true;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        int count = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            ex.sendResponseHeaders(partial ? 206 : 200, -1);
            return;
        }
        ex.sendResponseHeaders(partial ? 206 : 200, count);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, from, count);
        }
    }

    /** A 16×16 square in a colour made from the file name. */
    private static byte[] logo(String name) throws IOException {
        // Logos are single-colour squares made from the file name's hash, not the provider's
        // artwork.
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ── Small helpers ──────────────────────────────────────────────────────────

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        send(ex, code, "application/json", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** An ordered map from key, value, key, value… */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Percent-decodes a path segment; a '+' stays a '+'. */
    private static String pathDecode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String queryEncode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String pathEncode(String s) {
        return queryEncode(s).replace("%26", "&").replace("%2B", "+");
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    // ── Catalogue ──────────────────────────────────────────────────────────────

    /** The records of catalogue.txt (its header comment lists the fields). */
    static final class Catalogue {
        final List<User> users = new ArrayList<>();
        final List<Category> categories = new ArrayList<>();
        final List<Live> live = new ArrayList<>();
        final List<Movie> movies = new ArrayList<>();
        final List<Series> series = new ArrayList<>();
        final List<Episode> episodes = new ArrayList<>();

        static Catalogue read(Path file) throws IOException {
            Catalogue c = new Catalogue();
            long loaded = System.currentTimeMillis() / 1000;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    // Expiry is the load time plus the given number of days, so an account stays
                    // active for that long after each start of the server, unlike a real account
                    // with a fixed end date.
                    case "user": c.users.add(new User(f[1], f[2], loaded + Long.parseLong(f[3]) * 86_400L, Integer.parseInt(f[4]))); break;
                    case "category": c.categories.add(new Category(f[1], f[2], f[3])); break;
                    case "live": c.live.add(new Live(Integer.parseInt(f[1]), f[2], f[3], f[4])); break;
                    case "movie": c.movies.add(new Movie(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], Integer.parseInt(f[10]), f[11])); break;
                    case "series": c.series.add(new Series(Integer.parseInt(f[1]), f[2], f[3], f[4], f[5], f[6], f[7])); break;
                    case "episode": c.episodes.add(new Episode(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), f[5], f[6])); break;
                    default: throw new IOException("Unknown catalogue record: " + line);
                }
            }
            return c;
        }

        User login(String name, String password) {
            for (User u : users) if (u.name.equals(name) && u.password.equals(password)) return u;
            return null;
        }

        String categoryName(String type, String id) {
            for (Category c : categories) if (c.type.equals(type) && c.id.equals(id)) return c.name;
            return "Uncategorized";
        }

        Live liveById(String id) {
            for (Live l : live) if (String.valueOf(l.id).equals(id)) return l;
            return null;
        }

        Movie movie(String id) {
            for (Movie m : movies) if (String.valueOf(m.id).equals(id)) return m;
            return null;
        }

        Series seriesById(String id) {
            for (Series s : series) if (String.valueOf(s.id).equals(id)) return s;
            return null;
        }

        Episode episode(String id) {
            for (Episode e : episodes) if (String.valueOf(e.id).equals(id)) return e;
            return null;
        }

        static final class User {
            final String name, password;
            final long expiresAtSec;
            final int maxConnections;
            User(String name, String password, long expiresAtSec, int maxConnections) {
                this.name = name; this.password = password; this.expiresAtSec = expiresAtSec; this.maxConnections = maxConnections;
            }
            long expiresAt() { return expiresAtSec; }
            boolean active() { return expiresAtSec > System.currentTimeMillis() / 1000; }
        }

        static final class Category {
            final String type, id, name;
            Category(String type, String id, String name) { this.type = type; this.id = id; this.name = name; }
        }

        static final class Live {
            final int id;
            final String category, name, tvgId;
            Live(int id, String category, String name, String tvgId) { this.id = id; this.category = category; this.name = name; this.tvgId = tvgId; }
        }

        static final class Movie {
            final int id, minutes;
            final String category, name, ext, rating, year, genre, director, cast, plot;
            Movie(int id, String category, String name, String ext, String rating, String year, String genre,
                  String director, String cast, int minutes, String plot) {
                this.id = id; this.category = category; this.name = name; this.ext = ext; this.rating = rating;
                this.year = year; this.genre = genre; this.director = director; this.cast = cast;
                this.minutes = minutes; this.plot = plot;
            }
        }

        static final class Series {
            final int id;
            final String category, name, rating, year, genre, plot;
            Series(int id, String category, String name, String rating, String year, String genre, String plot) {
                this.id = id; this.category = category; this.name = name; this.rating = rating;
                this.year = year; this.genre = genre; this.plot = plot;
            }
        }

        static final class Episode {
            final int series, season, number, id;
            final String ext, title;
            Episode(int series, int season, int number, int id, String ext, String title) {
                this.series = series; this.season = season; this.number = number; this.id = id; this.ext = ext; this.title = title;
            }
        }
    }
}
