// Stand-in for the Dropbox API v2 (api/content/www.dropbox.com can't be reached from here): the
// calls the app's Dropbox SDK client makes, on files kept in memory. OAuth code flow (the
// authorize page shows a code; /oauth2/token gives an access token for it), files/upload,
// files/download. Run: java -cp <classpath> standin.DropboxStandIn [port]
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DropboxStandIn extends StandInServer {
    public static final int DEFAULT_PORT = 8702;

    private static class Entry {
        String pathDisplay;
        byte[] bytes;
        String id;
        String rev;
        String modified;
    }

    private final Map<String, Entry> files = new ConcurrentHashMap<>();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        DropboxStandIn dropbox = new DropboxStandIn();
        dropbox.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Dropbox stand-in on 127.0.0.1:" + dropbox.port);
    }

    @Override
    protected void handle(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/oauth2/authorize": {
                // The page shows the code at once, with no sign-in or consent step, and client_id
                // and redirect_uri are not read.
                String code = UUID.randomUUID().toString().substring(0, 8);
                codes.add(code);
                String page = "<html><body><p>Enter this code in the app:</p><code id=\"code\">" + code + "</code></body></html>";
                send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "/oauth2/token": {
                Map<String, String> form = form(new String(body(ex), StandardCharsets.UTF_8));
                // A code stays valid until it is used, with no expiry, and the client credentials
                // in the form are not checked.
                if (!codes.remove(String.valueOf(form.get("code")))) {
                    JsonObject error = new JsonObject();
                    error.addProperty("error", "invalid_grant");
                    error.addProperty("error_description", "code doesn't exist or has expired");
                    sendJson(ex, 400, error);
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                JsonObject answer = new JsonObject();
                answer.addProperty("access_token", token);
                answer.addProperty("token_type", "bearer");
                answer.addProperty("uid", "1");
                answer.addProperty("account_id", "dbid:standin");
                sendJson(ex, 200, answer);
                return;
            }
            default:
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            JsonObject error = new JsonObject();
            error.addProperty("error_summary", "invalid_access_token/");
            JsonObject tag = new JsonObject();
            tag.addProperty(".tag", "invalid_access_token");
            error.add("error", tag);
            sendJson(ex, 401, error);
            return;
        }
        switch (path) {
            case "/2/files/upload": {
                JsonObject arg = GSON.fromJson(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"), JsonObject.class);
                String p = arg.get("path").getAsString();
                Entry entry = new Entry();
                entry.pathDisplay = p;
                entry.bytes = body(ex);
                entry.id = "id:" + UUID.randomUUID().toString().replace("-", "");
                entry.rev = Long.toHexString(System.nanoTime()) + "0123456789";
                // client_modified is always set to now, ignoring any client_modified in the
                // argument, and the upload always overwrites, whereas Dropbox's default add mode
                // reports a conflict on an existing path.
                entry.modified = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
                files.put(p.toLowerCase(), entry);
                sendJson(ex, 200, metadata(entry));
                return;
            }
            case "/2/files/download": {
                JsonObject arg = GSON.fromJson(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"), JsonObject.class);
                Entry entry = files.get(arg.get("path").getAsString().toLowerCase());
                if (entry == null) {
                    notFound(ex, "path");
                    return;
                }
                ex.getResponseHeaders().set("Dropbox-API-Result", GSON.toJson(metadata(entry)));
                send(ex, 200, "application/octet-stream", entry.bytes);
                return;
            }
            default:
                send(ex, 404, "text/plain", ("No such call: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject metadata(Entry entry) {
        JsonObject m = new JsonObject();
        m.addProperty(".tag", "file");
        m.addProperty("name", entry.pathDisplay.substring(entry.pathDisplay.lastIndexOf('/') + 1));
        m.addProperty("id", entry.id);
        m.addProperty("client_modified", entry.modified);
        m.addProperty("server_modified", entry.modified);
        m.addProperty("rev", entry.rev);
        m.addProperty("size", entry.bytes.length);
        m.addProperty("path_lower", entry.pathDisplay.toLowerCase());
        m.addProperty("path_display", entry.pathDisplay);
        m.addProperty("content_hash", hash(entry.bytes));
        return m;
    }

    private static String hash(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            // This is a plain SHA-256 of the whole content, unlike Dropbox's content_hash, which
            // hashes the concatenated SHA-256 digests of 4 MiB blocks, so the values differ from
            // Dropbox's.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void notFound(HttpExchange ex, String tag) throws IOException {
        JsonObject lookup = new JsonObject();
        lookup.addProperty(".tag", "not_found");
        JsonObject error = new JsonObject();
        error.addProperty(".tag", tag);
        error.add(tag, lookup);
        JsonObject answer = new JsonObject();
        answer.addProperty("error_summary", tag + "/not_found/");
        answer.add("error", error);
        sendJson(ex, 409, answer);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
