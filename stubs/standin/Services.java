// Stand-in for the web services the app calls: the council's service API (service.example: cities,
// sub-subjects, the SMS login of profile.php), its reports API (reports.example: streets), the
// hazards API and upload host (service.hazards.example, uploads.hazards.example), the alerts SOS
// endpoint (www.alerts.example), the council's events (www.council.example), Google's reverse
// geocoding (maps.googleapis.com) and Nominatim (nominatim.openstreetmap.org). It answers from
// data.json beside it and from what was sent to it; Redirect sends the app's https hosts here, as
// http://127.0.0.1:<port>/<host><path>.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Services {
    private static HttpServer server;
    private static JSONObject data;
    private static final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> sos = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Random random = new Random();

    /** Starts on 127.0.0.1 (ephemeral port) with empty stores, points the app's hosts here, returns the port. */
    public static synchronized int start() throws IOException {
        stop();
        InputStream in = Services.class.getResourceAsStream("data.json");
        byte[] json = in != null ? in.readAllBytes() : Files.readAllBytes(Path.of("stubs/standin/data.json"));
        try {
            data = new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        reports.clear(); sos.clear(); uploads.clear(); codes.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", Services::handle);
        server.start();
        Redirect.install(port());
        return port();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        Redirect.install(0);
    }

    public static synchronized int port() {
        return server == null ? 0 : server.getAddress().getPort();
    }

    /** Reports POSTed to external_call.php, in order; the n-th got call_number "n". */
    public static List<JSONObject> reports() { return reports; }
    /** SOS forms POSTed to sos.php, in order. */
    public static List<Map<String, String>> sos() { return sos; }
    /** Uploaded files' bytes by "folder_name/file_name". */
    public static Map<String, byte[]> uploads() { return uploads; }
    /** The SMS code last issued to each phone. */
    public static Map<String, String> codes() { return codes; }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String answer;
        try {
            String path = ex.getRequestURI().getRawPath();
            int slash = path.indexOf('/', 1);
            String route = slash < 0 ? path.substring(1) + "/" : path.substring(1);
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            answer = answer(route, q, body, ex.getRequestHeaders().getFirst("Content-Type"));
            if (answer == null) { status = 404; answer = ""; }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = "";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private static String answer(String route, Map<String, String> q, byte[] body, String type) throws Exception {
        switch (route) {
            case "service.example/api/get_cities.php":
                return new JSONObject().put("cities", data.getJSONArray("cities")).toString();
            case "reports.example/api/get_streets.php": {
                JSONArray streets = data.getJSONObject("streets").optJSONArray(String.valueOf(q.get("cityId")));
                return new JSONObject().put("streets", streets != null ? streets : new JSONArray()).toString();
            }
            case "service.hazards.example/api/get_subjects.php": {
                JSONArray all = data.getJSONArray("subjects"), out = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject s = all.getJSONObject(i);
                    if (String.valueOf(q.get("id")).equals(s.optString("parent", "null")))
                        out.put(new JSONObject().put("id", s.get("id")).put("name", s.get("name")));
                }
                return new JSONObject().put("subjects", out).toString();
            }
            case "service.example/api/get_subjects_sub.php":
                return new JSONObject().put("subjects", data.getJSONArray("subjects_sub")).toString();
            case "service.example/api/profile.php": {
                String phone = q.get("cellphone");
                JSONObject user = phone == null ? null : data.getJSONObject("users").optJSONObject(phone);
                if (user != null && !q.containsKey("secret")) {
                    String code = String.format("%04d", random.nextInt(10000));
                    codes.put(phone, code);
                    System.out.println("[standin SMS] code for " + phone + ": " + code);
                    return new JSONObject().put("status", 1).toString();
                }
                if (user != null && q.get("secret").equals(codes.get(phone)))
                    return new JSONObject().put("status", 1).put("user", user).toString();
                return new JSONObject().put("status", 0).toString();
            }
            case "service.hazards.example/api/external_call.php":
                reports.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                return new JSONObject().put("status", 1).put("call_number", String.valueOf(reports.size())).toString();
            case "uploads.hazards.example/upload.php": {
                String b = new String(body, StandardCharsets.ISO_8859_1);
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                int start = b.indexOf("\r\n\r\n", b.indexOf(boundary)) + 4;
                String file = b.substring(start, b.indexOf("\r\n" + boundary, start));
                uploads.put(q.get("folder_name") + "/" + q.get("file_name"), file.getBytes(StandardCharsets.ISO_8859_1));
                return "";
            }
            case "www.alerts.example/app/sos.php":
                sos.add(params(new String(body, StandardCharsets.UTF_8)));
                return new JSONObject().put("success", true).toString();
            case "www.council.example/app/get.events.php": {
                JSONObject item = data.getJSONObject("events").optJSONObject(String.valueOf(q.get("id")));
                return (item == null ? new JSONObject() : new JSONObject().put("item", item)).toString();
            }
            // Ignores the key parameter, which Google's Geocoding API requires (it answers
            // REQUEST_DENIED without a valid one), and any language or result_type filter. It
            // returns one result holding only street number, route and locality components,
            // without the formatted_address and geometry that real results carry.
            case "maps.googleapis.com/maps/api/geocode/json": {
                JSONObject p = nearest(q.get("latlng"));
                if (p == null) return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray()).toString();
                JSONArray parts = new JSONArray()
                        .put(new JSONObject().put("long_name", p.getString("number")).put("types", new JSONArray().put("street_number")))
                        .put(new JSONObject().put("long_name", p.getString("street")).put("types", new JSONArray().put("route")))
                        .put(new JSONObject().put("long_name", p.getString("town")).put("types", new JSONArray().put("locality").put("political")));
                return new JSONObject().put("status", "OK")
                        .put("results", new JSONArray().put(new JSONObject().put("address_components", parts))).toString();
            }
            // Reads q as "lat,lng" and answers with only an address object, whereas Nominatim's
            // search results also carry lat, lon and display_name and include address only when
            // addressdetails=1 is asked for.
            case "nominatim.openstreetmap.org/": {
                JSONObject p = nearest(q.get("q"));
                if (p == null) return "[]";
                return new JSONArray().put(new JSONObject().put("address", new JSONObject()
                        .put("road", p.getString("street")).put("house_number", p.getString("number"))
                        .put("town", p.getString("town")))).toString();
            }
            default:
                return null;
        }
    }

    /** The data's place nearest to "lat,lng", or null when none lies within near_km. */
    private static JSONObject nearest(String latlng) throws Exception {
        String[] ll = latlng.split(",");
        double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
        JSONArray places = data.getJSONArray("places");
        JSONObject best = null;
        double bestKm = data.getDouble("near_km");
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            double dLat = Math.toRadians(p.getDouble("lat") - lat);
            double dLng = Math.toRadians(p.getDouble("lng") - lng) * Math.cos(Math.toRadians(lat));
            double km = 6371 * Math.hypot(dLat, dLng);
            if (km <= bestKm) { best = p; bestKm = km; }
        }
        return best;
    }

    private static Map<String, String> params(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
