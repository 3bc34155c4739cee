package standin;

/*
 * STAND-IN for the app's backend, which can't be had. Not part of the app; loopback only.
 * One process with three jobs:
 *
 * 1. HTTP API (--http-port). The paths under /services/ that the app's HttpServiceClient calls answer
 *    JSON {"status":"SUCCESS"|"FAILED","message":text|null,"body":...}. Requests are form POSTs (UTF-8,
 *    x-www-form-urlencoded). The host of the URL
 *    does not matter, only the path. The user is named by "Authorization: Basic base64(user:pass)" or by the session
 *    cookie "SID" that register3 / register/rn set. Users are phone numbers in international form without "+"; they,
 *    their passwords and balances come from the --data file (<number>.password, .code = country calling code, .balance,
 *    .bonus, .name = "first last" of the profile, .dummy = true for an unverified account).
 *    The login answers {username, countryCode, dummy}; profileGet {username, firstName, lastName} and the storage keys
 *    smallImageAwsRemotePath / originalImageAwsRemotePath of the user's pictures that are in the store (bucket
 *    runoprofile, keys <number>/avatar and <number>/image). Everything else is in-memory state.
 *
 * 2. S3-style object storage on the same HTTP port (plain-socket HTTP/1.1 in Http.java): any path NOT under /services/ is path-style storage,
 *    /<bucket>/<key...>. PUT stores the body in --store/<bucket>/<key>, GET returns it (404 if absent; "Range: bytes=a-b"
 *    gives 206), HEAD gives Content-Length and ETag ("<md5 hex>"), DELETE removes it. A body sent with
 *    x-amz-content-sha256: STREAMING-AWS4-HMAC-SHA256-PAYLOAD (aws-chunked) is decoded. Signatures are not checked.
 *    Sticker buckets: at start every bucket of stubs/server/stickers (buckets.properties and one folder of images per
 *    id) is put in the storage bucket "runostickers" under <id>/<density>/ for each screen density (mdpi, hdpi, xhdpi,
 *    xxhdpi): its files one by one, and <id>.zip with its stickers (all files but icon.png, avatar.png, preview.jpg).
 *    getmystickers lists the ids.
 *
 * 3. Signalling (--signal-port): TCP, UTF-8, one JSON object per line, field "type" names the frame.
 *    Client -> server:
 *      {"type":"login","username":u,"password":p}      answer {"type":"login","ok":true|false,"message":...}
 *      {"type":"msg","data":"<ZangiMessage JSON>"}       chat message; "to" = user or roomUid
 *      {"type":"delivered","data":"{msgId,from}"}        recipient's delivery receipt (from = original sender[/room])
 *      {"type":"seen","data":"{from,msgId}"}             seen receipt (from = original sender[/room])
 *      {"type":"typing","typing":true|false,"data":"{jid}"}   typing to user or room (target: field jid, to, username,
 *                                                        uid, user or number, else the first text field)
 *      {"type":"status","data":"{show|status...}"}       own presence; a false boolean or status 0 = hidden
 *      {"type":"requestStatus","data":"{jid}"}           ask a user's presence; also subscribes to its changes
 *      {"type":"group","op":"create|info|invite|leave|rename","data":"<ZangiGroupChatJson>"}
 *      {"type":"call","action":"invite|ringing|answer|decline|hangup","callId":id,"to":peer,"callOut":bool}
 *                                                        ("to" is needed on invite only, a leading "+" is dropped;
 *                                                        the server knows the call)
 *      {"type":"http","id":id,"url":url,"body":"<JSON object of the form fields>"}
 *    Server -> client:
 *      {"type":"event","eventType":"<RtmpEventType name>","instMessageType":"<InstMessageType name>"|null,
 *       "message":"<JSON text>"}
 *      {"type":"call","action":"invite|ringing|answer|decline|hangup|nocredit|missed","callId":id,"from":peer,"callOut":bool}
 *      {"type":"http","id":id,"body":"<ServiceResult JSON text>"}
 *    Chat: the sender gets TXT_MSG_SERVER_RECIEVED {msgId}; the addressee gets TXT_MESSAGE (held until it signs in);
 *    a message to a name that is no user (nor room) only gets the sender TXT_MSG_NOT_USER {msgId};
 *    its receipt reaches the sender as TXT_MSG_DELIVERED {msgId, from=recipient[/room]}. Seen: the sender gets
 *    INST_MESSAGE+ZLMessage_SEEN {msgId, from=seer[/room]}, the seer INST_RESULT_MESSAGE+ZLMessage_SEEN (its own JSON).
 *    Groups: rooms roomUid -> members (from the JSON's "members" array, else its first array: user names, or objects
 *    named by their jid-like field); a message to a roomUid goes to every other member with from="<sender>/<roomUid>"
 *    and baseType GROUP_CHAT. A group chat message whose msgType is JOIN-like (name containing JOIN, or 8) adds the
 *    user in msgInfo first; KICK-like (KICK or 13) removes msgInfo's user and LEAVE-like (LEAVE or 9) the sender after.
 *    create/invite/leave/rename answer the caller INST_RESULT_MESSAGE + ZLChatGroup_CREATE/INVITE/LEAVE/CHANGENAME
 *    {roomUid}, and every other member gets INST_MESSAGE + ZLChatGroup_INFO with the room's JSON; info answers the
 *    caller INST_MESSAGE + ZLChatGroup_INFO with the room's JSON. Calls: relayed to the other party;
 *    an invite with callOut to a number that is no user gets "nocredit" when the caller's balance is 0, else "ringing"
 *    (the stand-in has no phone network; the call rings until hangup). An invite to an offline or unknown user gets
 *    "hangup". Presence: INST_MESSAGE+ZLUser_ONLINESTATUS {from,status 0|1,lastActivity} goes to users that asked for it.
 *    Missed calls: a caller's hangup before the answer also sends the callee "missed" (from = caller), the push of a
 *    missed call.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

public class Server {
    static final ObjectMapper M = new ObjectMapper();
    static final String SEEN = "ZLMessage_SEEN";

    /** One account from the data file plus its in-memory state. */
    static class User {
        final String name;
        String password, code = "", firstName, lastName;
        boolean dummy;
        double balance, bonus;
        final Map<String, String> settings = new TreeMap<>();
        final List<ObjectNode> sms = new ArrayList<>();
        User(String name, String password) { this.name = name; this.password = password; }
    }

    /** A group: its members and the last full ZangiGroupChatJson seen (title kept up to date). */
    static class Room {
        final Set<String> members = new LinkedHashSet<>();
        ObjectNode json;
    }

    static class Call { String caller, callee; boolean callOut, answered; }

    /** One signed-in signalling connection. */
    class Session {
        final Socket socket;
        final Writer out;
        String user;
        Session(Socket s) throws IOException {
            socket = s;
            out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
        }
        /** false when the session is closed or closing (the frame did not go out). */
        synchronized boolean send(JsonNode frame) {
            if (socket.isClosed()) return false;
            try { out.write(M.writeValueAsString(frame) + "\n"); out.flush(); return true; } catch (IOException e) { close(); return false; }
        }
        void close() { try { socket.close(); } catch (IOException ignored) { } }
    }

    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, String> cookies = new ConcurrentHashMap<>(); // SID -> user
    final Map<String, String> qrLogins = new ConcurrentHashMap<>(); // qrcode -> user
    final Map<String, Session> online = new ConcurrentHashMap<>();
    final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    final Map<String, List<ObjectNode>> held = new HashMap<>();
    final Map<String, Room> rooms = new ConcurrentHashMap<>();
    final Map<String, Call> calls = new ConcurrentHashMap<>();
    final Map<String, Set<String>> watchers = new HashMap<>(); // user -> who asked for its presence
    final Map<String, Boolean> hidden = new ConcurrentHashMap<>();
    final Map<String, Long> lastActivity = new ConcurrentHashMap<>();
    final Set<Integer> stickers = new TreeSet<>(); // bucket ids
    final Path store;
    Http http;
    ServerSocket signal;
    ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; });

    Server(Path usersFile, Path storeDir) throws IOException {
        this.store = storeDir;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(usersFile, StandardCharsets.UTF_8)) { p.load(r); }
        for (String k : p.stringPropertyNames()) {
            if (k.endsWith(".password")) {
                String n = k.substring(0, k.length() - ".password".length());
                User u = new User(n, p.getProperty(k));
                u.balance = Double.parseDouble(p.getProperty(n + ".balance", "0"));
                u.bonus = Double.parseDouble(p.getProperty(n + ".bonus", "0"));
                u.code = p.getProperty(n + ".code", "");
                String[] name = p.getProperty(n + ".name", "").split(" ", 2);
                u.firstName = name[0].isEmpty() ? null : name[0];
                u.lastName = name.length > 1 ? name[1] : null;
                u.dummy = Boolean.parseBoolean(p.getProperty(n + ".dummy", "false"));
                users.put(n, u);
            }
        }
        Files.createDirectories(storeDir);
        Path buckets = Paths.get("stubs/server/stickers");
        if (Files.isDirectory(buckets)) loadStickers(buckets);
    }

    static final String[] DENSITIES = {"mdpi", "hdpi", "xhdpi", "xxhdpi"};

    /** Puts each sticker bucket of dir in the storage, as the app fetches it, and keeps its id for the API. */
    void loadStickers(Path dir) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dir.resolve("buckets.properties"), StandardCharsets.UTF_8)) { p.load(r); }
        for (String k : p.stringPropertyNames()) {
            if (!k.endsWith(".name")) continue;
            int id = Integer.parseInt(k.substring(0, k.length() - ".name".length()));
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> d = Files.newDirectoryStream(dir.resolve(String.valueOf(id)))) { d.forEach(files::add); }
            Collections.sort(files);
            try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
                for (Path f : files) {
                    String name = f.getFileName().toString();
                    if (name.equals("icon.png") || name.equals("avatar.png") || name.equals("preview.jpg")) continue;
                    z.putNextEntry(new java.util.zip.ZipEntry(name));
                    z.write(Files.readAllBytes(f));
                    z.closeEntry();
                }
            }
            for (String density : DENSITIES) {
                Path to = store.resolve("runostickers").resolve(id + "/" + density);
                Files.createDirectories(to);
                for (Path f : files) Files.copy(f, to.resolve(f.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                Files.write(to.resolve(id + ".zip"), zip.toByteArray());
            }
            stickers.add(id);
        }
    }

    /** Starts both listeners on 127.0.0.1 (0 = a free port) and returns at once. */
    public static Server start(int httpPort, int signalPort, String usersFile, String storeDir) throws IOException {
        Server s = new Server(Paths.get(usersFile), Paths.get(storeDir));
        InetAddress lo = InetAddress.getLoopbackAddress();
        s.http = new Http(httpPort, s::handleHttp, s.pool);
        try {
            s.signal = new ServerSocket(signalPort, 50, lo);
        } catch (IOException e) {
            s.http.close();
            throw e;
        }
        Thread t = new Thread(s::acceptLoop, "standin-signal-accept");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int httpPort() { return http.port(); }
    public int signalPort() { return signal.getLocalPort(); }

    public void stop() {
        http.close();
        try { signal.close(); } catch (IOException ignored) { }
        for (Session s : sessions) s.close();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int httpPort = 8080, signalPort = 5222;
        String data = "stubs/server/users.properties", storeDir = "target/s3";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--http-port": httpPort = Integer.parseInt(args[i + 1]); break;
                case "--signal-port": signalPort = Integer.parseInt(args[i + 1]); break;
                case "--data": data = args[i + 1]; break;
                case "--store": storeDir = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Server s = start(httpPort, signalPort, data, storeDir);
        System.out.println("standin.Server http 127.0.0.1:" + s.httpPort() + " signal 127.0.0.1:" + s.signalPort()
                + " users " + new TreeSet<>(s.users.keySet()) + " store " + Paths.get(storeDir).toAbsolutePath());
        try {
            Thread.currentThread().join(); // the listeners run on daemon threads; stop with Ctrl-C
        } catch (InterruptedException ignored) {
        }
    }

    static void log(String s) { System.out.println("[server] " + s); }

    // ------------------------------------------------------------------------------------------------ HTTP

    Http.Response handleHttp(Http.Request q) throws IOException {
        if (q.path.startsWith("/services/")) return api(q);
        return storage(q);
    }

    Http.Response api(Http.Request q) throws IOException {
        String raw = new String(q.body, StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        String ctype = q.header("Content-Type");
        if (ctype != null && ctype.contains("x-www-form-urlencoded")) {
            for (String kv : raw.split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
                form.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String user = null;
        String auth = q.header("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int c = up.indexOf(':');
            User u = c < 0 ? null : users.get(up.substring(0, c));
            if (u != null && up.substring(c + 1).equals(u.password)) user = u.name;
        }
        String cookie = q.header("Cookie");
        if (user == null && cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SID") && cookies.containsKey(kv[1])) user = cookies.get(kv[1]);
            }
        }
        Req r = new Req(q.path, form, user);
        ObjectNode reply = call(r);
        Http.Response resp = new Http.Response(200).header("Content-Type", "application/json; charset=utf-8");
        if (r.newSession != null) {
            String sid = UUID.randomUUID().toString();
            cookies.put(sid, r.newSession);
            resp.header("Set-Cookie", "SID=" + sid + "; Path=/");
        }
        return resp.body(M.writeValueAsBytes(reply));
    }

    static Map<String, String> formFromJson(String json) throws IOException {
        Map<String, String> form = new HashMap<>();
        JsonNode n = M.readTree(json);
        if (n != null) n.fields().forEachRemaining(e -> form.put(e.getKey(), e.getValue().isTextual() ? e.getValue().asText() : e.getValue().toString()));
        return form;
    }

    /** One API request: path, form fields and the user it comes from (null if none). */
    static class Req {
        final String path, user;
        final Map<String, String> f;
        String newSession;
        Req(String path, Map<String, String> f, String user) { this.path = path; this.f = f; this.user = user; }
        String get(String k) { return f.getOrDefault(k, ""); }
    }

    static class Fail extends Exception { Fail(String m) { super(m); } }

    interface Handler { Object handle(Req r, User u) throws Exception; }

    static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("/services/v2/register3", "/services/v2/register/rn",
            "/services/v2/checkNumbers/rn", "/services/v2/qr", "/services/v2/profileGet"));

    final Map<String, Handler> handlers = new HashMap<>();
    {
        Handler login = (r, u) -> {
            User x = users.get(r.get("username"));
            if (x == null || !x.password.equals(r.get("password"))) throw new Fail("Wrong username or password");
            r.newSession = x.name;
            ObjectNode b = M.createObjectNode();
            b.put("username", x.name).put("countryCode", x.code).put("dummy", x.dummy);
            return b;
        };
        handlers.put("/services/v2/register3", login);
        handlers.put("/services/v2/register/rn", login);
        handlers.put("/services/v2/checkNumbers/rn", (r, u) -> {
            List<String> known = new ArrayList<>();
            for (JsonNode c : M.readTree(r.get("contacts"))) if (users.containsKey(c.asText())) known.add(c.asText());
            return known;
        });
        handlers.put("/services/v2/getmystickers", (r, u) -> stickers);
        handlers.put("/services/v2/sendsms", (r, u) -> {
            ObjectNode s = M.createObjectNode();
            s.put("to", r.get("to")).put("message", r.get("message")).put("time", System.currentTimeMillis());
            u.sms.add(s);
            log("SMS from " + u.name + " to " + r.get("to") + ": " + r.get("message"));
            return "OK";
        });
        handlers.put("/services/v2/profileGet", (r, u) -> {
            User x = users.get(r.get("username").replaceFirst("^\\+", "")); // the app may ask in E.164 form
            if (x == null) throw new Fail("Unknown user");
            ObjectNode b = M.createObjectNode().put("username", x.name);
            b.put("firstName", x.firstName);
            b.put("lastName", x.lastName);
            if (stored("runoprofile", x.name + "/avatar")) b.put("smallImageAwsRemotePath", x.name + "/avatar");
            if (stored("runoprofile", x.name + "/image")) b.put("originalImageAwsRemotePath", x.name + "/image");
            return b;
        });
        handlers.put("/services/v2/rateuser", (r, u) -> true);
        handlers.put("/services/v2/getuserbalance", (r, u) -> balance(u.balance));
        handlers.put("/services/v2/getUserBonusCredit", (r, u) -> balance(u.bonus));
        handlers.put("/services/v2/qr", (r, u) -> {
            String name = u != null ? u.name : r.get("username");
            if (!users.containsKey(name)) throw new Fail("Unknown user");
            qrLogins.put(r.get("qrcode"), name);
            return "OK";
        });
        handlers.put("/services/v2/unregistrpushnotification", (r, u) -> "OK"); // no device token is ever kept here
        handlers.put("/services/v2/setusersettings", (r, u) -> { u.settings.put("join", r.get("join")); return true; });
    }

    boolean stored(String bucket, String key) {
        return Files.isRegularFile(store.resolve(bucket).resolve(key));
    }

    static ObjectNode balance(double v) {
        ObjectNode b = M.createObjectNode();
        b.put("balance", v).put("currencyCode", "USD");
        return b;
    }

    /** Runs the handler of r.path and wraps its result or failure as a ServiceResult. */
    ObjectNode call(Req r) {
        ObjectNode reply = M.createObjectNode();
        Handler h = handlers.get(r.path);
        try {
            if (h == null) throw new Fail("Unknown service " + r.path);
            User u = r.user == null ? null : users.get(r.user);
            if (u == null && !PUBLIC.contains(r.path)) throw new Fail("User is not logged in");
            Object body;
            synchronized (this) { body = h.handle(r, u); }
            reply.put("status", "SUCCESS").putNull("message");
            reply.set("body", M.valueToTree(body));
        } catch (Exception e) {
            reply.put("status", "FAILED").put("message", e instanceof Fail ? e.getMessage() : String.valueOf(e));
            reply.putNull("body");
        }
        log("http " + r.path + " user=" + r.user + " -> " + reply.get("status").asText()
                + (reply.get("message").isNull() ? "" : " " + reply.get("message").asText()));
        return reply;
    }

    // ------------------------------------------------------------------------------------------------ S3 storage

    Http.Response storage(Http.Request q) throws IOException {
        Path file = store;
        for (String seg : q.path.split("/")) {
            seg = URLDecoder.decode(seg.replace("+", "%2B"), StandardCharsets.UTF_8);
            if (seg.isEmpty() || seg.equals(".") || seg.equals("..") || seg.contains("/")) continue;
            file = file.resolve(seg);
        }
        String method = q.method;
        if (file.equals(store)) return new Http.Response(method.equals("HEAD") ? 200 : 400);
        switch (method) {
            case "PUT": {
                byte[] body = q.body;
                String sha = q.header("x-amz-content-sha256");
                if (sha != null && sha.startsWith("STREAMING-")) body = unchunk(body);
                if (Files.isDirectory(file)) return new Http.Response(409);
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                log("s3 PUT " + q.path + " " + body.length + " bytes");
                return new Http.Response(200).header("ETag", etag(body));
            }
            case "GET":
            case "HEAD": {
                if (!Files.isRegularFile(file)) {
                    byte[] msg = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>The specified key does not exist."
                            + "</Message><Key>" + q.path + "</Key></Error>").getBytes(StandardCharsets.UTF_8);
                    return new Http.Response(404).header("Content-Type", "application/xml").body(method.equals("HEAD") ? new byte[0] : msg);
                }
                byte[] body = Files.readAllBytes(file);
                SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                Http.Response resp = new Http.Response(200).header("ETag", etag(body))
                        .header("Last-Modified", df.format(new Date(Files.getLastModifiedTime(file).toMillis())))
                        .header("Content-Type", "application/octet-stream").header("Accept-Ranges", "bytes");
                int from = 0, to = body.length - 1;
                String range = q.header("Range");
                if (range != null && range.startsWith("bytes=") && body.length > 0) {
                    String[] ab = range.substring(6).split("-", 2);
                    from = ab[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(ab[1])) : Integer.parseInt(ab[0]);
                    if (!ab[0].isEmpty() && ab.length > 1 && !ab[1].isEmpty()) to = Math.min(to, Integer.parseInt(ab[1]));
                    if (from > to) return new Http.Response(416).header("Content-Range", "bytes */" + body.length);
                    resp.code = 206;
                    resp.header("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                }
                resp.header("Content-Length", String.valueOf(to - from + 1));
                return resp.body(method.equals("HEAD") ? new byte[0] : Arrays.copyOfRange(body, from, to + 1));
            }
            case "DELETE":
                Files.deleteIfExists(file);
                return new Http.Response(204);
            default:
                return new Http.Response(405);
        }
    }

    static String etag(byte[] body) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) sb.append(String.format("%02x", b));
            return sb.append('"').toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Decodes an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... "0;...\r\n\r\n". */
    static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int p = 0;
        while (p < in.length) {
            int eol = p;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            String head = new String(in, p, eol - p, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            p = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------------------------------------ signalling

    void acceptLoop() {
        while (!signal.isClosed()) {
            try {
                Socket s = signal.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!signal.isClosed()) e.printStackTrace();
            }
        }
    }

    void serve(Socket sock) {
        Session s = null;
        try {
            s = new Session(sock);
            sessions.add(s);
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JsonNode f;
                try { f = M.readTree(line); } catch (IOException e) { log("bad frame: " + line); continue; }
                String type = f.path("type").asText();
                if (type.equals("login")) { login(s, f); continue; }
                if (s.user == null) { s.send(M.createObjectNode().put("type", "error").put("message", "not signed in")); continue; }
                try {
                    synchronized (this) { frame(s, type, f); }
                } catch (Exception e) {
                    log("frame " + type + " from " + s.user + " failed: " + e);
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (s != null) {
                sessions.remove(s);
                s.close();
                if (s.user != null && online.remove(s.user, s)) {
                    synchronized (this) {
                        lastActivity.put(s.user, System.currentTimeMillis());
                        log("signal " + s.user + " disconnected");
                        presenceChanged(s.user);
                    }
                }
            }
        }
    }

    void login(Session s, JsonNode f) {
        User u = users.get(f.path("username").asText());
        boolean ok = u != null && u.password.equals(f.path("password").asText());
        ObjectNode reply = M.createObjectNode().put("type", "login").put("ok", ok);
        reply.put("message", ok ? "OK" : "Wrong username or password");
        s.send(reply);
        log("signal login " + f.path("username").asText() + (ok ? " ok" : " refused"));
        if (!ok) return;
        synchronized (this) {
            s.user = u.name;
            Session old = online.put(u.name, s);
            if (old != null && old != s) old.close();
            lastActivity.put(u.name, System.currentTimeMillis());
            List<ObjectNode> q = held.remove(u.name);
            if (q != null) q.forEach(frame -> deliver(u.name, frame, true));
            presenceChanged(u.name);
        }
    }

    static ObjectNode event(String eventType, String inst, String message) {
        ObjectNode e = M.createObjectNode().put("type", "event").put("eventType", "RTMP_CHAT_EVENT_TYPE_" + eventType);
        if (inst == null) e.putNull("instMessageType"); else e.put("instMessageType", inst);
        return e.put("message", message);
    }

    /** Sends to a signed-in user; a frame that reaches no open session is held until it signs in when hold is set. */
    boolean deliver(String user, ObjectNode frame, boolean hold) {
        Session s = online.get(user);
        if (s != null && s.send(frame)) return true;
        if (hold) held.computeIfAbsent(user, k -> new ArrayList<>()).add(frame);
        return false;
    }

    static String bare(String jid) {
        if (jid == null) return "";
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    static String target(JsonNode n) {
        for (String k : new String[]{"jid", "to", "username", "uid", "user", "number"})
            if (n.hasNonNull(k)) return bare(n.get(k).asText());
        for (Iterator<JsonNode> it = n.elements(); it.hasNext(); ) {
            JsonNode v = it.next();
            if (v.isTextual()) return bare(v.asText()); // whatever the app's model names its one text field
        }
        return "";
    }

    static String json(Object o) {
        try { return M.writeValueAsString(o); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    void frame(Session s, String type, JsonNode f) throws IOException {
        String me = s.user;
        JsonNode data = f.hasNonNull("data") ? M.readTree(f.get("data").asText()) : M.createObjectNode();
        switch (type) {
            case "msg": chat(me, (ObjectNode) data); break;
            case "delivered": {
                String[] fr = data.path("from").asText().split("/", 2);
                String from = fr.length > 1 ? me + "/" + fr[1] : me;
                ObjectNode m = M.createObjectNode().put("msgId", data.path("msgId").asText()).put("from", from);
                deliver(bare(fr[0]), event("TXT_MSG_DELIVERED", null, json(m)), true);
                break;
            }
            case "seen": {
                String[] fr = data.path("from").asText().split("/", 2);
                String from = fr.length > 1 ? me + "/" + fr[1] : me;
                ObjectNode m = M.createObjectNode().put("msgId", data.path("msgId").asText()).put("from", from);
                deliver(bare(fr[0]), event("INST_MESSAGE", SEEN, json(m)), true);
                s.send(event("INST_RESULT_MESSAGE", SEEN, json(data)));
                break;
            }
            case "typing": {
                String to = target(data), inst = f.path("typing").asBoolean() ? "ZLMessage_COMPOSING" : "ZLMessage_PAUSED";
                Room room = rooms.get(to);
                if (room != null) {
                    String m = json(M.createObjectNode().put("from", me + "/" + to).put("alias", to));
                    for (String member : room.members) if (!member.equals(me)) deliver(member, event("INST_MESSAGE", inst, m), false);
                } else {
                    deliver(to, event("INST_MESSAGE", inst, json(M.createObjectNode().put("from", me))), false);
                }
                break;
            }
            case "status": {
                boolean hide = false;
                for (Iterator<JsonNode> it = data.elements(); it.hasNext(); ) {
                    JsonNode v = it.next();
                    if (v.isBoolean() && !v.asBoolean()) hide = true;
                }
                if (data.has("status") && data.get("status").isNumber() && data.get("status").asInt() == 0) hide = true;
                hidden.put(me, hide);
                lastActivity.put(me, System.currentTimeMillis());
                presenceChanged(me);
                break;
            }
            case "requestStatus": {
                String who = target(data);
                watchers.computeIfAbsent(who, k -> new HashSet<>()).add(me);
                s.send(event("INST_MESSAGE", "ZLUser_ONLINESTATUS", presence(who)));
                break;
            }
            case "group": group(s, f.path("op").asText(), (ObjectNode) data); break;
            case "call": call(s, f); break;
            case "http": {
                String url = f.path("url").asText();
                String path = URI.create(url).getPath();
                Req r = new Req(path, formFromJson(f.path("body").asText("{}")), me);
                ObjectNode reply = call(r);
                s.send(M.createObjectNode().put("type", "http").put("id", f.path("id").asText()).put("body", json(reply)));
                break;
            }
            default: log("unknown frame " + type + " from " + me);
        }
    }

    void chat(String me, ObjectNode m) {
        String to = bare(m.path("to").asText());
        String msgId = m.path("msgId").asText();
        Room room = rooms.get(to);
        boolean sent = true;
        if (room != null) {
            String kind = m.path("msgType").asText().toUpperCase();
            String info = bare(m.path("msgInfo").asText());
            if ((kind.contains("JOIN") || kind.equals("8")) && users.containsKey(info)) room.members.add(info);
            ObjectNode out = m.deepCopy();
            out.put("from", me + "/" + to).put("baseType", "GROUP_CHAT");
            String text = json(out);
            for (String member : room.members) if (!member.equals(me)) deliver(member, event("TXT_MESSAGE", null, text), true);
            if (kind.contains("KICK") || kind.equals("13")) removeMember(room, info);
            if (kind.contains("LEAVE") || kind.equals("9")) removeMember(room, me);
        } else if (!users.containsKey(to)) {
            // No such user: the sender is told so, and may send the text as an SMS instead.
            deliver(me, event("TXT_MSG_NOT_USER", null, json(M.createObjectNode().put("msgId", msgId))), true);
            log("chat " + msgId + " " + me + " -> " + to + " (no such user)");
            return;
        } else {
            m.put("from", me);
            sent = deliver(to, event("TXT_MESSAGE", null, json(m)), true);
        }
        deliver(me, event("TXT_MSG_SERVER_RECIEVED", null, json(M.createObjectNode().put("msgId", msgId))), true);
        log("chat " + msgId + " " + me + " -> " + to + (room != null ? " (room " + room.members + ")" : sent ? "" : " (held)"));
    }

    /** Usernames named in a ZangiGroupChatJson's member list (strings or objects with a jid-like field). */
    static List<String> members(JsonNode g) {
        List<String> out = new ArrayList<>();
        JsonNode list = g.path("members");
        for (Iterator<JsonNode> it = g.elements(); !list.isArray() && it.hasNext(); ) list = it.next();
        if (list.isArray()) for (JsonNode m : list) {
            String n = m.isTextual() ? bare(m.asText()) : target(m);
            if (!n.isEmpty()) out.add(n);
        }
        return out;
    }

    void removeMember(Room room, String who) {
        room.members.remove(who);
        if (room.json != null && room.json.get("members") instanceof ArrayNode) {
            ArrayNode a = (ArrayNode) room.json.get("members");
            for (int i = a.size() - 1; i >= 0; i--) {
                JsonNode m = a.get(i);
                if ((m.isTextual() ? bare(m.asText()) : target(m)).equals(who)) a.remove(i);
            }
        }
    }

    void group(Session s, String op, ObjectNode g) {
        String me = s.user, uid = g.path("roomUid").asText();
        Room room = rooms.get(uid);
        String result = json(M.createObjectNode().put("roomUid", uid));
        switch (op) {
            case "create":
            case "invite":
                if (room == null) { room = new Room(); rooms.put(uid, room); room.members.add(me); }
                room.members.addAll(members(g));
                room.json = g;
                s.send(event("INST_RESULT_MESSAGE", op.equals("create") ? "ZLChatGroup_CREATE" : "ZLChatGroup_INVITE", result));
                break;
            case "info":
                if (room == null && g.has("members")) { room = new Room(); room.members.addAll(members(g)); room.members.add(me); room.json = g; rooms.put(uid, room); }
                if (room != null) s.send(event("INST_MESSAGE", "ZLChatGroup_INFO", json(room.json)));
                break;
            case "leave":
                if (room != null) removeMember(room, me);
                s.send(event("INST_RESULT_MESSAGE", "ZLChatGroup_LEAVE", result));
                break;
            case "rename":
                if (room != null && room.json != null) room.json.put("title", g.path("title").asText());
                s.send(event("INST_RESULT_MESSAGE", "ZLChatGroup_CHANGENAME", result));
                break;
            default: log("unknown group op " + op);
        }
        // The other members learn each change as the room's current info (held while they are away).
        if (room != null && room.json != null && !op.equals("info")) {
            for (String member : room.members)
                if (!member.equals(me)) deliver(member, event("INST_MESSAGE", "ZLChatGroup_INFO", json(room.json)), true);
        }
        log("group " + op + " " + uid + " by " + me + " -> " + (room == null ? "no room" : room.members));
    }

    String presence(String who) {
        boolean on = online.containsKey(who) && !hidden.getOrDefault(who, false);
        ObjectNode p = M.createObjectNode().put("from", who).put("status", on ? 1 : 0);
        p.put("lastActivity", lastActivity.getOrDefault(who, 0L));
        return json(p);
    }

    void presenceChanged(String who) {
        String p = presence(who);
        for (String w : watchers.getOrDefault(who, Collections.emptySet()))
            deliver(w, event("INST_MESSAGE", "ZLUser_ONLINESTATUS", p), false);
    }

    ObjectNode callFrame(String action, String callId, String from, boolean callOut) {
        return M.createObjectNode().put("type", "call").put("action", action).put("callId", callId).put("from", from).put("callOut", callOut);
    }

    void call(Session s, JsonNode f) {
        String me = s.user, action = f.path("action").asText(), id = f.path("callId").asText();
        if (action.equals("invite")) {
            Call c = new Call();
            c.caller = me;
            c.callee = bare(f.path("to").asText()).replaceFirst("^\\+", ""); // "+name" (E.164 form) names the user
            c.callOut = f.path("callOut").asBoolean();
            if (c.callOut && !users.containsKey(c.callee)) {
                User u = users.get(me);
                String reply = u != null && u.balance > 0 ? "ringing" : "nocredit";
                if (reply.equals("ringing")) calls.put(id, c);
                s.send(callFrame(reply, id, c.callee, true));
                log("call out " + id + " " + me + " -> " + c.callee + ": " + reply);
                return;
            }
            if (!online.containsKey(c.callee)) {
                s.send(callFrame("hangup", id, c.callee, c.callOut));
                log("call " + id + " " + me + " -> " + c.callee + ": not online");
                return;
            }
            calls.put(id, c);
            deliver(c.callee, callFrame("invite", id, me, c.callOut), false);
            log("call " + id + " " + me + " -> " + c.callee + ": invite");
            return;
        }
        Call c = calls.get(id);
        if (c == null) { log("call " + action + " for unknown call " + id); return; }
        String peer = me.equals(c.caller) ? c.callee : c.caller;
        if (action.equals("decline") || action.equals("hangup")) calls.remove(id);
        if (action.equals("answer")) c.answered = true;
        deliver(peer, callFrame(action, id, me, c.callOut), false);
        log("call " + id + " " + action + " " + me + " -> " + peer);
        if (action.equals("hangup") && me.equals(c.caller) && !c.answered) {
            deliver(peer, callFrame("missed", id, me, c.callOut), false); // the missed-call push
            log("call " + id + " missed by " + peer);
        }
    }
}
