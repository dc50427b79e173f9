/*
 * Keeps a persisted queue of cloud download and upload jobs, held as JSON objects keyed by id,
 * together with the signed-in account, and runs the transfers against an HTTP API and signed
 * storage URLs. The constructor loads both from atomic files, returns interrupted jobs to the
 * queue and registers a network callback. Mutators such as pause, retry, cancel, add and
 * updateAccount take `lock`, change a job's "state" field and save the whole map. Workers run with
 * a JobContext snapshot of account, revision and cancel signal. Every network step calls
 * checkAccount, and applyStep commits a change only while the job is still "running" and the
 * snapshot still matches.
 */
package unnamed;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One manager owns the job map and account; every read or write of either outside the constructor
 * is expected to hold `lock`.
 */
public final class CloudJobManager {
    public static volatile CloudJobManager instance;
    public static final PermitLimiter limiter = new PermitLimiter(5);

    /**
     * Bumped by pauseAll and by any credential change in updateAccount. A JobContext records the
     * value it started with, so one increment makes checkAccount fail for every worker created
     * earlier.
     */
    public long revision;
    /**
     * Set by resumeQueue before the queue runnable is submitted, so a second resumeQueue call
     * never submits a second runner.
     */
    public boolean queueStarted;
    /**
     * Cleared by pauseAll and set again by resumeQueue.
     */
    public boolean queueEnabled;
    /**
     * Together with activeCancel, lets pauseJob, cancelJob and updateAccount interrupt the worker
     * that is handling a given job.
     */
    public String currentJobId;
    public CancelSignal activeCancel;
    /**
     * Receives whole-number percentages; applyStep caps the value at 100, and updateProgress
     * clamps the fraction to the 0..1 range before scaling it.
     */
    public volatile ProgressListener progressListener;
    public volatile CompletedStep pendingStep;
    public final Context context;
    public final JobStorage storage;
    public final CloudHttpClient cloudApi;
    public final NetworkMonitor network;
    public final Object lock = new Object();
    /**
     * Insertion-ordered, so jobs keep the order they had in the file or were added in;
     * storage.save always receives the full values() collection.
     */
    public final LinkedHashMap<String, JSONObject> jobs;
    public Account account;
    /**
     * Every signal registered here is cancelled by pauseAll and by a credential change;
     * scheduleRemoteCheck adds one for each background check it starts.
     */
    public final LinkedHashSet<CancelSignal> cancelSignals;
    /**
     * Single-thread executors, so tasks of each kind run one at a time, in the order they were
     * submitted.
     */
    public final ExecutorService downloadExecutor;
    public final ExecutorService uploadExecutor;

