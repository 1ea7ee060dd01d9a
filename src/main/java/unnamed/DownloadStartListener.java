/*
 * WebView download handler that hands URIs MainActivity does not accept for download back to
 * openUri and enqueues the rest with Android's DownloadManager. Queued requests carry the page's
 * cookies and user agent, show a completion notification, and save into the app-specific Downloads
 * directory. A toast reports either that the download was queued or that it failed.
 */
package unnamed;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import online.sysalio.app.MainActivity;

public final class DownloadStartListener implements DownloadListener {

    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Uri uri = Uri.parse(url);
        // A rejected URI is opened instead, and nothing is queued.
        if (!MainActivity.isAllowedUri(uri)) {
            this.activity.openExternal(uri);
            return;
        }
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // getCookie returns null when the URL has no cookies, and in that case no Cookie
            // header is sent.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimetype);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The name comes from Content-Disposition if present, otherwise from the URL and MIME
            // type.
            String guessedName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            // Path separators in the name would escape the downloads directory
            request.setDestinationInExternalFilesDir(this.activity, Environment.DIRECTORY_DOWNLOADS,
                    guessedName.replaceAll("[\\/\\\\]", "_"));
            ((DownloadManager) this.activity.getSystemService("download")).enqueue(request);
            // The toast confirms only that the request was queued; completion is shown by the
            // system notification.
            Toast.makeText(this.activity, "Файл скачивается", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this.activity, "Не удалось скачать файл", Toast.LENGTH_SHORT).show();
        }
    }
}
