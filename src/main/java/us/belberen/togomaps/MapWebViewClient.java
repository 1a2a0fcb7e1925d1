package us.belberen.togomaps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Links page load events to the activity: the loading flag, the refresh button state and the start
 * of location tracking.
 */
final class MapWebViewClient extends WebViewClient {
    final Map35654 mapActivity;

    MapWebViewClient(Map35654 activity) {
        super();
        this.mapActivity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Start refresh animation
        // Read by onCreateOptionsMenu, so a menu created mid-load still shows loading.
        this.mapActivity.pageLoading = true;
        this.mapActivity.startRefreshAnimation();
    }

    /**
     * Runs after every load, including a menu reload, so each load starts again from a coarse
     * first fix. If either location permission is missing, both are requested, with the rationale
     * dialog first when the system asks for one.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        // Set awaiting first fix flag to true to start first first fix in "low power" mode
        this.mapActivity.awaitingFirstFix = true;
        // Stop page loading animation
        this.mapActivity.pageLoading = false;
        // Check for location permissions
        if (this.mapActivity.locationEnabled) {
            if (ContextCompat.checkSelfPermission(this.mapActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this.mapActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission denied, request permission, maybe with explanation
                if (ActivityCompat.shouldShowRequestPermissionRationale(this.mapActivity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this.mapActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Display permission dialog
                    String permissionMessage = this.mapActivity.getString(R.string.location_permission_request);
                    // Create click listeners
                    PermissionDialogClickListener clickListener = new PermissionDialogClickListener(this.mapActivity);
                    // Back or an outside touch hides the location in the page, just as Cancel
                    // does.
                    PermissionDialogCancelListener cancelListener = new PermissionDialogCancelListener(this.mapActivity);
                    // Create dialog builder
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.mapActivity)
                            .setMessage(permissionMessage)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener);
                    // Create the AlertDialog object from the builder
                    builder.create()
                            // Show the dialog
                            .show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this.mapActivity,
                            Map35654.locationPermissions,
                            Map35654.PERMISSIONS_REQUEST_LOCATION);
                }
            } else {
                // Permissions already granted, start location updates
                this.mapActivity.startLocationUpdates();
            }
        }
        // Update refresh button state
        if (this.mapActivity.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.mapActivity.refreshMenuItem);
    }
}
