/*
 * Creates a cloud_jobs directory with a downloads folder inside it. The queue is written there as
 * JSON holding version and jobs, and the account as Base64-encoded JSON. Both go through
 * AtomicFile, so a failed write keeps the previous file. Downloads are named by job id, with a
 * ".part" sibling for the partial range, and deleteJobFile removes both.
 */
package unnamed;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue and account files, and each download's file and partial range, under the app's files
 * directory. Failures to write come out as CloudException "queue_unavailable".
 */
public final class JobStorage {
    public final File directory;
    public final File downloads;
    public final AtomicFile jobsFile;
    public final AtomicFile accountFile;

    /**
     * Only type 18 is accepted; any other value throws before any field is set.
     */
    public JobStorage(Context context, int type) {
        switch (type) {
            case 18:
                directory = new File(context.getFilesDir(), "cloud_jobs");
                break;
            default:
                throw new IllegalArgumentException("type " + type);
        }
        downloads = new File(directory, "downloads");
        // mkdirs also creates the cloud_jobs parent. Its result is ignored, so a failure here
        // shows up only when a later write fails.
        downloads.mkdirs();
        jobsFile = new AtomicFile(new File(directory, "jobs.json"));
        accountFile = new AtomicFile(new File(directory, "account"));
    }

    public void save(Collection<JSONObject> jobs) {
        try {
            // Every save rewrites the whole queue from the given jobs rather than appending to it.
            JSONObject root = new JSONObject().put("version", 1).put("jobs", new JSONArray(jobs));
            write(jobsFile, root.toString().getBytes(TextEncoding.CHARSET));
        } catch (JSONException e) {
            throw new CloudException("queue_unavailable");
        }
    }

    public void saveAccount(Account account) {
        if (account == null) {
            // A null account deletes the saved file instead of writing anything.
            accountFile.delete();
            return;
        }
        try {
            JSONObject saved = new JSONObject()
                    .put("owner", account.owner)
                    .put("token", account.token)
                    .put("base_url", account.baseUrl)
                    .put("notification_title", account.notificationTitle)
                    .put("wifi_only", account.wifiOnly);
            // Encoded through AccountCodec, so a reader must decode the Base64 before parsing the
            // JSON.
            write(accountFile, AccountCodec.encode(saved.toString().getBytes(TextEncoding.CHARSET)));
        } catch (JSONException e) {
            throw new CloudException("queue_unavailable");
        }
    }

    public File jobFile(String id) {
        return new File(downloads, id);
    }

    /**
     * The partial download sits beside the finished one under the same id plus ".part".
     */
    public File partialFile(String id) {
        return new File(downloads, id + ".part");
    }

    public void deleteJobFile(String id) {
        // A missing file is not an error: File.delete just returns false, and both deletes are
        // attempted.
        jobFile(id).delete();
        partialFile(id).delete();
    }

    private static void write(AtomicFile file, byte[] bytes) {
        FileOutputStream stream = null;
        try {
            // startWrite opens a new file beside the target, and finishWrite syncs it and swaps it
            // in, so a reader never sees half a file.
            stream = file.startWrite();
            stream.write(bytes);
            file.finishWrite(stream);
        } catch (IOException e) {
            if (stream != null) {
                // failWrite discards the new file and leaves the earlier contents in place.
                file.failWrite(stream);
            }
            // Any IOException becomes queue_unavailable, the same code a JSON failure gets.
            throw new CloudException("queue_unavailable");
        }
    }
}
