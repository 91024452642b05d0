// Stand-in for the app's two HTTP APIs and Google's image API, on this machine (see the class comment).
package server;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.lanvazo.PlaygroundUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's two HTTP APIs and Google's image API: the JSON API under /v3/, the older
 * form-encoded API under /, and the static map / street view images under /maps/api/, all served
 * on 127.0.0.1 from data held in memory (seeded from /server/seed.json). The key is
 * PlaygroundUtils.getSHA256Hash() and tokens are those the sign-in stand-in
 * (GoogleAuthUtil.accountForToken) knows. Uploaded images are served back at /images/N.jpg.
 */
public class StandInServer {
    private static final Gson GSON = new Gson();
    private static final Pattern USER_PATH = Pattern.compile("user/(\\d+)(?:/(attribute|visit|favorite)(?:/(\\d+))?)?");
    private static final String[][] ROW_FIELDS = {{"name", "Name"}, {"playground_id", "PlaygroundId"},
            {"latitude", "Latitude"}, {"longitude", "Longitude"}, {"address", "Address"},
            {"formatted_address", "FormattedAddress"}, {"parking_info", "ParkingInfo"},
            {"special_notes", "SpecialNotes"}, {"park_provider", "ParkProvider"},
            {"name_status", "NameStatus"}, {"flagged", "Flagged"}, {"slug", "Slug"}};

    private static class User {
        int id;
        String email;
        String created;
        JsonArray attributes = new JsonArray();
        Set<Integer> favorites = new LinkedHashSet<>();
        List<JsonObject> visits = new ArrayList<>();
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final TreeMap<Integer, JsonObject> playgrounds = new TreeMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();
    private int nextPlayground, nextUser, nextImage, nextLink;

