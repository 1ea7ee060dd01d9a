/*
 * Tests for the page's file inputs: image inputs with capture enabled go to the camera, and other
 * inputs go to the system document picker. The input helper calls the WebChromeClient file chooser
 * directly and records in chosen whatever the page callback receives. The capture test rebuilds
 * the activity while the camera is open. It then checks that the photo is kept, fetched through
 * capture.get and removed through capture.release, with both requests keyed by account and chat.
 */
package online.sysalio.app;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebChromeClient;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CaptureTest extends AppTest {
    /**
     * Every value handed to the file chooser callback, in order; a null result is stored as
     * "nothing" so lists can be compared.
     */
    final List<Object> chosen = new ArrayList<>();

    /** A page file input accepting these types. */
    void input(String accept, boolean capture) {
        // Only the first Uri of a result is recorded. FileChooserParams is stubbed with open mode,
        // one accept type and the given capture flag.
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, files -> chosen.add(files == null ? "nothing" : ((Uri[]) files)[0]),
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{accept}; }
                    public boolean isCaptureEnabled() { return capture; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return null; }
                });
    }

    /**
     * Builds a capture bridge request; extra is raw JSON members placed after account, for example
     * "chat":"-100".
     */
    String capture(String id, String action, String extra) {
        return "{\"id\":\"" + id + "\",\"action\":\"capture." + action + "\",\"account\":\"" + ACCOUNT + "\"," + extra + "}";
    }

    @Test
    public void aPhotoTakenWhileTheActivityWasRebuiltIsKeptForThePage() throws Throwable {
        start();
        input("image/*", true);
        // The chooser queried the page by script; the answer is supplied here as a JSON-quoted
        // string naming account, chat -100 and topic 5 for the photo.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(
                JSONObject.quote("{\"account\":\"" + ACCOUNT + "\",\"chat\":\"-100\",\"topic\":\"5\"}"));
        // Camera permission is requested under code 16, and granting it starts the image capture
        // intent.
        assertEquals(16, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(16, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The camera writes into a file inside a captures folder under the app cache directory.
        File photo = activity.fileChooser.captureFile;
        assertEquals(new File(app.getCacheDir(), "captures"), photo.getParentFile());

        // Recreating the activity answers the old chooser callback with null. The photo bytes are
        // written only afterwards, as the camera would finish later.
        activity = controller.recreate().get();
        assertEquals(List.of("nothing"), chosen);
        byte[] picture = {1, 2, 3, 4};
        Files.write(photo.toPath(), picture);
        // Request 10 with result -1 (RESULT_OK): instead of a Uri, the page is notified with a
        // tg-native-capture-ready event to fetch the photo.
        activity.onActivityResult(10, -1, null);
        assertEquals("window.dispatchEvent(new Event('tg-native-capture-ready'))", shadowOf(activity.webView).getLastEvaluatedJavascript());

        // A request with account ABC gets no reply, and a chat with no stored photo gets
        // NOT_FOUND.
        assertTrue(post(capture("g0", "get", "\"chat\":\"-100\"").replace(ACCOUNT, "ABC")).isEmpty());
        assertEquals("NOT_FOUND", code(post(capture("g1", "get", "\"chat\":\"-200\""))));
        List<JSONObject> got = post(capture("g2", "get", "\"chat\":\"-100\""));
        assertEquals("OK", code(got));
        JSONObject record = got.get(0);
        // The record carries the bytes as Base64 (flags 0), the type image/jpeg, the topic as a
        // number and a token used for release.
        assertArrayEquals(picture, Base64.decode(record.getString("data"), 0));
        assertEquals("image/jpeg", record.getString("type"));
        assertEquals(5, record.getInt("topic"));
        assertEquals("OK", code(post(capture("r", "release", "\"token\":\"" + record.getString("token") + "\""))));
        // Release removes both the stored record and the file on disk.
        assertEquals("NOT_FOUND", code(post(capture("g3", "get", "\"chat\":\"-100\""))));
        assertTrue(!photo.exists());
    }

    @Test
    public void otherInputsOpenThePickerAndGetTheChoice() {
        start();
        input("application/pdf", false);
        // A non-capture input opens ACTION_OPEN_DOCUMENT with the accept type as its MIME type.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        Uri file = Uri.parse("content://docs/a.pdf");
        activity.onActivityResult(10, -1, new Intent().setData(file));
        assertEquals(List.of(file), chosen);
        // The callback is cleared once the chosen file has been delivered.
        assertNull(activity.fileChooser.filePathCallback);
    }
}
