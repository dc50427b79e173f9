package unnamed;

import android.content.Context;
import android.media.AudioManager;

/**
 * Work handed to the background executor; the number picks the work. The waiter is released
 * whatever happens.
 */
public final class ContextRunnable implements Runnable {
    public final int type;
    public final Context context;
    public final ResultWaiter waiter;

    public ContextRunnable(int type, Context context, ResultWaiter waiter) {
        this.type = type;
        this.context = context;
        this.waiter = waiter;
    }

    @Override
    public void run() {
        try {
            switch (type) {
                case 3:
                    Utils.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    break;
            }
        } finally {
            waiter.release();
        }
    }
}
