// Stand-in for the signage backend (the real server can't be had): serves the API that
// MediaCacheManager and RemoteCommandService use, from a data folder on this machine.
// Run: java stubs/server/SignageServer.java stubs/server/data [port]   (default port 8080)
//   <data>/screens/{screenId}.json  a screen's playlist: [{title, file, display_duration, footer?}]
//   <data>/files/{name}             the media and footer files
// Queue a command: curl -X POST -d '{"command_type":"restart"}' localhost:8080/screens/tela-1/commands

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SignageServer {
    private static Path data;
    private static int nextCommandId = 1;
    // id -> {id, screen, command_type, status}; the server runs one exchange at a time
    private static final Map<String, Map<String, String>> commands = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        data = Path.of(args.length > 0 ? args[0] : "stubs/server/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", SignageServer::handle);
        server.start();
        System.out.println("servidor: http://localhost:" + port + "/ com dados de " + data.toAbsolutePath());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String[] p = ex.getRequestURI().getPath().substring(1).split("/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("servidor: " + method + " " + ex.getRequestURI());
            if (method.equals("GET") && p.length == 3 && p[0].equals("screens") && p[2].equals("media")) {
                media(ex, p[1]);
            } else if (method.equals("GET") && p.length == 2 && p[0].equals("files")) {
                Path file = data.resolve("files").resolve(p[1]);
                if (!Files.isRegularFile(file)) {
                    send(ex, 404, "text/plain", "not found");
                } else {
                    send(ex, 200, mime(p[1]), Files.readAllBytes(file));
                }
            } else if (p.length == 3 && p[0].equals("screens") && p[2].equals("commands")) {
                if (method.equals("GET")) {
                    List<String> pending = new ArrayList<>();
                    for (Map<String, String> c : commands.values()) {
                        if (c.get("screen").equals(p[1]) && c.get("status").equals("pending")) {
                            pending.add("{\"id\":" + quote(c.get("id")) + ",\"command_type\":" + quote(c.get("command_type")) + "}");
                        }
                    }
                    sendJson(ex, 200, "[" + String.join(",", pending) + "]");
                } else {
                    String type = (String) ((Map<?, ?>) new Json(body).value()).get("command_type");
                    String id = String.valueOf(nextCommandId++);
                    commands.put(id, new LinkedHashMap<>(Map.of("id", id, "screen", p[1], "command_type", type, "status", "pending")));
                    System.out.println("servidor: comando " + id + " (" + type + ") enfileirado para " + p[1]);
                    sendJson(ex, 201, "{\"id\":" + quote(id) + ",\"command_type\":" + quote(type) + "}");
                }
            } else if (method.equals("POST") && p.length == 2 && p[0].equals("commands") && commands.containsKey(p[1])) {
                Map<String, String> c = commands.get(p[1]);
                c.put("status", (String) ((Map<?, ?>) new Json(body).value()).get("status"));
                System.out.println("servidor: comando " + p[1] + " (" + c.get("command_type") + ") da tela " + c.get("screen") + ": " + c.get("status"));
                sendJson(ex, 200, "{\"id\":" + quote(p[1]) + ",\"status\":" + quote(c.get("status")) + "}");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            System.out.println("servidor: erro " + e);
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    /** The screen's playlist with everything the app needs computed from the files. */
    private static void media(HttpExchange ex, String screenId) throws Exception {
        Path playlist = data.resolve("screens").resolve(screenId + ".json");
        if (!Files.isRegularFile(playlist)) {
            send(ex, 404, "text/plain", "no playlist for " + screenId);
            return;
        }
        String files = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
        List<?> items = (List<?>) new Json(Files.readString(playlist)).value();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Map<?, ?> item = (Map<?, ?>) items.get(i);
            String file = (String) item.get("file");
            String footer = (String) item.get("footer");
            String json = "{\"id\":" + quote(screenId + "-" + (i + 1))
                    + ",\"title\":" + quote((String) item.get("title"))
                    + ",\"media_url\":" + quote(files + file)
                    + ",\"mime_type\":" + quote(mime(file))
                    + ",\"md5_hash\":" + quote(md5(file))
                    + ",\"display_order\":" + (i + 1)
                    + ",\"display_duration\":" + ((Number) item.get("display_duration")).intValue();
            if (footer != null) {
                json += ",\"footer_url\":" + quote(files + footer) + ",\"footer_md5_hash\":" + quote(md5(footer));
            }
            out.add(json + "}");
        }
        sendJson(ex, 200, "[" + String.join(",", out) + "]");
    }

    private static String md5(String file) throws Exception {
        byte[] bytes = Files.readAllBytes(data.resolve("files").resolve(file));
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    private static String mime(String file) {
        String type = URLConnection.guessContentTypeFromName(file);
        return type != null ? type : "application/octet-stream";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json", json);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Just enough JSON for the playlists and request bodies: objects, arrays, strings, numbers, literals. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return map; }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return list; }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') { ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        else if (ch == 'n') ch = '\n';
                        else if (ch == 't') ch = '\t';
                    }
                    sb.append(ch);
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return Double.valueOf(word);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("JSON: '" + c + "' esperado na posição " + (i - 1));
        }
    }
}
