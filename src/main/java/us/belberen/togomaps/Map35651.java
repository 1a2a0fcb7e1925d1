/*
 * Shows a map page bundled with the app inside a WebView and supplies it with the device location.
 * The page calls Java through a JavaScript bridge registered as "andromomap" to read coordinates,
 * ask for a new fix and open turn-by-turn navigation. Java answers by loading javascript: URLs
 * such as refreshCurrentLocationMarker and hideMyLocation. Fixes arrive from LocationManager in
 * onLocationChanged, which writes the shared volatile currentLocation that the bridge reads. The
 * firstFix flag is reset on every page load. It makes the first request coarse and keeps that fix
 * from the page, and after a fix is handled the listener is removed, so each new fix needs another
 * refreshCurrentLocation call. Permission checks run when a page finishes loading and on each
 * refresh request, and their result returns in onRequestPermissionsResult under request code 1.
 */
package us.belberen.togomaps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The activity is itself the LocationListener, so requestLocationUpdates and removeUpdates must
 * both be given this same instance for removal to work.
 */
public class Map35651 extends AndromoActivity implements LocationListener {

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35651_activity_title);
    }

    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Both permissions are always requested together under request code 1, and
     * onRequestPermissionsResult starts updates only if every entry in the result is granted.
     */
    static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * -1 marks the style as not yet resolved; onCreate fills it from StyleUtils only while it
     * still holds -1.
     */
    int styleId = -1;
    private int requestCode = -1;
    WebView mapView = null;
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Volatile because onLocationChanged writes it on the main thread while the bridge methods
     * read it on the WebView's JavaScript thread.
     */
    private volatile Location currentLocation = null;

    private LocationManager locationManager = null;

    /**
     * Gate checked by every location path; while false the bridge reports 0.0 and no updates are
     * started or stopped.
     */
    boolean locationAllowed = true;
    /**
     * True makes startLocationUpdates ask for coarse accuracy and makes onLocationChanged store
     * the next fix without refreshing the page marker.
     */
    volatile boolean firstFix = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (styleId == -1) {
            styleId = StyleUtils.getStyleId(this);
        }

        setToolbarTitle(R.string.Map35651_activity_title);

        mapView = findViewById(R.id.webViewMap);
        if (mapView != null) {
            mapView.getSettings().setJavaScriptEnabled(true);
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            mapView.setWebViewClient(new WebViewClient() {
                @Override
                public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Recorded so onCreateOptionsMenu can still show the loading indicator if the
                    // menu is built after loading has begun.
                    pageLoading = true;
                    showRefreshLoading();
                }
                @Override
                public final void onPageFinished(WebView view, String url) {
                    // Reset on every load, so the first fix after a load or reload is again coarse
                    // and stored silently.
                    firstFix = true;
                    pageLoading = false;
                    if (locationAllowed) {
                        // If either permission is missing, both are requested again rather than
                        // only the missing one.
                        if (ContextCompat.checkSelfPermission(Map35651.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(Map35651.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // The rationale dialog is shown only when the system reports that an
                            // explanation is due, which normally follows an earlier denial.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map35651.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                    ActivityCompat.shouldShowRequestPermissionRationale(Map35651.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                // Explain why the permission is needed before asking again.
                                String message = getString(R.string.location_permission_request);
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Uses request code 1, the only code that
                                                // onRequestPermissionsResult handles itself.
                                                ActivityCompat.requestPermissions(Map35651.this, locationPermissions, 1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Declining tells the page to hide its own-location
                                                        // marker, since no fix will arrive.
                                                        mapView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                };
                                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(Map35651.this);
                                builder.setMessage(message)
                                        .setPositiveButton(android.R.string.ok, onClickListener)
                                        .setNegativeButton(android.R.string.cancel, onClickListener)
                                        .setOnCancelListener(cancelListener)
                                        .create().show();
                            } else {
                                // Request the location permissions.
                                ActivityCompat.requestPermissions(Map35651.this, locationPermissions, 1);
                            }
                        } else {
                            // Permission is already held, so updates start at once.
                            startLocationUpdates();
                        }
                    }

                    // Collapses the action view expanded by showRefreshLoading, ending the loading
                    // indicator.
                    if (refreshMenuItem != null) {
                        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
                    }
                }
            });
            // Loaded only after the client and bridge are installed, so onPageStarted,
            // onPageFinished and the bridge are in place for this first load.
            mapView.loadUrl("file:///android_asset/Map35651/map.html");
        }
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mapView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes any open info window on the page when the configuration changes.
                    mapView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
        }
    }

    MenuItem refreshMenuItem;

    /**
     * The expanded action view of the refresh item serves as the loading indicator; it does
     * nothing until the menu has been created.
     */
    protected final void showRefreshLoading() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_options_menu, menu);

        refreshMenuItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu existed, so the indicator is restored
        // here.
        if (pageLoading) {
            showRefreshLoading();
        }

        return super.onCreateOptionsMenu(menu);
    }

    boolean pageLoading = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.refresh) {
            // Reloading fires onPageStarted and onPageFinished again, which re-runs the permission
            // check and resets firstFix.
            mapView.reload();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView by reflection, then removes the location listener; onResume does not
        // restart updates, so a new fix waits for the page to call refreshCurrentLocation.
        callWebViewMethod("onPause");
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, contentAdLayout);
    }

    public class JavaScriptInterface {
        @JavascriptInterface
        public double getLatitude() {
            // Reads the volatile field once, so the null check and the coordinate read use the
            // same Location object.
            Location location = currentLocation;
            if (locationAllowed && location != null) {
                return location.getLatitude();
            }
            // Returns 0.0 when there is no location, which the page can only tell apart from a
            // real coordinate by calling isLocationAvailable.
            return 0.0;
        }

        @JavascriptInterface
        public double getLongitude() {
            Location location = currentLocation;
            if (locationAllowed && location != null) {
                return location.getLongitude();
            }
            return 0.0;
        }

        @JavascriptInterface
        public void refreshCurrentLocation() {
            if (locationAllowed) {
                // Clearing firstFix means this request uses fine accuracy and its fix refreshes
                // the page marker.
                firstFix = false;
                if (ContextCompat.checkSelfPermission(Map35651.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(Map35651.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map35651.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Map35651.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Explain why the permission is needed before asking again.
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Map35651.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mapView.loadUrl("javascript:hideMyLocation()");
                                    }
                                });
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Map35651.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // Request the location permissions.
                        ActivityCompat.requestPermissions(Map35651.this, locationPermissions, 1);
                    }
                } else {
                    // Permission is held, so updates start without any prompt.
                    startLocationUpdates();
                }
            }
        }

        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationAllowed) {
                // Only removes the listener; currentLocation keeps its last value.
                stopLocationUpdates();
            }
        }

        @JavascriptInterface
        public boolean isLocationAvailable() {
            // Reads the volatile field directly; a fix stored between this call and a later
            // getLatitude call may differ.
            return (locationAllowed && currentLocation != null);
        }

        @JavascriptInterface
        public boolean isNavigationAppAvailable(double destinationLatitude, double destinationLongitude) {
            boolean navigationAppAvailable = false;
            if (locationAllowed) {
                // Doubles concatenate in Java's default form, for example 48.85 and 2.35 give
                // "google.navigation:q=48.85,2.35".
                String navigationUrl = "google.navigation:q=" + destinationLatitude + "," + destinationLongitude;
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(navigationUrl));
                List<ResolveInfo> intentsList = getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                // True when at least one activity accepting the default category resolves the URI,
                // which is what startActivity with this intent relies on.
                navigationAppAvailable = (intentsList.size() > 0);
            }
            return navigationAppAvailable;
        }

        @JavascriptInterface
        public void navigateToLocation(double destinationLatitude, double destinationLongitude) {
            if (locationAllowed) {
                String navigationUrl = "google.navigation:q=" + destinationLatitude + "," + destinationLongitude;
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(navigationUrl));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as given when the request is interrupted, counts as
                // denied.
                boolean granted = (grantResults.length > 0);
                // A single denial, for example results of GRANTED then DENIED, makes granted
                // false.
                for (int grantResult : grantResults)
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }

                if (granted) {
                    startLocationUpdates();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Denied permission hides the page's own-location marker, the same
                            // outcome as cancelling the rationale dialog.
                            mapView.loadUrl("javascript:hideMyLocation()");
                        }
                    });
                }

                break;
            }
            default:
                // Any other request code is passed to the parent activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void callWebViewMethod(String name) {
        if (mapView != null) {
            try {
                // getMethod finds only public methods with no parameters; any lookup or call
                // failure is swallowed, so the pause or resume is then just skipped.
                Method method = WebView.class.getMethod(name);
                if (method != null) {
                    method.invoke(mapView);
                }
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private void stopLocationUpdates() {
        if (locationAllowed) {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }
    }

    final void startLocationUpdates() {
        if (locationAllowed) {
            // The manager is fetched on each start and kept in the field so stopLocationUpdates
            // can remove this listener.
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                if (firstFix) {
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                } else {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                }

                // With enabledOnly true only enabled providers qualify; null means none does, so
                // nothing is requested and currentLocation keeps its old value.
                String providerName = locationManager.getBestProvider(criteria, true);
                if (providerName != null) {
                    // Zero time and zero distance ask for every update; onLocationChanged removes
                    // the listener after handling a fix.
                    locationManager.requestLocationUpdates(providerName, 0L, 0.0F, this);
                    // Gives the bridge a value at once; this may be null and then clears any
                    // previous location.
                    currentLocation = locationManager.getLastKnownLocation(providerName);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationAllowed) {
            if (location != null) {
                // The first fix is stored without telling the page, and updates stop; the page
                // reads it later through the bridge.
                if (firstFix) {
                    currentLocation = location;
                    stopLocationUpdates();
                    firstFix = false;
                    return;
                }
                if (mapView != null) {
                    // With no earlier fix the new one is taken and the marker recentred.
                    if (currentLocation == null) {
                        currentLocation = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    } else if (location.hasAccuracy() && currentLocation.hasAccuracy()) {
                        // Accuracy is a radius in metres, so smaller is better, and the cast
                        // truncates toward zero: 12.7 against 20.0 gives -7 and is taken, while
                        // 19.5 against 20.0 gives 0 and keeps the old fix.
                        int accuracyDifference = (int)(location.getAccuracy() - currentLocation.getAccuracy());
                        if (accuracyDifference < 0) {
                            currentLocation = location;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The old fix is kept and the page is told to redraw with
                                    // false instead of true.
                                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                                }
                            });
                        }
                    } else {
                        // If either fix lacks an accuracy value they cannot be compared, so the
                        // newer fix wins.
                        currentLocation = location;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                            }
                        });
                    }

                    // Runs after every branch above, so one request yields at most one handled
                    // fix.
                    stopLocationUpdates();
                }
            }
        }
    }

    /**
     * Provider enable, disable and status events are ignored; a disabled provider simply stops
     * delivering fixes.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
