// Stand-in for the Microsoft Graph API's OneDrive calls (graph.microsoft.com can't be reached from
// here), on items kept in memory: an item by path under the root, a folder made under the root,
// the children of a folder, an item's content, a simple upload and an upload session.
// Authorization is not checked beyond a bearer token being sent.
// Run: java -cp <classpath> standin.GraphStandIn [port]
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphStandIn extends StandInServer {
    public static final int DEFAULT_PORT = 8703;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private static class Item {
        String id;
        String name;
        String parent;
        boolean folder;
        byte[] bytes = new byte[0];
        String modified;
    }

    private static class Session {
        String parent;
        String name;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private final Map<String, Item> items = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** The names of the items held. */
    public java.util.List<String> names() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Item item : items.values()) {
            names.add(item.name);
        }
        return names;
    }

    public static void main(String[] args) throws Exception {
        GraphStandIn graph = new GraphStandIn();
        graph.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Microsoft Graph stand-in on http://127.0.0.1:" + graph.port + "/v1.0/");
    }

    private static final Pattern BY_PATH = Pattern.compile("^/v1\\.0/me/drive/root:/([^:]+)$");
    private static final Pattern CHILDREN = Pattern.compile("^/v1\\.0/me/drive/(?:items/([^/:]+)|root)/children$");
    private static final Pattern CONTENT = Pattern.compile("^/v1\\.0/me/drive/items/([^/:]+)/content$");
    private static final Pattern PUT_CONTENT = Pattern.compile("^/v1\\.0/me/drive/items/([^/:]+):/([^:]+):/content$");
    private static final Pattern SESSION = Pattern.compile("^/v1\\.0/me/drive/items/([^/:]+):/([^:]+):/createUploadSession$");
    private static final Pattern UPLOAD = Pattern.compile("^/upload/([^/]+)$");
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    @Override
    protected void handle(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException {
        Matcher m;
        if ((m = UPLOAD.matcher(path)).matches() && method.equals("PUT")) {
            chunk(ex, m.group(1));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            error(ex, 401, "InvalidAuthenticationToken", "Access token is empty.");
            return;
        }
        if ((m = BY_PATH.matcher(path)).matches() && method.equals("GET")) {
            // Only one level is looked up: a path such as a/b is taken as a single name under the
            // root, where Graph follows nested paths.
            Item item = child("root", m.group(1));
            if (item == null) {
                error(ex, 404, "itemNotFound", "The resource could not be found.");
            } else {
                sendJson(ex, 200, json(item));
            }
        } else if ((m = CHILDREN.matcher(path)).matches()) {
            String parent = m.group(1) == null ? "root" : m.group(1);
            if (method.equals("POST")) {
                JsonObject body = jsonBody(ex);
                String name = body.get("name").getAsString();
                if (child(parent, name) != null) {
                    error(ex, 409, "nameAlreadyExists", "The specified item name already exists.");
                    return;
                }
                Item item = put(parent, name, body.has("folder"), new byte[0]);
                sendJson(ex, 201, json(item));
            } else {
                // An unknown parent id gives an empty list rather than Graph's 404, and no
                // @odata.nextLink paging is ever sent.
                JsonArray value = new JsonArray();
                for (Item item : items.values()) {
                    if (parent.equals(item.parent)) {
                        value.add(json(item));
                    }
                }
                JsonObject answer = new JsonObject();
                answer.add("value", value);
                sendJson(ex, 200, answer);
            }
        } else if ((m = CONTENT.matcher(path)).matches() && method.equals("GET")) {
            Item item = items.get(m.group(1));
            if (item == null) {
                error(ex, 404, "itemNotFound", "The resource could not be found.");
            } else {
                // The bytes come straight back with 200, where Graph answers with a 302 redirect
                // to a download URL.
                send(ex, 200, "application/octet-stream", item.bytes);
            }
        } else if ((m = PUT_CONTENT.matcher(path)).matches() && method.equals("PUT")) {
            // The parent id is not checked, so an item can be made under a folder that does not
            // exist, which Graph refuses with a 404.
            Item item = put(m.group(1), m.group(2), false, body(ex));
            sendJson(ex, 201, json(item));
        } else if ((m = SESSION.matcher(path)).matches() && method.equals("POST")) {
            body(ex);
            Session session = new Session();
            session.parent = m.group(1);
            session.name = m.group(2);
            String id = UUID.randomUUID().toString();
            sessions.put(id, session);
            JsonObject answer = new JsonObject();
            answer.addProperty("uploadUrl", "http://127.0.0.1:" + port + "/upload/" + id);
            answer.addProperty("expirationDateTime", TIME.format(Instant.now().plusSeconds(3600)));
            sendJson(ex, 200, answer);
        } else {
            error(ex, 400, "invalidRequest", "No such call: " + method + " " + path);
        }
    }

    private void chunk(HttpExchange ex, String id) throws IOException {
        Session session = sessions.get(id);
        if (session == null) {
            error(ex, 404, "itemNotFound", "The upload session could not be found.");
            return;
        }
        // Chunks are appended as they arrive, and the range start is not checked against the bytes
        // already received.
        session.received.write(body(ex));
        Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (!m.matches()) {
            error(ex, 400, "invalidRange", "Content-Range is missing.");
            return;
        }
        long end = Long.parseLong(m.group(2));
        long total = Long.parseLong(m.group(3));
        if (end + 1 < total) {
            JsonObject answer = new JsonObject();
            JsonArray next = new JsonArray();
            next.add((end + 1) + "-");
            answer.add("nextExpectedRanges", next);
            sendJson(ex, 202, answer);
            return;
        }
        sessions.remove(id);
        sendJson(ex, 201, json(put(session.parent, session.name, false, session.received.toByteArray())));
    }

    private Item child(String parent, String name) {
        for (Item item : items.values()) {
            if (parent.equals(item.parent) && name.equalsIgnoreCase(item.name)) {
                return item;
            }
        }
        return null;
    }

    /** Creates the item, or replaces the content of the one with that name. */
    private Item put(String parent, String name, boolean folder, byte[] bytes) {
        Item item = child(parent, name);
        if (item == null) {
            item = new Item();
            item.id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            item.name = name;
            item.parent = parent;
            item.folder = folder;
            items.put(item.id, item);
        }
        item.bytes = bytes;
        item.modified = TIME.format(Instant.now());
        return item;
    }

    private static JsonObject json(Item item) {
        JsonObject o = new JsonObject();
        // Only these few properties are given; fields that Graph returns, such as parentReference
        // and eTag, are left out.
        o.addProperty("id", item.id);
        o.addProperty("name", item.name);
        o.addProperty("size", item.bytes.length);
        o.addProperty("lastModifiedDateTime", item.modified);
        if (item.folder) {
            o.add("folder", new JsonObject());
        } else {
            o.add("file", new JsonObject());
        }
        return o;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        sendJson(ex, status, answer);
    }
}