    private StandInServer(HttpServer http) {
        this.http = http;
        reset();
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static StandInServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        try {
            return new StandInServer(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Back to the seed: seeded playgrounds only, no users, visits, favorites or images. */
    public synchronized void reset() {
        playgrounds.clear();
        users.clear();
        images.clear();
        nextUser = 1;
        nextImage = 1;
        nextLink = 100;
        for (JsonElement p : JsonParser.parseString(new String(seed(), StandardCharsets.UTF_8)).getAsJsonArray()) {
            playgrounds.put(p.getAsJsonObject().get("PlaygroundId").getAsInt(), p.getAsJsonObject());
        }
        nextPlayground = playgrounds.isEmpty() ? 1 : playgrounds.lastKey() + 1;
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    private static byte[] seed() {
        InputStream resource = StandInServer.class.getResourceAsStream("/server/seed.json");
        try (InputStream in = resource != null ? resource : new FileInputStream("stubs/server/seed.json")) {
            return read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (IllegalArgumentException | IllegalStateException | JsonParseException e) {
            reply = message(400, "Bad request: " + e.getMessage());
        } catch (Exception e) {
            reply = message(500, String.valueOf(e));
        }
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            ex.sendResponseHeaders(reply.code, -1);
        } else if (reply.code == 204 || reply.body.length == 0) {
            ex.sendResponseHeaders(reply.code, -1);
        } else {
            ex.sendResponseHeaders(reply.code, reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Map<String, String> params = form(ex.getRequestURI().getRawQuery(), new HashMap<String, String>());
        Headers headers = ex.getRequestHeaders();
        // Image requests are served without any key check here, while Google's Static Maps and
        // Street View APIs require an API key.
        if (path.startsWith("maps/api/")) return maps(path.substring(9), params);
        if (path.startsWith("images/") && "GET".equals(method)) {
            byte[] image = images.get(Integer.parseInt(path.replaceAll("^images/|\\.jpg$", "")));
            return image == null ? message(404, "No such image") : new Reply(200, "image/jpeg", image);
        }
        boolean v3 = path.startsWith("v3/") || path.equals("v3");
        if (!PlaygroundUtils.getSHA256Hash().equals(headers.getFirst(v3 ? "X-API-KEY" : "key"))) {
            return message(403, "Invalid API key");
        }
        byte[] body = read(ex.getRequestBody());
        if (v3) {
            String auth = headers.getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            return jsonApi(method, path.substring(2).replaceAll("^/+", ""), params, body, token);
        }
        String type = headers.getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            return upload(params, headers.getFirst("TOKEN"), body, type);
        }
        form(new String(body, StandardCharsets.UTF_8), params);
        return olderApi(path, params, headers.getFirst("TOKEN"));
    }

    // The JSON API (/v3/)

    private Reply jsonApi(String method, String path, Map<String, String> params, byte[] body, String token) {
        if (path.equals("playground/search") && "GET".equals(method)) return search(params);
        String email = token == null ? null : GoogleAuthUtil.accountForToken(token);
        if (email == null) return message(401, "Invalid or expired token");
        User user = users.get(email);
        if (user == null) return message(401, "Unknown user, please sign in again");
        if (path.equals("user") && "GET".equals(method)) return json(200, profile(user));
        Matcher m = USER_PATH.matcher(path);
        if (!m.matches()) return message(404, "Not found: " + path);
        if (Integer.parseInt(m.group(1)) != user.id) return message(401, "The token does not belong to user " + m.group(1));
        String what = method + " " + (m.group(2) == null ? "" : m.group(2)) + (m.group(3) == null ? "" : "/");
        switch (what) {
            case "DELETE ":
                users.remove(email);
                return new Reply(204, null, new byte[0]);
            case "POST attribute": {
                JsonObject attribute = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                String name = str(attribute, "name");
                if (name == null || name.isEmpty()) return message(400, "An attribute needs a name");
                for (int i = user.attributes.size() - 1; i >= 0; i--) {
                    if (name.equals(str(user.attributes.get(i).getAsJsonObject(), "name"))) user.attributes.remove(i);
                }
                user.attributes.add(attribute);
                return json(201, profile(user));
            }
            case "GET visit":
                return user.visits.isEmpty() ? new Reply(204, null, new byte[0]) : json(200, GSON.toJsonTree(user.visits));
            case "POST visit": {
                JsonObject visit = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                visit.addProperty("created", now("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                user.visits.add(visit);
                return json(201, visit);
            }
            case "GET favorite": {
                JsonArray rows = new JsonArray();
                for (JsonObject p : favorites(user)) rows.add(row(p, 0));
                return rows.size() == 0 ? new Reply(204, null, new byte[0]) : json(200, rows);
            }
            case "DELETE favorite/":
                return user.favorites.remove(Integer.valueOf(m.group(3)))
                        ? new Reply(204, null, new byte[0]) : message(404, "Not a favorite: " + m.group(3));
            default:
                return message(405, "Not supported: " + method + " " + path);
        }
    }

    private Reply search(Map<String, String> params) {
        String[] names = {"min_latitude", "max_latitude", "min_longitude", "max_longitude"};
        double[] box = new double[4];
        for (int i = 0; i < 4; i++) {
            try {
                box[i] = Double.parseDouble(params.get(names[i]));
            } catch (NullPointerException | NumberFormatException e) {
                return message(400, names[i] + " must be a number");
            }
        }
        String name = params.containsKey("name") ? params.get("name").toLowerCase() : "";
        String attributes = params.containsKey("attributes") ? params.get("attributes").trim() : "";
        JsonArray rows = new JsonArray();
        for (JsonObject p : playgrounds.values()) {
            double lat = num(p, "Latitude"), lng = num(p, "Longitude");
            if (num(p, "Flagged") == 1 || lat < box[0] || lat > box[1] || lng < box[2] || lng > box[3]) continue;
            String pgName = str(p, "Name");
            if (!name.isEmpty() && (pgName == null || !pgName.toLowerCase().contains(name))) continue;
            int match = 0;
            if (!attributes.isEmpty()) {
                for (String a : attributes.split(",")) {
                    if (attributeValue(p, a.trim()) == 1) match++;
                }
                if (match == 0) continue;
            }
            rows.add(row(p, match));
        }
        return rows.size() == 0 ? new Reply(204, null, new byte[0]) : json(200, rows);
    }

    // The older API (form-encoded, replies in the {"data": ...} envelope)

    private Reply olderApi(String path, Map<String, String> params, String token) {
        String email = token == null ? null : GoogleAuthUtil.accountForToken(token);
        if (path.equals("playground") && !params.containsKey("json")) {
            JsonObject p = null;
            if (params.containsKey("slug")) {
                for (JsonObject q : playgrounds.values()) if (params.get("slug").equals(str(q, "Slug"))) p = q;
            } else {
                p = playgrounds.get(Integer.parseInt(String.valueOf(params.get("playground_id"))));
            }
            return p == null ? message(404, "No such playground") : data(200, p);
        }
        if (!path.equals("user") && !path.equals("playground") && !path.equals("favorite")) {
            return message(404, "Not found: " + path);
        }
        if (email == null) return message(401, "Invalid or expired token");
        if (path.equals("playground")) return save(params.get("playground_id"), params.get("json"), email);
        User user = users.get(email);
        if (path.equals("user")) {
            if (user == null) {
                user = new User();
                user.id = nextUser++;
                user.email = email;
                user.created = now("yyyy-MM-dd HH:mm:ss");
                users.put(email, user);
            }
            JsonObject session = new JsonObject();
            session.addProperty("UserId", String.valueOf(user.id));
            session.addProperty("Token", token);
            session.addProperty("Email", email);
            session.addProperty("UserStatus", "active");
            JsonArray privileges = new JsonArray();
            for (JsonElement a : user.attributes) {
                if (num(a.getAsJsonObject(), "type") != 0) continue;
                JsonObject privilege = new JsonObject();
                privilege.addProperty("PrivilegeId", privileges.size() + 1);
                privilege.addProperty("Name", str(a.getAsJsonObject(), "name"));
                privilege.addProperty("Type", "PERMISSION");
                privileges.add(privilege);
            }
            session.add("Privileges", privileges);
            return data(200, session);
        }
        if (user == null) return message(401, "Unknown user, please sign in again");
        if (params.containsKey("playground_id")) {
            Integer id = Integer.valueOf(params.get("playground_id"));
            if (!playgrounds.containsKey(id)) return message(404, "No such playground");
            if (!"1".equals(params.get("remove"))) {
                user.favorites.add(id);
                return data(201, GSON.toJsonTree(favorites(user)));
            }
            user.favorites.remove(id);
        }
        List<JsonObject> favorites = favorites(user);
        return favorites.isEmpty() ? new Reply(204, null, new byte[0]) : data(200, GSON.toJsonTree(favorites));
    }

    private Reply save(String idParam, String json, String email) {
        JsonObject p = JsonParser.parseString(json).getAsJsonObject();
        JsonObject old = null;
        int id;
        if ("new".equals(idParam)) {
            id = nextPlayground++;
        } else {
            id = Integer.parseInt(String.valueOf(idParam));
            old = playgrounds.get(id);
            if (old == null) return message(404, "No such playground");
        }
        String name = str(p, "Name");
        String slug = old != null && str(old, "Slug") != null ? str(old, "Slug")
                : (name == null ? "playground" : name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "")) + "-" + id;
        p.addProperty("PlaygroundId", id);
        p.addProperty("Slug", slug);
        p.add("images", old != null && old.has("images") ? old.get("images") : new JsonArray());
        JsonArray links = new JsonArray();
        if (p.get("links") != null && p.get("links").isJsonArray()) {
            for (JsonElement e : p.getAsJsonArray("links")) {
                JsonObject link = e.getAsJsonObject();
                if ("DELETED".equalsIgnoreCase(str(link, "Status"))) continue;
                if (str(link, "LinkId") == null || str(link, "LinkId").isEmpty()) link.addProperty("LinkId", String.valueOf(nextLink++));
                links.add(link);
            }
        }
        p.add("links", links);
        if (p.get("attributes") == null || !p.get("attributes").isJsonArray()) p.add("attributes", new JsonArray());
        p.addProperty("VersionCreatedBy", email);
        p.addProperty("VersionCreatedAt", now("yyyy-MM-dd HH:mm:ss"));
        playgrounds.put(id, p);
        return data(old == null ? 201 : 200, p);
    }

    private Reply upload(Map<String, String> params, String token, byte[] body, String type) {
        if (token == null || GoogleAuthUtil.accountForToken(token) == null) return message(401, "Invalid or expired token");
        JsonObject p = playgrounds.get(Integer.parseInt(String.valueOf(params.get("playground_id"))));
        if (p == null) return message(404, "No such playground");
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps every byte to one char and back, so the JPEG bytes survive the split.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start < 0 || !part.substring(0, start).contains("name=\"image\"")) continue;
            String bytes = part.substring(start + 4);
            while (bytes.endsWith("\r\n")) bytes = bytes.substring(0, bytes.length() - 2);
            if (bytes.isEmpty()) break;
            int n = nextImage++;
            images.put(n, bytes.getBytes(StandardCharsets.ISO_8859_1));
            JsonObject image = new JsonObject();
            String url = baseUrl() + "images/" + n + ".jpg";
            image.addProperty("UrlSmall", url);
            image.addProperty("UrlMedium", url);
            image.addProperty("Url", url);
            if (p.get("images") == null || !p.get("images").isJsonArray()) p.add("images", new JsonArray());
            p.getAsJsonArray("images").add(image);
            return data(201, p);
        }
        return message(400, "No image part");
    }

    // Google's image API: a plain one-colour static map; street view imagery only near a held playground

    private Reply maps(String path, Map<String, String> params) throws IOException {
        boolean streetView = path.startsWith("streetview");
        if (!streetView && !path.startsWith("staticmap")) return message(404, "Not found: " + path);
        String[] size = String.valueOf(params.get("size")).split("x");
        if (size.length != 2) return message(400, "size must be WIDTHxHEIGHT");
        int w = Integer.parseInt(size[0].trim()), h = Integer.parseInt(size[1].trim());
        // Sizes up to 2048 pixels a side are accepted here, while Google's image APIs cap a
        // request at 640 by 640.
        if (w < 1 || h < 1 || w > 2048 || h > 2048) return message(400, "size out of range");
        // Center, zoom, markers and every other map parameter are ignored here, while Google's
        // Static Maps API draws the area they describe.
        if (!streetView) return new Reply(200, "image/png", png(w, h, 0xB5D99C));
        String[] at = String.valueOf(params.get("location")).split(",");
        if (at.length != 2) return message(400, "location must be LAT,LNG");
        double lat = Double.parseDouble(at[0].trim()), lng = Double.parseDouble(at[1].trim());
        for (JsonObject p : playgrounds.values()) {
            // Nearness here is a straight-line distance of 0.001 degrees over latitude and
            // longitude, about 111 m north-south at any latitude. Google's Street View API instead
            // reads a radius parameter in metres, with a default of 50.
            if (Math.hypot(num(p, "Latitude") - lat, num(p, "Longitude") - lng) <= 0.001) {
                return new Reply(200, "image/png", imagery(w, h, lat, lng));
            }
        }
        return new Reply(200, "image/png", png(64, 48, 0x9E9E9E));
    }

    private static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return write(image);
    }

    /** Street view imagery: pixels that vary, derived from the location. */
    private static byte[] imagery(int w, int h, double lat, double lng) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The pixels are noise seeded by the location, so the same point gives the same image each
        // time. Heading, pitch and fov are not read, while in Google's Street View API they set
        // the view.
        Random random = new Random(Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lng));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) image.setRGB(x, y, random.nextInt(0x1000000));
        }
        return write(image);
    }

