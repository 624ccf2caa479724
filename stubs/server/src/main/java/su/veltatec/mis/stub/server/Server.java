// Stand-in for the MIS server (not part of the program): settings, routing table, JSON and error answers.
package su.veltatec.mis.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Server {
    /** Gson with the client's ISO formats: yyyy-MM-dd, HH:mm:ss, yyyy-MM-dd'T'HH:mm:ss (seconds optional when read). */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(LocalDate.class, iso(DateTimeFormatter.ISO_LOCAL_DATE, LocalDate::parse))
            .registerTypeAdapter(LocalTime.class, iso(DateTimeFormatter.ofPattern("HH:mm:ss"), LocalTime::parse))
            .registerTypeAdapter(LocalDateTime.class, iso(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"), LocalDateTime::parse))
            .create();

    /** Answers a request: null = 204 without body, byte[] = file bytes, anything else = JSON. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Thrown by handlers for a non-2xx answer carrying a short readable text. */
    public static class Fail extends RuntimeException {
        final int code;

        public Fail(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    public final Map<String, String> settings = new HashMap<>();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Store store;
    private final HttpServer http;

    private Server(String... args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            settings.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        try (InputStream in = Server.class.getResourceAsStream("/seed.json")) {
            store = new Store(new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        UpdateRoutes.register(this);
        AuthRoutes.register(this);
        ErRoutes.register(this);
        ScheduleRoutes.register(this);
        AdminRoutes.register(this);
        PatientRoutes.register(this);
        LoaderRoutes.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getOrDefault("port", "8080"))), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 with the command-line settings (--port N, --client zip, --client-version v, --release-notes text, --launcher jar). */
    public static Server start(String... args) throws IOException {
        return new Server(args);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("MIS stand-in server on " + start(args).url());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Base address with a trailing slash, e.g. http://127.0.0.1:8080/ (the client's "server" property). */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
    }

    /** A setting given as a file path, or null when absent. */
    Path file(String name) {
        return settings.containsKey(name) ? Path.of(settings.get(name)) : null;
    }

    /** Registers a handler for an exact method and path (query string excluded, trailing slash significant). */
    public void route(String method, String path, Handler h) {
        routes.put(method + " " + path, h);
    }

    /** One request: path, decoded query, body and headers. */
    public static class Req {
        public final HttpExchange ex;
        public final Map<String, List<String>> query = new HashMap<>();
        private final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                }
            }
            body = ex.getRequestBody().readAllBytes();
        }

        /** First value of a query parameter, or null. */
        public String q(String name) {
            List<String> v = query.get(name);
            return v == null ? null : v.get(0);
        }

        /** All values of a repeated query parameter (k=1&k=2); empty when absent. */
        public List<String> qs(String name) {
            return query.getOrDefault(name, List.of());
        }

        /** A required numeric query parameter; 400 when missing or not a number. */
        public long qLong(String name) {
            try {
                return Long.parseLong(q(name));
            } catch (NumberFormatException e) {
                throw new Fail(400, "Неверный параметр " + name + ": " + q(name));
            }
        }

        /** The JSON body read as the given type (JsonObject, JsonArray, a class, ...). */
        public <T> T body(Class<T> type) {
            return GSON.fromJson(new String(body, StandardCharsets.UTF_8), type);
        }

        /** Absolute address on this server as the caller reached it (from the Host header). */
        public String absolute(String path) {
            String host = ex.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort()) + path;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out;
        try {
            Handler h = routes.get(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            if (h == null) {
                throw new Fail(404, "Нет такого адреса: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            }
            Object result = h.handle(new Req(ex));
            if (result == null) {
                code = 204;
                out = new byte[0];
            } else if (result instanceof byte[]) {
                type = "application/octet-stream";
                out = (byte[]) result;
            } else {
                out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail e) {
            code = e.code;
            type = "text/plain; charset=UTF-8";
            out = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (JsonParseException e) {
            code = 400;
            type = "text/plain; charset=UTF-8";
            out = ("Неверный JSON: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            type = "text/plain; charset=UTF-8";
            out = ("Ошибка сервера: " + e).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static <T extends TemporalAccessor> TypeAdapter<T> iso(DateTimeFormatter format, Function<String, T> parse) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                out.value(format.format(value));
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return parse.apply(in.nextString());
            }
        }.nullSafe();
    }
}
