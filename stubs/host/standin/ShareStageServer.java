/*
 * Handles uploads on the JDK server's own thread, so it adds to copy-on-write lists that test
 * threads read at the same time; each accepted upload appends its parts and its token at matching
 * positions.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the web app's share-stage server (host side, not part of the app): the JDK's HTTP
 * server on 127.0.0.1 for POST /api/native-share-stage. It parses the multipart body, prints each
 * part, keeps the parts of every upload and answers {"sp": TOKEN} with a new token per upload.
 * Other methods and paths get an error status. Alone: java standin.ShareStageServer PORT
 */
public class ShareStageServer implements HttpHandler {
    public static final String PATH = "/api/native-share-stage";

    /** One part of an upload; a file when filename is set. */
    public static class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] body;

        Part(String name, String filename, String contentType, byte[] body) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public final List<List<Part>> uploads = new CopyOnWriteArrayList<List<Part>>();
    public final List<String> tokens = new CopyOnWriteArrayList<String>();
    private final HttpServer server;

    private ShareStageServer(HttpServer server) {
        this.server = server;
    }

    public static ShareStageServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ShareStageServer stage = new ShareStageServer(http);
        http.createContext("/", stage);
        http.start();
        return stage;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("share-stage server listening at " + start(Integer.parseInt(args[0])).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=([^;\\s]+)").matcher(type == null ? "" : type);
        if (type == null || !type.startsWith("multipart/form-data") || !boundary.find()) {
            answer(exchange, 400, "{\"error\":\"multipart/form-data expected\"}");
            return;
        }
        List<Part> parts = parse(exchange.getRequestBody().readAllBytes(), boundary.group(1));
        System.out.println("share-stage server got " + parts.size() + " parts:");
        for (Part part : parts) {
            if (part.filename != null) {
                System.out.println("  " + part.name + ": " + part.filename + " (" + part.contentType + ", " + part.body.length + " bytes)");
            } else {
                System.out.println("  " + part.name + ": " + part.text());
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        uploads.add(parts);
        tokens.add(token);
        String body = "{\"sp\":\"" + token + "\"}";
        answer(exchange, 200, body);
        System.out.println("share-stage server answered 200 " + body);
    }

    /** Splits a multipart body; ISO-8859-1 keeps every byte as one char, and headers are read as UTF-8. */
    static List<Part> parse(byte[] bytes, String boundary) {
        String raw = new String(bytes, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        List<Part> parts = new ArrayList<Part>();
        int at = raw.indexOf(delimiter);
        while (at >= 0 && !raw.startsWith("--", at + delimiter.length())) {
            int headersStart = at + delimiter.length() + 2;
            int headersEnd = raw.indexOf("\r\n\r\n", headersStart);
            int next = headersEnd < 0 ? -1 : raw.indexOf("\r\n" + delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(raw.substring(headersStart, headersEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            parts.add(new Part(header(headers, "[; ]name=\"([^\"]*)\""), header(headers, "filename=\"([^\"]*)\""),
                    header(headers, "(?i)content-type: *([^\\r\\n]+)"),
                    raw.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1)));
            at = next + 2;
        }
        return parts;
    }

    private static String header(String headers, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
