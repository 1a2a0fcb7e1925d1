/*
 * Reacts to the location-permission explanation dialog being cancelled (dismissed without a
 * button) by telling the map page to hide its my-location display.
 */
package us.belberen.togomaps;

import android.content.DialogInterface;

final class PermissionDialogCancelListener implements DialogInterface.OnCancelListener {
    final Map35654 activity;

    PermissionDialogCancelListener(Map35654 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancel geo-location update in web page
        this.activity.runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   // Runs on the UI thread, where WebView calls must be made.
                                   activity.mapView.loadUrl("javascript:hideMyLocation()");
                               }
                           }
        );
    }
}
