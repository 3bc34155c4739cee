/*
 * Serves HTTP/1.1 on the loopback address: a daemon thread accepts connections and hands each one
 * to the pool, where serve reads the request line, the headers (looked up case-insensitively) and
 * a Content-Length or chunked body, passes the Request to the Handler, and writes the Response
 * with its header names as the handler set them. A handler exception becomes a 500 with an empty
 * body. A connection stays open for further requests unless the client sent Connection: close or
 * used HTTP/1.0, and close shuts the listener and every socket still in the open set.
 */
package standin;

/*
 * Part of the server stand-in (see Server.java): a minimal HTTP/1.1 server on plain sockets. It exists because the
 * JDK's com.sun.net.httpserver rewrites header names ("ETag" -> "Etag") and the AWS SDK's S3 client looks "ETag" up
 * case-sensitively. Handles Content-Length and chunked request bodies, "Expect: 100-continue" and keep-alive.
 */

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

class Http {
    static class Request {
        String method, path, query;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];
        String header(String name) { return headers.get(name); }
    }

    static class Response {
        int code = 200;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        Response(int code) { this.code = code; }
        Response header(String k, String v) { headers.put(k, v); return this; }
        Response body(byte[] b) { body = b; return this; }
    }

    interface Handler { Response handle(Request r) throws Exception; }

    final ServerSocket socket;
    final Handler handler;
    final ExecutorService pool;
    final java.util.Set<Socket> open = java.util.concurrent.ConcurrentHashMap.newKeySet();

    Http(int port, Handler handler, ExecutorService pool) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.handler = handler;
        this.pool = pool;
        Thread t = new Thread(this::acceptLoop, "standin-http-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() { return socket.getLocalPort(); }

    void close() {
        try { socket.close(); } catch (IOException ignored) { }
        for (Socket s : open) try { s.close(); } catch (IOException ignored) { }
    }

    void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        if (c == -1 && b.size() == 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    void serve(Socket s) {
        open.add(s);
        try (Socket sock = s) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = new BufferedOutputStream(sock.getOutputStream());
            while (true) {
                String first = line(in);
                if (first == null) return;
                if (first.isEmpty()) continue;
                String[] parts = first.split(" ");
                Request r = new Request();
                r.method = parts[0];
                String uri = parts.length > 1 ? parts[1] : "/";
                if (uri.startsWith("http://") || uri.startsWith("https://")) uri = uri.substring(uri.indexOf('/', uri.indexOf("//") + 2) < 0 ? uri.length() : uri.indexOf('/', uri.indexOf("//") + 2));
                int q = uri.indexOf('?');
                r.path = q < 0 ? uri : uri.substring(0, q);
                r.query = q < 0 ? "" : uri.substring(q + 1);
                if (r.path.isEmpty()) r.path = "/";
                String h;
                while ((h = line(in)) != null && !h.isEmpty()) {
                    int c = h.indexOf(':');
                    if (c > 0) r.headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(r.header("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                if ("chunked".equalsIgnoreCase(r.header("Transfer-Encoding"))) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    while (true) {
                        int size = Integer.parseInt(line(in).split(";")[0].trim(), 16);
                        if (size == 0) { while ((h = line(in)) != null && !h.isEmpty()) { } break; }
                        b.write(in.readNBytes(size));
                        line(in);
                    }
                    r.body = b.toByteArray();
                } else if (r.header("Content-Length") != null) {
                    r.body = in.readNBytes(Integer.parseInt(r.header("Content-Length")));
                }
                Response resp;
                try {
                    resp = handler.handle(r);
                } catch (Exception e) {
                    e.printStackTrace();
                    resp = new Response(500);
                }
                boolean close = "close".equalsIgnoreCase(r.header("Connection")) || first.endsWith("HTTP/1.0");
                StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(resp.code).append(' ').append(reason(resp.code)).append("\r\n");
                boolean head = r.method.equals("HEAD");
                if (!resp.headers.containsKey("Content-Length")) resp.headers.put("Content-Length", String.valueOf(resp.body.length));
                if (close) resp.headers.put("Connection", "close");
                for (Map.Entry<String, String> e : resp.headers.entrySet()) sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                sb.append("\r\n");
                out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
                if (!head && resp.code != 204 && resp.code != 304) out.write(resp.body);
                out.flush();
                if (close) return;
            }
        } catch (IOException ignored) {
        } finally {
            open.remove(s);
        }
    }

    static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 416: return "Range Not Satisfiable";
            default: return code >= 500 ? "Server Error" : "Status";
        }
    }
}
