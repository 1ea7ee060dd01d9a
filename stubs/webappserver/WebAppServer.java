/*
 * Stand-in for the web app's server on this machine: a JDK HttpServer on a free port that takes
 * the live-location updates and push token refreshes the app posts, and serves the update
 * manifest and APK of the newest release it holds. Each answer is worked out from the request.
 */
package webappserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WebAppServer {
    public final HttpServer http;
    public final String origin;
    /** Last position per sharing binding; a stopped binding is refused from then on. */
    public final Map<String, String> positions = new ConcurrentHashMap<>();
    public final Set<String> stopped = ConcurrentHashMap.newKeySet();
    /** Push token per binding; a non-zero refusal (such as 401 or 503) is answered instead. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    public volatile int pushRefusal;
    private volatile JSONObject release;
    private volatile byte[] apk;

    public WebAppServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/telegram/location/native/update", ex -> { JSONObject req = body(ex); answer(ex, location(req), req); });
        http.createContext("/telegram/push/native/refresh", ex -> { JSONObject req = body(ex); answer(ex, push(req), req); });
        http.createContext("/static/", this::serveStatic);
        http.start();
    }

    /** Makes an APK the newest release: the manifest gives its version, code, size and hash. */
    public void release(String version, long versionCode, byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 255));
        apk = bytes;
        release = new JSONObject().put("version", version).put("version_code", versionCode)
                .put("sha256", hex).put("size", bytes.length).put("apk", "/static/SysaLio-" + version + ".apk");
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) return null;
            return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    private int location(JSONObject req) {
        if (req == null) return 400;
        String binding = req.optString("binding"), action = req.optString("action");
        if (binding.isEmpty()) return 400;
        if (stopped.contains(binding)) return 410;
        switch (action) {
            case "update":
                double lat = req.optDouble("latitude"), lon = req.optDouble("longitude");
                if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) return 400;
                positions.put(binding, lat + "," + lon);
                return 200;
            case "ping":
                return 200;
            case "stop":
                stopped.add(binding);
                positions.remove(binding);
                return 200;
            default:
                return 400;
        }
    }

    private int push(JSONObject req) {
        if (req == null || !req.optString("binding").matches("[A-Za-z0-9_-]{43}")) return 400;
        if (req.optString("token").isEmpty()) return 400;
        if (pushRefusal != 0) return pushRefusal;
        pushTokens.put(req.optString("binding"), req.optString("token"));
        return 200;
    }

    private void serveStatic(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject current = release;
        byte[] out = null;
        if (current != null && path.equals("/static/android-update.json"))
            out = current.toString().getBytes(StandardCharsets.UTF_8);
        else if (current != null && path.equals(current.optString("apk")))
            out = apk;
        log(ex, out == null ? 404 : 200, "");
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        ex.close();
    }

    private static void answer(HttpExchange ex, int code, JSONObject req) throws IOException {
        log(ex, code, String.valueOf(req));
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    private static void log(HttpExchange ex, int code, String what) {
        System.out.println("server: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + what + " -> " + code);
    }

    public void stop() {
        http.stop(0);
    }
}
