/*
 * Imitates a networked TV in-process: a daemon thread answers SSDP searches on a loopback UDP
 * socket, pointing LOCATION at the HTTP server the constructor starts, and that server's handlers
 * keep the renderer and stick state. Both HTTP handlers change that state inside synchronized
 * (this), and the public getters lock the same monitor, so tests can read it while requests run.
 * Calling stop shuts the HTTP server and closes the socket, which ends the SSDP receive loop.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for a TV on the local network, on 127.0.0.1 only. It answers SSDP searches (UDP,
 * unicast reply to the sender) for two devices behind one HTTP port:
 * <ul>
 * <li>a UPnP MediaRenderer: description XML at /description.xml with an AVTransport service whose
 *     SOAP control (/AVTransport/control) handles SetAVTransportURI, Play, Pause, Stop, Seek,
 *     GetTransportInfo and GetPositionInfo from its own transport state;</li>
 * <li>a streaming stick speaking the external control protocol (search target roku:ecp) at /:
 *     query/device-info, query/apps, query/media-player, launch/&lt;app&gt;, input/&lt;app&gt;
 *     and keypress/&lt;key&gt;; a launch of an installed app with a content URL starts its player.</li>
 * </ul>
 * Run alone: {@code java stubs/TvStub.java [ssdpPort] [httpPort]} (0 or nothing = free ports);
 * it prints the ports. Point the app's DlnaController.ssdpHost/ssdpPort at 127.0.0.1 and the
 * SSDP port. Tests use {@link #start(int, int)} in-process.
 */
public final class TvStub {

    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String ECP = "roku:ecp";

    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final Thread ssdpThread;
    private final String udn;
    private final String serial;

    // Renderer state.
    private String transportState = "NO_MEDIA_PRESENT";
    private String lastUri;
    private long positionMs;
    private long playingSince;

    // Stick state: installed apps (id -> name), the running app, its player.
    private final Map<String, String> apps = new LinkedHashMap<>();
    private String activeApp;
    private String playerState = "close";
    private String playerUrl;
    private String lastLaunch;
    private final List<String> keypresses = new ArrayList<>();

