/*
 * Runs one end-to-end pass under Robolectric. It seeds a 3 MiB random video on a local
 * CloudServer, writes an 11 MiB clip into the app's files directory, signs the shared manager in
 * as alice, queues one download and one upload, and polls until no job is active. It then prints
 * the summaries and whether the downloaded and uploaded bytes match. Last, it wires a map-backed
 * BinaryMessenger, registers the AdsRequest handlers through Utils, and sends one setAdTagUrl call
 * to show the reply and the request's new tag URL.
 */
package unnamed;

import android.content.Context;

import cloudserver.CloudServer;

import com.google.ads.interactivemedia.v3.api.AdsRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: the app as CloudApplication starts it, against the cloud stand-in, then the
 * AdsRequest channels on a messenger of its own. Run: mvn -q test -Dtest=CloudExample
 */
@RunWith(RobolectricTestRunner.class)
public class CloudExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CloudServer server = new CloudServer(Map.of("alice", "token-alice"));
        // A fixed seed produces the same video and clip bytes on every run, so the equality checks
        // are reproducible.
        Random random = new Random(7);
        // 3 << 20 is 3,145,728 bytes; the clip below is 11 << 20, or 11,534,336 bytes.
        byte[] video = new byte[3 << 20];
        random.nextBytes(video);
        String videoId = server.seedVideo(video);
        File upload = new File(context.getFilesDir(), "clip.mp4");
        byte[] clip = new byte[11 << 20];
        random.nextBytes(clip);
        Files.write(upload.toPath(), clip);

        CloudJobManager manager = CloudJobManager.instance;
        // A one-slot array lets the lambda store the latest percent, because a captured local must
        // be effectively final; -1 means that nothing was reported.
        int[] lastPercent = {-1};
        manager.progressListener = percent -> lastPercent[0] = percent;
        // Signing in comes first because the runner only takes jobs whose owner matches the
        // signed-in account, and both jobs name alice.
        manager.updateAccount(false, "alice", "token-alice", server.baseUrl(), "Example");
        manager.addJob(new JSONObject().put("id", "download-1").put("kind", "download").put("owner", "alice")
                .put("title", "Seeded video").put("size_bytes", video.length).put("video", new JSONObject().put("id", videoId)));
        manager.addJob(new JSONObject().put("id", "upload-1").put("kind", "upload").put("owner", "alice")
                .put("title", "Clip").put("filename", "clip.mp4").put("local_path", "clip.mp4")
                .put("client_upload_id", "client-1").put("duration_seconds", 12.5).put("source_message_id", "m1"));
        manager.resumeQueue();
        // Polls every 50 ms with no time limit, so a job that never settles keeps the example
        // waiting.
        while (manager.hasActiveJobs()) {
            Thread.sleep(50);
        }

        Map<Object, Map<String, Object>> byId = new HashMap<>();
        for (Object summary : manager.listJobs("alice")) {
            System.out.println("job " + summary);
            // Summaries are maps, so each one is indexed by its id for the lookups below.
            byId.put(((Map<String, Object>) summary).get("id"), (Map<String, Object>) summary);
        }
        System.out.println("last progress told: " + lastPercent[0] + "%");
        Map<String, Object> download = byId.get("download-1");
        Map<String, Object> uploaded = byId.get("upload-1");
        // The download summary's local_path names the file the runner wrote; it is read back whole
        // for comparison.
        byte[] downloaded = Files.readAllBytes(new File((String) download.get("local_path")).toPath());
        System.out.println("download bytes equal the seed: " + Arrays.equals(downloaded, video));
        System.out.println("server bytes equal the upload: "
                + Arrays.equals(server.videoBytes((String) uploaded.get("remote_video_id")), clip));
        server.stop();

        // The host's part: a messenger that keeps each channel's handler, and one message.
        Map<String, CallHandler> handlers = new HashMap<>();
        // The messenger is a lambda taking a channel and a handler; a null handler removes the
        // channel's entry, just as MessageChannel uses null to clear a channel.
        BinaryMessenger messenger = (channel, handler) -> {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        };
        // Registers the AdsRequest handlers on this messenger, which stores each one in the map
        // under its channel name.
        Utils.setUpAdsRequest(messenger, new ApiHandler(() -> new StandardCodec(4)));
        AdsRequest request = new AdsRequest();
        // The call's arguments are the target request and the new tag URL; the reply lambda prints
        // whatever the handler sends back.
        handlers.get("dev.flutter.pigeon.interactive_media_ads.AdsRequest.setAdTagUrl")
                .handleCall(List.of(request, "https://example.com/ads/tag"),
                        reply -> System.out.println("setAdTagUrl reply: " + reply));
        System.out.println("request tag URL: " + request.getAdTagUrl());
    }
}
