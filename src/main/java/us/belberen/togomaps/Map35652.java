/*
 * Loads a map page from the app's assets into a WebView and exposes the device location to it
 * through a JavaScript bridge registered as "andromomap". When the page finishes loading, the
 * activity checks location permission, asking for it if needed, and then starts location updates.
 * The LocationListener callbacks store a fix in currentLocation, which the bridge getters read on
 * the WebView's bridge thread, and tell the page to redraw its marker through
 * loadUrl("javascript:..."). Every handled fix removes the listener, so the page calls
 * refreshCurrentLocation to get another fix. The flags needsFreshLocation, locationEnabled and
 * pageLoading are shared between page callbacks, bridge calls, menu code and the listener.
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
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class Map35652 extends AndromoActivity implements LocationListener {
    /**
     * Both permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches; location use needs both to be granted.
     */
    static String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    MenuItem refreshItem;
    /**
     * -1 marks the style as not yet looked up, so onCreate fetches it only once per instance.
     */
    int styleId = -1;
    private int lastIndex = -1;
    WebView mapView = null;
    /**
     * Volatile because it is written by the location callbacks and read by bridge methods on
     * another thread; readers copy it to a local first so one call sees a single value.
     */
    private volatile Location currentLocation = null;
    private LocationManager locationManager = null;
    boolean locationEnabled = true;
    /**
     * While true, startLocationUpdates asks for coarse accuracy and onLocationChanged keeps the
     * first fix without notifying the page; each finished page load resets it to true.
     */
    volatile boolean needsFreshLocation = true;
    /**
     * Set between onPageStarted and onPageFinished so a menu created mid-load can start in the
     * loading state.
     */
    boolean pageLoading = false;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Map";
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Map35652_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.map_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (styleId == -1)
            styleId = StyleUtils.getStyleId(this);

        setToolbarTitle(R.string.Map35652_activity_title);

        mapView = findViewById(R.id.webViewMap);
        if (mapView != null) {
            // JavaScript must be on for the page script and for the later
            // loadUrl("javascript:...") calls into it.
            mapView.getSettings().setJavaScriptEnabled(true);
            mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // The page reaches the inner JavaScriptInterface methods under this name; their return
            // values travel back to the page as JavaScript values.
            mapView.addJavascriptInterface(new JavaScriptInterface(), "andromomap");
            WebViewClient webViewClient = new WebViewClient() {
                // Expanding the refresh item's action view marks a load in progress;
                // onPageFinished collapses it again.
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pageLoading = true;
                    hideRefreshItem();
                }

                public void onPageFinished(WebView view, String url) {
                    // Each load, including a reload from the refresh item, starts again with a
                    // quick coarse fix taken without notifying the page.
                    needsFreshLocation = true;
                    pageLoading = false;
                    if (locationEnabled) {
                        // Updates start only when both fine and coarse permission are granted; if
                        // either is missing, the app either shows a rationale dialog or asks
                        // directly.
                        if (ContextCompat.checkSelfPermission(Map35652.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(Map35652.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // The rationale dialog appears only when Android says an explanation
                            // is due, typically after an earlier denial; otherwise the system
                            // prompt is shown at once.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Map35652.this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    || ActivityCompat.shouldShowRequestPermissionRationale(Map35652.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                String message = getString(R.string.location_permission_request);
                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Map35652.this, permissions, 1);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Declining or dismissing the rationale tells the
                                                        // page to hide its location display, since no fix
                                                        // will come.
                                                        mapView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                };
                                AlertDialog dialog = new AlertDialog.Builder(Map35652.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                                        .setNegativeButton(android.R.string.cancel, clickListener)
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mapView.loadUrl("javascript:hideMyLocation()");
                                                    }
                                                });
                                            }
                                        }).create();
                                dialog.show();
                            } else
                                ActivityCompat.requestPermissions(Map35652.this, permissions, 1);
                        } else
                            startLocationUpdates();
                    }
                    // refreshItem is null until onCreateOptionsMenu has run, so a load finishing
                    // before the menu exists has nothing to collapse.
                    if (refreshItem != null)
                        MenuItemCompat.collapseActionView(refreshItem);
                }
            };
            mapView.setWebViewClient(webViewClient);
            // The page starts loading here, and its WebViewClient drives every later permission
            // and location step.
            mapView.loadUrl("file:///android_asset/Map35652/map.html");
        }

        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any info window open in the page is closed after a configuration change such as
        // rotation.
        if (mapView != null)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapView.loadUrl("javascript:closeActiveInfoWindow()");
                }
            });
    }

    /**
     * Expanding the action view is how the loading state is shown; refreshItem stays null until
     * the menu is inflated.
     */
    protected final void hideRefreshItem() {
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.map_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // The page may have started loading before the menu existed, so the loading state is
        // applied here instead of in onPageStarted.
        if(pageLoading)
            hideRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.refresh)
            return super.onOptionsItemSelected(item);

        // Reloading fires onPageStarted and onPageFinished again, which repeats the permission
        // check and the coarse-fix cycle.
        mapView.reload();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through callWebView's reflective lookup; a failed lookup is ignored
        // and the rest of onPause still runs.
        callWebView("onPause");
        // Location updates are dropped on pause and resume only when the page or a finished page
        // load starts them again.
        stopLocationUpdates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        callWebView("onResume");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    // Invokes a no-argument WebView method by name, ignoring failures
    private void callWebView(String functionName) {
        if (mapView != null) {
            try {
                // getMethod finds only public methods that take no arguments, so functionName must
                // name such a WebView method, as "onPause" and "onResume" do.
                WebView.class.getMethod(functionName).invoke(mapView);
            } catch(NoSuchMethodException nsme) {
                // ignored
            } catch (InvocationTargetException ite) {
                return;
            } catch (IllegalAccessException iae) {
                // ignored
            }
        }
    }

    private void stopLocationUpdates() {
        // locationManager stays null until startLocationUpdates has run once, so pausing before
        // any request does nothing.
        if (locationEnabled && locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty result array, which happens when the request is interrupted, counts as a
            // denial.
            boolean permissionGranted = grantResults.length > 0;
            // Every entry must be PERMISSION_GRANTED; one denial among the two results makes the
            // whole request fail.
            for (int grantResult : grantResults)
                permissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            if (permissionGranted) {
                startLocationUpdates();
            } else {
                // On denial the page is told to hide its location display, matching what the
                // dialog's cancel path does.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapView.loadUrl("javascript:hideMyLocation()");
                    }
                });
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Its methods run on a WebView bridge thread, not the UI thread, which is why shared fields
     * are volatile and page calls go through runOnUiThread.
     */
    public class JavaScriptInterface
    {
        @SuppressWarnings("UnusedDeclaration")
        @JavascriptInterface
        public double getLatitude() {
            Location location = currentLocation;
            if (locationEnabled && location != null) {
                return location.getLatitude();
            } else {
                // 0.0 is returned both when no fix exists and when location is disabled, so the
                // page should check isLocationAvailable to tell that apart from a real position of
                // 0,0.
                return 0.0d;
            }
        }

        @SuppressWarnings("UnusedDeclaration")
        @JavascriptInterface
        public double getLongitude() {
            Location location = currentLocation;
            if (locationEnabled && location != null) {
                return location.getLongitude();
            } else {
                return 0.0d;
            }
        }

        @SuppressWarnings("UnusedDeclaration")
        @JavascriptInterface
        public void refreshCurrentLocation() {
            if (locationEnabled) {
                // Clearing the flag before starting updates makes startLocationUpdates ask for
                // fine accuracy and makes onLocationChanged notify the page about the next fix.
                needsFreshLocation = false;
                // This uses the same permission and rationale flow as onPageFinished, so a page
                // request can also trigger the dialog or the system prompt.
                if (ContextCompat.checkSelfPermission(Map35652.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(Map35652.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Map35652.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Map35652.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Map35652.this, permissions, 1);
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
                        AlertDialog dialog = new AlertDialog.Builder(Map35652.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mapView.loadUrl("javascript:hideMyLocation()");
                                            }
                                        });
                                    }
                                }).create();
                        dialog.show();
                    } else
                        ActivityCompat.requestPermissions(Map35652.this, permissions, 1);
                } else
                    startLocationUpdates();
            }
        }

        @SuppressWarnings("UnusedDeclaration")
        @JavascriptInterface
        public void stopLocationRequest() {
            if (locationEnabled) {
                stopLocationUpdates();
            }
        }

        @SuppressWarnings("UnusedDeclaration")
        @JavascriptInterface
        public boolean isLocationAvailable() {
            // True once any fix has been stored, including a last-known location returned by
            // startLocationUpdates.
            return locationEnabled && currentLocation != null;
        }

        @SuppressWarnings("UnusedDeclaration")
        @JavascriptInterface
        public boolean isNavigationAppAvailable(double destinationLatitude, double destinationLongitude) {
            if (locationEnabled) {
                // Doubles are joined with Double.toString, so 1.5 and -2.25 give
                // "google.navigation:q=1.5,-2.25", while a value such as 0.0001 appears as
                // "1.0E-4".
                Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destinationLatitude + "," + destinationLongitude));
                PackageManager packageManager = getPackageManager();
                // MATCH_DEFAULT_ONLY limits the answer to activities that startActivity with this
                // implicit intent could open.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(navigationIntent, PackageManager.MATCH_DEFAULT_ONLY);
                return activities.size() > 0;
            }

            return false;
        }

        @SuppressWarnings("UnusedDeclaration")
        @JavascriptInterface
        public void navigateToLocation(double destinationLatitude, double destinationLongitude) {
            if (locationEnabled) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + destinationLatitude + "," + destinationLongitude));
                // startActivity throws ActivityNotFoundException when nothing handles the URI,
                // which isNavigationAppAvailable lets the page test beforehand.
                startActivity(intent);
            }
        }

    }

    final void startLocationUpdates() {
        if (locationEnabled) {
            // The manager is stored in the field so stopLocationUpdates can later remove this
            // listener from it.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                // Coarse accuracy gives a quick first fix after a page load; fine accuracy is used
                // once the page has asked for a refresh.
                if (needsFreshLocation)
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                else
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // With enabledOnly set to true, a null result means no enabled provider fits the
                // criteria, and then nothing is requested.
                String bestProvider = locationManager.getBestProvider(criteria, true);

                if (bestProvider != null) {
                    locationManager.requestLocationUpdates(bestProvider, 0L, 0.0F, this);
                    // The last known fix may be null, and it replaces any earlier fix, so
                    // isLocationAvailable can turn false again here.
                    currentLocation = locationManager.getLastKnownLocation(bestProvider);
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The callback ignores fixes when location is disabled or the fix is null, and then it
        // leaves the listener registered.
        if (!locationEnabled)
            return;
 
        if (location == null)
            return;
        
        // In fresh-fix mode the first fix is stored quietly and updates stop; the page learns of
        // it only when it polls the getters.
        if (needsFreshLocation) {
            currentLocation = location;
            stopLocationUpdates();
            needsFreshLocation = false;
            return;
        }
       
        if (mapView == null)
            return;
        
        // With no stored fix, any fix is accepted and the page is told the marker changed.
        if (currentLocation == null) {
            currentLocation = location;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                }
            });
        } else {
            // When either fix lacks an accuracy value the two cannot be compared, so the newer fix
            // replaces the stored one.
            if (location.hasAccuracy() && currentLocation.hasAccuracy()) {
                // The float difference is truncated toward zero, so the new fix must be at least
                // one metre tighter: 11.9 against 13.0 gives -1 and wins, but 12.4 against 13.0
                // gives 0 and loses.
                boolean betterLocation = (int) (location.getAccuracy() - currentLocation.getAccuracy()) < 0;
                if (betterLocation) {
                    currentLocation = location;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                        }
                    });
                } else {
                    // The stored fix is kept, and the page is still called with false so it can
                    // finish waiting for the refresh.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapView.loadUrl("javascript:refreshCurrentLocationMarker(false)");
                        }
                    });
                }
            } else {
                currentLocation = location;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mapView.loadUrl("javascript:refreshCurrentLocationMarker(true)");
                    }
                });
            }
        }
        
        // Each handled fix removes the listener, so every refresh from the page yields at most one
        // marker update.
        stopLocationUpdates();
    }
}
