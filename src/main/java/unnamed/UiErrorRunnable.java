/*
 * Answers a failed update request with UPDATE_FAILED, unless the updater was reset meanwhile.
 */
package unnamed;

public final class UiErrorRunnable implements Runnable {
    public final ApkUpdater controller;
    public final int generation;
    public final JsReplyCallback callback;
    public final String id;

    public UiErrorRunnable(ApkUpdater controller, int generation, JsReplyCallback callback, String id) {
        this.controller = controller;
        this.generation = generation;
        this.callback = callback;
        this.id = id;
    }

    @Override
    public void run() {
        // The generation is captured when the request starts; if the updater was reset since then,
        // the numbers differ and this stale failure is not sent to the page.
        if (generation == controller.generation) {
            WebNativeBridge.sendReply(callback, id, false, "UPDATE_FAILED");
        }
    }
}
