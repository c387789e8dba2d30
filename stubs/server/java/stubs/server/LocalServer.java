/*
 * Local test server that stands in for the outside servers the app calls:
 *  - the Holiscope servers: /api/v5/<endpoint> (delivery API) and /api/v2/<endpoint> (assembler
 *    API and the delivery-app scan endpoints), routed by the last path segment;
 *  - Razorpay, as a billing stand-in: /v1/virtual_accounts and the QR images it links (/qr/...);
 *  - Google Directions: /maps/api/directions/json;
 *  - the store page: /store/apps/details.
 * It binds 127.0.0.1 on a free port and answers from the data file (stubs/server/data.json).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class LocalServer {
    private static final Set<String> KEPT = Set.of("order_status", "call_log", "user_navigate",
            "user_logout", "push_scandata", "assembly_order_start", "assembly_order_end");
    private static final Map<String, String> LISTED_STATUS = Map.of(
            "pending_assembly_order", "PENDING", "assigned_assembly_order", "ASSIGNED",
            "ongoing_assembly_order", "ONGOING", "completed_assembly_order", "COMPLETED",
            "cancelled_assembly_order", "CANCELLED");
    private static final String JSON = "application/json";

    private final File dataFile;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private JsonObject data;
    private String storeVersion;
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private final Map<String, Set<String>> scanned = new HashMap<>();
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<String, Integer> failing = new HashMap<>();

    /** One HTTP answer: status, content type and body bytes. */
    private record Reply(int status, String type, byte[] body) {
    }

    private interface Handler {
        Reply handle(HttpExchange ex) throws IOException;
    }

    private LocalServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(executor);
        context("/api/", this::api);
        context("/v1/virtual_accounts", this::razorpay);
        context("/qr/", this::qrImage);
        context("/maps/api/directions/json", this::directions);
        context("/store/apps/details", ex -> new Reply(200, "text/html",
                storePage().getBytes(StandardCharsets.UTF_8)));
    }

    public static LocalServer start(File dataFile) throws IOException {
        LocalServer server = new LocalServer(dataFile);
        server.load();
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized void reset() {
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized List<JsonObject> received(String endpoint) {
        return received.getOrDefault(endpoint, List.of()).stream()
                .map(JsonObject::deepCopy).collect(Collectors.toList());
    }

    public synchronized void pay(String accountId) {
        JsonObject account = accounts.get(accountId);
        if (account == null) {
            throw new IllegalArgumentException("No virtual account " + accountId);
        }
        account.add("amount_paid", account.get("amount_expected"));
    }

    /** Until the next reset, requests whose path has this segment (an endpoint) answer with the status. */
    public synchronized void fail(String segment, int status) {
        failing.put(segment, status);
    }

    public synchronized void setStoreVersion(String version) {
        storeVersion = version;
    }

    public synchronized String jobStatus(String orderId) {
        JsonObject job = job(orderId);
        return job == null ? null : job.get("status").getAsString();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private synchronized void load() throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject();
        storeVersion = data.get("storeVersion").getAsString();
        received.clear();
        scanned.clear();
        accounts.clear();
        failing.clear();
    }

    // ---- HTTP plumbing ----

    private void context(String path, Handler handler) {
        http.createContext(path, ex -> {
            Reply reply;
            try {
                reply = failure(ex.getRequestURI().getPath());
                if (reply == null) {
                    reply = handler.handle(ex);
                }
            } catch (JsonParseException | IllegalStateException e) {
                reply = json(400, error("Malformed JSON body"));
            } catch (RuntimeException e) {
                reply = json(500, error(String.valueOf(e)));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        });
    }

    private synchronized Reply failure(String path) {
        for (String segment : path.split("/")) {
            if (failing.containsKey(segment)) {
                return json(failing.get(segment), error("Failing " + segment + " on request"));
            }
        }
        return null;
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Reply json(int status, JsonObject body) {
        return new Reply(status, JSON, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A JsonObject from key/value pairs; a value is a JsonElement, a number, a string or null. */
    private static JsonObject obj(Object... pairs) {
        JsonObject out = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            out.add((String) pairs[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
                    : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return out;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray out = new JsonArray();
        for (JsonElement item : items) {
            out.add(item);
        }
        return out;
    }

    private static JsonObject error(String description) {
        return obj("error", obj("code", "BAD_REQUEST_ERROR", "description", description));
    }

    private static JsonObject message(boolean success) {
        return obj("successMessage", success ? "Success" : "Failed");
    }

    /** The string value of a primitive member, or null when it is absent, null or not a primitive. */
    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static JsonObject child(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    // ---- Holiscope API (/api/v5 and /api/v2) ----

    private Reply api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        JsonObject body = readBody(ex);
        JsonObject answer = answer(endpoint, body);
        return answer == null ? json(404, error("Unknown endpoint " + endpoint)) : json(200, answer);
    }

    private synchronized JsonObject answer(String endpoint, JsonObject body) {
        if (KEPT.contains(endpoint)) {
            received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(body.deepCopy());
        }
        String fecode = str(body, "fecode");
        JsonObject user = user(fecode);
        if (LISTED_STATUS.containsKey(endpoint)) {
            return jobs(LISTED_STATUS.get(endpoint), fecode);
        }
        switch (endpoint) {
            case "user_authentication":
                return login(user, str(body, "password"));
            case "user_logout":
            case "user_navigate":
                return message(user != null);
            case "fetch_order_details":
                return orders(user, "forward", "FWD");
            case "fetch_reverse_order":
                return orders(user, "reverse", "RVP");
            case "fetch_reasoncode":
                JsonObject reasons = child(data.getAsJsonObject("reasons"), str(body, "type"));
                return obj("Data", reasons == null ? new JsonObject() : reasons.deepCopy());
            case "reasoncheck":
                return obj("Data", data.get("reasoncheck").deepCopy());
            case "order_status":
                return message(hasOrder(user, str(child(body, "orderdetails"), "awb_no")));
            case "call_log":
                return message(hasOrder(user, str(child(body, "data"), "awb_no")));
            case "list_scandata":
                return scanList(user, scanned.getOrDefault(fecode, Set.of()));
            case "push_scandata":
                return scanPush(user, fecode, str(body, "awbno"));
            case "assembly_dashboard":
                return dashboard(fecode);
            case "assign_assembly_order":
                return message(move(str(body, "order_id"), fecode, "PENDING", "ASSIGNED"));
            case "assembly_order_start":
                return message(move(str(body, "order_id"), fecode, "ASSIGNED", "ONGOING"));
            case "assembly_order_end":
                return message(move(str(body, "order_id"), fecode, "ONGOING", "COMPLETED"));
            default:
                return null;
        }
    }

    private JsonObject user(String fecode) {
        return fecode == null ? null : child(data.getAsJsonObject("users"), fecode);
    }

    private static JsonObject login(JsonObject user, String password) {
        boolean ok = user != null && password != null && password.equals(str(user, "password"));
        return ok ? obj("Authentication", "Success", "role_id", str(user, "role")) : obj("Authentication", "Failed");
    }

    private static JsonArray list(JsonObject user, String key) {
        JsonElement value = user == null ? null : user.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject orders(JsonObject user, String kind, String jobType) {
        JsonArray out = new JsonArray();
        String runsheet = str(user, "runsheet") == null ? "" : str(user, "runsheet");
        for (JsonElement element : list(user, kind)) {
            JsonObject order = element.getAsJsonObject();
            JsonObject jobData = order.getAsJsonObject("jobData").deepCopy();
            if (jobData.has("qcData") && jobData.get("qcData").isJsonArray()) {
                // The app reads qcData with getString and parses it later, so it travels as JSON text.
                jobData.addProperty("qcData", jobData.get("qcData").toString());
            }
            out.add(obj("awbno", order.get("awbno"), "runSheetNo", runsheet, "jobType", jobType, "jobData", jobData));
        }
        return obj("runsheet", runsheet, "Data", out);
    }

    private static boolean hasOrder(JsonObject user, String awb) {
        for (String kind : new String[] {"forward", "reverse"}) {
            for (JsonElement order : list(user, kind)) {
                if (order.getAsJsonObject().get("awbno").getAsString().equals(awb)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- scan lists (delivery-app host) ----

    /** What is still to be scanned: the user's scan list less the AWBs pushed since the last reset. */
    private static JsonObject scanList(JsonObject user, Set<String> done) {
        JsonArray out = new JsonArray();
        for (JsonElement awb : list(user, "scan")) {
            if (!done.contains(awb.getAsString())) {
                out.add(obj("awbno", awb.getAsString()));
            }
        }
        return obj("Status", user != null ? "Success" : "Failed", "Data", out);
    }

    /** An AWB of the user's scan list counts once; a repeat or an unlisted AWB fails. */
    private JsonObject scanPush(JsonObject user, String fecode, String awb) {
        boolean ok = awb != null && list(user, "scan").contains(new JsonPrimitive(awb))
                && scanned.computeIfAbsent(fecode, k -> new HashSet<>()).add(awb);
        return obj("Status", ok ? "Success" : "Failed", "Data", ok ? arr(obj("awbno", awb)) : new JsonArray());
    }

    // ---- assembly jobs ----

    private JsonObject job(String orderId) {
        for (JsonElement element : data.getAsJsonArray("assembly")) {
            if (element.getAsJsonObject().get("order_id").getAsString().equals(orderId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean ownedBy(JsonObject job, String fecode) {
        return fecode != null && fecode.equals(str(job, "fecode"));
    }

    /** Jobs in the given status: every pending job, otherwise only that assembler's jobs. */
    private JsonObject jobs(String status, String fecode) {
        JsonArray out = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("assembly")) {
            JsonObject job = element.getAsJsonObject();
            if (status.equals(str(job, "status")) && (status.equals("PENDING") || ownedBy(job, fecode))) {
                JsonObject item = job.deepCopy();
                item.remove("fecode");
                out.add(item);
            }
        }
        return obj("Data", out);
    }

    private JsonObject dashboard(String fecode) {
        JsonObject row = new JsonObject();
        for (String status : new String[] {"ASSIGNED", "ONGOING", "COMPLETED", "CANCELLED"}) {
            row.addProperty(status, String.valueOf(jobs(status, fecode).getAsJsonArray("Data").size()));
        }
        return obj("Data", arr(row), "PENDING", String.valueOf(jobs("PENDING", fecode).getAsJsonArray("Data").size()));
    }

    /** Moves a job on from one status: a pending job to any known user, any other only for its owner. */
    private boolean move(String orderId, String fecode, String from, String to) {
        JsonObject job = job(orderId);
        boolean allowed = job != null && from.equals(str(job, "status")) && user(fecode) != null
                && (from.equals("PENDING") || ownedBy(job, fecode));
        if (allowed) {
            job.addProperty("status", to);
            job.addProperty("fecode", fecode);
        }
        return allowed;
    }

    // ---- Razorpay stand-in ----

    private Reply razorpay(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any Basic header is taken; Razorpay checks the key id and secret and answers 401 for a
        // wrong pair.
        if (auth == null || !auth.startsWith("Basic ")) {
            return json(401, error("The api key provided is invalid"));
        }
        String rest = ex.getRequestURI().getPath().substring("/v1/virtual_accounts".length());
        if (ex.getRequestMethod().equals("POST") && (rest.isEmpty() || rest.equals("/"))) {
            JsonObject body = readBody(ex);
            if (!(body.get("amount_expected") instanceof JsonPrimitive amount && amount.isNumber())) {
                return json(400, error("The amount expected field is required."));
            }
            return json(200, createAccount(body, amount.getAsLong()));
        }
        synchronized (this) {
            // A GET without an id, which lists accounts at Razorpay, finds no account here and
            // answers 400, as does any longer path such as an id's /close.
            JsonObject account = accounts.get(rest.replaceFirst("^/", ""));
            return account == null ? json(400, error("The id provided does not exist")) : json(200, account.deepCopy());
        }
    }

    private synchronized JsonObject createAccount(JsonObject body, long amount) {
        // Ids count up from va_1 and qr_1 after each reset; Razorpay's are random strings.
        int n = accounts.size() + 1;
        JsonObject receiver = obj("id", "qr_" + n, "entity", "qr_code", "short_url", url() + "/qr/va_" + n + ".png");
        JsonObject account = obj("id", "va_" + n, "entity", "virtual_account", "status", "active",
                "description", body.get("description"), "amount_expected", amount, "amount_paid", 0,
                "notes", body.has("notes") ? body.get("notes").deepCopy() : new JsonObject(),
                "receivers", arr(receiver));
        accounts.put("va_" + n, account);
        return account.deepCopy();
    }

    private Reply qrImage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/qr/".length());
        String id = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        long amount;
        synchronized (this) {
            JsonObject account = accounts.get(id);
            if (account == null) {
                return json(404, error("No QR code " + name));
            }
            amount = account.get("amount_expected").getAsLong();
        }
        String upi = String.format("upi://pay?pa=holiscope.%s@razorpay&pn=Holiscope&tr=%s&am=%d.%02d&cu=INR",
                id, id, amount / 100, amount % 100);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(upi, BarcodeFormat.QR_CODE, 240, 240);
            int size = matrix.getWidth();
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_BINARY);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new Reply(200, "image/png", png.toByteArray());
        } catch (WriterException e) {
            return json(500, error(e.toString()));
        }
    }

    // ---- Google Directions stand-in ----

    private Reply directions(HttpExchange ex) {
        // The key parameter is never read; Google answers REQUEST_DENIED without a valid one.
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        List<String> stops = new ArrayList<>(List.of(query.getOrDefault("waypoints", "").split("\\|")));
        // Stops are always reordered, with or without optimize:true; Google keeps the given order
        // unless the waypoints begin with optimize:true.
        stops.removeIf(part -> part.isEmpty() || part.startsWith("optimize:"));
        return json(200, route(latLng(query.get("origin")), latLng(query.get("destination")), stops));
    }

    /**
     * Only lat,lng text parses; an address or place ID, which Google would resolve, gives null and
     * so a NOT_FOUND answer.
     */
    private static double[] latLng(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            return parts.length != 2 ? null
                    : new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private synchronized JsonObject route(double[] origin, double[] destination, List<String> stops) {
        List<double[]> points = new ArrayList<>();
        JsonObject places = data.getAsJsonObject("places");
        for (String stop : stops) {
            // A waypoint is only a name in the data file's places; a lat,lng waypoint, which
            // Google accepts, is NOT_FOUND unless it is listed under that exact text.
            JsonArray place = places.has(stop) ? places.getAsJsonArray(stop) : null;
            points.add(place == null ? null : new double[] {place.get(0).getAsDouble(), place.get(1).getAsDouble()});
        }
        if (origin == null || destination == null || points.contains(null)) {
            return obj("status", "NOT_FOUND", "routes", new JsonArray());
        }
        // Nearest-next from the origin: each hop goes to the closest waypoint not yet visited.
        JsonArray order = new JsonArray();
        JsonArray legs = new JsonArray();
        boolean[] visited = new boolean[points.size()];
        double[] here = origin;
        // Distances are great-circle, not by road, and the order is greedy, so it can differ from
        // the order Google's optimization returns.
        for (int hop = 0; hop <= points.size(); hop++) {
            int next = -1;
            for (int i = 0; i < points.size(); i++) {
                if (!visited[i] && (next < 0 || distance(here, points.get(i)) < distance(here, points.get(next)))) {
                    next = i;
                }
            }
            double[] to = next < 0 ? destination : points.get(next);
            if (next >= 0) {
                visited[next] = true;
                order.add(next);
            }
            // Each leg has one step, a straight segment between its ends; Google's legs follow
            // roads through many steps and carry distance, duration and addresses.
            legs.add(obj("steps", arr(obj("polyline", obj("points", encodePolyline(here, to))))));
            here = to;
        }
        // No overview_polyline, bounds or summary, which Google's routes carry.
        return obj("status", "OK", "routes", arr(obj("waypoint_order", order, "legs", legs)));
    }

    /** Great-circle distance in kilometres. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline: 1e5 precision, deltas, zig-zag sign, 5-bit chunks plus 63. */
    private static String encodePolyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(out, lat - lastLat);
            encodeValue(out, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ---- store page ----

    private synchronized String storePage() {
        String version = storeVersion.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String[][] rows = {{"Updated", "May 20, 2024"}, {"Size", "8.4M"}, {"Installs", "1,000+"},
                {"Current Version", version}, {"Requires Android", "4.1 and up"}};
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<title>Holiscope</title></head><body>\n");
        for (String[] row : rows) {
            // Each value is a span.htlgb inside a div.htlgb, so the version is class element 6.
            html.append("<div class=\"hAyfc\"><div class=\"BgcNfc\">").append(row[0])
                    .append("</div><div class=\"htlgb\"><span class=\"htlgb\">").append(row[1])
                    .append("</span></div></div>\n");
        }
        return html.append("</body></html>\n").toString();
    }
}
