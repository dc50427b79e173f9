package unnamed;

import android.app.Application;

/**
 * The start: creates the one CloudJobManager and resumes its saved queue.
 */
public final class CloudApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CloudJobManager.instance = new CloudJobManager(this);
        CloudJobManager.instance.resumeQueue();
    }
}
