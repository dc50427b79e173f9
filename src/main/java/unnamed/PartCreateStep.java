/*
 * A job step that handles only type 0. For that type it writes the server's video id and part size
 * into the job JSON and sets the upload phase to uploading; any other type throws.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the remote upload that the server created and its part size.
 */
public final class PartCreateStep implements JobStep {
    public final JSONObject job;
    public final String videoId;
    public final long partSize;
    public final int type;

    public PartCreateStep(JSONObject job, String videoId, long partSize, int type) {
        this.job = job;
        this.videoId = videoId;
        this.partSize = partSize;
        this.type = type;
    }

    @Override
    public void invoke() {
        switch (type) {
            case 0:
                try {
                    // The puts are chained because JSONObject.put returns the same object, so all
                    // three keys are written to the one job.
                    job.put("remote_video_id", videoId)
                            .put("part_size", partSize)
                            .put("upload_phase", "uploading");
                } catch (JSONException e) {
                    // invoke declares no checked exceptions, so the JSONException is wrapped in an
                    // unchecked one.
                    throw new IllegalStateException(e);
                }
                break;
            default:
                throw new IllegalStateException("type " + type);
        }
    }
}
