// Stand-in for the Google Drive v3 REST API (googleapis.com can't be reached from here): the calls
// the app's Drive client makes, on files kept in memory. Files list (q: name=, mimeType=,
// '<id>' in parents; spaces drive/appDataFolder), create (metadata only, or resumable upload),
// update through a resumable upload, get with alt=media, export (the stored bytes), delete.
// Authorization is not checked. Run: java -cp <classpath> standin.DriveStandIn [port] [file.csv...]
// (each CSV is held as a Google Sheet named after the file, which export gives back as CSV).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveStandIn extends StandInServer {
    public static final int DEFAULT_PORT = 8701;
    public static final String SHEET = "application/vnd.google-apps.spreadsheet";

    /** A file: its metadata as Drive gives it, and its bytes. */
    public static class Item {
        public final JsonObject meta = new JsonObject();
        public byte[] bytes = new byte[0];
    }

    private static class Upload {
        final String fileId;
        final JsonObject meta;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Upload(String fileId, JsonObject meta) {
            this.fileId = fileId;
            this.meta = meta;
        }
    }

    public final Map<String, Item> files = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        DriveStandIn drive = new DriveStandIn();
        for (int i = 1; i < args.length; i++) {
            Path csv = Path.of(args[i]);
            String name = csv.getFileName().toString().replaceFirst("\\.csv$", "");
            Item sheet = drive.put(name, SHEET, "root", Files.readAllBytes(csv));
            System.out.println("Sheet " + name + " id=" + sheet.meta.get("id").getAsString());
        }
        drive.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Drive stand-in on http://127.0.0.1:" + drive.port + "/");
    }

    /** Adds a file under parent, as one made in Drive's own pages. */
    public Item put(String name, String mimeType, String parent, byte[] bytes) {
        JsonObject meta = new JsonObject();
        meta.addProperty("name", name);
        meta.addProperty("mimeType", mimeType);
        JsonArray parents = new JsonArray();
        parents.add(parent);
        meta.add("parents", parents);
        Item item = create(meta);
        item.bytes = bytes;
        return item;
    }

    private Item create(JsonObject meta) {
        Item item = new Item();
        for (Map.Entry<String, JsonElement> e : meta.entrySet()) {
            item.meta.add(e.getKey(), e.getValue());
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        item.meta.addProperty("id", id);
        item.meta.addProperty("kind", "drive#file");
        if (!item.meta.has("mimeType")) {
            item.meta.addProperty("mimeType", "application/octet-stream");
        }
        if (!item.meta.has("parents")) {
            JsonArray parents = new JsonArray();
            parents.add("root");
            item.meta.add("parents", parents);
        }
        if (!item.meta.has("modifiedTime")) {
            item.meta.addProperty("modifiedTime", Instant.now().toString());
        }
        // Trashed is always false and nothing ever changes it: delete removes the file at once
        // with no trash, and deleting a folder leaves its children in the map, where Drive would
        // delete them too.
        item.meta.addProperty("trashed", false);
        files.put(id, item);
        return item;
    }

    private static void merge(Item item, JsonObject meta) {
        for (Map.Entry<String, JsonElement> e : meta.entrySet()) {
            if (e.getKey().equals("appProperties") && item.meta.has("appProperties")) {
                JsonObject props = item.meta.getAsJsonObject("appProperties");
                // A null value is stored here as a JSON null, whereas Drive removes an
                // appProperties key that is set to null.
                for (Map.Entry<String, JsonElement> p : e.getValue().getAsJsonObject().entrySet()) {
                    props.add(p.getKey(), p.getValue());
                }
            } else {
                item.meta.add(e.getKey(), e.getValue());
            }
        }
        item.meta.addProperty("modifiedTime", Instant.now().toString());
    }

    private static final Pattern FILE = Pattern.compile("^(?:/download)?/drive/v3/files/([^/]+)(/export)?$");
    private static final Pattern UPDATE = Pattern.compile("^/upload/drive/v3/files/([^/]+)$");

    @Override
    protected void handle(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException {
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        Matcher m;
        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(ex, q);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            // The whole stored metadata is sent back whatever the fields parameter asks for, where
            // Drive by default gives only a few fields.
            sendJson(ex, 200, create(jsonBody(ex)).meta);
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
            startUpload(ex, null, jsonBody(ex));
        } else if ((m = UPDATE.matcher(path)).matches() && method.equals("PATCH")) {
            if (!files.containsKey(m.group(1))) {
                notFound(ex, m.group(1));
                return;
            }
            startUpload(ex, m.group(1), jsonBody(ex));
        } else if (path.startsWith("/upload/drive/v3/files") && method.equals("PUT") && q.containsKey("upload_id")) {
            chunk(ex, q.get("upload_id"));
        } else if ((m = FILE.matcher(path)).matches()
                && (method.equals("DELETE") || m.group(2) != null || "media".equals(q.get("alt")))) {
            Item item = files.get(m.group(1));
            if (item == null) {
                notFound(ex, m.group(1));
            } else if (method.equals("DELETE")) {
                files.remove(m.group(1));
                send(ex, 204, null, null);
            } else if (m.group(2) != null && !item.meta.get("mimeType").getAsString().startsWith("application/vnd.google-apps")) {
                error(ex, 403, "fileNotExportable", "Export only supports Docs Editors files.");
            } else {
                // Export sends the stored bytes unchanged, labelled with the requested mimeType,
                // where Drive converts the document to that format.
                send(ex, 200, m.group(2) != null ? q.get("mimeType") : item.meta.get("mimeType").getAsString(), item.bytes);
            }
        } else {
            error(ex, 404, "notFound", "No such call: " + method + " " + path);
        }
    }

    private void list(HttpExchange ex, Map<String, String> q) throws IOException {
        boolean appData = "appDataFolder".equals(q.get("spaces"));
        List<Clause> clauses = Clause.parse(q.get("q"));
        JsonArray found = new JsonArray();
        for (Item item : files.values()) {
            // Parents are kept as sent, so aliases such as root and appDataFolder stay in the
            // list, where Drive gives real folder ids.
            boolean inAppData = parents(item).contains("appDataFolder");
            if (inAppData != appData) {
                continue;
            }
            boolean all = true;
            for (Clause c : clauses) {
                all &= c.matches(item);
            }
            if (all) {
                found.add(item.meta);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("kind", "drive#fileList");
        answer.add("files", found);
        // All matches come in one answer: no nextPageToken is given and pageSize is ignored.
        sendJson(ex, 200, answer);
    }

    static List<String> parents(Item item) {
        List<String> list = new ArrayList<>();
        if (item.meta.has("parents")) {
            for (JsonElement p : item.meta.getAsJsonArray("parents")) {
                list.add(p.getAsString());
            }
        }
        return list;
    }

    /** One term of a files.list query: field='value' or 'id' in parents. */
    private static class Clause {
        private static final Pattern EQUALS = Pattern.compile("^(\\w+)\\s*=\\s*'([^']*)'$");
        private static final Pattern IN_PARENTS = Pattern.compile("^'([^']*)'\\s+in\\s+parents$");
        final String field;
        final String value;

        Clause(String field, String value) {
            this.field = field;
            this.value = value;
        }

        static List<Clause> parse(String q) {
            List<Clause> list = new ArrayList<>();
            if (q == null || q.trim().isEmpty()) {
                return list;
            }
            for (String term : q.split("\\s+and\\s+")) {
                term = term.trim();
                Matcher m = EQUALS.matcher(term);
                if (m.matches()) {
                    list.add(new Clause(m.group(1), m.group(2)));
                    continue;
                }
                m = IN_PARENTS.matcher(term);
                if (m.matches()) {
                    list.add(new Clause(null, m.group(1)));
                    continue;
                }
                // Drive answers an unsupported query term with a 400 error, whereas here the
                // exception propagates out of handle.
                throw new IllegalArgumentException("Unsupported query term: " + term);
            }
            return list;
        }

        boolean matches(Item item) {
            if (field == null) {
                return parents(item).contains(value);
            }
            return item.meta.has(field) && value.equals(item.meta.get(field).getAsString());
        }
    }

    private void startUpload(HttpExchange ex, String fileId, JsonObject meta) throws IOException {
        String id = UUID.randomUUID().toString();
        uploads.put(id, new Upload(fileId, meta));
        String path = ex.getRequestURI().getPath();
        ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + port + path + "?uploadType=resumable&upload_id=" + id);
        send(ex, 200, null, null);
    }

    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");

    private void chunk(HttpExchange ex, String uploadId) throws IOException {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            error(ex, 404, "notFound", "No such upload");
            return;
        }
        byte[] bytes = body(ex);
        upload.received.write(bytes);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        // Chunks are appended as they arrive, and the start offset in Content-Range is not checked
        // against the bytes already held.
        if (m != null && m.matches() && !m.group(3).equals("*") && Long.parseLong(m.group(2)) + 1 < Long.parseLong(m.group(3))) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + m.group(2));
            send(ex, 308, null, null);
            return;
        }
        uploads.remove(uploadId);
        Item item;
        if (upload.fileId == null) {
            item = create(upload.meta);
        } else {
            item = files.get(upload.fileId);
            merge(item, upload.meta);
        }
        item.bytes = upload.received.toByteArray();
        sendJson(ex, 200, item.meta);
    }

    private static void notFound(HttpExchange ex, String id) throws IOException {
        error(ex, 404, "notFound", "File not found: " + id + ".");
    }

    private static void error(HttpExchange ex, int status, String reason, String message) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        error.add("errors", errors);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        sendJson(ex, status, body);
    }
}
