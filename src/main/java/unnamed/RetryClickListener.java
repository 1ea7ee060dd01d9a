/*
 * The offline view's retry button: removes the view and reloads homeUrl.
 */
package unnamed;

import android.view.View;

import online.sysalio.app.MainActivity;

public final class RetryClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The null check lets a repeated click skip the removal and only reload; clearing the
        // field marks the offline view as gone.
        if (activity.offlineLayout != null) {
            activity.rootLayout.removeView(activity.offlineLayout);
            activity.offlineLayout = null;
        }
        // Reloads homeUrl whether or not an offline view was showing.
        activity.webView.loadUrl(activity.homeUrl);
    }
}
