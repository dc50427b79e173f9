// Stand-in for the real cloud video server, which cannot be had: a small in-memory server on the
// JDK's com.sun.net.httpserver that answers the API of shared/CLOUD_API.md, for the tests and the
// example. Every reply is computed from what was uploaded or seeded.
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudServer {
    private static final long MIN_PART = 5L << 20;
    private static final long MAX_PART = 64L << 20;
    private static final int MAX_PARTS = 10000;
    private static final Pattern VIDEO_PATH = Pattern.compile("videos/([^/]+)/(parts|complete|access|cancel)/");
    private static final Pattern STORAGE_PATH = Pattern.compile("/cloud/storage/([0-9a-f]+)/(content|parts/(\\d{1,9}))");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An upload in progress or a ready video (completed or seeded); guarded by its own monitor. */
    private static final class Video {
        final String id = "vid_" + randomHex(12);
        final String key = randomHex(16); // the unguessable part of its storage URLs
        final String owner; // null for a seeded video, which every account may read
        final String clientUploadId;
        final long size;
        final long partSize;
        final int partCount;
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();
        String state = "uploading";
        byte[] content;
        String etag;

        Video(String owner, String clientUploadId, long size, long partSize) {
            this.owner = owner;
            this.clientUploadId = clientUploadId;
            this.size = size;
            this.partSize = partSize;
            this.partCount = (int) ((size + partSize - 1) / partSize);
        }
    }

    /** A failed API call: its HTTP status, and the error code as its message. */
    private static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    private final Map<String, String> tokensByOwner;
    private final Map<String, Video> videos = new ConcurrentHashMap<>();
    private final ExecutorService executor;
    private final HttpServer server;

    /** Starts the server on 127.0.0.1 with a free port; it accepts the given owner -> token accounts. */
    public CloudServer(Map<String, String> tokensByOwner) {
        this.tokensByOwner = Map.copyOf(tokensByOwner);
        this.executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "cloud-server");
            thread.setDaemon(true);
            return thread;
        });
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.setExecutor(executor);
        server.createContext("/cloud/api/", this::handleApi);
        server.createContext("/cloud/storage/", this::handleStorage);
        // The dispatcher thread inherits the daemon flag of the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stores a ready video with these bytes and returns its id. */
    public String seedVideo(byte[] bytes) {
        Video video = new Video(null, null, bytes.length, MIN_PART);
        video.content = bytes.clone();
        video.etag = etagOf(video.content);
        video.state = "ready";
        videos.put(video.id, video);
        return video.id;
    }

    /** The stored bytes of a video (for an upload, its parts joined in order), or null when unknown. */
    public byte[] videoBytes(String id) {
        Video video = id == null ? null : videos.get(id);
        if (video == null) {
            return null;
        }
        synchronized (video) {
            return video.content != null ? video.content.clone() : joinParts(video);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try (exchange) {
            JSONObject reply;
            int status = 200;
            try {
                reply = api(exchange).put("s", 1);
            } catch (ApiError e) {
                status = e.status;
                reply = new JSONObject().put("s", 0).put("error_code", e.getMessage());
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject api(HttpExchange exchange) throws IOException, ApiError, JSONException {
        var headers = exchange.getRequestHeaders();
        String owner = headers.getFirst("X-App-Account-Uid");
        String token = owner == null ? null : tokensByOwner.get(owner);
        if (token == null || !("Token " + token).equals(headers.getFirst("Authorization"))) {
            throw new ApiError(401, "login_required");
        }
        byte[] raw = exchange.getRequestBody().readAllBytes();
        JSONObject body = null;
        if (exchange.getRequestMethod().equals("POST")) {
            try {
                body = new JSONObject(raw.length == 0 ? "{}" : new String(raw, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new ApiError(400, "invalid_arguments");
            }
        } else if (!exchange.getRequestMethod().equals("GET")) {
            throw new ApiError(405, "method_not_allowed");
        }
        String path = exchange.getRequestURI().getPath().substring("/cloud/api/".length());
        Matcher matcher = VIDEO_PATH.matcher(path);
        if (!path.equals("uploads/") && !matcher.matches()) {
            throw new ApiError(404, "not_found");
        }
        if (body == null && !path.endsWith("/parts/")) {
            throw new ApiError(405, "method_not_allowed");
        }
        if (path.equals("uploads/")) {
            return createUpload(owner, body);
        }
        Video video = videos.get(matcher.group(1));
        if (video == null || (video.owner != null && !video.owner.equals(owner))) {
            throw new ApiError(404, "cloud_video_not_found");
        }
        synchronized (video) {
            switch (matcher.group(2)) {
                case "parts":
                    return body == null ? partStatus(video) : partUrls(video, body);
                case "complete":
                    return complete(video);
                case "access":
                    return access(video, body);
                default:
                    if (!video.state.equals("ready")) {
                        video.state = "cancelled";
                        video.parts.clear();
                        videos.remove(video.id);
                    }
                    return new JSONObject();
            }
        }
    }

    private synchronized JSONObject createUpload(String owner, JSONObject body) throws ApiError, JSONException {
        long size;
        String clientUploadId;
        try {
            size = body.getLong("size_bytes");
            clientUploadId = body.getString("client_upload_id");
        } catch (JSONException e) {
            throw new ApiError(400, "invalid_arguments");
        }
        long partSize = Math.max(MIN_PART, (size + MAX_PARTS - 1) / MAX_PARTS);
        if (size < 0 || clientUploadId.isEmpty()) {
            throw new ApiError(400, "invalid_arguments");
        } else if (partSize > MAX_PART) {
            throw new ApiError(400, "file_too_large");
        }
        Video video = videos.values().stream()
                .filter(v -> owner.equals(v.owner) && clientUploadId.equals(v.clientUploadId))
                .findFirst().orElse(null);
        if (video == null) {
            video = new Video(owner, clientUploadId, size, partSize);
            videos.put(video.id, video);
        }
        synchronized (video) {
            return new JSONObject().put("video", videoJson(video))
                    .put("part_size", video.partSize).put("part_count", video.partCount);
        }
    }

    private static JSONObject partStatus(Video video) throws JSONException {
        JSONArray uploaded = new JSONArray();
        for (Map.Entry<Integer, byte[]> part : video.parts.entrySet()) {
            uploaded.put(new JSONObject().put("part_number", part.getKey()).put("size_bytes", part.getValue().length));
        }
        return new JSONObject().put("state", video.state).put("video", videoJson(video)).put("uploaded_parts", uploaded);
    }

    private JSONObject partUrls(Video video, JSONObject body) throws ApiError, JSONException {
        JSONArray numbers = body.optJSONArray("part_numbers");
        if (numbers == null) {
            throw new ApiError(400, "invalid_arguments");
        } else if (video.state.equals("ready")) {
            throw new ApiError(409, "video_already_ready");
        }
        JSONArray parts = new JSONArray();
        for (int i = 0; i < numbers.length(); i++) {
            if (numbers.opt(i) instanceof Number number && number.doubleValue() == number.intValue()
                    && number.intValue() >= 1 && number.intValue() <= video.partCount) {
                parts.put(new JSONObject().put("part_number", number.intValue())
                        .put("url", baseUrl() + "/cloud/storage/" + video.key + "/parts/" + number.intValue()));
            }
        }
        return new JSONObject().put("parts", parts);
    }

    private static JSONObject complete(Video video) throws ApiError, JSONException {
        if (!video.state.equals("ready")) {
            for (int number = 1; number <= video.partCount; number++) {
                byte[] part = video.parts.get(number);
                long expected = Math.min(video.partSize, video.size - (number - 1L) * video.partSize);
                if (part == null || part.length != expected) {
                    throw new ApiError(409, "upload_incomplete");
                }
            }
            video.content = joinParts(video);
            video.etag = etagOf(video.content);
            video.state = "ready";
        }
        return new JSONObject().put("video", videoJson(video));
    }

    private JSONObject access(Video video, JSONObject body) throws ApiError, JSONException {
        if (!"download".equals(body.optString("purpose"))) {
            throw new ApiError(400, "invalid_arguments");
        } else if (!video.state.equals("ready")) {
            throw new ApiError(409, "video_not_ready");
        }
        return new JSONObject().put("url", baseUrl() + "/cloud/storage/" + video.key + "/content")
                .put("size_bytes", video.size).put("etag", video.etag);
    }

    private void handleStorage(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] request = exchange.getRequestBody().readAllBytes();
            Matcher matcher = STORAGE_PATH.matcher(exchange.getRequestURI().getPath());
            Video video = !matcher.matches() ? null : videos.values().stream()
                    .filter(v -> v.key.equals(matcher.group(1))).findFirst().orElse(null);
            String method = exchange.getRequestMethod();
            if (video == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if (matcher.group(3) != null && method.equals("PUT")) {
                int number = Integer.parseInt(matcher.group(3));
                synchronized (video) {
                    int status = video.state.equals("ready") ? 409
                            : !video.state.equals("uploading") || number < 1 || number > video.partCount ? 404 : 200;
                    if (status == 200) {
                        video.parts.put(number, request); // replaces an earlier copy of this part
                    }
                    exchange.sendResponseHeaders(status, -1);
                }
            } else if (matcher.group(3) == null && method.equals("GET")) {
                download(exchange, video);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        }
    }

    private static void download(HttpExchange exchange, Video video) throws IOException {
        byte[] content;
        String etag;
        synchronized (video) {
            content = video.content;
            etag = video.etag;
        }
        if (content == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        int size = content.length;
        var request = exchange.getRequestHeaders();
        var headers = exchange.getResponseHeaders();
        headers.set("ETag", etag);
        String ifMatch = request.getFirst("If-Match");
        if (ifMatch != null && !ifMatch.equals(etag)) {
            exchange.sendResponseHeaders(412, -1);
            return;
        }
        // A Range is honoured only when any If-Range names the current etag; a malformed one is ignored.
        String range = request.getFirst("Range");
        String ifRange = request.getFirst("If-Range");
        Matcher matcher = RANGE.matcher(range == null || (ifRange != null && !ifRange.equals(etag)) ? "" : range);
        int start = 0;
        int end = size - 1;
        if (matcher.matches()) {
            long first = Long.parseLong(matcher.group(1));
            long last = matcher.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(matcher.group(2)), size - 1);
            if (first >= size) {
                headers.set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            } else if (first <= last) {
                start = (int) first;
                end = (int) last;
                headers.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
        }
        int length = end - start + 1;
        // Length -1 still sends "Content-Length: 0"; 0 would mean a chunked body.
        exchange.sendResponseHeaders(headers.containsKey("Content-Range") ? 206 : 200, length == 0 ? -1 : length);
        exchange.getResponseBody().write(content, start, length);
    }

    private static JSONObject videoJson(Video video) throws JSONException {
        return new JSONObject().put("id", video.id).put("size_bytes", video.size).put("state", video.state);
    }

    private static byte[] joinParts(Video video) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        video.parts.values().forEach(out::writeBytes);
        return out.toByteArray();
    }

    private static String etagOf(byte[] content) {
        try {
            return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return HexFormat.of().formatHex(random);
    }
}
