/*
 * A job step that switches on type to update an upload job's JSON; a JSONException or an unknown
 * type surfaces as IllegalStateException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An upload's phases: 0 completes the job, 1 goes back to uploading parts, 2 marks completion as
 * requested.
 */
public final class StateStep implements JobStep {
    public final JSONObject job;
    public final int type;

    public StateStep(JSONObject job, int type) {
        this.job = job;
        this.type = type;
    }

    @Override
    public void invoke() {
        try {
            switch (type) {
                case 0:
                    // Completion also sets progress to 1.0 and clears error_code, so the finished
                    // job shows no leftover failure.
                    job.put("state", "completed").put("progress", 1.0).put("error_code", "");
                    break;
                case 1:
                    job.put("upload_phase", "uploading");
                    break;
                case 2:
                    job.put("upload_phase", "completing");
                    break;
                default:
                    // This is thrown inside the try but is not caught there, because only
                    // JSONException is caught.
                    throw new IllegalStateException("type " + type);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
