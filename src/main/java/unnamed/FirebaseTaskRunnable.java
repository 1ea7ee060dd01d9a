/*
 * Runs by kind: 6 fetches the messaging token into a completer; 9 answers a page permission
 * request on the UI thread.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import com.google.firebase.messaging.FirebaseMessaging;

import online.sysalio.app.MainActivity;

public final class FirebaseTaskRunnable implements Runnable {
    public final int kind;
    /**
     * For kind 6 the FirebaseMessaging instance; for kind 9 the chrome client whose activity holds
     * the request.
     */
    public final Object owner;
    /**
     * For kind 6 the TaskCompleter to finish; for kind 9 the page's PermissionRequest.
     */
    public final Object target;

    public FirebaseTaskRunnable(int kind, Object owner, Object target) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void run() {
        // blockingGetToken blocks, so kind 6 must run off the main thread. Success finishes with
        // the token and no error; failure finishes with a null result and the exception.
        if (kind == 6) {
            try {
                ((TaskCompleter) target).task.finish(((FirebaseMessaging) owner).blockingGetToken(), null);
            } catch (Exception error) {
                ((TaskCompleter) target).task.finish(null, error);
            }
            return;
        }
        // Kind 9: the page asks for camera or microphone; it is held and answered once the
        // Android permissions are known.
        MainActivity activity = ((MainWebChromeClient) owner).activity;
        PermissionRequest request = (PermissionRequest) target;
        // Only one page request is held at a time, so an older one still waiting is denied before
        // the new one takes its place.
        if (activity.pendingPermissionRequest != null) activity.pendingPermissionRequest.deny();
        activity.pendingPermissionRequest = request;
        // Only video and audio capture map to Android permissions here; other resources add
        // nothing to missing.
        java.util.ArrayList<String> missing = new java.util.ArrayList<>();
        for (String resource : request.getResources()) {
            // Example: a request for video and audio with only the camera granted leaves missing
            // holding RECORD_AUDIO alone.
            if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                missing.add(Manifest.permission.CAMERA);
            if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                missing.add(Manifest.permission.RECORD_AUDIO);
        }
        // The activity answers at once, with no system dialog, when no permission is missing or
        // when the current page is outside the allowed URIs. A null page URL is checked as a fixed
        // fallback address instead. Otherwise the system asks the user, with request code 11.
        if (missing.isEmpty() || !MainActivity.isAllowedUri(android.net.Uri.parse(activity.webView.getUrl() == null ? "https://webapp.example/" : activity.webView.getUrl())))
            activity.answerMediaPermission();
        else
            activity.requestPermissions(missing.toArray(new String[0]), 11);
    }
}
