/*
 * A job step that copies a download's offset and etag from shared holders into the job JSON,
 * together with the fraction done. record is shared: ResumeStep calls it with a size it was given,
 * while type 0 reads size_bytes from the job.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records where a download stands: its offset, its pinned etag and the progress they make.
 */
public final class RangeStep implements JobStep {
    public final int type;
    public final JSONObject job;
    public final LongHolder offset;
    public final ObjectHolder etag;

    public RangeStep(int type, JSONObject job, LongHolder offset, ObjectHolder etag) {
        this.type = type;
        this.job = job;
        this.offset = offset;
        this.etag = etag;
    }

    @Override
    public void invoke() {
        switch (type) {
            case 0:
                record(job, offset.value, etag.value, job.optLong("size_bytes"));
                break;
            default:
                throw new IllegalStateException("type " + type);
        }
    }

    static void record(JSONObject job, long offset, Object etag, long sizeBytes) {
        try {
            // Progress is offset divided by size as a double, so 100000 of 200000 gives 0.5; a
            // size of zero or less gives 0.0 instead of dividing by zero.
            job.put("download_offset", offset)
                    .put("etag", etag)
                    .put("progress", sizeBytes > 0 ? (double) offset / sizeBytes : 0.0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
