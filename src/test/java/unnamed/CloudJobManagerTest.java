/*
 * Exercises the shared CloudJobManager under Robolectric. Most tests run against a local
 * CloudServer with two accounts; others use a scripted HttpServer to control exact status codes
 * and headers. Each test starts signed in as alice with a listener that collects every reported
 * percent, and it stops the server afterwards. Helpers build download and upload job JSON, write
 * seeded files into the app's files directory, and poll until the manager is idle. The tests cover
 * persistence, account rules, job admission, per-job controls, the queue runner, resumable
 * downloads, multipart uploads, API error mapping and network callbacks.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import cloudserver.CloudServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CloudJobManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Most tests drive this one shared instance; the restart and sign-out checks also build a
     * second manager from the saved state.
     */
    private final CloudJobManager manager = CloudJobManager.instance;
    /**
     * Collects each percent passed to progressListener, in call order.
     */
    private final List<Integer> told = new ArrayList<>();
    private CloudServer server;
    private String url;

    @Before
    public void setUp() {
        // Two accounts with their tokens; bob is used for account switches.
        server = new CloudServer(Map.of("alice", "t1", "bob", "t2"));
        url = server.baseUrl();
        manager.progressListener = told::add;
        // The trailing slash is given on purpose: a later test expects account.baseUrl to equal
        // url without it.
        manager.updateAccount(false, "alice", "t1", url + "/", "Alice");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a download job: video.id names the server's video, and size_bytes is the expected
     * length.
     */
    private static JSONObject download(String id, String owner, long size, String videoId) throws Exception {
        return new JSONObject().put("id", id).put("kind", "download").put("owner", owner).put("title", id)
                .put("size_bytes", size).put("video", new JSONObject().put("id", videoId));
    }

    /**
     * Both filename and local_path take the path relative to the app's files directory; the
     * admission test checks size and time against the file there.
     */
    private JSONObject upload(String id, String path, String clientId) throws Exception {
        return new JSONObject().put("id", id).put("kind", "upload").put("owner", "alice").put("filename", path)
                .put("local_path", path).put("client_upload_id", clientId).put("duration_seconds", 3.5);
    }

    private byte[] file(String path, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the bytes depend only on the length, so two calls
        // with the same size write the same content.
        new Random(size).nextBytes(bytes);
        Files.write(new File(context.getFilesDir(), path).toPath(), bytes);
        return bytes;
    }

    private JSONObject job(String id) {
        // Returns the live map entry, so tests read and edit the same object the runner uses.
        return manager.jobs.get(id);
    }

    private void awaitIdle() throws Exception {
        // Waits at most 600 × 50 ms, about 30 seconds, while a job is active or the runner flag is
        // still set; only the active-job check is asserted afterwards.
        for (int i = 0; i < 600 && (manager.hasActiveJobs() || manager.queueStarted); i++) {
            Thread.sleep(50);
        }
        assertFalse(manager.hasActiveJobs());
    }

    private JobContext context() {
        // Builds a context for the signed-in account at the current revision with its own cancel
        // signal, as the runner does.
        return new JobContext(manager.account, manager.revision, new CancelSignal());
    }

    /**
     * Passes only when the action throws CloudException with the given code; any other exception
     * escapes and fails the test.
     */
    private static void assertCode(String code, Runnable action) {
        try {
            action.run();
            fail("expected " + code);
        } catch (CloudException e) {
            assertEquals(code, e.code);
        }
    }

    private static byte[] bytesOf(Object path) throws Exception {
        return Files.readAllBytes(new File((String) path).toPath());
    }

    @Test
    public void restartKeepsJobsInOrderAndAccount() throws Exception {
        // Wi-Fi-only is turned on so the reload can be checked for that flag.
        manager.updateAccount(true, "alice", "t1", url, "Alice");
        manager.addJob(download("b", "alice", 5, "v1"));
        manager.addJob(download("a", "alice", 70001, "v2"));
        file("clip.bin", 1000);
        manager.addJob(upload("u1", "clip.bin", "c1"));
        // The edit and the save happen under the manager's lock, so the saved list holds b as
        // running.
        synchronized (manager.lock) {
            job("b").put("state", "running");
            manager.storage.save(manager.jobs.values());
        }
        // A second manager built from the same context reloads whatever was saved.
        CloudJobManager restarted = new CloudJobManager(context);
        // Insertion order b, a, u1 survives the reload; the jobs are not sorted by id.
        assertEquals(List.of("b", "a", "u1"), new ArrayList<>(restarted.jobs.keySet()));
        JSONObject reloaded = restarted.jobs.get("a");
        // Re-adding identical jobs is accepted and keeps the reloaded object, as assertSame
        // checks.
        restarted.addJob(download("a", "alice", 70001, "v2"));
        restarted.addJob(upload("u1", "clip.bin", "c1"));
        assertSame(reloaded, restarted.jobs.get("a"));
        // The same id with a size one byte larger is refused.
        JSONObject otherSize = download("a", "alice", 70002, "v2");
        assertCode("job_conflict", () -> restarted.addJob(otherSize));
        // A job saved as running comes back queued, because no worker owns it after a restart.
        assertEquals("queued", restarted.jobs.get("b").getString("state"));
        assertEquals("v2", restarted.jobs.get("a").getJSONObject("video").getString("id"));
        Account account = restarted.account;
        assertEquals(List.of("alice", "t1", url, "Alice", true),
                List.of(account.owner, account.token, account.baseUrl, account.notificationTitle, account.wifiOnly));
    }

    @Test
    public void accountSignsInChangesWifiSignsOutAndRefusesBadInput() throws Exception {
        assertEquals("Alice", manager.getNotificationTitle());
        assertEquals(url, manager.account.baseUrl);
        manager.updateAccount(true, "alice", "t1", url, "Alice");
        assertTrue(manager.account.wifiOnly);
        // Each refusal changes one field: an empty token, a newline in the owner, a 513-character
        // token, or a non-HTTP base URL; the check after them shows alice is still signed in.
        assertCode("invalid_arguments", () -> manager.updateAccount(false, "bob", "", url, "B"));
        assertCode("invalid_arguments", () -> manager.updateAccount(false, "bob\n", "t2", url, "B"));
        assertCode("invalid_arguments", () -> manager.updateAccount(false, "bob", "x".repeat(513), url, "B"));
        assertCode("invalid_arguments", () -> manager.updateAccount(false, "bob", "t2", "ftp://host", "B"));
        assertEquals("alice", manager.account.owner);

        manager.addJob(download("d1", "alice", 5, "v1"));
        // Switching to bob pauses alice's queued job with account_changed.
        manager.updateAccount(false, "bob", "t2", url, "Bob");
        assertEquals("paused", job("d1").getString("state"));
        assertEquals("account_changed", job("d1").getString("error_code"));

        // An empty owner and token sign out; the title falls back to a default, and a fresh
        // manager reloads no account.
        manager.updateAccount(false, "", "", url, "");
        assertNull(manager.account);
        assertEquals("Space Player", manager.getNotificationTitle());
        assertNull(new CloudJobManager(context).account);
    }

    @Test
    public void credentialChangeBumpsRevisionAndSettlesRunningJobs() throws Exception {
        manager.addJob(download("d1", "alice", 5, "v1"));
        manager.addJob(download("d2", "alice", 5, "v2"));
        JobContext before = context();
        manager.cancelSignals.add(before.cancel);
        long revision = manager.revision;
        // Changing only the notification title leaves the revision unchanged, so contexts made
        // earlier stay current.
        manager.updateAccount(false, "alice", "t1", url, "Renamed");
        assertEquals(revision, manager.revision);
        assertTrue(manager.isAccountCurrent(before));

        job("d1").put("state", "running");
        // A new token bumps the revision by one, fires the registered cancel signal and sends the
        // running job back to queued.
        manager.updateAccount(false, "alice", "t1-new", url, "Renamed");
        assertEquals(revision + 1, manager.revision);
        assertTrue(before.cancel.cancelled);
        assertFalse(manager.isAccountCurrent(before));
        assertEquals("queued", job("d1").getString("state"));
        // A context that carries the old revision is refused with account_changed when a step is
        // applied.
        JobContext stale = new JobContext(before.account, before.revision, new CancelSignal());
        assertCode("account_changed", () -> manager.applyStep(job("d1"), stale, () -> { }));

        // A running download whose Wi-Fi flag flips is paused when no Wi-Fi is there.
        job("d2").put("state", "running");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        manager.updateAccount(true, "alice", "t1-new", url, "Renamed");
        assertEquals("paused", job("d2").getString("state"));
        assertEquals("wifi_required", job("d2").getString("error_code"));
        JobContext current = context();
        // Once the job is paused, even a current context is refused with cancelled.
        assertCode("cancelled", () -> manager.applyStep(job("d2"), current, () -> { }));
    }

    @Test
    public void addJobQueuesRefusesConflictsAndBadFields() throws Exception {
        manager.addJob(download("d1", "alice", 5, "v1"));
        JSONObject queued = job("d1");
        assertEquals("queued", queued.getString("state"));
        // An identical re-add does nothing and keeps the same stored object.
        manager.addJob(download("d1", "alice", 5, "v1"));
        assertSame(queued, job("d1"));
        // Conflicts: the same id with another size, another video id, or another kind.
        assertAddRefused("job_conflict", download("d1", "alice", 6, "v1"));
        assertAddRefused("job_conflict", download("d1", "alice", 5, "v9"));
        byte[] clip = file("clip.bin", 1000);
        assertAddRefused("job_conflict", upload("d1", "clip.bin", "c1"));
        manager.addJob(upload("u1", "clip.bin", "c1"));
        File local = new File(context.getFilesDir(), "clip.bin");
        // For uploads, addJob fills size_bytes and modified_ms from the local file.
        assertEquals(clip.length, job("u1").getLong("size_bytes"));
        assertEquals(local.lastModified(), job("u1").getLong("modified_ms"));

        // Refused inputs: an id containing a space, a missing file, an empty client id, and an
        // unknown kind.
        assertAddRefused("invalid_arguments", download("bad id", "alice", 5, "v1"));
        assertAddRefused("invalid_arguments", upload("u2", "missing.bin", "c2"));
        assertAddRefused("invalid_arguments", upload("u3", "clip.bin", ""));
        assertAddRefused("invalid_arguments", download("d2", "alice", 5, "v1").put("kind", "copy"));
        // None of the refused jobs was stored, and insertion order is kept.
        assertEquals(List.of("d1", "u1"), new ArrayList<>(manager.jobs.keySet()));
    }

    private void assertAddRefused(String code, JSONObject job) {
        assertCode(code, () -> manager.addJob(job));
    }

    @Test
    public void listJobsGivesOneOwnersSummariesInOrder() throws Exception {
        // d2 is added before d1, so the expected order d2, d1 shows insertion order rather than
        // sorting.
        manager.addJob(download("d2", "alice", 5, "v1"));
        manager.addJob(download("d1", "alice", 5, "v2"));
        // Bob's job is added after the switch, yet listing by owner still gives alice's jobs
        // separately.
        manager.updateAccount(false, "bob", "t2", url, "Bob");
        manager.addJob(download("b1", "bob", 5, "v3"));
        List<Object> ids = new ArrayList<>();
        for (Object summary : manager.listJobs("alice")) {
            ids.add(((Map<?, ?>) summary).get("id"));
        }
        assertEquals(List.of("d2", "d1"), ids);
        Map<?, ?> bob = (Map<?, ?>) manager.listJobs("bob").get(0);
        // A summary nests the video as a map.
        assertEquals("v3", ((Map<?, ?>) bob.get("video")).get("id"));
        assertEquals(1, manager.listJobs("bob").size());
    }

    @Test
    public void controlOneJobFollowsTheStateRules() throws Exception {
        manager.addJob(download("d1", "alice", 5, "v1"));
        // Pausing a queued job succeeds once; a second pause returns false.
        assertTrue(manager.pauseJob("alice", "d1"));
        assertFalse(manager.pauseJob("alice", "d1"));
        // Retry returns true from paused and again when the job is already queued.
        assertTrue(manager.retryJob("alice", "d1"));
        assertTrue(manager.retryJob("alice", "d1"));
        assertEquals("queued", job("d1").getString("state"));
        // completeImport is refused while the job is only queued.
        assertFalse(manager.completeImport("alice", "d1"));
        // Cancel can be repeated; a cancelled job cannot be retried but can be removed.
        assertTrue(manager.cancelJob("alice", "d1"));
        assertTrue(manager.cancelJob("alice", "d1"));
        assertFalse(manager.retryJob("alice", "d1"));
        assertTrue(manager.removeJob("alice", "d1"));
        assertNull(job("d1"));

        manager.addJob(download("d2", "alice", 5, "v1"));
        File local = manager.storage.jobFile("d2");
        // Writes five bytes at the job's file so that completeImport's deletion of it can be
        // checked.
        Files.write(local.toPath(), new byte[5]);
        job("d2").put("state", "awaiting_import");
        // Retry on awaiting_import returns true but leaves the job importable, as the next call
        // shows.
        assertTrue(manager.retryJob("alice", "d2"));
        assertTrue(manager.completeImport("alice", "d2"));
        assertEquals("completed", job("d2").getString("state"));
        assertFalse(local.exists());
        // completeImport on a completed job still returns true, while cancel on it returns false.
        assertTrue(manager.completeImport("alice", "d2"));
        assertFalse(manager.cancelJob("alice", "d2"));
        // A running job cannot be removed.
        job("d2").put("state", "running");
        assertFalse(manager.removeJob("alice", "d2"));

        file("clip.bin", 100);
        manager.addJob(upload("u1", "clip.bin", "c1"));
        // Sets up a failed upload with upload_expired and a remote video id.
        job("u1").put("state", "failed").put("error_code", "upload_expired").put("remote_video_id", "vid1");
        // Retrying it drops remote_video_id and issues a new client_upload_id.
        assertTrue(manager.retryJob("alice", "u1"));
        assertEquals("queued", job("u1").getString("state"));
        assertFalse(job("u1").has("remote_video_id"));
        assertNotEquals("c1", job("u1").getString("client_upload_id"));
        // completeImport is refused for this queued upload.
        assertFalse(manager.completeImport("alice", "u1"));
    }

    @Test
    public void pauseAllPausesActiveJobsAndStopsTheQueue() throws Exception {
        manager.addJob(download("d1", "alice", 5, "v1"));
        manager.addJob(download("d2", "alice", 5, "v2"));
        // d2 is cancelled first, to show that pauseAll leaves it cancelled.
        manager.cancelJob("alice", "d2");
        manager.pauseAll("user_paused");
        assertEquals("paused", job("d1").getString("state"));
        assertEquals("user_paused", job("d1").getString("error_code"));
        assertEquals("cancelled", job("d2").getString("state"));
        manager.retryJob("alice", "d1");
        // After pauseAll, the network-change action does not restart the queue, even though d1 is
        // queued again.
        new ManagerAction(manager, 4).run();
        assertFalse(manager.queueStarted);
        assertEquals("queued", job("d1").getString("state"));
    }

    @Test
    public void downloadRunsToAwaitingImportWithTheServersBytes() throws Exception {
        // One MiB plus 17 bytes, 1,048,593 in all.
        byte[] video = new byte[(1 << 20) + 17];
        new Random(1).nextBytes(video);
        manager.addJob(download("d1", "alice", video.length, server.seedVideo(video)));
        manager.resumeQueue();
        awaitIdle();
        assertEquals("awaiting_import", job("d1").getString("state"));
        assertArrayEquals(video, bytesOf(job("d1").get("local_path")));
        // The last percent reported is 100 once the whole file is down.
        assertEquals(100, (int) told.get(told.size() - 1));
    }

    @Test
    public void downloadResumesFromSavedOffsetAndRestartsOnChangedEtag() throws Exception {
        byte[] video = new byte[200000];
        new Random(2).nextBytes(video);
        String videoId = server.seedVideo(video);
        // d0 downloads the whole video first to learn the server's etag.
        manager.addJob(download("d0", "alice", video.length, videoId));
        manager.resumeQueue();
        awaitIdle();
        String etag = job("d0").getString("etag");
        // Builds two jobs at offset 100000 with 100000 zero bytes on disk; one keeps the real etag
        // and the other gets a stale one.
        for (String id : new String[]{"same", "changed"}) {
            manager.addJob(download(id, "alice", video.length, videoId));
            job(id).put("download_offset", 100000).put("etag", id.equals("same") ? etag : "\"old\"");
            Files.write(manager.storage.jobFile(id).toPath(), new byte[100000]);
        }
        manager.resumeQueue();
        awaitIdle();
        byte[] resumed = bytesOf(job("same").get("local_path"));
        // With a matching etag, the first half stays as written (zeros) and only the second half
        // is fetched.
        assertArrayEquals(new byte[100000], Arrays.copyOf(resumed, 100000));
        assertArrayEquals(Arrays.copyOfRange(video, 100000, 200000), Arrays.copyOfRange(resumed, 100000, 200000));
        // With a changed etag, the download restarts from zero, so the whole file matches.
        assertArrayEquals(video, bytesOf(job("changed").get("local_path")));
    }

    @Test
    public void uploadSendsMultipartFileToCompletion() throws Exception {
        // 11 MiB plus 5 bytes, or 11,534,341 bytes.
        byte[] clip = file("clip.bin", (11 << 20) + 5);
        manager.addJob(upload("u1", "clip.bin", "c1"));
        manager.resumeQueue();
        awaitIdle();
        assertEquals("completed", job("u1").getString("state"));
        assertArrayEquals(clip, server.videoBytes(job("u1").getString("remote_video_id")));

        file("edited.bin", 1000);
        manager.addJob(upload("u2", "edited.bin", "c2"));
        // Appending a byte after addJob changes the file's size, and the runner then fails the job
        // with invalid_file.
        Files.write(new File(context.getFilesDir(), "edited.bin").toPath(), new byte[1], StandardOpenOption.APPEND);
        manager.resumeQueue();
        awaitIdle();
        assertEquals("invalid_file", job("u2").getString("error_code"));
    }

    @Test
    public void uploadSkipsPartsTheServerHasAndCompletesFromCompletingPhase() throws Exception {
        // 5 MiB plus 1000 bytes: with a 5 MiB part size, part 1 is full and part 2 holds the last
        // 1000 bytes.
        byte[] clip = file("clip.bin", (5 << 20) + 1000);
        JobContext ctx = context();
        // Creates the remote upload directly, using the same client id c1 that the job will use.
        JSONObject created = manager.callApi(ctx, "uploads/", new JSONObject().put("title", "c").put("filename", "clip.bin")
                .put("size_bytes", clip.length).put("client_upload_id", "c1").put("duration_seconds", 1));
        String videoId = created.getJSONObject("video").getString("id");
        // Asks for a signed URL for part 1 only.
        String partUrl = manager.callApi(ctx, "videos/" + videoId + "/parts/",
                new JSONObject().put("part_numbers", new JSONArray(List.of(1)))).getJSONArray("parts").getJSONObject(0).getString("url");
        // Uploads 5 MiB of zeros as part 1, so the stored bytes show whether the job sent that
        // part again.
        HttpResponse put = CloudHttpClient.execute(manager.cloudApi, partUrl, "PUT", Map.of(), ctx.cancel, new byte[5 << 20],
                null, 0L, 0L, null, 0L, null, null, null, 7952);
        assertEquals(200, put.status);

        manager.addJob(upload("u1", "clip.bin", "c1"));
        // The job starts in the completing phase, with the remote id and part size already
        // recorded.
        job("u1").put("remote_video_id", videoId).put("part_size", 5 << 20).put("upload_phase", "completing");
        manager.resumeQueue();
        awaitIdle();
        assertEquals("completed", job("u1").getString("state"));
        byte[] stored = server.videoBytes(videoId);
        // Part 1 is still zeros, so it was not resent; the rest matches the clip's tail.
        assertArrayEquals(new byte[5 << 20], Arrays.copyOf(stored, 5 << 20));
        assertArrayEquals(Arrays.copyOfRange(clip, 5 << 20, clip.length), Arrays.copyOfRange(stored, 5 << 20, clip.length));
    }

    @Test
    public void cancellingAnUploadDropsItsRemoteVideo() throws Exception {
        file("clip.bin", 1000);
        // Creates a remote upload for the job so that cancelling it has a remote video to drop.
        JSONObject created = manager.callApi(context(), "uploads/", new JSONObject().put("title", "c")
                .put("filename", "clip.bin").put("size_bytes", 1000).put("client_upload_id", "c1"));
        String videoId = created.getJSONObject("video").getString("id");
        manager.addJob(upload("u1", "clip.bin", "c1"));
        job("u1").put("remote_video_id", videoId);
        assertNotNull(server.videoBytes(videoId));
        assertTrue(manager.cancelJob("alice", "u1"));
        // Waits about 5 seconds at most for the remote cancel task to remove its signal from
        // cancelSignals.
        for (int i = 0; i < 100 && !manager.cancelSignals.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The server no longer holds the video.
        assertNull(server.videoBytes(videoId));
        assertTrue(manager.cancelSignals.isEmpty());
    }

    @Test
    @Config(shadows = OpeningShadowNetwork.class)
    public void networkChangeRestartsEnabledQueueAndWifiOnlyGoesOverWifi() throws Exception {
        byte[] video = new byte[1000];
        new Random(3).nextBytes(video);
        String videoId = server.seedVideo(video);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.addJob(download("d1", "alice", 1000, videoId));
        // Calling onAvailable on each registered callback makes the manager restart its enabled
        // queue, which runs d1.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        awaitIdle();
        assertEquals("awaiting_import", job("d1").getString("state"));

        // Mobile is the default network and Wi-Fi is up too.
        Long wifiHandle = null;
        // Picks out the Wi-Fi network's handle among all networks.
        for (Network network : connectivity.getAllNetworks()) {
            if (connectivity.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
                wifiHandle = network.getNetworkHandle();
            }
        }
        // The default network is not Wi-Fi, so the download below succeeds over Wi-Fi only if it
        // picks Wi-Fi explicitly.
        assertNotEquals(connectivity.getActiveNetwork().getNetworkHandle(), (long) wifiHandle);
        manager.updateAccount(true, "alice", "t1", url, "Alice");
        manager.addJob(download("w1", "alice", 1000, videoId));
        manager.resumeQueue();
        awaitIdle();
        assertEquals("awaiting_import", job("w1").getString("state"));
        assertArrayEquals(video, bytesOf(job("w1").get("local_path")));
        // The shadow records which network handle opened the connection, and it must be the Wi-Fi
        // one.
        assertEquals(wifiHandle, OpeningShadowNetwork.openedOnHandle);

        // After pauseAll, a lost-network callback leaves the queue stopped and d2 still queued.
        manager.pauseAll("user_paused");
        manager.addJob(download("d2", "alice", 1000, videoId));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        assertFalse(manager.queueStarted);
        assertEquals("queued", job("d2").getString("state"));

        // With no networks at all, resumeQueue runs d2, which fails with nothing written to its
        // file.
        shadowOf(connectivity).clearAllNetworks();
        manager.resumeQueue();
        awaitIdle();
        assertEquals("failed", job("d2").getString("state"));
        assertEquals(0, manager.storage.jobFile("d2").length());
    }

    /** A server that answers each request with the next scripted reply: {status, body, header, value...}. */
    private static final class Script {
        final ArrayDeque<String[]> replies = new ArrayDeque<>();
        /**
         * Each request is logged as the method, path, Authorization header and X-App-Account-Uid
         * header, separated by spaces.
         */
        final List<String> requests = new ArrayList<>();
        final HttpServer http;

        Script() throws Exception {
            // Port 0 lets the system pick a free port, which url reads back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                String[] reply = replies.poll();
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + exchange.getRequestHeaders().getFirst("Authorization") + " "
                        + exchange.getRequestHeaders().getFirst("X-App-Account-Uid"));
                // Entries from index 2 on are header name and value pairs.
                for (int i = 2; i < reply.length; i += 2) {
                    exchange.getResponseHeaders().add(reply[i], reply[i + 1]);
                }
                byte[] body = reply[1].getBytes(TextEncoding.CHARSET);
                // An empty body is sent with length -1, which HttpServer takes as no response
                // body.
                exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
        }

        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }
    }

    @Test
    public void callApiRetriesAndMapsErrorCodes() throws Exception {
        Script script = new Script();
        try {
            manager.updateAccount(false, "alice", "t1", script.url(), "Alice");
            // A 429 with Retry-After 0 is retried at once, and the 200 reply that follows is
            // returned.
            script.replies.add(new String[]{"429", "{\"s\":0}", "Retry-After", "0"});
            script.replies.add(new String[]{"200", "{\"s\":1,\"x\":7}"});
            assertEquals(7, manager.callApi(context(), "videos/v1/parts/", null).getInt("x"));
            // Both requests carry "Token t1" and alice's uid, and the path gains the /cloud/api/
            // prefix.
            assertEquals(List.of("GET /cloud/api/videos/v1/parts/ Token t1 alice", "GET /cloud/api/videos/v1/parts/ Token t1 alice"),
                    script.requests);
            // Status mapping: 401, 403 and 404 each map to a fixed code, and a 409 passes on the
            // server's upload_expired; a malformed code such as "Bad Code" and a 200 whose s is 0
            // both give cloud_unavailable.
            String[][] cases = {{"401", "{}", "login_required"}, {"403", "", "cloud_access_expired"},
                    {"404", "{\"s\":0}", "cloud_video_not_found"}, {"409", "{\"s\":0,\"error_code\":\"upload_expired\"}", "upload_expired"},
                    {"400", "{\"error_code\":\"Bad Code\"}", "cloud_unavailable"}, {"200", "{\"s\":0}", "cloud_unavailable"}};
            for (String[] c : cases) {
                script.replies.add(new String[]{c[0], c[1]});
                assertCode(c[2], () -> callApi(new JSONObject()));
            }
            // With three 503 replies, the call gives up after three requests and surfaces the
            // server's busy code.
            for (int i = 0; i < 3; i++) {
                script.replies.add(new String[]{"503", "{\"s\":0,\"error_code\":\"busy\"}", "Retry-After", "0"});
            }
            script.requests.clear();
            assertCode("busy", () -> callApi(new JSONObject()));
            assertEquals(3, script.requests.size());
            // A non-null body makes the call a POST; the earlier calls with a null body were GETs.
            assertTrue(script.requests.get(0).startsWith("POST"));
            JobContext stale = context();
            // After the switch to bob, a context made under alice is refused with account_changed.
            manager.updateAccount(false, "bob", "t2", script.url(), "Bob");
            assertCode("account_changed", () -> {
                try {
                    manager.callApi(stale, "uploads/", new JSONObject());
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            script.http.stop(0);
        }
    }

    /**
     * Wraps the checked InterruptedException so the call fits a Runnable for assertCode.
     */
    private void callApi(JSONObject body) {
        try {
            manager.callApi(context(), "uploads/", body);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void downloadChecksValidatorsRangesAndEtags() throws Exception {
        Script script = new Script();
        try {
            manager.updateAccount(false, "alice", "t1", script.url(), "Alice");
            // The access reply points the file URL at the script server, with size 4 and the
            // strong etag e1.
            String access = "{\"s\":1,\"url\":\"" + script.url() + "/file\",\"size_bytes\":4,\"etag\":\"\\\"e1\\\"\"}";
            // The first four replies each fail one check: a 412, an etag other than e1, a range of
            // three bytes for a four-byte body, and a three-byte body for a four-byte range. Only
            // the last reply passes.
            String[][] storage = {
                    {"412", ""},
                    {"206", "abcd", "ETag", "\"e2\"", "Content-Range", "bytes 0-3/4"},
                    {"206", "abcd", "ETag", "\"e1\"", "Content-Range", "bytes 0-2/4"},
                    {"206", "abc", "ETag", "\"e1\"", "Content-Range", "bytes 0-3/4"},
                    {"206", "abcd", "ETag", "\"e1\"", "Content-Range", "bytes 0-3/4"}};
            for (int i = 0; i < storage.length; i++) {
                manager.addJob(download("d" + i, "alice", 4, "v1"));
                job("d" + i).put("state", "running");
                script.replies.add(new String[]{"200", access});
                script.replies.add(storage[i]);
                // runDownload is called directly, so a refused reply leaves the job running with
                // nothing written.
                manager.runDownload(job("d" + i), context());
                boolean last = i == storage.length - 1;
                assertEquals(last ? "awaiting_import" : "running", job("d" + i).getString("state"));
                assertEquals(last ? 4 : 0, manager.storage.jobFile("d" + i).length());
            }
            manager.addJob(download("weak", "alice", 4, "v1"));
            job("weak").put("state", "running");
            // With a weak W/ etag in the access reply, the job stores no etag.
            script.replies.add(new String[]{"200", access.replace("\\\"e1", "W/\\\"e1")});
            manager.runDownload(job("weak"), context());
            assertFalse(job("weak").has("etag"));
        } finally {
            script.http.stop(0);
        }
    }

    @Test
    public void uploadRejectsAnOutOfRangePartSizeAndAnUnreadyCompletion() throws Exception {
        Script script = new Script();
        try {
            manager.updateAccount(false, "alice", "t1", script.url(), "Alice");
            file("clip.bin", 1000);
            manager.addJob(upload("u1", "clip.bin", "c1"));
            job("u1").put("state", "running");
            // A part size of 1048576 bytes is refused, so no remote id is recorded and only the
            // create request is made.
            script.replies.add(new String[]{"200", "{\"s\":1,\"video\":{\"id\":\"v1\",\"size_bytes\":1000,\"state\":\"uploading\"},"
                    + "\"part_size\":1048576,\"part_count\":1}"});
            manager.uploadJob(job("u1"), context());
            assertFalse(job("u1").has("remote_video_id"));
            assertEquals(1, script.requests.size());

            String video = "\"video\":{\"id\":\"v2\",\"size_bytes\":1000,\"state\":\"uploading\"}";
            // Scripts create with a 5 MiB part size, a status listing no uploaded parts, one part
            // URL, the part upload, and a completion whose video is still uploading.
            script.replies.add(new String[]{"200", "{\"s\":1," + video + ",\"part_size\":5242880,\"part_count\":1}"});
            script.replies.add(new String[]{"200", "{\"s\":1,\"state\":\"uploading\",\"uploaded_parts\":[]}"});
            script.replies.add(new String[]{"200", "{\"s\":1,\"parts\":[{\"part_number\":1,\"url\":\"" + script.url() + "/p1\"}]}"});
            script.replies.add(new String[]{"200", ""});
            script.replies.add(new String[]{"200", "{\"s\":1," + video + "}"});
            try {
                manager.uploadJob(job("u1"), context());
                fail("a completion reply with a video not ready is accepted");
            } catch (CloudException e) {
                assertEquals("invalid_response", e.code);
            }
            // The refused completion leaves the job running; in the queue runner such a job would
            // end as failed.
            assertEquals("running", job("u1").getString("state"));
        } finally {
            script.http.stop(0);
        }
    }
}
