/*
 * Runs tasks on the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Each task is posted to the main looper's queue, so it runs on the UI thread in post order, even
 * when execute is called from that thread.
 */
public final class MainThreadExecutor implements Executor {
    public final WebNativeBridge bridge;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadExecutor(WebNativeBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void execute(Runnable task) {
        handler.post(task);
    }
}
