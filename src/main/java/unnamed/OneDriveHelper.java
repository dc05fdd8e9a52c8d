/*
 * Every operation first builds an MSAL single-account client through withApp. Account operations
 * (sign in, sign out, user name) use that client directly. Drive operations go through call, which
 * gets a token silently and runs blocking HTTP work on a new thread. The HTTP helpers build on
 * each other: open makes a connection, send writes a body, and answer turns the reply into JSON or
 * an IOException. The shared instance holds only a main-thread Handler and a Gson, so separate
 * calls share no state.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;
import com.tordador.cuadernoprofesor.Application;
import com.tordador.cuadernoprofesor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Backups in Microsoft OneDrive: the account (MSAL, one account at a time) and the Microsoft Graph
 * calls on the app's folder "TeacherGradebook" in the user's drive, over plain HTTP. Graph's base
 * URL comes from the setting graph_url. Results are told on the main thread.
 */
public final class OneDriveHelper {

    /**
     * The only instance; the private constructor prevents others.
     */
    public static final OneDriveHelper INSTANCE = new OneDriveHelper();

    /**
     * Requested at sign-in and again for every silent token in call.
     */
    private static final String[] SCOPES = {"Files.ReadWrite", "User.Read"};
    private static final String AUTHORITY = "https://login.microsoftonline.com/common";
    private static final String FOLDER = "TeacherGradebook";
    /**
     * Bytes per upload-session request: 320 × 1024 × 10 = 3,276,800. uploadFileToFolder allocates
     * a buffer of this size once per upload.
     */
    private static final int CHUNK = 320 * 1024 * 10;

    /**
     * Bound to the main looper, so a Runnable posted from call's worker thread runs on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    private OneDriveHelper() {
    }

    /**
     * Blocking work that runs off the main thread with a fresh access token. Any exception it
     * throws is passed to the error callback.
     */
    private interface Work<T> {
        T run(String token) throws Exception;
    }

    private interface AppWork {
        void run(ISingleAccountPublicClientApplication application);
    }

    private static Context context() {
        return Application.getAppContext();
    }

