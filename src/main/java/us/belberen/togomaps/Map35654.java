package us.belberen.togomaps;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Map activity.
 */
public class Map35654 extends AndromoActivity implements LocationListener {
    /**
     * Request code shared by every location permission request. onRequestPermissionsResult handles
     * only this code and passes any other to the base class.
     */
    static final int PERMISSIONS_REQUEST_LOCATION = 1;
    /**
     * Fine and coarse are always requested together, and both must be granted before updates
     * start.
     */
    static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    MenuItem refreshMenuItem;
    /**
     * -1 means not yet read; onCreate fills it only while it is still -1.
     */
    int styleId = -1;
    private int selectedIndex = -1;
    WebView mapView = null;
    // saved location
    private volatile Location currentLocation = null;
    // location manager
    private LocationManager locationManager = null;
    // enabled flag
    boolean locationEnabled = true;
    // awaiting first fix flag
    volatile boolean awaitingFirstFix = true;
    // page loading flag
    boolean pageLoading = false;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35654_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Store current style id
        if (styleId == -1)
            styleId = StyleUtils.getStyleId(this);
        // Initialize toolbar title
        setToolbarTitle(R.string.Map35654_activity_title);
        // Get web view
        this.mapView = this.findViewById(R.id.webViewMap);
        // Set-up web view
        if (this.mapView != null) {
            // enable JS
            this.mapView.getSettings().setJavaScriptEnabled(true);
            // allow windows
            this.mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // add JS interface
            this.mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            // add page load listener
            this.mapView.setWebViewClient(new MapWebViewClient(this));
            // Load map HTML
            this.mapView.loadUrl("file:///android_asset/Map35654/map.html");
        }
        // Show ad
        AdBannerLoader.loadBanner(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the configuration changes.
     *
     * @param config New configuration
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        // Handle base class logic
        super.onConfigurationChanged(config);
        // Close active info window
        if (this.mapView != null) {
            // WebView calls are made on the UI thread.
            this.runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       Map35654.this.mapView.loadUrl("javascript:closeActiveInfoWindow()");
                                   }
                               }
            );
        }
    }

    /**
     * Start the menu refresh button animation.
     */
    protected final void startRefreshAnimation() {
        // Update refresh button state
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    }

    /**
     * Activity start handler.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Activity stop handler.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called when the menu is created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // get the menu inflater
        MenuInflater inflater = this.getMenuInflater();
        // inflate the menu
        inflater.inflate(R.menu.map_options_menu, menu);
        // get refresh menu item
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // start the refresh animation if the page is still loading
        if (this.pageLoading)
            this.startRefreshAnimation();
        // let the base class finish the menu
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handle a menu item being selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading runs onPageStarted and onPageFinished again, which resets
                // awaitingFirstFix and repeats the permission check and the coarse first fix.
                this.mapView.reload();
                // return
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // The WebView is paused and location updates are removed while the activity is not in the
        // foreground. onResume restarts only the WebView; updates resume on the next page load or
        // on a refreshCurrentLocation call from the page.
        super.onPause();
        // Invoke WebView's onPause
        this.invokeWebViewMethod("onPause");
        // Stop location updates
        this.stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Invoke WebView's onResume
        this.invokeWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Show ad
        AdBannerLoader.loadBanner(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method, or
     * one that throws, is ignored, so the caller carries on either way.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.mapView != null) {
            // Invoke the WebView method by reflection
            try {
                Method method = WebView.class.getMethod(methodName);
                if (method != null) {
                    method.invoke(this.mapView);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * locationManager is only set once startLocationUpdates has run, so before that there is
     * nothing to remove.
     */
    private void stopLocationUpdates() {
        // Stop location updates
        if (this.locationEnabled && this.locationManager != null)
            this.locationManager.removeUpdates(this);
    }

    /**
     * Result of the permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Answers the requests made from onPageFinished, refreshCurrentLocation and the
            // rationale dialog, which all use this code.
            case PERMISSIONS_REQUEST_LOCATION:
                boolean granted = false;
                // An empty result array, as when the request is interrupted, counts as denied.
                // Every entry must be granted: fine denied with coarse granted still counts as
                // denied and hides the location in the page.
                if (grantResults.length > 0) {
                    granted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED)
                            granted = false;
                    }
                }
                // If permission granted, start location updates
                if (granted) {
                    this.startLocationUpdates();
                } else {
                    // Invoke JavaScript method
                    this.runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               // Without both permissions, the page's
                                               // hideMyLocation function is called.
                                               Map35654.this.mapView.loadUrl("javascript:hideMyLocation()");
                                           }
                                       }
                    );
                }
                break;
            default:
                // Just call the base class
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * JavaScript bridge exposed to the map page.
     */
    public class JavaScriptInterface {
        /**
         * Gets latitude of current location.
         *
         * @return Latitude
         */
        @JavascriptInterface
        public double getLatitude() {
            // Bridge methods are called from a WebView thread rather than the UI thread, which is
            // why page updates elsewhere go through runOnUiThread. 0.0 is also a real coordinate,
            // so the page can tell "no fix" apart only through isLocationAvailable.
            Location location = Map35654.this.currentLocation;
            if (Map35654.this.locationEnabled && location != null)
                return location.getLatitude();
            else
                return 0.0;
        }

        /**
         * Gets longitude of current location.
         *
         * @return Longitude
         */
        @JavascriptInterface
        public double getLongitude() {
            Location location = Map35654.this.currentLocation;
            if (Map35654.this.locationEnabled && location != null)
                return location.getLongitude();
            else
                return 0.0;
        }

        /**
         * Refreshes current location.
         */
        @JavascriptInterface
        public void refreshCurrentLocation() {
            // Start location update
            if (Map35654.this.locationEnabled) {
                // Clear awaiting first fix flag to request a fine fix
                Map35654.this.awaitingFirstFix = false;
                // Check for location permissions
                if (ContextCompat.checkSelfPermission(Map35654.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(Map35654.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Permission denied, request permission, maybe with explanation
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map35654.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Map35654.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Display permission dialog
                        String permissionMessage = Map35654.this.getString(R.string.location_permission_request);
                        // Create click listeners
                        PermissionDialogClickListener clickListener = new PermissionDialogClickListener(Map35654.this);
                        // Dismissing the dialog with back or a touch outside is handled like
                        // Cancel: the page hides its location.
                        PermissionDialogCancelListener cancelListener = new PermissionDialogCancelListener(Map35654.this);
                        // Create dialog builder
                        AlertDialog.Builder builder = new AlertDialog.Builder(Map35654.this)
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
                        ActivityCompat.requestPermissions(Map35654.this,
                                locationPermissions,
                                PERMISSIONS_REQUEST_LOCATION);
                    }
                } else {
                    // Permissions already granted, start location updates
                    Map35654.this.startLocationUpdates();
                }
            }
        }

        /**
         * Stops geolocation request.
         */
        @JavascriptInterface
        public void stopLocationRequest() {
            if (Map35654.this.locationEnabled)
                Map35654.this.stopLocationUpdates();
        }

        /**
         * Checks if location has been fixed.
         *
         * @return True if the location is available, false otherwise
         */
        @JavascriptInterface
        public boolean isLocationAvailable() {
            // False both while no fix has arrived and when location is disabled.
            return Map35654.this.locationEnabled && Map35654.this.currentLocation != null;
        }

        /**
         * Checks if navigation application is available.
         *
         * @return True if yes, false otherwise
         */
        @JavascriptInterface
        public boolean isNavigationAppAvailable(double latitude, double longitude) {
            // Checks for any activity that handles the navigation URI; latitude 40.5 and longitude
            // -3.7 give "google.navigation:q=40.5,-3.7". MATCH_DEFAULT_ONLY keeps only activities
            // that accept the default category, which startActivity needs for implicit intents.
            if (Map35654.this.locationEnabled) {
                // Construct URI for the given location
                Uri navigationUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);
                // Try intent
                Intent intent = new Intent(Intent.ACTION_VIEW, navigationUri);
                // Check the intent
                return Map35654.this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
            } else
                return false;
        }

        /**
         * Launches app for navigation to given location.
         */
        @JavascriptInterface
        public void navigateToLocation(double latitude, double longitude) {
            // startActivity throws ActivityNotFoundException when no activity handles the URI;
            // isNavigationAppAvailable reports whether one exists.
            if (Map35654.this.locationEnabled) {
                // Construct URI for the given location
                Uri navigationUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude);
                // launch intent
                Intent intent = new Intent(Intent.ACTION_VIEW, navigationUri);
                // Start activity
                Map35654.this.startActivity(intent);
            }
        }
    }

    /**
     * Starts location updates from the best enabled provider. While awaitingFirstFix is set,
     * coarse accuracy is requested, and onLocationChanged stores that first fix without telling
     * the page, stops updates and clears the flag. Later starts, from refreshCurrentLocation,
     * request fine accuracy and push marker refreshes to the page. If no provider is enabled,
     * nothing is requested.
     */
    final void startLocationUpdates() {
        // Start location update
        if (this.locationEnabled) {
            // The manager is fetched again on every start and kept so stopLocationUpdates can
            // remove this listener.
            this.locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            if (this.locationManager != null) {
                // get criteria
                Criteria criteria = new Criteria();
                // set accuracy based on awaiting first fix flag
                if (this.awaitingFirstFix)
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                else
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // get best provider
                String bestProvider = this.locationManager.getBestProvider(criteria, true);
                // start update
                if (bestProvider != null) {
                    // Zero minimum time and distance deliver every update. onLocationChanged
                    // removes the listener after one accepted fix, so this acts as a single
                    // request.
                    this.locationManager.requestLocationUpdates(bestProvider, 0L, 0.0F, this);
                    // Replaces currentLocation with the provider's cached fix, which may be null.
                    // Until a fix exists, the bridge getters return 0.0 and isLocationAvailable
                    // returns false.
                    this.currentLocation = this.locationManager.getLastKnownLocation(bestProvider);
                }
            }
        }
    }

    //
    // implementation of the LocationListener interface
    //

    /**
     * Gets called when the provider status changes.
     *
     * @param provider
     * @param status
     * @param extras
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Gets called when a provider is enabled.
     *
     * @param provider
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * Gets called when a provider is disabled.
     *
     * @param provider
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Gets called when location has been changed.
     *
     * @param newLocation
     */
    @Override
    public void onLocationChanged(Location newLocation) {
        // Save location
        if (this.locationEnabled && newLocation != null) {
            // Check if we're awaiting for first fix
            if (this.awaitingFirstFix) {
                // first fix, set current location
                this.currentLocation = newLocation;
                // stop listening
                this.stopLocationUpdates();
                // reset awaiting first fix flag
                this.awaitingFirstFix = false;
            } else {
                // refresh display if map is available
                if (this.mapView != null) {
                    // check if need to replace the fix
                    if (this.currentLocation == null) {
                        // no location, use current one
                        this.currentLocation = newLocation;
                        // Invoke JavaScript method
                        this.runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   // No fix is stored yet, so any fix is taken.
                                                   Map35654.this.mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                               }
                                           }
                        );
                    } else if (newLocation.hasAccuracy() && this.currentLocation.hasAccuracy()) {
                        // got old and new accuracy, compare
                        if ((int) (newLocation.getAccuracy() - this.currentLocation.getAccuracy()) < 0) {
                            // new location is better
                            this.currentLocation = newLocation;
                            // Invoke JavaScript method
                            this.runOnUiThread(new Runnable() {
                                                   // The accuracy difference is truncated to int before
                                                   // the sign test, so the new fix must be at least 1 m
                                                   // tighter to win. For example, 12.3 against 13.2
                                                   // gives (int)-0.9 = 0, and the old fix is kept.
                                                   @Override
                                                   public void run() {
                                                       Map35654.this.mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                                   }
                                               }
                            );
                        } else {
                            // new location is worse
                            // Invoke JavaScript method
                            this.runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       // The old fix is kept, and the page is still told,
                                                       // with false.
                                                       Map35654.this.mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                                   }
                                               }
                            );
                        }
                    } else {
                        // replace the location, because either old or new do not come with accuracy
                        this.currentLocation = newLocation;
                        // Invoke JavaScript method
                        this.runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   // When either fix lacks accuracy there is nothing to
                                                   // compare, so the newer fix always wins.
                                                   Map35654.this.mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                               }
                                           }
                        );
                    }
                    // Stop location detection
                    this.stopLocationUpdates();
                }
            }
        }
    }
}
