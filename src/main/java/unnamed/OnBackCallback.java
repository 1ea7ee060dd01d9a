/*
 * Android 13+ back callback that runs the activity's back handling.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import online.sysalio.app.MainActivity;

public final class OnBackCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public OnBackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        activity.handleBack();
    }
}
