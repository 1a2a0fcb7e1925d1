/*
 * Handles the two buttons of the location-permission explanation dialog shown by the map activity
 * and its page client: OK asks the system for both location permissions, and Cancel hides the map
 * page's my-location display, as a cancelled dialog does.
 */
package us.belberen.togomaps;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class PermissionDialogClickListener implements DialogInterface.OnClickListener {
    final Map35654 activity;

    PermissionDialogClickListener(Map35654 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            // The same request code routes the system's answer to the activity's
            // onRequestPermissionsResult, which starts location updates or hides the marker.
            case DialogInterface.BUTTON_POSITIVE:
                // Request permission
                ActivityCompat.requestPermissions(
                        this.activity,
                        Map35654.locationPermissions,
                        Map35654.PERMISSIONS_REQUEST_LOCATION
                );
                break;
            // Matches the denied-permission outcome, so the page stops showing a location it will
            // never get.
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel geo-location update in web page
                this.activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           activity.mapView.loadUrl("javascript:hideMyLocation()");
                                       }
                                   }
                );
                break;
        }
    }
}
