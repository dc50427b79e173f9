/*
 * A JobStep that marks a downloaded job as awaiting_import, recording its file path, full progress
 * and an empty error code.
 */
package unnamed;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A finished download waits for the app to import its local file.
 */
public final class CompletedStep implements JobStep {
    /**
     * Only 0 is handled; any other value is accepted here and throws only when invoke runs.
     */
    public final int type;
    public final JSONObject job;
    public final File file;

    public CompletedStep(int type, JSONObject job, File file) {
        this.type = type;
        this.job = job;
        this.file = file;
    }

    @Override
    public void invoke() {
        switch (type) {
            case 0:
                try {
                    // Changes the job object in place, so whoever holds this same JSONObject sees
                    // the new state.
                    job.put("state", "awaiting_import")
                            .put("local_path", file.getPath())
                            .put("progress", 1.0)
                            .put("error_code", "");
                } catch (JSONException e) {
                    // put throws JSONException only for a null key or a non-finite number, and
                    // neither occurs here, so it is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
                break;
            default:
                throw new IllegalStateException("type " + type);
        }
    }
}
