/*
 * Serves WebView file-chooser requests for MainActivity, either opening a document picker or
 * taking a camera photo into a cached capture file tracked by an AppConfig record. The constructor
 * purges old captures and resumes the newest record not yet ready, restoring its file and content
 * URI. showChooser settles any earlier request through cancel, stores the new callback, then
 * chooses camera or picker. openCamera creates the file, URI and record before launching the
 * camera. cancel and fail release all of this and answer the callback with null.
 */
package unnamed;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import online.sysalio.app.MainActivity;

public final class FileChooserHandler {
    public final MainActivity activity;
    public final AppConfig store;
    /**
     * sourceId, sourceName, sourceType and sourceSize are copied into the record that openCamera
     * creates.
     */
    public String sourceId;
    public String sourceName;
    public String sourceType;
    public int sourceSize;
    /**
     * cancel nulls this field before invoking it, so a re-entrant cancel cannot answer the same
     * callback twice.
     */
    public ValueCallback filePathCallback;
    /**
     * Store record tied to captureFile; cancel releases it.
     */
    public ChatConfig pendingRecord;
    public File captureFile;
    public Uri captureUri;

    public FileChooserHandler(MainActivity activity, AppConfig store) {
        this.activity = activity;
        this.store = store;
        // Drop camera captures older than a day
        File[] files = new File(activity.getCacheDir(), "captures").listFiles();
        // listFiles returns null when the captures directory does not exist yet.
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith("photo-")
                        && f.lastModified() < System.currentTimeMillis() - 86400000L) {
                    f.delete();
                }
            }
        }
        // Pick up the newest record that is not ready yet
        synchronized (store) {
            ArrayList<ChatConfig> current = store.listRecords();
            // Scanning from the end means the last not-ready record wins. With ready flags [false,
            // true, false] it stops at index 2. With an empty list or all records ready, i reaches
            // -1 and pendingRecord becomes null.
            int i = current.size() - 1;
            while (true) {
                if (i < 0) {
                    pendingRecord = null;
                    break;
                } else if (!current.get(i).ready) {
                    pendingRecord = current.get(i);
                    break;
                } else {
                    i--;
                }
            }
        }
        if (pendingRecord != null) {
            try {
                captureFile = store.fileFor(pendingRecord);
                // The content URI uses the authority formed from the package name plus
                // .attachments.
                captureUri = FileProviderUtil.getUriForFile(activity,
                        activity.getPackageName() + ".attachments", captureFile);
            } catch (IOException e) {
                pendingRecord = null;
                captureFile = null;
            }
        }
    }

    /**
     * The callback is read and cleared first, then the record is released, the capture file
     * deleted, and the callback answered last with null, which tells the WebView no file was
     * chosen.
     */
    public final void cancel() {
        ValueCallback cb = this.filePathCallback;
        this.filePathCallback = null;
        if (this.pendingRecord != null) {
            try {
                this.store.release(this.pendingRecord, true);
            } catch (IOException e) {}
        }
        this.pendingRecord = null;
        // This also discards a capture resumed by the constructor.
        if (this.captureFile != null) {
            this.captureFile.delete();
        }
        this.captureFile = null;
        this.captureUri = null;
        if (cb != null) {
            cb.onReceiveValue(null);
        }
    }

    /**
     * Cancels the current request, then shows the message as a short toast.
     */
    public final void fail(String message) {
        cancel();
        Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
    }

    public final void showChooser(
            ValueCallback valueCallback,
            WebChromeClient.FileChooserParams fileChooserParams
    ) {
        // cancel first settles any earlier callback and capture before the new callback is stored.
        cancel();
        this.filePathCallback = valueCallback;
        String[] acceptTypes = Arrays.stream(fileChooserParams.getAcceptTypes())
                .filter(Objects::nonNull)
                .flatMap(types -> {
                    return Arrays.stream(types.split(","));
                })
                .map((type) -> {
                    return type.trim().toLowerCase(Locale.ROOT);
                })
                .filter((type) -> {
                    return !type.isEmpty() && !"*/*".equals(type);
                })
                .distinct().toArray(String[]::new);
        // The camera is used only when capture is enabled and every remaining type starts with
        // image/. A list emptied by filtering goes to the picker even with capture on.
        if (fileChooserParams.isCaptureEnabled() && acceptTypes.length > 0 && Arrays.stream(acceptTypes).allMatch((type) -> {
            return type.startsWith("image/");
        })) {
            // Without the camera permission it is requested with code 16 and the camera is not
            // opened here, leaving the callback pending.
            if (this.activity.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                this.activity.requestPermissions(new String[]{"android.permission.CAMERA"}, 16);
            } else {
                this.openCamera();
            }
        } else {
            Intent intent = (new Intent("android.intent.action.OPEN_DOCUMENT")).addCategory("android.intent.category.OPENABLE");
            intent.setType(acceptTypes.length == 1 ? acceptTypes[0] : "*/*");
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            if (acceptTypes.length > 0) {
                intent.putExtra("android.intent.extra.MIME_TYPES", acceptTypes);
            }
            try {
                // Request code 10 is also used by openCamera, so picker and camera results arrive
                // under the same code.
                this.activity.startActivityForResult(intent, 10);
            } catch (RuntimeException e) {
                this.fail("Не удалось открыть выбор файлов");
            }

        }
    }

    /**
     * Builds a fresh capture in order: file in cache/captures, its content URI, and a store
     * record, then launches the camera to write into that URI.
     */
    public final void openCamera() {
        try {
            File captureDir = new File(this.activity.getCacheDir(), "captures");
            // A failed mkdirs becomes an IOException, so the shared catch handles it.
            if (!captureDir.isDirectory() && !captureDir.mkdirs()) {
                throw new IOException("capture directory");
            } else {
                // The photo- prefix matches the constructor's purge filter, so leftover captures
                // are deleted after a day.
                this.captureFile = File.createTempFile("photo-", ".jpg", captureDir);
                this.captureUri = FileProviderUtil.getUriForFile(this.activity, this.activity.getPackageName() + ".attachments", this.captureFile);
                this.pendingRecord = store.create(
                        this.captureFile,
                        this.sourceId,
                        this.sourceName,
                        this.sourceType,
                        this.sourceSize
                );
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra("output", this.captureUri);
                intent.setClipData(ClipData.newRawUri("Фото", this.captureUri));
                // Together with the clip data, the read and write grants give the camera app
                // access to captureUri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                this.activity.startActivityForResult(intent, 10);
            }
        } catch (IOException | RuntimeException e) {
            fail("Не удалось открыть камеру");
        }
    }
}
