package unnamed;

import org.json.JSONObject;

/**
 * Reports a range's bytes as progress of the whole download, counted from where it started.
 */
public final class ProgressSink {
    public final CloudJobManager manager;
    public final JSONObject job;
    public final JobContext context;
    public final long start;

    public ProgressSink(CloudJobManager manager, JSONObject job, JobContext context, long start) {
        this.manager = manager;
        this.job = job;
        this.context = context;
        this.start = start;
    }

    public void onBytes(long received) {
        manager.updateProgress(job, context, start + received);
    }
}