    private static byte[] write(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // Helpers

    private JsonObject profile(User user) {
        JsonObject profile = new JsonObject();
        profile.addProperty("user_id", String.valueOf(user.id));
        profile.addProperty("user_type", "member");
        profile.addProperty("user_status", "active");
        profile.addProperty("created", user.created);
        profile.addProperty("email", user.email);
        profile.add("attributes", user.attributes);
        return profile;
    }

    private List<JsonObject> favorites(User user) {
        List<JsonObject> list = new ArrayList<>();
        for (Integer id : user.favorites) if (playgrounds.containsKey(id)) list.add(playgrounds.get(id));
        return list;
    }

    /** A PlaygroundRecord row (snake_case) with the mean visit rating. */
    private JsonObject row(JsonObject p, int match) {
        JsonObject row = new JsonObject();
        for (String[] f : ROW_FIELDS) if (p.has(f[1]) && !p.get(f[1]).isJsonNull()) row.add(f[0], p.get(f[1]));
        double sum = 0;
        int count = 0;
        for (User u : users.values()) {
            for (JsonObject v : u.visits) {
                if (num(v, "playground_id") == num(p, "PlaygroundId")) {
                    sum += num(v, "rating");
                    count++;
                }
            }
        }
        row.addProperty("rating", count == 0 ? 0 : sum / count);
        row.addProperty("match", match);
        return row;
    }

    private static double attributeValue(JsonObject p, String name) {
        if (p.get("attributes") == null || !p.get("attributes").isJsonArray()) return 0;
        for (JsonElement a : p.getAsJsonArray("attributes")) {
            if (name.equalsIgnoreCase(str(a.getAsJsonObject(), "Attribute"))) return num(a.getAsJsonObject(), "AttValue");
        }
        return 0;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static String now(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, String> form(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null) return into;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return into;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Reply json(int code, JsonElement body) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply data(int code, JsonElement body) {
        JsonObject envelope = new JsonObject();
        envelope.add("data", body);
        return json(code, envelope);
    }

    private static Reply message(int code, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return json(code, message);
    }
}