    private TvStub(int ssdpPort, int httpPort) throws IOException {
        apps.put("2213", "Media Player");
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/description.xml", ex -> reply(ex, 200, "text/xml", description()));
        http.createContext("/AVTransport/control", this::soap);
        http.createContext("/", this::ecp);
        http.start();
        // Ids are per instance (from the HTTP port), as two real TVs never share one.
        int port = http.getAddress().getPort();
        udn = String.format("uuid:5f2e1c3a-0000-4000-8000-%012d", port);
        serial = String.format("STANDIN%05d", port);
        ssdp = new DatagramSocket(new InetSocketAddress(lo, ssdpPort));
        ssdpThread = new Thread(this::answerSearches, "tv-stub-ssdp");
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    /** Starts the stand-in; 0 for a port picks a free one. */
    public static TvStub start(int ssdpPort, int httpPort) throws IOException {
        return new TvStub(ssdpPort, httpPort);
    }

    public int ssdpPort() { return ssdp.getLocalPort(); }
    public int httpPort() { return http.getAddress().getPort(); }
    /** The renderer's UDN (its device id in the app). */
    public String udn() { return udn; }
    /** The stick's serial number (its device id in the app is "roku:" + serial). */
    public String serial() { return serial; }

    /** The renderer's current URI (last SetAVTransportURI), or null. */
    public synchronized String lastUri() { return lastUri; }
    /** PLAYING, PAUSED_PLAYBACK, STOPPED or NO_MEDIA_PRESENT. */
    public synchronized String transportState() { return transportState; }
    /** Path and query of the last launch/input the stick accepted, or null. */
    public synchronized String lastLaunch() { return lastLaunch; }
    /** The stick's player state: play, pause or close. */
    public synchronized String playerState() { return playerState; }
    public synchronized List<String> keypresses() { return new ArrayList<>(keypresses); }

    public void stop() {
        http.stop(0);
        ssdp.close();
    }

    // ---- SSDP ---------------------------------------------------------------

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(in);
            } catch (IOException e) {
                return;
            }
            String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
            if (!text.startsWith("M-SEARCH")) continue;
            String st = header(text, "ST");
            if (st == null) continue;
            List<String> replies = new ArrayList<>();
            String base = "http://127.0.0.1:" + httpPort() + "/";
            // For ssdp:all this sends one renderer reply, with the device type as ST, plus the
            // stick reply, and it answers at once with MX ignored. A UPnP device answers ssdp:all
            // with separate replies for its root device, uuid, device type and each service type,
            // after a random delay of up to MX seconds.
            if (st.equals("ssdp:all") || st.equals(AVT) || st.equals(RENDERER) || st.equals("upnp:rootdevice")) {
                String target = st.equals("ssdp:all") ? RENDERER : st;
                replies.add(ssdpReply(target, udn + "::" + target, base + "description.xml"));
            }
            if (st.equals("ssdp:all") || st.equals(ECP)) {
                replies.add(ssdpReply(ECP, "uuid:roku:ecp:" + serial, base));
            }
            for (String r : replies) {
                byte[] out = r.getBytes(StandardCharsets.UTF_8);
                try {
                    ssdp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    private static String ssdpReply(String st, String usn, String location) {
        return "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
            + "LOCATION: " + location + "\r\nSERVER: Linux/1.0 UPnP/1.0 TvStub/1.0\r\n"
            + "ST: " + st + "\r\nUSN: " + usn + "\r\n\r\n";
    }

    private static String header(String text, String name) {
        for (String line : text.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    // ---- UPnP renderer ------------------------------------------------------

    private String description() {
        // The SCPD and event URLs are advertised but not served. A GET to either one falls to the
        // "/" handler and gets 405, whereas a UPnP renderer serves its service description at the
        // SCPDURL.
        return "<?xml version=\"1.0\"?>"
            + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
            + "<specVersion><major>1</major><minor>0</minor></specVersion>"
            + "<device><deviceType>" + RENDERER + "</deviceType>"
            + "<friendlyName>Living Room TV</friendlyName>"
            + "<manufacturer>Stand-in</manufacturer><modelName>TV 1</modelName>"
            + "<UDN>" + udn + "</UDN>"
            + "<serviceList><service><serviceType>" + AVT + "</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
            + "<SCPDURL>/AVTransport/scpd.xml</SCPDURL>"
            + "<controlURL>/AVTransport/control</controlURL>"
            + "<eventSubURL>/AVTransport/event</eventSubURL></service></serviceList>"
            + "</device></root>";
    }

    private void soap(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String action = ex.getRequestHeaders().getFirst("SOAPACTION");
        action = action == null ? "" : action.replace("\"", "");
        action = action.substring(action.indexOf('#') + 1);
        String out;
        synchronized (this) {
            switch (action) {
                case "SetAVTransportURI": {
                    String uri = unescape(tag(body, "CurrentURI"));
                    if (uri == null || uri.isEmpty()) { fault(ex, 402, "Invalid Args"); return; }
                    lastUri = uri;
                    positionMs = 0;
                    transportState = "STOPPED";
                    out = "";
                    break;
                }
                case "Play":
                    if (lastUri == null) { fault(ex, 701, "Transition not available"); return; }
                    if (!transportState.equals("PLAYING")) playingSince = System.currentTimeMillis();
                    transportState = "PLAYING";
                    out = "";
                    break;
                case "Pause":
                    if (!transportState.equals("PLAYING")) { fault(ex, 701, "Transition not available"); return; }
                    positionMs = position();
                    transportState = "PAUSED_PLAYBACK";
                    out = "";
                    break;
                case "Stop":
                    positionMs = 0;
                    if (lastUri != null) transportState = "STOPPED";
                    out = "";
                    break;
                // The Unit and InstanceID arguments are ignored here, and Target is always read as
                // a colon-separated time. A real AVTransport checks Unit and also accepts targets
                // such as track numbers.
                case "Seek": {
                    String target = tag(body, "Target");
                    if (lastUri == null || target == null) { fault(ex, 701, "Transition not available"); return; }
                    positionMs = parseHms(target);
                    playingSince = System.currentTimeMillis();
                    out = "";
                    break;
                }
                case "GetTransportInfo":
                    out = "<CurrentTransportState>" + transportState + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
                    break;
                // TrackDuration is fixed at 00:00:00 here, whereas a real renderer reports the
                // current media's duration when it is known.
                case "GetPositionInfo":
                    out = "<Track>" + (lastUri == null ? 0 : 1) + "</Track>"
                        + "<TrackDuration>00:00:00</TrackDuration><TrackMetaData></TrackMetaData>"
                        + "<TrackURI>" + escape(lastUri == null ? "" : lastUri) + "</TrackURI>"
                        + "<RelTime>" + hms(position()) + "</RelTime><AbsTime>" + hms(position()) + "</AbsTime>"
                        + "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
                    break;
                default:
                    fault(ex, 401, "Invalid Action");
                    return;
            }
        }
        reply(ex, 200, "text/xml; charset=\"utf-8\"", envelope("<u:" + action + "Response xmlns:u=\"" + AVT + "\">"
            + out + "</u:" + action + "Response>"));
    }

    /** Elapsed position: frozen unless playing. */
    private long position() {
        return transportState.equals("PLAYING")
            ? positionMs + System.currentTimeMillis() - playingSince : positionMs;
    }

    private static void fault(HttpExchange ex, int code, String text) throws IOException {
        reply(ex, 500, "text/xml; charset=\"utf-8\"", envelope("<s:Fault><faultcode>s:Client</faultcode>"
            + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
            + "<errorCode>" + code + "</errorCode><errorDescription>" + text + "</errorDescription>"
            + "</UPnPError></detail></s:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String unescape(String s) {
        if (s == null) return null;
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hms(long ms) {
        long s = ms / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
    }

    private static long parseHms(String t) {
        String[] p = t.split(":");
        long s = 0;
        for (String part : p) s = s * 60 + (long) Double.parseDouble(part);
        return s * 1000;
    }

    // ---- External control protocol (the stick) ------------------------------

    private void ecp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().substring(1);
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> params = params(query);
        boolean post = ex.getRequestMethod().equals("POST");
        ex.getRequestBody().readAllBytes();
        synchronized (this) {
            if (path.equals("query/device-info")) {
                reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><device-info>"
                    + "<udn>" + udn.substring(5).replace("-8000-", "-8001-") + "</udn>"
                    + "<serial-number>" + serial + "</serial-number>"
                    + "<vendor-name>Stand-in</vendor-name><model-name>Stick 1</model-name>"
                    + "<user-device-name>Bedroom Stick</user-device-name><is-tv>false</is-tv>"
                    + "</device-info>");
                return;
            }
            if (path.equals("query/apps")) {
                StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><apps>");
                for (Map.Entry<String, String> a : apps.entrySet()) {
                    sb.append("<app id=\"").append(a.getKey()).append("\" type=\"appl\" version=\"1.0\">")
                        .append(a.getValue()).append("</app>");
                }
                reply(ex, 200, "text/xml", sb.append("</apps>").toString());
                return;
            }
            if (path.equals("query/media-player")) {
                reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<player error=\"false\" state=\"" + playerState + "\">"
                    + (activeApp == null ? "" : "<plugin id=\"" + activeApp + "\" name=\"" + apps.get(activeApp) + "\"/>")
                    + (playerUrl == null ? "" : "<url>" + escape(playerUrl) + "</url>")
                    + "</player>");
                return;
            }
            if (!post) { reply(ex, 405, "text/plain", "POST only"); return; }
            if (path.startsWith("launch/") || path.startsWith("input/")) {
                String app = path.substring(path.indexOf('/') + 1);
                // input/<app> goes to the running app only; launch/<app> starts an installed one.
                boolean known = path.startsWith("launch/") ? apps.containsKey(app) : app.equals(activeApp);
                if (!known) { reply(ex, 404, "text/plain", "Not Found"); return; }
                activeApp = app;
                lastLaunch = path + (query == null ? "" : "?" + query);
                String url = params.containsKey("contentId") ? params.get("contentId") : params.get("u");
                if (url != null && url.startsWith("http")) {
                    playerUrl = url;
                    playerState = "play";
                } else {
                    playerUrl = null;
                    playerState = "close";
                }
                reply(ex, 200, "text/plain", "");
                return;
            }
            if (path.startsWith("keypress/")) {
                String key = path.substring("keypress/".length());
                keypresses.add(key);
                if (key.equals("Play") && playerUrl != null) {
                    playerState = playerState.equals("play") ? "pause" : "play";
                } else if (key.equals("Home")) {
                    activeApp = null;
                    playerUrl = null;
                    playerState = "close";
                }
                reply(ex, 200, "text/plain", "");
                return;
            }
        }
        reply(ex, 404, "text/plain", "Not Found");
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int ssdpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        TvStub tv = start(ssdpPort, httpPort);
        System.out.println("TV stand-in: SSDP udp://127.0.0.1:" + tv.ssdpPort()
            + ", HTTP http://127.0.0.1:" + tv.httpPort() + "/ (Ctrl-C to stop)");
    }
}
