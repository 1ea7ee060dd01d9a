/*
 * Runs by kind on the messaging executor; kind 6 fetches the token into a completion source.
 */
package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final FirebaseMessaging messaging;
    public final CompletionSource source;

    public DispatchTask(int kind, FirebaseMessaging messaging, CompletionSource source) {
        this.kind = kind;
        this.messaging = messaging;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            source.task.finish(messaging.blockingGetToken(), null);
        } catch (Exception error) {
            source.task.finish(null, error);
        }
    }
}
