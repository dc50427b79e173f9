package unnamed;

import org.json.JSONObject;

/**
 * The remote check that cancelJob and retryJob schedule: asks the server to drop the upload of
 * one remote video. Failures are only logged.
 */
public final class UploadTask implements Runnable {
    public final CloudJobManager manager;
    public final JobContext context;
    public final String videoId;

    public UploadTask(CloudJobManager manager, JobContext context, String videoId) {
        this.manager = manager;
        this.context = context;
        this.videoId = videoId;
    }

    @Override
    public void run() {
        try {
            manager.callApi(context, PathText.join("videos/", videoId, "/cancel/"), new JSONObject());
        } catch (Exception e) {
            Logger.log("remote_check_failed: " + e);
        } finally {
            synchronized (manager.lock) {
                manager.cancelSignals.remove(context.cancel);
            }
        }
    }
}