    /**
     * A new single-account client is created from the raw config on every call. then receives it
     * once it is ready, and onError receives any creation failure. Unlike call, withApp does not
     * post its callbacks through main.
     */
    private void withApp(Function1<? super Exception, Unit> onError, AppWork then) {
        PublicClientApplication.createSingleAccountPublicClientApplication(context(), R.raw.auth_config_single_account,
                new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication application) {
                        then.run(application);
                    }

                    @Override
                    public void onError(MsalException exception) {
                        onError.invoke(exception);
                    }
                });
    }

    /**
     * Gives the signed-in OneDrive user's e-mail, or null with none signed in.
     */
    public void fetchUsername(Function1<? super String, Unit> onResult) {
        // Every failure, whether creating the client or loading the account, is reported as null.
        // That is the same as having no account, so callers can't tell an error from being signed
        // out.
        withApp(e -> onResult.invoke(null), app -> app.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(IAccount activeAccount) {
                onResult.invoke(activeAccount == null ? null : activeAccount.getUsername());
            }

            @Override
            public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
                // Reports the account that is current now, or null when there is none.
                onResult.invoke(currentAccount == null ? null : currentAccount.getUsername());
            }

            @Override
            public void onError(MsalException exception) {
                onResult.invoke(null);
            }
        }));
    }

    public void signIn(Activity activity, String loginHint, Function0<Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        // SCOPES are requested at sign-in so that the later silent token requests in call ask for
        // the same scopes.
        withApp(onError, app -> app.signIn(activity, loginHint, SCOPES, new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                onSuccess.invoke();
            }

            @Override
            public void onError(MsalException exception) {
                onError.invoke(exception);
            }

            @Override
            public void onCancel() {
                // A cancelled sign-in becomes an IllegalStateException, so callers handle it
                // through onError with the other failures.
                onError.invoke(new IllegalStateException("Sign-in cancelled"));
            }
        }));
    }

    public void signOut(Function0<Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        withApp(onError, app -> app.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {
                onSuccess.invoke();
            }

            @Override
            public void onError(MsalException exception) {
                onError.invoke(exception);
            }
        }));
    }

    /**
     * Runs work with an access token on a background thread; its result or failure is told on the
     * main thread.
     */
    private <T> void call(Work<T> work, Function1<? super T, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        // Only the silent path is used. Nothing here falls back to an interactive sign-in, and any
        // silent failure reaches onError on the main thread.
        withApp(onError, app -> app.acquireTokenSilentAsync(SCOPES, AUTHORITY, new SilentAuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult result) {
                // A fresh thread per call, because work does blocking network I/O that must stay
                // off the UI thread. value and e are effectively final, so the posted lambdas can
                // capture them.
                new Thread(() -> {
                    try {
                        T value = work.run(result.getAccessToken());
                        main.post(() -> onSuccess.invoke(value));
                    } catch (Exception e) {
                        main.post(() -> onError.invoke(e));
                    }
                }).start();
            }

            @Override
            public void onError(MsalException exception) {
                main.post(() -> onError.invoke(exception));
            }
        }));
    }

    private static String graph(String path) {
        // The path is appended with no separator, and the paths passed here never start with '/',
        // so graph_url must end with one.
        return context().getString(R.string.graph_url) + path;
    }

    private static String encode(String name) throws IOException {
        // URLEncoder does form encoding, which turns spaces into '+' and a literal '+' into %2B.
        // Replacing '+' afterwards therefore only affects spaces: "my backup.db" becomes
        // "my%20backup.db".
        return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
    }

    private static HttpURLConnection open(String url, String method, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // A null token leaves out the Authorization header. uploadFileToFolder passes null for its
        // chunk PUTs to the session's uploadUrl.
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        return c;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the stream even when copying fails. The whole body is held in
        // memory.
        try (InputStream stream = in) {
            new FileStorageHelper().copyStream(stream, out);
        }
        return out.toByteArray();
    }

    /** The JSON answer of c, or an IOException with Graph's error message. */
    private JsonObject answer(HttpURLConnection c) throws IOException {
        // getResponseCode sends the request if it hasn't been sent yet. Any status below 400, 3xx
        // included, is read as a JSON success body.
        int status = c.getResponseCode();
        if (status >= 400) {
            String message = "HTTP " + status;
            InputStream err = c.getErrorStream();
            if (err != null) {
                try {
                    JsonObject body = gson.fromJson(new String(read(err), StandardCharsets.UTF_8), JsonObject.class);
                    // Graph errors have the shape {"error":{"message":...}}. Any other shape, or a
                    // body that isn't JSON, throws a RuntimeException that is caught below, so the
                    // message stays "HTTP 404" or similar.
                    message = body.getAsJsonObject("error").get("message").getAsString();
                } catch (RuntimeException ignored) {
                    // not Graph's error shape: the status stays the message
                }
            }
            throw new IOException(message);
        }
        // A success body that isn't a JSON object makes Gson throw, and call reports that to
        // onError like any other exception.
        return gson.fromJson(new String(read(c.getInputStream()), StandardCharsets.UTF_8), JsonObject.class);
    }

    private JsonObject send(String url, String method, String token, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = open(url, method, token);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        // Fixed-length streaming declares the body's length up front. body must not be null.
        c.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return answer(c);
    }

    /**
     * Finds or creates the app's folder; onSuccess gets its id.
     */
    public void createFolder(Function1<? super String, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        call(token -> {
            // A GET on the folder's path shows whether it exists. Only a 404 leads to creating it;
            // any other error status throws from answer on the next branch.
            HttpURLConnection c = open(graph("me/drive/root:/" + FOLDER), "GET", token);
            if (c.getResponseCode() == 404) {
                JsonObject folder = new JsonObject();
                folder.addProperty("name", FOLDER);
                folder.add("folder", new JsonObject());
                // With "fail", a folder of that name created between the GET and the POST makes
                // the POST fail instead of adding a second one.
                folder.addProperty("@microsoft.graph.conflictBehavior", "fail");
                return send(graph("me/drive/root/children"), "POST", token, "application/json",
                        gson.toJson(folder).getBytes(StandardCharsets.UTF_8)).get("id").getAsString();
            }
            return answer(c).get("id").getAsString();
        }, onSuccess, onError);
    }

    public void listFiles(String folderId, Function1<? super ArrayList<FileItem>, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        call(token -> {
            // Each child's name, last-modified time and id become a FileItem, in the order Graph
            // returns them. A child missing any of these makes get(...) return null and the whole
            // work fails.
            JsonArray value = answer(open(graph("me/drive/items/" + folderId + "/children"), "GET", token)).getAsJsonArray("value");
            ArrayList<FileItem> items = new ArrayList<>();
            for (JsonElement e : value) {
                JsonObject item = e.getAsJsonObject();
                items.add(new FileItem(item.get("name").getAsString(), item.get("lastModifiedDateTime").getAsString(),
                        item.get("id").getAsString()));
            }
            return items;
        }, onSuccess, onError);
    }

    /**
     * Downloads the item into the cache under name; onSuccess gets the file.
     */
    public void downloadFile(Activity activity, String itemId, String name, Function1<? super File, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        // The target path is built on the calling thread. An existing cache file with that name is
        // overwritten when the download starts.
        File target = new File(activity.getCacheDir(), name);
        call(token -> {
            HttpURLConnection c = open(graph("me/drive/items/" + itemId + "/content"), "GET", token);
            // answer is called here only to throw its IOException with Graph's message. A
            // successful body is binary, so it is streamed to target instead of parsed.
            if (c.getResponseCode() >= 400) {
                answer(c);
            }
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                new FileStorageHelper().copyStream(in, out);
            }
            return target;
        }, onSuccess, onError);
    }

    /**
     * Simple upload, for files under 4 MB; onSuccess gets the new item's id.
     */
    public void uploadFile(File file, String folderId, String name, Function1<? super String, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        call(token -> {
            byte[] bytes;
            try (InputStream in = new FileInputStream(file)) {
                // The whole file is read into memory and sent in one PUT addressed by folder id
                // and encoded name.
                bytes = read(in);
            }
            return send(graph("me/drive/items/" + folderId + ":/" + encode(name) + ":/content"), "PUT", token,
                    "application/octet-stream", bytes).get("id").getAsString();
        }, onSuccess, onError);
    }

    /**
     * Upload through an upload session, for larger files; onSuccess gets the new item's id.
     */
    public void uploadFileToFolder(String folderId, String name, File file, Function1<? super String, Unit> onSuccess, Function1<? super Exception, Unit> onError) {
        call(token -> {
            JsonObject item = new JsonObject();
            // "replace" lets the session overwrite a file of the same name already in the folder.
            item.addProperty("@microsoft.graph.conflictBehavior", "replace");
            JsonObject request = new JsonObject();
            request.add("item", item);
            String uploadUrl = send(graph("me/drive/items/" + folderId + ":/" + encode(name) + ":/createUploadSession"), "POST", token,
                    "application/json", gson.toJson(request).getBytes(StandardCharsets.UTF_8)).get("uploadUrl").getAsString();
            // Example: a 7,000,000-byte file goes in three PUTs with Content-Range bytes
            // 0-3276799, 3276800-6553599 and 6553600-6999999. The last chunk is 446,400 bytes, so
            // n is cut to what remains.
            long total = file.length();
            JsonObject last = null;
            try (java.io.DataInputStream in = new java.io.DataInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[CHUNK];
                long offset = 0;
                while (offset < total) {
                    int n = (int) Math.min(CHUNK, total - offset);
                    // readFully blocks until n bytes are read, and throws EOFException if the file
                    // is now shorter than the length read into total.
                    in.readFully(buffer, 0, n);
                    HttpURLConnection c = open(uploadUrl, "PUT", null);
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Range", "bytes " + offset + "-" + (offset + n - 1) + "/" + total);
                    c.setFixedLengthStreamingMode(n);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(buffer, 0, n);
                    }
                    // Each reply replaces last, so after the loop it holds the final chunk's
                    // reply, which must carry the item's id.
                    last = answer(c);
                    offset += n;
                }
            }
            // An empty file skips the loop and leaves last null, so it fails here as well.
            if (last == null || !last.has("id")) {
                throw new IOException("The upload session ended without an item");
            }
            return last.get("id").getAsString();
        }, onSuccess, onError);
    }
}
