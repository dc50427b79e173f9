/*
 * Drains the job queue on one thread. Each pass first takes manager.lock, picks the first queued
 * job of the signed-in owner, marks it running, registers a fresh cancel signal and saves all
 * jobs. The transfer then runs outside the lock. A second locked section unregisters the signal
 * and settles the job's state. The loop ends when no job qualifies, and queueStarted is cleared at
 * that point.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The queue runner (type 21): takes the signed-in owner's queued jobs one at a time, in queue
 * order, until none is left or the queue is disabled.
 */
public final class QueueRunnable implements Runnable {
    public final CloudJobManager manager;
    public final int type;

    public QueueRunnable(CloudJobManager manager, int type) {
        this.manager = manager;
        this.type = type;
    }

    @Override
    public void run() {
        switch (type) {
            case 21:
                try {
                    while (runNext()) {
                        // One job a pass.
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                break;
            default:
                throw new IllegalStateException("type " + type);
        }
    }

    private boolean runNext() throws JSONException {
        JSONObject job = null;
        JobContext context;
        synchronized (manager.lock) {
            Account account = manager.account;
            // A signed-out manager or a disabled queue finds no job, which ends the runner just as
            // an empty queue does.
            if (account != null && manager.queueEnabled) {
                for (JSONObject candidate : manager.jobs.values()) {
                    if (account.owner.equals(candidate.optString("owner"))
                            && "queued".equals(candidate.optString("state"))) {
                        job = candidate;
                        break;
                    }
                }
            }
            if (job == null) {
                // The flag is cleared in the same locked section as the failed search, so no other
                // lock holder can see it set while no runner is left to take a job.
                manager.queueStarted = false;
                return false;
            }
            // error_code is reset so that a retried job does not show its previous failure while
            // it runs.
            job.put("state", "running").put("error_code", "");
            // The context pins the account and revision at start; the credential test shows that a
            // later token change makes such a context stale.
            context = new JobContext(account, manager.revision, new CancelSignal());
            manager.currentJobId = job.getString("id");
            manager.activeCancel = context.cancel;
            // The signal is added to cancelSignals so an account change can fire it, as the
            // credential test checks.
            manager.cancelSignals.add(context.cancel);
            // Saving before the transfer means a restart reloads this job; the restart test shows
            // that a job saved as running comes back queued.
            manager.storage.save(manager.jobs.values());
        }

        // This is the default failure code. It is used when the worker throws something other than
        // CloudException, or when it returns normally but leaves the job running.
        String code = "cloud_unavailable";
        try {
            // Any kind other than upload is run as a download.
            if ("upload".equals(job.optString("kind"))) {
                manager.uploadJob(job, context);
            } else {
                manager.runDownload(job, context);
            }
        } catch (CloudException e) {
            code = e.code;
        } catch (Exception e) {
            // Other exceptions are only logged, so the job is settled below with the default code
            // and the loop carries on.
            Logger.log("cloud_unavailable: " + e);
        }

        // A job that pause, cancel or an account change moved keeps its new state; one the
        // worker left "running" failed.
        synchronized (manager.lock) {
            manager.cancelSignals.remove(context.cancel);
            // The current-job fields are cleared only if they still belong to this run; the
            // identity compare leaves them alone once activeCancel points elsewhere.
            if (manager.activeCancel == context.cancel) {
                manager.activeCancel = null;
                manager.currentJobId = null;
            }
            if ("running".equals(job.optString("state"))) {
                job.put("state", "failed").put("error_code", code);
                manager.storage.save(manager.jobs.values());
            }
        }
        // Returns true even after a failure, so run goes on to look for the next job.
        return true;
    }
}
