/*
 * Shows a map page bundled as a local HTML asset in a WebView and feeds it the device location
 * through a JavaScript bridge. Page load events drive the refresh item's animation, and each
 * finished load runs the permission check that leads to startLocationUpdates; fixes then arrive in
 * onLocationChanged, which stores lastLocation and calls page functions such as
 * refreshCurrentLocationMarker or hideMyLocation. The bridge methods and the location callbacks
 * share lastLocation and awaitingFirstFix, which are volatile and are read from the bridge, while
 * page calls are posted with runOnUiThread. Updates stop after a handled fix, on pause, or when
 * the page asks, and restart on the next page load or when the page calls refreshCurrentLocation.
 */
package us.belberen.togomaps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class Map35653 extends AndromoActivity implements LocationListener {

    /**
     * Both permissions are requested together with request code 1, which is the only code
     * onRequestPermissionsResult handles itself.
     */
    static String[] permissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Static, so one checker serves every instance when isParentReachable tests against
     * "material".
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from StyleUtils only in that case.
     */
    int styleId = -1;
    private int lastIndex = -1;
    WebView webView = null;
    /**
     * Volatile because the bridge methods read it on a thread other than the one where location
     * callbacks write it.
     */
    private volatile Location lastLocation = null;
    private LocationManager locationManager = null;
    /**
     * Every location path, bridge method and the stopping of updates checks this flag first, so
     * clearing it turns the location features into no-ops that report no fix.
     */
    boolean locationEnabled = true;
    /**
     * Besides choosing how the next fix is handled, this flag picks coarse accuracy for the first
     * request after a load and fine accuracy afterwards.
     */
    volatile boolean awaitingFirstFix = true;
    /**
     * Kept so a menu created after the page has started loading can still show the refresh
     * animation.
     */
    boolean pageLoading = false;
    /**
     * Null until onCreateOptionsMenu runs, hence the null checks wherever the animation is started
     * or stopped.
     */
    MenuItem refreshItem;

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");

    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Map35653_activity_title);

    }

    @Override
    @SuppressWarnings("deprecation")
    protected void setContentView() {

        setContentView(R.layout.map_main);

    }

    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (styleId == -1) {

            styleId = StyleUtils.getStyleId(this);

        }

        setToolbarTitle(R.string.Map35653_activity_title);
        webView = findViewById(R.id.webViewMap);
        if (webView != null) {

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Page scripts reach the JavaScriptInterface methods under the name "andromomap".
            webView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public final void onPageStarted(WebView view, String url, Bitmap favicon) {

                    pageLoading = true;
                    startRefreshAnimation();

                }
                @Override
                public final void onPageFinished(WebView view, String url) {

                    // Each load resets awaitingFirstFix, so the first fix after a load follows the
                    // silent branch in onLocationChanged.
                    awaitingFirstFix = true;
                    pageLoading = false;
                    // A granted permission goes straight to startLocationUpdates; otherwise this
                    // may show a rationale dialog or the system prompt.
                    ensureLocationPermission();
                    // Collapsing the action view ends the refresh animation started in
                    // onPageStarted.
                    if (refreshItem != null)
                        MenuItemCompat.collapseActionView(refreshItem);

                }
            });
            webView.loadUrl("file:///android_asset/Map35653/map.html");

        }

        final LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, adLayout);

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if (webView != null) {

            runOnUiThread(new Runnable() {
                @Override
                public final void run() {

                    // The page's open info window is closed whenever the configuration changes.
                    webView.loadUrl("javascript:closeActiveInfoWindow()");

                }
            });

        }

    }

    final protected void startRefreshAnimation() {

        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);

    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onStop() {

        super.onStop();

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.map_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The page may already be loading when the menu is built, so the animation is started here
        // to match.
        if (pageLoading)
            startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                // Reloading fires onPageStarted and onPageFinished again, which resets
                // awaitingFirstFix and reruns the permission check.
                webView.reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onProviderDisabled(final String provider) {

    }

    @Override
    public void onProviderEnabled(final String provider) {

    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {

    }

    @Override
    public void onPause() {

        super.onPause();
        // Reflection looks up WebView.onPause by name; if it cannot be found or called the error
        // is ignored.
        invokeWebViewMethod("onPause");
        // Updates are not restarted in onResume; they resume only through a page load or a
        // refreshCurrentLocation call from the page.
        stopLocationUpdates();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onResume() {

        super.onResume();
        invokeWebViewMethod("onResume");

    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Map";

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        // The banner is loaded into the same layout that onCreate used.
        final LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, adLayout);

    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(final String name) {

        if (webView != null) {
            try {
                // getMethod finds only public no-argument methods; any lookup or invocation
                // failure falls into the empty catch blocks below.
                final Method method = WebView.class.getMethod(name);
                if (method != null)
                    method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

    }

    public class JavaScriptInterface {
        @JavascriptInterface
        public double getLatitude() {

            // Copying the volatile field once makes the null check and the read use the same
            // object.
            final Location location = lastLocation;
            // With no fix this returns 0, which is also a real coordinate, so the page must use
            // isLocationAvailable to tell the two apart.
            return (locationEnabled && location != null) ? location.getLatitude() : 0;

        }

        @JavascriptInterface
        public double getLongitude() {

            final Location location = lastLocation;
            return (locationEnabled && location != null) ? location.getLongitude() : 0;

        }

        @JavascriptInterface
        public void refreshCurrentLocation() {

            if (locationEnabled) {
                // Clearing awaitingFirstFix makes the next fix update the marker on the page
                // instead of being stored silently.
                awaitingFirstFix = false;
                // If permission is already held this calls startLocationUpdates at once, and it
                // now asks for fine accuracy because the flag was just cleared.
                ensureLocationPermission();
            }

        }

        @JavascriptInterface
        public void stopLocationRequest() {

            if (locationEnabled)
                stopLocationUpdates();

        }

        @JavascriptInterface
        public boolean isLocationAvailable() {

            return locationEnabled && lastLocation != null;
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double destinationLatitude, double destinationLongitude) {

            if (locationEnabled) {

                // Coordinates are joined as text, so 35.5 and 139.7 give
                // "google.navigation:q=35.5,139.7".
                final Uri navigationUri = Uri.parse("google.navigation:q=" + destinationLatitude + "," + destinationLongitude);
                final Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigationUri);
                final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(navigationIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // True when at least one activity accepts the intent under MATCH_DEFAULT_ONLY.
                final boolean isIntentSafe = activities.size() > 0;
                return isIntentSafe;

            }
            return false;

        }

        @JavascriptInterface
        public void navigateToLocation(double destinationLatitude, double destinationLongitude) {

            if (locationEnabled) {

                final Uri navigationUri = Uri.parse("google.navigation:q=" + destinationLatitude + "," + destinationLongitude);
                final Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigationUri);
                // Nothing checks for a handler here; the page is expected to call
                // isNavigationAppAvailable first, since startActivity throws when no activity
                // matches.
                startActivity(navigationIntent);

            }

        }

    }

    private void stopLocationUpdates() {

        // A null manager means updates were never started, so there is nothing to remove.
        if (locationEnabled && locationManager != null)
            locationManager.removeUpdates(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, counts as denied.
                boolean permitted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permitted = false;
                        break;
                    }
                }
                if (permitted) {
                    startLocationUpdates();
                } else {
                    // On denial the page hides its own-location display.
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            webView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    final void startLocationUpdates() {

        if (locationEnabled) {

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {

                final Criteria criteria = new Criteria();
                // Coarse accuracy is requested for the first fix after a load and fine accuracy
                // once the page has asked for a refresh.
                criteria.setAccuracy(awaitingFirstFix ? Criteria.ACCURACY_COARSE : Criteria.ACCURACY_FINE);
                // Only enabled providers are considered; when none fits, null is returned and no
                // updates are requested.
                final String bestProvider = locationManager.getBestProvider(criteria, true);
                if (bestProvider != null) {

                    // A zero time and zero distance deliver every update until stopLocationUpdates
                    // removes this listener.
                    locationManager.requestLocationUpdates(bestProvider, 0, 0, this);
                    // The cached fix replaces lastLocation at once and may be null, in which case
                    // the next live fix takes the lastLocation == null branch.
                    lastLocation = locationManager.getLastKnownLocation(bestProvider);

                }

            }

        }

    }

    @Override
    public void onLocationChanged(final Location location) {

        if (locationEnabled && location != null) {

            // Right after a page load, awaitingFirstFix is true, so the first fix is only stored
            // and updates stop without telling the page. Later fixes, requested through
            // refreshCurrentLocation, go through the branches below and redraw the marker.
            if (awaitingFirstFix) {
                lastLocation = location;
                stopLocationUpdates();
                awaitingFirstFix = false;
            } else if (webView != null) {

                if (lastLocation == null) {

                    lastLocation = location;
                    runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {

                            webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }

                    });

                } else if (location.hasAccuracy() && lastLocation.hasAccuracy()) {

                    // Accuracy is a radius in meters, so smaller is better, and the int cast
                    // truncates toward zero: new 8.0 against old 10.0 gives -2 and is kept, while
                    // new 9.5 against old 10.0 gives -0.5, becomes 0, and is rejected.
                    if ((int) (location.getAccuracy() - lastLocation.getAccuracy()) < 0) {
                        lastLocation = location;
                        runOnUiThread(new Runnable() {

                            @Override
                            public final void run() {

                                webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }

                        });

                    } else {

                        runOnUiThread(new Runnable() {

                            @Override
                            public final void run() {

                                // The worse fix is dropped and lastLocation stays as it was; the
                                // page still gets a marker refresh, with false.
                                webView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                            }

                        });

                    }

                } else {
                    // When either fix lacks an accuracy value the newer fix always wins.
                    lastLocation = location;
                    runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {

                            webView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }

                    });

                }
                // Each request from the page yields one handled fix, after which updates stop
                // until the next request.
                stopLocationUpdates();

            }
        }

    }

    private void ensureLocationPermission() {

        if (locationEnabled) {

            // Location counts as permitted only when both fine and coarse permissions are granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // The rationale check is true after an earlier denial, so the user sees an
                // explanation dialog before being asked again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    final String message = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK goes on to the system permission prompt, whose answer
                                    // arrives in onRequestPermissionsResult with code 1.
                                    ActivityCompat.requestPermissions(Map35653.this, permissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Declining the explanation hides the location display
                                            // without asking the system.
                                            webView.loadUrl("javascript:hideMyLocation()");
                                        }
                                    });
                                    break;
                            }

                        }
                    };
                    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    // Dismissing the dialog with back or a touch outside it counts
                                    // as declining.
                                    webView.loadUrl("javascript:hideMyLocation()");
                                }
                            });

                        }
                    };
                    (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

                } else {

                    // No explanation is needed, so the system prompt is shown directly.
                    ActivityCompat.requestPermissions(this, permissions, 1);

                }

            } else {

                // Both permissions are already held, so updates start without any prompt.
                startLocationUpdates();

            }

        }

    }

}
