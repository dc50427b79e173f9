package unnamed;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The checks and conversions that CloudJobManager shares: ids, URLs, entity tags, files and the
 * job JSON.
 */
public final class CloudUtils {
    public static final Set<String> validStates = SetUtil.of(
            "queued", "running", "paused", "failed", "cancelled", "completed", "awaiting_import");
    /**
     * The states a job may be removed in: all but "running", which a worker holds.
     */
    public static final Set<String> knownStates = SetUtil.of(
            "queued", "paused", "failed", "cancelled", "completed", "awaiting_import");

    private static final Pattern ID = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");
    private static final Pattern STRONG_ETAG = Pattern.compile("^\"[\\x21\\x23-\\x7E]*\"$");

    public static String requireId(String id) {
        if (id == null || !ID.matcher(id).matches()) {
            throw new CloudException("invalid_arguments");
        }
        return id;
    }

    public static String normalizeId(String id) {
        if (id == null || !ID.matcher(id).matches()) {
            throw new CloudException("invalid_response");
        }
        return id;
    }

    public static String requireUrl(String url) {
        if (!isHttpUrl(url)) {
            throw new CloudException("invalid_response");
        }
        return url;
    }

    /**
     * An absolute http(s) URL without its trailing slashes.
     */
    public static String normalizeBaseUrl(String url) {
        if (!isHttpUrl(url)) {
            throw new CloudException("invalid_arguments");
        }
        String normalized = url;
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private static boolean isHttpUrl(String url) {
        try {
            URI uri = new URI(url);
            return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isComplete(File file, long sizeBytes) {
        return file.isFile() && file.length() == sizeBytes;
    }

    public static boolean isValidEtag(String etag) {
        return etag != null && STRONG_ETAG.matcher(etag).matches();
    }

    /**
     * Retry-After as delta-seconds; an HTTP date or anything else gives null.
     */
    public static Long parseRetryAfter(String value) {
        if (value == null || !value.trim().matches("[0-9]+")) {
            return null;
        }
        return NumberText.toLongOrNull(value.trim());
    }

    public static File fileFor(Context context, String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(context.getFilesDir(), path);
    }

    /**
     * A copy of the job as plain maps and lists, for a caller outside the manager.
     */
    public static Map<String, Object> summarize(JSONObject job) {
        Map<String, Object> summary = new LinkedHashMap<>();
        for (Iterator<String> keys = job.keys(); keys.hasNext(); ) {
            String key = keys.next();
            summary.put(key, plain(job.opt(key)));
        }
        return summary;
    }

    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            return summarize((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Validates a caller's job and builds the queued job that the manager keeps. A download
     * names its size and video; an upload names a local file, whose size and modification time
     * are read here. The job is given back as the queue file reads it back, so that a new job and a
     * reloaded one hold the same value types (a small size is an Integer).
     */
    public static JSONObject toJobJson(Context context, JSONObject job, String owner) throws JSONException {
        String kind = job.optString("kind");
        JSONObject result = new JSONObject()
                .put("id", requireId(job.optString("id")))
                .put("kind", kind)
                .put("owner", owner)
                .put("title", job.optString("title"))
                .put("state", "queued")
                .put("progress", 0.0)
                .put("error_code", "");
        if ("download".equals(kind)) {
            long sizeBytes = job.optLong("size_bytes", -1L);
            JSONObject video = job.optJSONObject("video");
            if (sizeBytes < 0 || video == null) {
                throw new CloudException("invalid_arguments");
            }
            return new JSONObject(result.put("size_bytes", sizeBytes)
                    .put("video", new JSONObject().put("id", requireId(video.optString("id"))))
                    .put("download_offset", 0L).toString());
        }
        String localPath = job.optString("local_path");
        if (!"upload".equals(kind) || TextUtil.isBlank(job.optString("filename")) || localPath.isEmpty()) {
            throw new CloudException("invalid_arguments");
        }
        File file = fileFor(context, localPath);
        if (!file.isFile() || file.length() == 0) {
            throw new CloudException("invalid_arguments");
        }
        return new JSONObject(result.put("filename", job.getString("filename"))
                .put("local_path", localPath)
                .put("size_bytes", file.length())
                .put("modified_ms", file.lastModified())
                .put("client_upload_id", requireId(job.optString("client_upload_id")))
                .put("duration_seconds", job.optDouble("duration_seconds", 0.0))
                .put("source_message_id", job.optString("source_message_id")).toString());
    }
}