    /**
     * The whole body sits in one try block so that checked exceptions (IO, JSON) escape unchanged
     * through sneakyThrow instead of being wrapped.
     */
    public CloudJobManager(Context context) {
        try {
            this.context = context;
            this.storage = new JobStorage(context, 18);
            this.cloudApi = new CloudHttpClient(Objects.requireNonNull(context.getApplicationContext()));
            this.network = new NetworkMonitor(context);

            // Load the persisted job queue.
            AtomicFile jobsFile = storage.jobsFile;
            LinkedHashMap<String, JSONObject> loadedJobs;
            load:
            {
                // An interrupted AtomicFile write can leave only the ".bak" copy behind, and
                // openRead falls back to that backup. The queue starts empty only when neither
                // file exists.
                if (!jobsFile.getBaseFile().exists()) {
                    String backupPath = StringUtil.concat(jobsFile.getBaseFile().getPath(), ".bak");
                    if (!new File(backupPath).exists()) {
                        loadedJobs = new LinkedHashMap<>();
                        break load;
                    }
                }
                String text;
                try (FileInputStream stream = jobsFile.openRead()) {
                    text = new String(StreamUtil.readBytes(stream), TextEncoding.CHARSET);
                }
                JSONObject root = new JSONObject(text);
                // An unexpected "version" is only logged; parsing still expects a "jobs" array.
                if (root.optInt("version") != 1) {
                    Logger.log("queue_version_unsupported");
                }
                JSONArray jobArray = root.getJSONArray("jobs");
                loadedJobs = new LinkedHashMap<>();
                int length = jobArray.length();
                for (int index = 0; index < length; index++) {
                    JSONObject job = jobArray.getJSONObject(index);
                    String id = job.getString("id");
                    CloudUtils.requireId(id);
                    // The state check and the duplicate check below only log. A repeated id
                    // replaces the earlier object but keeps the first entry's position in the
                    // LinkedHashMap.
                    if (!CloudUtils.validStates.contains(job.optString("state"))) {
                        Logger.log("queue_unavailable");
                    }
                    if (loadedJobs.containsKey(id)) {
                        Logger.log("queue_unavailable");
                    }
                    loadedJobs.put(id, job);
                }
            }
            this.jobs = loadedJobs;

            // Load the saved account; an unreadable file leaves no account.
            Account loadedAccount = null;
            AtomicFile accountFile = storage.accountFile;
            try {
                // Uses the same base-or-backup existence test as the job file, so a backup left by
                // an interrupted write is still read.
                if (accountFile.getBaseFile().exists()
                        || new File(accountFile.getBaseFile().getPath() + ".bak").exists()) {
                    byte[] raw;
                    try (FileInputStream stream = accountFile.openRead()) {
                        raw = StreamUtil.readBytes(stream);
                    }
                    // The stored bytes pass through AccountCodec.decode before being parsed as
                    // JSON text.
                    JSONObject saved = new JSONObject(new String(AccountCodec.decode(raw), TextEncoding.CHARSET));
                    String owner = saved.getString("owner");
                    String token = saved.getString("token");
                    String baseUrl = CloudUtils.normalizeBaseUrl(saved.getString("base_url"));
                    String title = saved.optString("notification_title");
                    // Accounts saved without "wifi_only" load as not restricted to Wi-Fi.
                    boolean wifiOnly = saved.optBoolean("wifi_only", false);
                    loadedAccount = new Account(wifiOnly, owner, token, baseUrl, title);
                }
            } catch (Exception ignored) {
            }
            this.account = loadedAccount;
            this.cancelSignals = new LinkedHashSet<>();
            this.downloadExecutor = Executors.newSingleThreadExecutor();
            this.uploadExecutor = Executors.newSingleThreadExecutor();

            // No worker survives a process restart, so any job still marked "running" is put back
            // to "queued". The file is rewritten only when at least one job actually changed.
            boolean changed = false;
            var it = jobs.values().iterator();
            while (it.hasNext()) {
                var job = it.next();
                if ("running".equals(job.optString("state"))) {
                    job.put("state", "queued");
                    changed = true;
                }
            }
            if (changed) {
                storage.save(jobs.values());
            }

            // The default-network callback receives an action bound to this manager, so
            // connectivity changes are routed back into it.
            ManagerAction action = new ManagerAction(this, 4);
            // A registration failure is ignored, and `registered` becomes true only when
            // registerDefaultNetworkCallback returned normally.
            try {
                network.connectivityManager
                        .registerDefaultNetworkCallback(new DefaultNetworkCallback(network, action));
                network.registered = true;
            } catch (Exception ignored) {
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Makes up to three attempts and returns the parsed body only on HTTP 200 with "s" equal to 1.
     * Headers come from the context's account snapshot, not from the live field, and checkAccount
     * runs both before and after the request, so a reply that arrives after a sign-out or
     * credential change is dropped. A null body sends a GET; any other body is posted as JSON.
     */
    public final JSONObject callApi(JobContext context, String path, JSONObject body) throws InterruptedException, CloudException {
        for (int attempt = 0; attempt < 3; attempt++) {
            checkAccount(context);
            var account = context.account;

            CloudException exception;
            try {
                Header[] headers = new Header[3];
                headers[0] = new Header("Authorization", "Token " + account.token);
                headers[1] = new Header("X-App-Account-Uid", account.owner);
                headers[2] = new Header("Content-Type", "application/json");
                Map headerMap = MapUtil.mapOf(headers);

                String json;
                byte[] bytes;
                if (body != null && (json = body.toString()) != null) {
                    bytes = json.getBytes(TextEncoding.CHARSET);
                } else {
                    bytes = null;
                }

                // The request goes to the account's base URL plus "/cloud/api/" and the given
                // relative path.
                var response = CloudHttpClient.execute(
                        cloudApi,
                        account.baseUrl + "/cloud/api/" + path,
                        body == null ? "GET" : "POST",
                        headerMap,
                        context.cancel,
                        bytes,
                        null, 0L, 0L, null, 0L, null, null, null, 8160);
                checkAccount(context);

                JSONObject obj;
                try {
                    // An unreadable body becomes an empty object. Its "s" then reads as 0 and its
                    // "error_code" as an empty string, so the status-code mapping below decides
                    // the error.
                    obj = new JSONObject(new String(response.body, TextEncoding.CHARSET));
                } catch (Exception ignored) {
                    obj = new JSONObject();
                }

                if (response.status == 200 && obj.optInt("s") == 1) {
                    return obj;
                }

                String code = obj.optString("error_code");
                // A server code is kept only if it is 1 to 64 lowercase letters or underscores. An
                // empty code fails the {1,64} length, so it falls back to the status mapping.
                Pattern pattern = Pattern.compile("^[a-z_]{1,64}$");
                if (!pattern.matcher(code).matches()) {
                    code = null;
                }
                if (code == null) {
                    switch (response.status) {
                        case 401:
                            code = "login_required";
                            break;
                        case 403:
                            code = "cloud_access_expired";
                            break;
                        case 429:
                            code = "rate_limited";
                            break;
                        case 404:
                            code = "cloud_video_not_found";
                            break;
                        default:
                            code = "cloud_unavailable";
                    }
                }

                // Example: a 503 on attempt 0 waits for the Retry-After seconds if the header
                // parses, otherwise 1 s; attempt 1 otherwise waits 2 s. On attempt 2 the loop
                // stops retrying and throws "cloud_unavailable".
                if (attempt < 2 && (response.status == 429 || response.status >= 500)) {
                    Long retryAfter = CloudUtils.parseRetryAfter(response.headers.get("retry-after"));
                    backoff(context, retryAfter != null ? retryAfter.longValue() : attempt + 1L);
                    continue;
                }

                // This exception, like one from checkAccount or execute, is caught just below and
                // rethrown unless it carries a network code and attempts remain.
                throw new CloudException(code);
            } catch (CloudException e) {
                exception = e;
            }

            // Only "network_error" and "network_timeout" are retried from here, after 1 s and then
            // 2 s. Every other code, including "account_changed", propagates at once.
            if (attempt >= 2
                    || !SetUtil.of("network_error", "network_timeout").contains(exception.code)) {
                throw exception;
            }

            backoff(context, attempt + 1L);
        }

        Logger.log("network_error");
        return null;
    }

    /**
     * Besides checking the account, requires the source file to still be complete at sizeBytes and
     * to keep the modification time recorded in "modified_ms" when the job was created. uploadJob
     * calls it around every part, so an edited file is noticed between requests.
     */
    public static void checkFile(CloudJobManager manager, JobContext context,
                                 File file, long sizeBytes, JSONObject job)
            throws JSONException, CloudException {
        manager.checkAccount(context);
        if (!CloudUtils.isComplete(file, sizeBytes)
                || file.lastModified() != job.getLong("modified_ms")) {
            throw new CloudException("invalid_file");
        }
    }

    /**
     * Returns the normalized remote id when the payload's "size_bytes" equals the job's, its id
     * equals videoId (not checked when videoId is null) and its state is allowed. With isReady
     * only "ready" passes; otherwise "uploading" and "completing" pass too. Example: the create
     * call passes null and false, so a freshly created video in "uploading" is accepted. Any
     * other payload throws "invalid_response".
     */
    public static String normalizeVideoResponse(JSONObject job, JSONObject payload,
                                                String videoId, boolean isReady)
            throws JSONException, CloudException {
        String cloudId = CloudUtils.normalizeId(payload.optString("id"));
        if ((videoId != null && !cloudId.equals(videoId))
                || payload.optLong("size_bytes", -1L) != job.getLong("size_bytes")) {
            throw new CloudException("invalid_response");
        }

        Set<String> states = isReady ? SetUtil.single("ready")
                : SetUtil.of("uploading", "completing", "ready");
        if (!states.contains(payload.optString("state"))) {
            throw new CloudException("invalid_response");
        }

        return cloudId;
    }

    /**
     * Downloads one job in ranges of at most 32 MiB. Each range goes first into a separate partial
     * file and is appended to the target file only after it is validated. "download_offset" and
     * "etag" are committed through applyStep after each range, so a later run resumes from the
     * last synced byte, as long as the server's etag has not changed.
     */
    public final void runDownload(JSONObject job, JobContext context)
            throws IOException, InterruptedException, JSONException, CloudException {
        String jobId = job.getString("id");
        long sizeBytes = job.getLong("size_bytes");
        var file = storage.jobFile(jobId);

        var part = storage.partialFile(jobId);
        // Any partial range left by an interrupted run is discarded; each range is always fetched
        // fresh into this file.
        part.delete();

        var offset = new LongHolder();
        // The stored offset is clamped into [0, sizeBytes]; for example, -5 becomes 0, and
        // sizeBytes + 10 becomes sizeBytes.
        offset.value = RangeUtils.coerceIn(job.optLong("download_offset", 0L), 0L, sizeBytes);

        // A missing file, or one shorter than the recorded offset, cannot back that offset, so the
        // download restarts from byte 0.
        if (!file.exists() || file.length() < offset.value) {
            offset.value = 0L;
        }

        // Truncating to the offset drops any bytes written past the last committed range; "rw"
        // also creates the file when it is missing.
        try (var raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(offset.value);
        }

        // A file that is already whole, with a valid stored etag, is marked complete without
        // contacting the server.
        if (offset.value == sizeBytes
                && CloudUtils.isValidEtag(job.optString("etag"))
                && CloudUtils.isComplete(file, sizeBytes)) {
            this.applyStep(job, context, new CompletedStep(0, job, file));
            return;
        }

        var videoId = CloudUtils.normalizeId(job.getJSONObject("video").getString("id"));
        // The access reply supplies the download URL, the expected size and the etag that every
        // range request below is pinned to.
        var access = callApi(context, PathText.join("videos/", videoId, "/access/"),
                new JSONObject().put("purpose", "download"));
        var etag = new ObjectHolder();
        etag.value = access.optString("etag");

        if (access.optLong("size_bytes") != sizeBytes || !CloudUtils.isValidEtag((String) etag.value)) {
            Logger.log("invalid_validator");
            return;
        }

        // A changed validator invalidates the bytes already on disk.
        if (offset.value > 0L && !Equality.areEqual(job.optString("etag"), etag.value)) {
            offset.value = 0L;
            try (var raf = new RandomAccessFile(file, "rw")) {
                raf.setLength(0L);
            }
        }

        // applyStep runs the step under the lock only while the job is "running" and the account
        // snapshot is current, then saves the queue.
        this.applyStep(job, context, new RangeStep(0, job, offset, etag));

        while (offset.value < sizeBytes) {
            this.checkAccount(context);
            // Each range request covers at most 32 MiB.
            var end = Math.min(sizeBytes - 1L, offset.value + (long) ((1 << 25) - 1));

            boolean fetched = false;
            int attempt = 0;
            // Up to three attempts per range. From the second attempt on, a fresh access reply is
            // fetched, and its size and etag must still equal the values fixed for this download.
            while (attempt < 3) {
                this.checkAccount(context);

                if (attempt > 0) {
                    access = this.callApi(context, PathText.join("videos/", videoId, "/access/"),
                            new JSONObject().put("purpose", "download"));
                    if (access.optLong("size_bytes") != sizeBytes
                            || !Equality.areEqual(access.optString("etag"), etag.value)) {
                        Logger.log("cloud_content_changed");
                        return;
                    }
                }

                var start = offset.value;
                Long wifiNetworkId;
                // Wi-Fi-only jobs stop when no Wi-Fi network is available. Otherwise the network
                // id is passed to execute together with a WifiSink.
                if (job.optBoolean("wifi_only", false)) {
                    wifiNetworkId = this.network.wifiNetwork();
                    if (wifiNetworkId == null) {
                        Logger.log("wifi_required");
                        return;
                    }
                } else {
                    wifiNetworkId = null;
                }

                HttpResponse response;
                try {
                    String url = access.getString("url");
                    CloudUtils.requireUrl(url);
                    Header[] headers = new Header[4];
                    // Range uses inclusive bounds. If-Range and If-Match carry the pinned etag, so
                    // changed content yields either a full response or 412, and identity encoding
                    // keeps byte counts equal to file bytes.
                    headers[0] = new Header("Range", "bytes=" + offset.value + "-" + end);
                    headers[1] = new Header("If-Range", etag.value);
                    headers[2] = new Header("If-Match", etag.value);
                    headers[3] = new Header("Accept-Encoding", "identity");
                    Map headerMap = MapUtil.mapOf(headers);
                    long segment = end - offset.value + 1L;
                    response = CloudHttpClient.execute(
                            this.cloudApi,
                            url,
                            "GET",
                            headerMap,
                            context.cancel,
                            null, null,
                            0L, 0L,
                            part, Math.max(segment, 65536L),
                            wifiNetworkId,
                            wifiNetworkId != null ? new WifiSink(this, wifiNetworkId.longValue()) : null,
                            new ProgressSink(this, job, context, start),
                            240);
                } catch (CloudException e) {
                    // Transport failures are retried only for the two network codes, after 1 s and
                    // then 2 s; anything else ends the download by propagating.
                    if (attempt >= 2
                            || !SetUtil.of("network_error", "network_timeout").contains(e.code)) {
                        throw e;
                    }

                    backoff(context, attempt + 1L);
                    attempt++;
                    continue;
                }

                var status = response.status;
                this.checkAccount(context);
                // Auth and 5xx statuses are retried on the first two attempts; on the third they
                // fall through to the checks below, which reject them.
                if (SetUtil.of(401, 403, 500, 502, 503, 504).contains(status) && attempt < 2) {
                    backoff(context, attempt + 1L);
                    attempt++;
                    continue;
                }

                // 412 means the If-Match etag no longer matches the stored object.
                if (status == 412) {
                    Logger.log("cloud_content_changed");
                    return;
                }

                var saved = offset.value;
                var expected = (String) etag.value;
                var length = response.contentLength;
                var headers = response.headers;
                // The response must carry exactly the pinned etag, even on 206, so bytes from a
                // different version are never appended.
                if (!Equality.areEqual(headers.get("etag"), expected) || !CloudUtils.isValidEtag(expected)) {
                    Logger.log("cloud_content_changed");
                    return;
                }

                var contentEncoding = headers.get("content-encoding");
                if (contentEncoding != null && !contentEncoding.equals("identity")) {
                    Logger.log("cloud_content_changed");
                    return;
                }

                var segment = end - saved + 1L;
                String contentLength;
                Long declaredLength;
                if (status != 200) {
                    if (status != 206) {
                        if (status == 416) {
                            if (saved != sizeBytes || !Equality.areEqual(headers.get("content-range"), "bytes */" + sizeBytes)) {
                                Logger.log("invalid_range");
                                return;
                            }
                        } else {
                            Logger.log("invalid_response");
                            return;
                        }
                    } else if (!Equality.areEqual(headers.get("content-range"),
                            StringUtil.builder("bytes ", "-", saved).append(end).append("/").append(sizeBytes).toString())
                            || length != segment
                            || (contentLength = headers.get("content-length")) == null
                            || (declaredLength = NumberText.toLongOrNull(contentLength)) == null
                            || declaredLength != segment) {
                        Logger.log("invalid_range");
                        return;
                    }
                } else if (saved != 0L
                        || end != sizeBytes - 1L
                        || length != sizeBytes
                        || (contentLength = headers.get("content-length")) == null
                        || (declaredLength = NumberText.toLongOrNull(contentLength)) == null
                        || declaredLength != sizeBytes) {
                    Logger.log("invalid_range");
                    return;
                }

                // The partial file must hold exactly end - offset + 1 bytes before it is appended.
                if (!part.isFile() || part.length() != end - offset.value + 1L) {
                    Logger.log("invalid_range");
                    return;
                }

                fetched = true;
                break;
            }

            if (!fetched) {
                Logger.log("cloud_storage_unavailable");
                return;
            }

            checkAccount(context);

            // Append the fetched range to the target file.
            try (var output = new RandomAccessFile(file, "rw")) {
                output.setLength(offset.value);
                output.seek(offset.value);
                try (var input = new FileInputStream(part)) {
                    var buffer = new byte[262144];

                    while (true) {
                        checkAccount(context);
                        var read = input.read(buffer);
                        if (read < 0) {
                            break;
                        }

                        output.write(buffer, 0, read);
                    }
                }
                // The data is synced to disk before the offset moves, so a persisted offset never
                // counts bytes that a crash could lose.
                output.getFD().sync();
            }

            offset.value = end + 1L;

            // The part file is deleted only after the new offset is committed. If the process dies
            // in between, the next run deletes the part file at its start anyway.
            this.applyStep(job, context, new ResumeStep(job, offset, etag, sizeBytes));
            part.delete();
        }

        // A final size check decides between marking the job complete and logging a bad file.
        if (CloudUtils.isComplete(file, sizeBytes)) {
            this.applyStep(job, context, new CompletedStep(0, job, file));
        } else {
            Logger.log("invalid_file");
        }
    }

    /**
     * Only "queued" and "running" jobs become "paused", with the error cleared. If the job is the
     * one being worked on, its cancel signal stops the worker. Returns true when the state changed
     * and false for any other state.
     */
    public final boolean pauseJob(String owner, String jobId) {
        try {
            synchronized (this.lock) {
                var job = this.getJob(owner, jobId);
                if (SetUtil.of("queued", "running").contains(job.optString("state"))) {
                    job.put("state", "paused").put("error_code", "");
                    if (Equality.areEqual(this.currentJobId, jobId)) {
                        var cancel = this.activeCancel;
                        if (cancel != null) {
                            cancel.cancel();
                        }
                    }

                    this.storage.save(this.jobs.values());
                    return true;
                }
            }

            return false;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns true once the job is queued or already in progress. "awaiting_import" returns true
     * without changes while the local file is complete; otherwise the file and its offset, etag
     * and local path are discarded and the job re-queued. "paused" and "failed" are re-queued;
     * other states return false.
     */
    public final boolean retryJob(String owner, String jobId) {
        try {
            synchronized (this.lock) {
                var job = this.getJob(owner, jobId);
                String state = job.optString("state");
                if (Equality.areEqual(state, "awaiting_import")) {
                    if (CloudUtils.isComplete(this.storage.jobFile(jobId), job.getLong("size_bytes"))) {
                        return true;
                    }

                    this.storage.deleteJobFile(jobId);
                    job.put("download_offset", 0).remove("etag");
                    job.remove("local_path");
                } else if (!SetUtil.of("paused", "failed").contains(state)) {
                    return SetUtil.of("queued", "running").contains(state);
                }

                // scheduleRemoteCheck reads "remote_video_id", so it must run before that field is
                // removed. A fresh client_upload_id lets the next uploadJob create a new remote
                // upload instead of resuming the expired one.
                if (Equality.areEqual(job.optString("kind"), "upload")
                        && Equality.areEqual(job.optString("error_code"), "upload_expired")) {
                    this.scheduleRemoteCheck(job);
                    job.remove("remote_video_id");
                    job.remove("upload_phase");
                    job.put("client_upload_id", UUID.randomUUID().toString());
                }

                job.put("state", "queued").put("error_code", "");
                this.storage.save(this.jobs.values());
                return true;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Removes any job whose state is in CloudUtils.knownStates, deleting the local file first for
     * downloads, then saves. Returns false for other states.
     */
    public final boolean removeJob(String owner, String jobId) {
        synchronized (this.lock) {
            var job = this.getJob(owner, jobId);
            if (CloudUtils.knownStates.contains(job.optString("state"))) {
                if (Equality.areEqual(job.optString("kind"), "download")) {
                    this.storage.deleteJobFile(jobId);
                }

                this.jobs.remove(jobId);
                this.storage.save(this.jobs.values());
                return true;
            }
        }

        return false;
    }

    /**
     * Applies only to downloads. "completed" returns true again without changes. "awaiting_import"
     * drops the local copy and becomes "completed" at full progress. Any other state, and any
     * upload, returns false.
     */
    public final boolean completeImport(String owner, String jobId) {
        try {
            synchronized (this.lock) {
                var job = this.getJob(owner, jobId);

                if (Equality.areEqual(job.optString("kind"), "download")) {
                    if (Equality.areEqual(job.optString("state"), "completed")) {
                        return true;
                    }

                    if (!Equality.areEqual(job.optString("state"), "awaiting_import")) {
                        return false;
                    }

                    this.storage.deleteJobFile(jobId);
                    job.put("state", "completed").put("progress", 1.0).put("error_code", "");
                    job.remove("local_path");
                    this.storage.save(this.jobs.values());
                    return true;
                }
            }

            return false;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Cancels every state except "completed"; an already cancelled job returns true unchanged. The
     * queue is saved before cleanup. A download then loses its local file, while an upload gets a
     * background check of its remote video.
     */
    public final boolean cancelJob(String owner, String jobId) {
        try {
            synchronized (this.lock) {
                var job = this.getJob(owner, jobId);
                if (!Equality.areEqual(job.optString("state"), "completed")) {
                    if (Equality.areEqual(job.optString("state"), "cancelled")) {
                        return true;
                    }

                    job.put("state", "cancelled").put("error_code", "");
                    if (Equality.areEqual(this.currentJobId, jobId)) {
                        var cancel = this.activeCancel;
                        if (cancel != null) {
                            cancel.cancel();
                        }
                    }

                    this.storage.save(this.jobs.values());
                    if (Equality.areEqual(job.optString("kind"), "download")) {
                        this.storage.deleteJobFile(jobId);
                    } else {
                        this.scheduleRemoteCheck(job);
                    }
                    return true;
                }
            }

            return false;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Stops all work: the queue is disabled, the revision bump makes every existing context fail
     * checkAccount, and all registered signals are cancelled. Running and queued jobs become
     * "paused" with `reason` as their error. A save failure here is ignored, so the in-memory
     * pause still holds.
     */
    public final void pauseAll(String reason) {
        try {
            synchronized (this.lock) {
                this.queueEnabled = false;
                this.revision++;

                for (var it = this.cancelSignals.iterator(); it.hasNext(); ) {
                    it.next().cancel();
                }

                var it = this.jobs.values().iterator();

                JSONObject job;
                while (it.hasNext()) {
                    job = it.next();
                    if (SetUtil.of("running", "queued").contains(job.optString("state"))) {
                        job.put("state", "paused").put("error_code", reason);
                    }
                }

                try {
                    this.storage.save(this.jobs.values());
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Goes through getAccount for the owner first, then returns CloudUtils.summarize output for
     * that owner's jobs, in queue order.
     */
    public final ArrayList listJobs(String owner) {
        ArrayList summaries;
        synchronized (this.lock) {
            this.getAccount(owner);
            ArrayList<JSONObject> ownedJobs = new ArrayList<>();
            var iterator = this.jobs.values().iterator();

            while (iterator.hasNext()) {
                JSONObject job = iterator.next();
                if (Equality.areEqual(job.optString("owner"), owner)) {
                    ownedJobs.add(job);
                }
            }
            summaries = new ArrayList<>(CollectionUtil.sizeOrDefault(ownedJobs, 10));
            int size = ownedJobs.size();
            for (int i = 0; i < size; i++) {
                var job = ownedJobs.get(i);
                summaries.add(CloudUtils.summarize(job));
            }
        }
        return summaries;
    }

    /**
     * Resumable multipart upload. With no "remote_video_id", the upload is created first and its
     * part size checked. A job left in the "completing" phase retries completion before anything
     * else. Otherwise the parts the server lacks are sent by PUT to per-part URLs, and completion
     * is requested at the end.
     */
    public final void uploadJob(JSONObject job, JobContext context) throws IOException, InterruptedException, JSONException, CloudException {
        var file = CloudUtils.fileFor(this.context, job.getString("local_path"));
        var sizeBytes = job.getLong("size_bytes");
        checkFile(this, context, file, sizeBytes, job);

        var remoteVideoId = job.optString("remote_video_id");

        if (remoteVideoId.length() == 0) {
            String title = job.optString("title");
            var response = callApi(context, "uploads/", new JSONObject()
                    .put("title", TextUtil.isBlank(title) ? job.getString("filename") : title)
                    .put("filename", job.getString("filename"))
                    .put("size_bytes", sizeBytes)
                    .put("client_upload_id", job.getString("client_upload_id"))
                    .put("duration_seconds", job.optDouble("duration_seconds", 0.0))
                    .put("source_message_id", job.optString("source_message_id")));

            var videoJson = response.getJSONObject("video");
            var createdId = normalizeVideoResponse(job, videoJson, null, false);
            var partSize = response.getLong("part_size");
            // The part size must lie between 5 MiB and 64 MiB inclusive, and "part_count" must
            // equal the ceiling of size / part size. Example: 12582912 bytes with 5242880-byte
            // parts gives (12582912 + 5242879) / 5242880 = 3.
            if (partSize < 5242880L || partSize >= (1 << 26) + 1
                    || response.optLong("part_count") != (sizeBytes + partSize - 1) / partSize) {
                Logger.log("invalid_response");
                return;
            }

            // After this step, the code below reads "remote_video_id" and "part_size" from the
            // job, not from this reply.
            this.applyStep(job, context, new PartCreateStep(job, createdId, partSize, 0));
            if (Equality.areEqual(videoJson.optString("state"), "ready")) {
                this.applyStep(job, context, new StateStep(job, 0));
                return;
            }
        }

        var videoId = CloudUtils.normalizeId(job.getString("remote_video_id"));
        var base = PathText.join("videos/", videoId, "/");

        // If completion reports "upload_incomplete", a state step is applied and control falls
        // through to upload the parts that are still missing.
        if (Equality.areEqual(job.optString("upload_phase"), "completing")) {
            try {
                var videoJson = callApi(context, base.concat("complete/"), new JSONObject()).getJSONObject("video");
                normalizeVideoResponse(job, videoJson, videoId, true);
                this.applyStep(job, context, new StateStep(job, 0));
                return;
            } catch (CloudException e) {
                if (!"upload_incomplete".equals(e.code)) {
                    throw e;
                }

                this.applyStep(job, context, new StateStep(job, 1));
            }
        }

        // A body-less call makes this a GET that reports the video state and the parts the server
        // already holds.
        var status = callApi(context, base.concat("parts/"), null);
        if (Equality.areEqual(status.optString("state"), "ready")) {
            var videoJson = status.getJSONObject("video");
            normalizeVideoResponse(job, videoJson, videoId, true);
            this.applyStep(job, context, new StateStep(job, 0));
            return;
        }

        var partSize = job.getLong("part_size");
        var partCount = (int) ((sizeBytes + partSize - 1) / partSize);
        var uploadedParts = new LinkedHashMap<Integer, Long>();
        var parts = status.getJSONArray("uploaded_parts");

        int partsLength = parts.length();
        for (int i = 0; i < partsLength; i++) {
            var part = parts.getJSONObject(i);
            uploadedParts.put(part.getInt("part_number"), part.getLong("size_bytes"));
        }

        // Starting with an empty map means the first part that still needs uploading triggers a
        // URL request.
        Map urlMap = EmptyMaps.EMPTY;
        long progress = 0L;

        // Parts are numbered from 1. Example: 12582912 bytes with 5242880-byte parts gives part 3
        // offset 10485760 and length 2097152.
        for (int partNumber = 1; partNumber <= partCount; partNumber++) {
            checkFile(this, context, file, sizeBytes, job);
            var offset = (partNumber - 1L) * partSize;
            var partSizeBytes = Math.min(partSize, sizeBytes - offset);
            var uploadedSize = uploadedParts.get(partNumber);

            // A part the server already holds at the right size is skipped, but it still counts
            // toward progress below.
            if (uploadedSize == null || uploadedSize.longValue() != partSizeBytes) {
                for (int attempt = 0; attempt < 3; attempt++) {
                    checkFile(this, context, file, sizeBytes, job);

                    // Fetch upload URLs when missing, or fresh ones on a retry.
                    if (!urlMap.containsKey(partNumber) || attempt > 0) {
                        List partNumbers;
                        if (attempt > 0) {
                            partNumbers = ListUtil.single(partNumber);
                        } else {
                            IntSpan range = new IntRangeBuilder(partNumber, partCount, 1);
                            var missing = new ArrayList<Integer>();
                            IntSpanIterator iterator = range.iterator();
                            while (iterator.hasMore) {
                                int number = iterator.nextInt();
                                var size = uploadedParts.get(number);
                                var expectedSize = Math.min(partSize, sizeBytes - (number - 1) * partSize);
                                if (size == null || size.longValue() != expectedSize) {
                                    missing.add(number);
                                }
                            }

                            partNumbers = CollectionChunks.chunked(missing, 20);
                        }

                        var urlResponse = callApi(context, base.concat("parts/"),
                                new JSONObject().put("part_numbers", new JSONArray(partNumbers)));
                        IntSpan indices = RangeUtils.until(0, urlResponse.getJSONArray("parts").length());
                        int capacity = MapUtil.capacity(CollectionUtil.sizeOrDefault(indices, 10));
                        if (capacity < 16) {
                            capacity = 16;
                        }
                        // The map is replaced, not merged. A part missing from the latest reply
                        // therefore triggers another request when its turn comes.
                        urlMap = new LinkedHashMap<>(capacity);

                        IntSpanIterator iterator = indices.iterator();
                        while (iterator.hasMore) {
                            int index = iterator.nextInt();
                            var part = urlResponse.getJSONArray("parts").getJSONObject(index);
                            Integer number = part.getInt("part_number");
                            String url = part.getString("url");
                            CloudUtils.requireUrl(url);
                            urlMap.put(number, url);
                        }
                    }

                    HttpResponse response;
                    try {
                        String url = (String) urlMap.get(partNumber);
                        // This code is not a network code, so the catch below rethrows it without
                        // retrying.
                        if (url == null) {
                            throw new CloudException("invalid_response");
                        }
                        Map headers = Collections.singletonMap("Content-Type", "application/octet-stream");
                        // The PUT body is the slice of `file` starting at `offset` and spanning
                        // partSizeBytes bytes.
                        response = CloudHttpClient.execute(
                                this.cloudApi,
                                url,
                                "PUT",
                                headers,
                                context.cancel,
                                null, file, offset, partSizeBytes,
                                null, 0L, null, null, null, 7952);
                    } catch (CloudException e) {
                        if (attempt >= 2
                                || !SetUtil.of("network_error", "network_timeout").contains(e.code)) {
                            throw e;
                        }

                        backoff(context, attempt + 1L);
                        continue;
                    }

                    var partStatus = response.status;
                    checkFile(this, context, file, sizeBytes, job);

                    if (partStatus == 200) {
                        break;
                    }

                    // Any status other than 200 ends the upload after logging, except auth and 5xx
                    // statuses, which are retried after 1 s and then 2 s on the first two
                    // attempts.
                    if (attempt == 2 || !SetUtil.of(401, 403, 500, 502, 503, 504).contains(partStatus)) {
                        Logger.log("cloud_storage_unavailable");
                        return;
                    }

                    this.backoff(context, attempt + 1L);
                }
            }

            // Progress is the running sum of part lengths, so it reaches sizeBytes after the last
            // part.
            progress += partSizeBytes;
            this.updateProgress(job, context, progress);
        }

        // The file is checked once more, and a state step is committed before completion is
        // requested.
        checkFile(this, context, file, sizeBytes, job);
        this.applyStep(job, context, new StateStep(job, 2));
        var videoJson = callApi(context, base.concat("complete/"), new JSONObject()).getJSONObject("video");
        normalizeVideoResponse(job, videoJson, videoId, true);
        this.applyStep(job, context, new StateStep(job, 0));
    }

    /**
     * Waits in 100 ms ticks, checking the account and cancellation before each one, so a pause or
     * sign-out ends the wait within a tick. Example: 2 seconds gives 20 ticks; 0 or a negative
     * value does not wait.
     */
    public final void backoff(JobContext context, long seconds)
            throws InterruptedException, CloudException {
        int ticks = (int) (seconds * 10);
        for (int i = 0; i < ticks; i++) {
            this.checkAccount(context);
            Thread.sleep(100L);
        }
    }

    /**
     * Normalizes the job for the current account, and downloads inherit the account's Wi-Fi
     * setting. A new id is inserted and saved. An existing id is accepted without any write only
     * if it has the same owner and the same kind, size, path, modification time, upload id and,
     * for downloads, video id; otherwise "job_conflict" or "account_changed" is thrown.
     */
    public final void addJob(JSONObject job) {
        try {
            synchronized (this.lock) {
                var account = this.getAccount(job.optString("owner"));
                var normalized = CloudUtils.toJobJson(this.context, job, account.owner);
                if (Equality.areEqual(normalized.optString("kind"), "download")) {
                    normalized.put("wifi_only", account.wifiOnly);
                }

                var existing = this.jobs.get(normalized.getString("id"));
                if (existing == null) {
                    this.jobs.put(normalized.getString("id"), normalized);
                    this.storage.save(this.jobs.values());
                    return;
                }

                if (!Equality.areEqual(existing.optString("owner"), account.owner)) {
                    throw new CloudException("account_changed");
                }

                // An existing job with the same id must describe the same transfer.
                for (String key : ListUtil.of("kind", "size_bytes", "local_path",
                        "modified_ms", "client_upload_id")) {
                    if (!Equality.areEqual(existing.opt(key), normalized.opt(key))) {
                        throw new CloudException("job_conflict");
                    }
                }

                if (Equality.areEqual(normalized.optString("kind"), "download")
                        && !Equality.areEqual(
                        existing.getJSONObject("video").optString("id"),
                        normalized.getJSONObject("video").optString("id"))) {
                    throw new CloudException("job_conflict");
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Cancellation is checked first, without the lock; the revision and credential comparison then
     * runs under `lock`.
     */
    public final void checkAccount(JobContext context) throws CloudException {
        context.cancel.throwIfCancelled();
        synchronized (this.lock) {
            if (!this.isAccountCurrent(context)) {
                throw new CloudException("account_changed");
            }
        }
    }

    /**
     * Validates and stores new credentials; an empty owner means signing out, so `updated` becomes
     * null. Owner and token must be empty together and at most 255 and 512 characters long.
     */
    public final void updateAccount(boolean wifiOnly, String owner, String token, String baseUrl, String appName) {
        try {
            synchronized (this.lock) {
                var url = CloudUtils.normalizeBaseUrl(baseUrl);
                boolean valid = owner.isEmpty() == token.isEmpty() && owner.length() <= 255 && token.length() <= 512;

                // Credentials go into HTTP headers, so line breaks are rejected.
                for (int i = 0; valid && i < owner.length(); i++) {
                    char ch = owner.charAt(i);
                    valid = ch != '\r' && ch != '\n';
                }
                for (int i = 0; valid && i < token.length(); i++) {
                    char ch = token.charAt(i);
                    valid = ch != '\r' && ch != '\n';
                }

                if (valid) {
                    var updated = owner.isEmpty()
                            ? null : new Account(wifiOnly, owner, token, url, TextUtil.take(120, appName));
                    // Only owner, token and base URL count as a change. A new title or Wi-Fi
                    // setting alone does not bump the revision or interrupt work.
                    boolean changed = !Equality.areEqual(this.account != null ? this.account.owner : null, updated != null ? updated.owner : null)
                            || !Equality.areEqual(this.account != null ? this.account.token : null, updated != null ? updated.token : null)
                            || !Equality.areEqual(this.account != null ? this.account.baseUrl : null, updated != null ? updated.baseUrl : null);

                    // On a change, every worker is invalidated and cancelled. Other owners' active
                    // jobs are paused with "account_changed", and this owner's running jobs go
                    // back to "queued" for the new session. The account is cleared and saved as
                    // null before the jobs are saved.
                    if (changed) {
                        this.revision++;

                        for (var it = this.cancelSignals.iterator(); it.hasNext(); ) {
                            it.next().cancel();
                        }

                        var it = this.jobs.values().iterator();

                        JSONObject job;
                        while (it.hasNext()) {
                            job = it.next();
                            if (SetUtil.of("running", "queued").contains(job.optString("state"))) {
                                if (!Equality.areEqual(job.optString("owner"), owner)) {
                                    job.put("state", "paused").put("error_code", "account_changed");
                                } else if (Equality.areEqual(job.optString("state"), "running")) {
                                    job.put("state", "queued");
                                }
                            }
                        }

                        this.account = null;
                        this.storage.saveAccount(null);
                        this.storage.save(this.jobs.values());
                    }

                    this.storage.saveAccount(updated);
                    this.account = updated;

                    var it = this.jobs.values().iterator();
                    while (it.hasNext()) {
                        var job = it.next();
                        // This owner's downloads take the new Wi-Fi flag. A running download whose
                        // flag flips is interrupted through activeCancel and then re-queued, or
                        // paused with "wifi_required" when Wi-Fi is now required but none is
                        // available.
                        if (Equality.areEqual(job.optString("owner"), owner)
                                && Equality.areEqual(job.optString("kind"), "download")) {
                            boolean old = job.optBoolean("wifi_only", false);
                            job.put("wifi_only", wifiOnly);

                            if (old != wifiOnly && Equality.areEqual(job.optString("state"), "running")) {
                                var cancel = this.activeCancel;
                                if (cancel != null) {
                                    cancel.cancel();
                                }

                                job.put("state", wifiOnly && this.network.wifiNetwork() == null ? "paused" : "queued")
                                        .put("error_code", wifiOnly && this.network.wifiNetwork() == null ? "wifi_required" : "");
                            }
                        }
                    }

                    this.storage.save(this.jobs.values());
                } else {
                    throw new CloudException("invalid_arguments");
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Goes through getAccount for the owner and validates the id, then returns the job only if it
     * belongs to that owner.
     */
    public final JSONObject getJob(String owner, String jobId) {
        this.getAccount(owner);
        CloudUtils.requireId(jobId);
        var job = this.jobs.get(jobId);

        if (job != null) {
            if (Equality.areEqual(job.optString("owner"), owner)) {
                return job;
            }

            Logger.log("account_changed");
            return null;
        }

        Logger.log("job_not_found");
        return null;
    }

    /**
     * Matches only a non-empty owner equal to the signed-in account's owner.
     */
    public final Account getAccount(String owner) {
        var current = this.account;
        if (!owner.isEmpty() && current != null && current.owner.equals(owner)) {
            return current;
        }

        Logger.log("account_changed");
        return null;
    }

    /**
     * True only while signed in and at least one of that account's jobs is "queued" or "running".
     * Java monitors are reentrant, so resumeQueue can call this while already holding `lock`.
     */
    public final boolean hasActiveJobs() {
        synchronized (this.lock) {
            Account account = this.account;
            boolean found = false;

            if (account != null) {
                var it = this.jobs.values().iterator();

                while (it.hasNext()) {
                    var job = it.next();
                    if (Equality.areEqual(job.optString("owner"), account.owner)
                            && SetUtil.of("queued", "running").contains(job.optString("state"))) {
                        found = true;
                        break;
                    }
                }

                return found;
            }
        }

        return false;
    }

    /**
     * Takes no lock itself; checkAccount and updateProgress call it while holding `lock`. The
     * snapshot stays current only while the revision and all three credential fields are
     * unchanged.
     */
    public final boolean isAccountCurrent(JobContext context) {
        if (this.revision == context.revision
                && Equality.areEqual(this.account != null ? this.account.owner : null, context.account.owner)
                && Equality.areEqual(this.account != null ? this.account.token : null, context.account.token)
                && Equality.areEqual(this.account != null ? this.account.baseUrl : null, context.account.baseUrl)) {
            return true;
        }

        return false;
    }

    /**
     * Runs only for a job with a remote video id while signed in. The check gets its own context
     * and a registered cancel signal, so pauseAll or a credential change can stop it on the upload
     * executor.
     */
    public final void scheduleRemoteCheck(JSONObject job) {
        var videoId = job.optString("remote_video_id");
        if (videoId.length() != 0) {
            var current = this.account;
            if (current != null) {
                var cancel = new CancelSignal();
                var jobContext = new JobContext(current, this.revision, cancel);
                this.cancelSignals.add(cancel);
                this.uploadExecutor.execute(new UploadTask(this, jobContext, videoId));
            }
        }
    }

    /**
     * While signed out, a fixed default name is returned instead of the account's title.
     */
    public final String getNotificationTitle() {
        String name;
        synchronized (this.lock) {
            var current = this.account;
            name = current != null ? current.notificationTitle : "Space Player";
        }

        return name;
    }

    /**
     * Enables the queue and, under the lock, starts the runner at most once, and only when there
     * is active work for the current account.
     */
    public final void resumeQueue() {
        synchronized (this.lock) {
            this.queueEnabled = true;
            if (this.queueStarted || !this.hasActiveJobs()) {
                return;
            }

            this.queueStarted = true;
            this.downloadExecutor.execute(new QueueRunnable(this, 21));
        }
    }

    /**
     * Updates in-memory progress only for a running job whose context is still current and not
     * cancelled; nothing is saved here. Example: 50 of 200 bytes gives 0.25, and the listener
     * receives 25.
     */
    public final void updateProgress(JSONObject job, JobContext context, long progress) {
        try {
            synchronized (this.lock) {
                if (this.isAccountCurrent(context) && !context.cancel.cancelled
                        && Equality.areEqual(job.optString("state"), "running")) {
                    double fraction = (double) progress / job.getLong("size_bytes");
                    if (fraction < 0.0) {
                        fraction = 0.0;
                    } else if (fraction > 1.0) {
                        fraction = 1.0;
                    }

                    job.put("progress", fraction);
                    var listener = this.progressListener;
                    if (listener != null) {
                        listener.invoke((int) (job.optDouble("progress") * 100));
                    }
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The commit point for workers. Under `lock` it rejects a stale context or a job no longer
     * "running" (for example, paused or cancelled meanwhile), applies the step, saves the whole
     * queue and reports the percentage. Returns UnitValue.INSTANCE when a listener exists and null
     * otherwise.
     */
    public final UnitValue applyStep(JSONObject job, JobContext context, JobStep step)
            throws CloudException {
        UnitValue result;
        synchronized (this.lock) {
            this.checkAccount(context);
            if (!Equality.areEqual(job.optString("state"), "running")) {
                throw new CloudException("cancelled");
            }

            step.invoke();
            this.storage.save(this.jobs.values());
            var listener = this.progressListener;
            if (listener != null) {
                listener.invoke(RangeUtils.coerceAtMost((int) (job.optDouble("progress") * 100), 100));
                result = UnitValue.INSTANCE;
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * The unchecked cast to T is erased at runtime, so a checked exception is rethrown as is
     * without being wrapped. The RuntimeException return type lets callers write "throw
     * sneakyThrow(e)" to satisfy flow analysis.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
