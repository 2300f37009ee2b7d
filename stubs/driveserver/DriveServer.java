// Stand-in for the Google Drive server (the Drive v3 REST API at https://www.googleapis.com/), which the app
// reaches through the real Drive client library (google-api-services-drive) to sync its folders. This one keeps
// files and folders in a folder on this machine and answers over loopback HTTP the calls the app makes: files list
// (q: name = .. / mimeType = .. / not trashed / '<id>' in parents / properties has { key = .. and value = .. }, joined
// by and; paging), files get (fields), create, update (metadata with properties merged, addParents / removeParents,
// resumable media upload), download (alt=media under /download/), delete (404 as a JSON error), changes
// startPageToken and list.
// There is no sign-in: requests are not checked for tokens.
// Start: java driveserver.DriveServer <folder> [port]  (or DriveServer.start(folder, port) in the same JVM), then
// run the app with -Ddrive.rootUrl=http://127.0.0.1:<port>/ (the root URL App and DriveSignInListener give the
// Drive client).
package driveserver;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer implements HttpHandler {
    static final String FOLDER = "application/vnd.google-apps.folder";
    static final String FILE_FIELDS = "kind,id,name,mimeType";

    private final File metaDir, blobDir, uploadDir, changeLog;
    private final Map<String, JsonObject> files = new HashMap<>();
    private final List<Change> changes = new ArrayList<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String rootId;
    private long nextSeq = 1;
    private HttpServer http;

    private static final class Change {
        long seq, time;
        String fileId;
        boolean removed;
    }

    private static final class Upload {
        String fileId, fields, mimeType;
        JsonObject metadata;
        Map<String, String> query;
        File data;
    }

    private static final class DriveError extends RuntimeException {
        final int code;
        final String reason, location;

        DriveError(int code, String reason, String message, String location) {
            super(message);
            this.code = code;
            this.reason = reason;
            this.location = location;
        }
    }

    /** Opens (or starts) the store in folder: meta/<id>.json, blob/<id>, changes.log, root-id. */
    public DriveServer(File folder) throws IOException {
        metaDir = new File(folder, "meta");
        blobDir = new File(folder, "blob");
        uploadDir = new File(folder, "uploads");
        changeLog = new File(folder, "changes.log");
        for (File d : new File[]{metaDir, blobDir, uploadDir})
            if (!d.isDirectory() && !d.mkdirs()) throw new IOException("cannot create " + d);
        File[] metas = metaDir.listFiles((d, n) -> n.endsWith(".json"));
        for (File m : metas == null ? new File[0] : metas) {
            JsonObject f = JsonParser.parseString(new String(Files.readAllBytes(m.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            files.put(str(f, "id"), f);
        }
        if (changeLog.exists()) {
            for (String line : Files.readAllLines(changeLog.toPath(), StandardCharsets.UTF_8)) {
                String[] p = line.split("\t");
                if (p.length < 4) continue;
                Change c = new Change();
                c.seq = Long.parseLong(p[0]);
                c.fileId = p[1];
                c.removed = Boolean.parseBoolean(p[2]);
                c.time = Long.parseLong(p[3]);
                changes.add(c);
                nextSeq = c.seq + 1;
            }
        }
        File rootFile = new File(folder, "root-id");
        if (rootFile.exists()) {
            rootId = new String(Files.readAllBytes(rootFile.toPath()), StandardCharsets.UTF_8).trim();
        } else {
            rootId = newId();
            JsonObject root = new JsonObject();
            root.addProperty("kind", "drive#file");
            root.addProperty("id", rootId);
            root.addProperty("name", "My Drive");
            root.addProperty("mimeType", FOLDER);
            root.addProperty("trashed", false);
            root.addProperty("modifiedTime", time(System.currentTimeMillis()));
            files.put(rootId, root);
            save(root);
            Files.write(rootFile.toPath(), rootId.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts serving the store in folder on 127.0.0.1:port (0 = any free port). */
    public static DriveServer start(File folder, int port) throws IOException {
        DriveServer server = new DriveServer(folder);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server);
        server.http.start();
        return server;
    }

    /** The value for the app's drive.rootUrl setting. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String folder = args.length > 0 ? args[0] : System.getProperty("drive.server.dir");
        if (folder == null) {
            System.err.println("usage: DriveServer <folder> [port]   (or -Ddrive.server.dir=<folder> -Ddrive.server.port=<port>)");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("drive.server.port", 0);
        DriveServer server = start(new File(folder), port);
        System.out.println("drive.rootUrl=" + server.getRootUrl());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (this) {
                route(ex);
            }
        } catch (DriveError e) {
            sendError(ex, e.code, e.reason, e.getMessage(), e.location);
        } catch (Exception e) {
            sendError(ex, 500, "backendError", String.valueOf(e), null);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null)
            method = override.toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String fields = q.get("fields");

        if (path.equals("/drive/v3/files") && method.equals("GET")) {
            send(ex, 200, listFiles(q));
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            send(ex, 200, select(create(readJson(ex), null, null), fields, FILE_FIELDS));
        } else if (path.startsWith("/drive/v3/files/") && path.indexOf('/', 16) < 0) {
            JsonObject f = file(path.substring(16));
            switch (method) {
                case "GET":
                    // The alt query parameter is not read, so a GET on this path always sends
                    // metadata; the real API sends the file's content here when alt=media is
                    // given.
                    send(ex, 200, select(f, fields, FILE_FIELDS));
                    return;
                case "PATCH":
                    send(ex, 200, select(update(f, readJson(ex), q, null, null), fields, FILE_FIELDS));
                    return;
                case "DELETE":
                    readBody(ex);
                    delete(f);
                    ex.sendResponseHeaders(204, -1);
                    return;
            }
        } else if (path.startsWith("/download/drive/v3/files/") && method.equals("GET")) {
            sendMedia(ex, file(path.substring(25)));
        } else if (path.equals("/drive/v3/changes/startPageToken") && method.equals("GET")) {
            JsonObject out = new JsonObject();
            out.addProperty("kind", "drive#startPageToken");
            out.addProperty("startPageToken", String.valueOf(nextSeq));
            send(ex, 200, select(out, fields, "*"));
        } else if (path.equals("/drive/v3/changes") && method.equals("GET")) {
            send(ex, 200, select(listChanges(q), fields, "*"));
        } else if (path.equals("/upload/drive/v3/files") || path.startsWith("/upload/drive/v3/files/")) {
            // The uploadType parameter is not read, so any POST or PATCH under /upload/ starts a
            // resumable session and its body is read as JSON metadata; the real API also takes
            // uploadType=media and uploadType=multipart bodies.
            upload(ex, method, path.length() > 23 ? path.substring(23) : null, q);
        } else {
            throw new DriveError(404, "notFound", "Not found: " + method + " " + path, null);
        }
    }

    // ---- files

    private JsonObject file(String id) {
        JsonObject f = files.get("root".equals(id) ? rootId : id);
        if (f == null)
            throw new DriveError(404, "notFound", "File not found: " + id + ".", "fileId");
        return f;
    }

    private JsonObject folder(String id) {
        JsonObject f = files.get("root".equals(id) ? rootId : id);
        if (f == null || !FOLDER.equals(str(f, "mimeType")))
            throw new DriveError(404, "notFound", "File not found: " + id + ".", "parentId");
        return f;
    }

    private JsonObject listFiles(Map<String, String> q) {
        Predicate<JsonObject> filter = q.containsKey("q") ? new Query(q.get("q")).parse() : f -> true;
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject f : files.values())
            if (!str(f, "id").equals(rootId) && filter.test(f))
                hits.add(f);
        hits.sort(Comparator.comparing((JsonObject f) -> str(f, "name")).thenComparing(f -> str(f, "id")));
        // Here pageToken is a plain offset into the hits sorted by name then id, and each page
        // holds 100 files; the real files.list hands out opaque tokens and honors pageSize
        // (default 100, at most 1000) and orderBy, which are both ignored here.
        int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        int to = Math.min(hits.size(), from + 100);
        JsonObject out = new JsonObject();
        out.addProperty("kind", "drive#fileList");
        if (to < hits.size())
            out.addProperty("nextPageToken", String.valueOf(to));
        JsonArray list = new JsonArray();
        for (int i = from; i < to; i++)
            list.add(hits.get(i));
        out.add("files", list);
        return select(out, q.get("fields"), "kind,nextPageToken,files(" + FILE_FIELDS + ")");
    }

    private JsonObject create(JsonObject body, File content, String contentType) throws IOException {
        JsonObject f = new JsonObject();
        String id = newId();
        long now = System.currentTimeMillis();
        f.addProperty("kind", "drive#file");
        f.addProperty("id", id);
        f.addProperty("name", "Untitled");
        f.addProperty("mimeType", contentType != null ? contentType : "application/octet-stream");
        JsonArray parents = new JsonArray();
        if (body.has("parents") && body.get("parents").isJsonArray() && body.getAsJsonArray("parents").size() > 0) {
            for (JsonElement p : body.getAsJsonArray("parents"))
                parents.add(str(folder(p.getAsString()), "id"));
        } else {
            parents.add(rootId);
        }
        body.remove("parents");
        f.add("parents", parents);
        f.addProperty("trashed", false);
        f.addProperty("modifiedTime", time(now));
        applyMetadata(f, body);
        setContent(f, content);
        files.put(id, f);
        save(f);
        change(id, false);
        return f;
    }

    private JsonObject update(JsonObject f, JsonObject body, Map<String, String> q, File content, String contentType) throws IOException {
        String id = str(f, "id");
        boolean newTime = content != null && !body.has("modifiedTime");
        if (content != null && contentType != null && !body.has("mimeType"))
            f.addProperty("mimeType", contentType);
        applyMetadata(f, body);
        JsonArray parents = f.has("parents") ? f.getAsJsonArray("parents") : new JsonArray();
        if (q.get("removeParents") != null)
            parents.remove(new com.google.gson.JsonPrimitive(q.get("removeParents")));
        if (q.get("addParents") != null)
            parents.add(str(folder(q.get("addParents")), "id"));
        f.add("parents", parents);
        if (content != null)
            setContent(f, content);
        if (newTime)
            f.addProperty("modifiedTime", time(System.currentTimeMillis()));
        save(f);
        change(id, false);
        return f;
    }

    /** The fields of a request body (name, mimeType, modifiedTime, properties); properties are merged. */
    private void applyMetadata(JsonObject f, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (e.getKey().equals("properties")) {
                JsonObject map = f.has("properties") ? f.getAsJsonObject("properties") : new JsonObject();
                // A property sent as null is kept here as a JSON null; the real API clears a
                // property whose value is null in an update.
                for (Map.Entry<String, JsonElement> p : e.getValue().getAsJsonObject().entrySet())
                    map.add(p.getKey(), p.getValue());
                f.add("properties", map);
            } else {
                f.add(e.getKey(), e.getValue());
            }
        }
    }

    /** Keeps the content of a file (a folder or a Google document type has none) with its md5 and size. */
    private void setContent(JsonObject f, File content) throws IOException {
        String mime = str(f, "mimeType");
        if (mime.startsWith("application/vnd.google-apps."))
            return;
        File blob = new File(blobDir, str(f, "id"));
        if (content != null)
            Files.move(content.toPath(), blob.toPath(), StandardCopyOption.REPLACE_EXISTING);
        else if (!blob.exists())
            Files.write(blob.toPath(), new byte[0]);
        try (InputStream in = Files.newInputStream(blob.toPath())) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                md5.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest())
                hex.append(String.format("%02x", b));
            f.addProperty("md5Checksum", hex.toString());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        f.addProperty("size", String.valueOf(blob.length()));
    }

    private void delete(JsonObject f) throws IOException {
        String id = str(f, "id");
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject c : files.values())
            if (contains(c.getAsJsonArray("parents"), id))
                children.add(c);
        for (JsonObject c : children)
            delete(c);
        files.remove(id);
        Files.deleteIfExists(new File(metaDir, id + ".json").toPath());
        Files.deleteIfExists(new File(blobDir, id).toPath());
        change(id, true);
    }

    private void sendMedia(HttpExchange ex, JsonObject f) throws IOException {
        File blob = new File(blobDir, str(f, "id"));
        if (str(f, "mimeType").startsWith("application/vnd.google-apps.") || !blob.exists())
            throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.", "alt");
        ex.getResponseHeaders().set("Content-Type", str(f, "mimeType"));
        long length = blob.length();
        ex.sendResponseHeaders(200, length == 0 ? -1 : length);
        if (length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(blob.toPath(), out);
            }
    }

    // ---- uploads (uploadType=resumable, as the client library sends them)

    private void upload(HttpExchange ex, String method, String id, Map<String, String> q) throws IOException {
        if (method.equals("PUT")) {
            uploadChunk(ex, q.get("upload_id"));
            return;
        }
        Upload u = new Upload();
        u.fileId = id == null ? null : str(file(id), "id");
        u.metadata = readJson(ex);
        u.fields = q.get("fields");
        u.query = q;
        u.mimeType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
        String uploadId = newId();
        u.data = new File(uploadDir, uploadId);
        Files.write(u.data.toPath(), new byte[0]);
        uploads.put(uploadId, u);
        ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
        ex.sendResponseHeaders(200, -1);
    }

    private void uploadChunk(HttpExchange ex, String uploadId) throws IOException {
        Upload u = uploads.get(uploadId);
        byte[] body = readBody(ex);
        Matcher m = Pattern.compile("bytes (?:\\*|(\\d+)-\\d+)/(\\*|\\d+)").matcher(ex.getRequestHeaders().getFirst("Content-Range"));
        m.matches();
        if (m.group(1) != null)
            write(u.data, Long.parseLong(m.group(1)), body);
        long have = u.data.length();
        if (m.group(2).equals("*") || have < Long.parseLong(m.group(2))) {
            if (have > 0)
                ex.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        uploads.remove(uploadId);
        JsonObject f = u.fileId == null ? create(u.metadata, u.data, u.mimeType)
                : update(file(u.fileId), u.metadata, u.query, u.data, u.mimeType);
        send(ex, 200, select(f, u.fields, FILE_FIELDS));
    }

    private static void write(File file, long offset, byte[] data) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(offset);
            raf.seek(offset);
            raf.write(data);
        }
    }

    // ---- changes

    private void change(String fileId, boolean removed) throws IOException {
        Change c = new Change();
        c.seq = nextSeq++;
        c.fileId = fileId;
        c.removed = removed;
        c.time = System.currentTimeMillis();
        changes.add(c);
        Files.write(changeLog.toPath(), (c.seq + "\t" + fileId + "\t" + removed + "\t" + c.time + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    /** The latest change of each file changed at or after pageToken, oldest first. */
    private JsonObject listChanges(Map<String, String> q) {
        // Every change since the token goes out in one response, with newStartPageToken and never
        // a nextPageToken; the real changes.list pages its results by pageSize, which defaults to
        // 100.
        long from = Long.parseLong(q.get("pageToken"));
        LinkedHashMap<String, Change> latest = new LinkedHashMap<>();
        for (Change c : changes)
            if (c.seq >= from) {
                latest.remove(c.fileId);
                latest.put(c.fileId, c);
            }
        JsonObject out = new JsonObject();
        out.addProperty("kind", "drive#changeList");
        JsonArray list = new JsonArray();
        for (Change c : latest.values()) {
            JsonObject ch = new JsonObject();
            ch.addProperty("kind", "drive#change");
            ch.addProperty("changeType", "file");
            ch.addProperty("time", time(c.time));
            ch.addProperty("removed", c.removed || !files.containsKey(c.fileId));
            ch.addProperty("fileId", c.fileId);
            if (files.containsKey(c.fileId))
                ch.add("file", select(files.get(c.fileId), null, FILE_FIELDS));
            list.add(ch);
        }
        out.addProperty("newStartPageToken", String.valueOf(nextSeq));
        out.add("changes", list);
        return out;
    }

    // ---- the q parameter: terms joined by and: not <term>, 'x' in parents, properties has { key = 'k' and value = 'v' },
    // name = 'v', mimeType = 'v', trashed

    private final class Query {
        final String s;
        int pos;

        Query(String s) {
            this.s = s;
        }

        Predicate<JsonObject> parse() {
            Predicate<JsonObject> p = unary();
            while (word("and")) {
                Predicate<JsonObject> a = p, b = unary();
                p = f -> a.test(f) && b.test(f);
            }
            skip();
            if (pos < s.length()) throw bad();
            return p;
        }

        Predicate<JsonObject> unary() {
            if (word("not")) {
                Predicate<JsonObject> p = unary();
                return f -> !p.test(f);
            }
            skip();
            if (pos < s.length() && s.charAt(pos) == '\'') {
                String value = string();
                if (!word("in") || !word("parents")) throw bad();
                String id = value.equals("root") ? rootId : value;
                return f -> contains(f.getAsJsonArray("parents"), id);
            }
            String field = ident();
            if (field.equals("properties") && word("has")) {
                expect("{");
                if (!word("key")) throw bad();
                expect("=");
                String key = string();
                if (!word("and") || !word("value")) throw bad();
                expect("=");
                String value = string();
                expect("}");
                return f -> f.has(field) && f.getAsJsonObject(field).has(key)
                        && f.getAsJsonObject(field).get(key).getAsString().equals(value);
            }
            // Only the bare word is taken here, as in trashed or not trashed; the real API writes
            // trashed = true or trashed = false, and here the = that follows is left unparsed, so
            // parse answers 400.
            if (field.equals("trashed"))
                return f -> f.get(field).getAsBoolean();
            // The real q language also has or, !=, contains, parentheses and other fields; any
            // form not handled above answers 400 invalid here.
            if (!field.equals("name") && !field.equals("mimeType")) throw bad();
            expect("=");
            String value = string();
            return f -> value.equals(str(f, field));
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        boolean symbol(String sym) {
            skip();
            if (!s.startsWith(sym, pos)) return false;
            pos += sym.length();
            return true;
        }

        void expect(String sym) {
            if (!symbol(sym)) throw bad();
        }

        boolean word(String w) {
            skip();
            int end = pos + w.length();
            if (!s.regionMatches(true, pos, w, 0, w.length()) || (end < s.length() && isIdent(s.charAt(end))))
                return false;
            pos = end;
            return true;
        }

        String ident() {
            skip();
            int start = pos;
            while (pos < s.length() && isIdent(s.charAt(pos))) pos++;
            if (start == pos) throw bad();
            return s.substring(start, pos);
        }

        String string() {
            skip();
            if (pos >= s.length() || s.charAt(pos) != '\'') throw bad();
            StringBuilder sb = new StringBuilder();
            for (pos++; pos < s.length(); pos++) {
                char c = s.charAt(pos);
                if (c == '\\' && pos + 1 < s.length()) sb.append(s.charAt(++pos));
                else if (c == '\'') {
                    pos++;
                    return sb.toString();
                } else sb.append(c);
            }
            throw bad();
        }

        boolean isIdent(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '.';
        }

        DriveError bad() {
            return new DriveError(400, "invalid", "Invalid Value", "q");
        }
    }

    // ---- partial responses (fields), JSON and HTTP helpers

    /** The parts of obj named by a fields selector such as "nextPageToken, files(id, name)"; "*" = all. */
    static JsonObject select(JsonObject obj, String fields, String defaults) {
        String spec = fields == null ? defaults : fields;
        if (spec.equals("*"))
            return obj;
        JsonObject out = new JsonObject();
        int depth = 0, start = 0;
        for (int i = 0; i <= spec.length(); i++) {
            char c = i < spec.length() ? spec.charAt(i) : ',';
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                String item = spec.substring(start, i).trim();
                start = i + 1;
                if (item.isEmpty()) continue;
                String name = item, sub = null;
                int paren = item.indexOf('(');
                if (paren >= 0) {
                    name = item.substring(0, paren).trim();
                    // Only the parenthesized form is understood here; Google's fields syntax also
                    // allows paths such as files/id, which here match no member and select
                    // nothing.
                    sub = item.substring(paren + 1, item.lastIndexOf(')'));
                }
                JsonElement v = obj.get(name);
                if (v != null)
                    out.add(name, sub == null ? v : selectIn(v, sub));
            }
        }
        return out;
    }

    private static JsonElement selectIn(JsonElement v, String sub) {
        if (v.isJsonObject())
            return select(v.getAsJsonObject(), sub, sub);
        if (v.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : v.getAsJsonArray())
                out.add(selectIn(e, sub));
            return out;
        }
        return v;
    }

    private void save(JsonObject f) throws IOException {
        File meta = new File(metaDir, str(f, "id") + ".json");
        File tmp = new File(metaDir, str(f, "id") + ".tmp");
        Files.write(tmp.toPath(), f.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), meta.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private String newId() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return "1" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String time(long millis) {
        return new DateTime(false, millis, 0).toStringRfc3339();
    }

    private static String str(JsonObject f, String key) {
        JsonElement v = f.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static boolean contains(JsonArray array, String value) {
        if (array != null)
            for (JsonElement e : array)
                if (e.getAsString().equals(value))
                    return true;
        return false;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String part : raw.split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        return q;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException {
        String body = new String(readBody(ex), StandardCharsets.UTF_8).trim();
        if (body.isEmpty())
            return new JsonObject();
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new DriveError(400, "parseError", "Parse Error", null);
        }
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Google's JSON error shape, which the client library turns into a GoogleJsonResponseException. */
    private static void sendError(HttpExchange ex, int code, String reason, String message, String location) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        if (location != null) {
            item.addProperty("locationType", "parameter");
            item.addProperty("location", location);
        }
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject error = new JsonObject();
        error.add("errors", errors);
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(ex, code, body);
    }
}
