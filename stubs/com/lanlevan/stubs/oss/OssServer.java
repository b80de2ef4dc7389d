// Stand-in for the Aliyun OSS object store and its STS auth server, run on this machine (127.0.0.1):
// GET /sts issues temporary credentials as an auth server does; PUT /<bucket>/<key> (path style, V1
// signature "OSS id:sig" with x-oss-security-token) stores the object under <store>/<bucket>/<key> and
// answers with its ETag (MD5) and a request id. A bucket exists when its folder exists. A refused
// upload (unknown key, wrong token or signature, no such bucket) answers with an OSS XML error.
// Plain sockets, not the JDK HttpServer, which rewrites header names (the SDK reads "ETag" as sent).
// Run: java -cp target/classes com.lanlevan.stubs.oss.OssServer <port> <store dir> [bucket ...]
package com.lanlevan.stubs.oss;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssServer {
    private final File store;
    private final ServerSocket server;
    /** Issued credentials: AccessKeyId -> {AccessKeySecret, SecurityToken}. */
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();

    public OssServer(File store, int port) throws IOException {
        this.store = store;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket), "oss-request");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "oss-server");
        accept.setDaemon(true);
        accept.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public String authServerUrl() {
        return endpoint() + "/sts";
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** Issues temporary credentials valid for an hour, as the auth server's JSON gives them. */
    public Map<String, Object> issueCredentials() {
        String id = "STS." + random(), secret = random(), token = random();
        credentials.put(id, new String[]{secret, token});
        Map<String, Object> json = new TreeMap<>();
        json.put("StatusCode", 200);
        json.put("AccessKeyId", id);
        json.put("AccessKeySecret", secret);
        json.put("SecurityToken", token);
        // The Expiration is handed out but never checked when an upload arrives, while OSS refuses
        // a request whose STS token has expired.
        json.put("Expiration", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
        return json;
    }

    /** One request per connection: request line, headers, a Content-Length body; then the answer. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            // Only a Content-Length body is read. A chunked upload, which OSS accepts, arrives
            // here with an empty body.
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
            in.readFully(body);
            // The query string is dropped before routing and signing, whereas OSS signs
            // sub-resources such as acl into the canonical resource.
            String path = URLDecoder.decode(request[1].split("\\?")[0], "UTF-8");
            Map<String, String> answer = new TreeMap<>();
            String requestId = random().substring(0, 24).toUpperCase(Locale.ROOT);
            answer.put("x-oss-request-id", requestId);
            String reply = path.equals("/sts") ? sts(answer) : putObject(request[0], path, headers, body, requestId, answer);
            OutputStream out = s.getOutputStream();
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(answer.remove(":status")).append("\r\n");
            answer.put("Content-Length", String.valueOf(bytes.length));
            answer.put("Connection", "close");
            answer.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("OssServer: " + e);
        }
    }

    private String sts(Map<String, String> answer) {
        StringBuilder json = new StringBuilder();
        for (Map.Entry<String, Object> e : issueCredentials().entrySet()) {
            json.append(json.length() == 0 ? "{" : ",").append('"').append(e.getKey()).append("\":");
            json.append(e.getValue() instanceof String ? "\"" + e.getValue() + "\"" : e.getValue());
        }
        answer.put(":status", "200 OK");
        answer.put("Content-Type", "application/json");
        return json.append('}').toString();
    }

    private String putObject(String verb, String path, Map<String, String> headers, byte[] body, String requestId,
                             Map<String, String> answer) throws IOException {
        int slash = path.indexOf('/', 1);
        if (!"PUT".equals(verb) || slash < 0) {
            return error(answer, "405 Method Not Allowed", "MethodNotAllowed", "Only PutObject is supported.", requestId, headers);
        }
        String bucket = path.substring(1, slash), key = path.substring(slash + 1);
        String auth = headers.get("Authorization");
        // An Authorization value starting "OSS " with no colon makes substring throw here, so the
        // connection closes with no answer, where OSS would answer with an XML error.
        String id = auth == null || !auth.startsWith("OSS ") ? "" : auth.substring(4, auth.lastIndexOf(':'));
        String[] issued = credentials.get(id);
        if (issued == null) {
            return error(answer, "403 Forbidden", "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.", requestId, headers);
        } else if (!issued[1].equals(headers.get("x-oss-security-token"))) {
            return error(answer, "403 Forbidden", "InvalidSecurityToken", "The security token you provided is invalid.", requestId, headers);
        } else if (!auth.equals("OSS " + id + ":" + sign(issued[0], verb, headers, path))) {
            return error(answer, "403 Forbidden", "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.", requestId, headers);
        } else if (!new File(store, bucket).isDirectory()) {
            return error(answer, "404 Not Found", "NoSuchBucket", "The specified bucket does not exist.", requestId, headers);
        }
        File object = new File(new File(store, bucket), key);
        object.getParentFile().mkdirs();
        // A Content-MD5 header is only signed, not compared with the body, whereas OSS answers
        // InvalidDigest on a mismatch.
        Files.write(object.toPath(), body);
        answer.put(":status", "200 OK");
        answer.put("ETag", "\"" + md5Hex(body) + "\"");
        return "";
    }

    /** OSS V1 signature: HMAC-SHA1 over verb, Content-MD5, Content-Type, Date, x-oss-* headers, resource. */
    private static String sign(String secret, String verb, Map<String, String> headers, String resource) {
        StringBuilder s = new StringBuilder(verb).append('\n');
        for (String name : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            s.append(headers.getOrDefault(name, "")).append('\n');
        }
        Map<String, String> ossHeaders = new TreeMap<>();
        headers.forEach((name, value) -> {
            if (name.toLowerCase(Locale.ROOT).startsWith("x-oss-")) ossHeaders.put(name.toLowerCase(Locale.ROOT), value);
        });
        ossHeaders.forEach((name, value) -> s.append(name).append(':').append(value).append('\n'));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(s.append(resource).toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(Map<String, String> answer, String status, String code, String message,
                                String requestId, Map<String, String> headers) {
        answer.put(":status", status);
        answer.put("Content-Type", "application/xml");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>" + headers.get("Host") + "</HostId>\n</Error>\n";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        File store = new File(args[1]);
        for (int i = 2; i < args.length; i++) new File(store, args[i]).mkdirs();
        OssServer server = new OssServer(store, Integer.parseInt(args[0]));
        System.out.println("OSS endpoint " + server.endpoint() + ", auth server " + server.authServerUrl() + ", store " + store.getAbsolutePath());
        Thread.sleep(Long.MAX_VALUE); // serve until stopped
    }
}
