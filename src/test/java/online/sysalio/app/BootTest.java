package online.sysalio.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void boots() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.webkit.WebView w = a.webView;
        System.out.println("URL " + Shadows.shadowOf(w).getLastLoadedUrl());
    }
}
