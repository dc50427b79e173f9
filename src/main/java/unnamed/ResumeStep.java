package unnamed;

import org.json.JSONObject;

/**
 * Commits a download's offset after a range has been appended and synced.
 */
public final class ResumeStep implements JobStep {
    public final JSONObject job;
    public final LongHolder offset;
    public final ObjectHolder etag;
    public final long sizeBytes;

    public ResumeStep(JSONObject job, LongHolder offset, ObjectHolder etag, long sizeBytes) {
        this.job = job;
        this.offset = offset;
        this.etag = etag;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public void invoke() {
        RangeStep.record(job, offset.value, etag.value, sizeBytes);
    }
}
