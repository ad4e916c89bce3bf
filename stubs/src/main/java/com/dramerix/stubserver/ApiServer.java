/*
 * Replacement for the app's API server, which can't be had here.
 *
 * A small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 answering the app's API with
 * {"code", "message", "data"} JSON computed from in-memory state (Backend, seeded from
 * stubserver/seed.json). It keeps no copy of the API paths: at start it reads the app's Retrofit
 * route table, com.dramerix.data.net.ApiService, by reflection (each method's @GET/@POST path and
 * the names of its @Query/@Field parameters) and binds every path to the Backend handler named like
 * the method. Besides the API it serves generated PNGs (img/NAME.png, used by the seed), uploaded
 * files and the offered update's APK (files/NAME), banner link pages (pages/banner-ID.html) and the
 * app's update check.
 */
package com.dramerix.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import retrofit2.http.Field;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public final class ApiServer {

    static final String ROUTE_TABLE = "com.dramerix.data.net.ApiService";
    /**
     * The update check is the one route not in ApiService: SettingsFragment builds its URL itself
     * ("app/version/{appType}/{type}/v{versionName}" on the API host), so this path is kept here.
     */
    static final Pattern APP_VERSION = Pattern.compile("app/version/(\\d+)/(\\d+)/v(.+)");

    /** One multipart part. */
    static final class Part {
        final String name, filename, contentType; final byte[] bytes;
        Part(String name, String filename, String contentType, byte[] bytes) {
            this.name = name; this.filename = filename; this.contentType = contentType; this.bytes = bytes;
        }
    }

    private static final class Route {
        final String httpMethod, name; final String[] params; final Backend.Handler handler;
        Route(String httpMethod, String name, String[] params, Backend.Handler handler) {
            this.httpMethod = httpMethod; this.name = name; this.params = params; this.handler = handler;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend = new Backend(readSeed(), baseUrl());
        readRoutes(backend.handlers());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** http://127.0.0.1:PORT/ */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- test hooks ----

    /** The last SMS code sent to this mobile (any purpose), or null. */
    public String lastSmsCode(String mobile) { return backend.lastSmsCode(mobile); }

    /** Sets a use rule, e.g. setRule("VIP_ONE_MONTH_PRICE", "0") to make the VIP month free. */
    public void setRule(String key, String value) { backend.setRule(key, value); }

    /** The version the update check offers when newer than the app's (forceStatus 1 forced, 2 optional). */
    public void setLatestVersion(String versionName, int forceStatus) { backend.setLatestVersion(versionName, forceStatus); }

    public void setLatestVersion(String versionName) { setLatestVersion(versionName, 2); }

    /** Changes a user coupon's status (1 usable, 2 used, 3 expired), e.g. as if the merchant scanned it. */
    public void setUserCouponStatus(int userCouponId, int status) { backend.setUserCouponStatus(userCouponId, status); }

    /** Number of VIP orders created (none is ever paid). */
    public int orderCount() { return backend.orderCount(); }

    /** Starts on the port given as the first argument (default: a free one) and prints the base URL. */
    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
    }

    // ---- routes ----

    private void readRoutes(Map<String, Backend.Handler> handlers) {
        Class<?> api;
        try {
            api = Class.forName(ROUTE_TABLE, false, ApiServer.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The app's " + ROUTE_TABLE + " must be on the class path", e);
        }
        Set<String> unused = new TreeSet<>(handlers.keySet());
        for (Method m : api.getMethods()) {
            GET get = m.getAnnotation(GET.class);
            POST post = m.getAnnotation(POST.class);
            if (get == null && post == null) continue;
            Backend.Handler handler = handlers.get(m.getName());
            if (handler == null) throw new IllegalStateException("No handler for " + ROUTE_TABLE + "." + m.getName());
            unused.remove(m.getName());
            Annotation[][] annotations = m.getParameterAnnotations();
            String[] params = new String[annotations.length];
            for (int i = 0; i < annotations.length; i++)
                for (Annotation a : annotations[i]) {
                    if (a instanceof Query) params[i] = ((Query) a).value();
                    if (a instanceof Field) params[i] = ((Field) a).value();
                }
            String path = (get != null ? get.value() : post.value()).replaceFirst("^/", "");
            routes.put(path, new Route(get != null ? "GET" : "POST", m.getName(), params, handler));
        }
        if (!unused.isEmpty()) throw new IllegalStateException("Handlers without a route in " + ROUTE_TABLE + ": " + unused);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/", "");
            Matcher version = APP_VERSION.matcher(path);
            if (path.startsWith("img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path.hashCode()));
            } else if (path.startsWith("files/")) {
                Part file = backend.file(path.substring("files/".length()));
                if (file == null) sendJson(ex, 404, Backend.envelope(404, "文件不存在", null));
                else send(ex, 200, file.contentType == null ? "application/octet-stream" : file.contentType, file.bytes);
            } else if (path.matches("pages/banner-\\d+\\.html")) {
                String text = backend.bannerText(Integer.parseInt(path.replaceAll("\\D", "")));
                if (text == null) sendJson(ex, 404, Backend.envelope(404, "页面不存在", null));
                else send(ex, 200, "text/html;charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + text
                        + "</title></head><body><h2>" + text + "</h2></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (version.matches()) {
                sendJson(ex, 200, backend.appVersion(Integer.parseInt(version.group(1)), Integer.parseInt(version.group(2)), version.group(3)));
            } else {
                Route route = routes.get(path);
                if (route == null) sendJson(ex, 404, Backend.envelope(404, "接口不存在: " + path, null));
                else if (!route.httpMethod.equals(ex.getRequestMethod())) sendJson(ex, 405, Backend.envelope(405, "请求方法错误", null));
                else sendJson(ex, 200, backend.call(route.handler, request(ex, route)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, Backend.envelope(500, "服务器错误: " + e, null));
        } finally {
            ex.close();
        }
    }

    /** Collects the route's parameters, in ApiService order, from the query and a form or multipart body. */
    private Backend.Call request(HttpExchange ex, Route route) throws IOException {
        Map<String, String> values = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), values);
        Map<String, Part> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type != null && type.startsWith("multipart/")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (b.find()) for (Part p : multipart(body, b.group(1))) {
                parts.put(p.name, p);
                if (p.filename == null) values.put(p.name, new String(p.bytes, StandardCharsets.UTF_8));
            }
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), values);
        }
        String[] args = new String[route.params.length];
        for (int i = 0; i < args.length; i++) args[i] = route.params[i] == null ? null : values.get(route.params[i]);
        String token = ex.getRequestHeaders().getFirst("Authorization");
        return new Backend.Call(args, token == null || token.trim().isEmpty() ? null : token.trim(), parts);
    }

    private static void parseForm(String encoded, Map<String, String> into) throws IOException {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static List<Part> multipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(all, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 >= all.length || (all[start] == '-' && all[start + 1] == '-')) break;
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(all, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
            parts.add(new Part(header(headers, "\\bname=\"([^\"]*)\""), header(headers, "filename=\"([^\"]*)\""),
                    header(headers, "(?i)content-type:\\s*([^\\r\\n]+)"), Arrays.copyOfRange(all, headersEnd + 4, next)));
            at = next;
        }
        return parts;
    }

    private static String header(String headers, String regex) {
        Matcher m = Pattern.compile(regex).matcher(headers);
        return m.find() ? m.group(1).trim() : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- output ----

    private void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json;charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String readSeed() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in == null) throw new IOException("stubserver/seed.json not found on the class path");
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    /** A 64x64 PNG in one colour derived from the seed (the image's name), so different names look different. */
    static byte[] png(int seed) throws IOException {
        int size = 64, rgb = 0x404040 | (seed & 0xBFBFBF);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
