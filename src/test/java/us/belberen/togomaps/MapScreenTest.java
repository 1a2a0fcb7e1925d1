/*
 * Runs the same set of Robolectric tests against every screen listed in screens(), building each
 * one through the full lifecycle before every test so that its map web view, that view's shadow
 * and the location manager's shadow sit ready in fields. Tests drive a screen the way its page and
 * user would: they fire its WebViewClient callbacks, call its JavaScript bridge by reflection, use
 * its menu, hand it permission results and move its lifecycle. They then check the last URL the
 * web view loaded, the location listeners registered and the permission requests made. Helpers
 * such as deliver and rationaleDialog load the page again first, so any URL a step leaves behind
 * can be told apart from the page itself.
 */
package us.belberen.togomaps;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test runs for each of the four map screens, started from the manifest as the app starts
 * them, and drives them as their users and their page do.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * Fine first, then coarse, which is the order the tests expect in a permission request;
     * assertArrayEquals compares order as well as content.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Name of an extra provider that enableNetworkAndAFineProvider registers, to see which
     * provider a request for fine accuracy picks.
     */
    private static final String FINE_PROVIDER = "fine";

    /**
     * The {0} pattern puts the screen's class name into each test name, so a failure shows which
     * screen it came from.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is a simple class name, resolved in this test's package, and the string
        // resource that screen must show as its title.
        return Arrays.asList(new Object[][]{
                {"Map35651", R.string.Map35651_activity_title},
                {"Map35652", R.string.Map35652_activity_title},
                {"Map35653", R.string.Map35653_activity_title},
                {"Map35654", R.string.Map35654_activity_title}});
    }

    private final String screen;
    private final int titleId;
    private final String page;
    private Class<? extends AndromoActivity> screenClass;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity activity;
    private WebView mapView;
    private ShadowWebView webView;
    private ShadowLocationManager locationManager;

    public MapScreenTest(String screen, int titleId) {
        this.screen = screen;
        this.titleId = titleId;
        this.page = "file:///android_asset/" + screen + "/map.html";
    }

    @Before
    public void startScreen() throws Exception {
        // asSubclass makes setup fail at once with a ClassCastException if the named class is not
        // an AndromoActivity.
        screenClass = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(AndromoActivity.class);
        // setup() runs create, start, postCreate, resume and visible, so the first page load and
        // the menu already exist when a test starts.
        controller = Robolectric.buildActivity(screenClass).setup();
        activity = controller.get();
        mapView = activity.findViewById(R.id.webViewMap);
        // The shadow records the last loaded URL, reload, pause and resume calls, the client and
        // the registered JavaScript interfaces.
        webView = shadowOf(mapView);
        // Its listener lists show which providers the screen asked for updates, and
        // simulateLocation feeds fixes to them.
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void opensWithTitlePageBridgeAndBanner() {
        assertEquals(activity.getString(titleId), activity.getSupportActionBar().getTitle());
        assertEquals(page, webView.getLastLoadedUrl());
        // The page reaches the screen through the object registered as andromomap; bridge() calls
        // its methods by reflection.
        assertNotNull(webView.getJavascriptInterface("andromomap"));
        LinearLayout adLayout = activity.findViewById(R.id.contentAdLayout);
        // Exactly one child, because loadBanner clears the layout before adding its banner.
        assertEquals(1, adLayout.getChildCount());
        assertEquals("Ad", ((TextView) adLayout.getChildAt(0)).getText().toString());
    }

    @Test
    public void refreshItemShowsProgressWhileThePageLoads() {
        MenuItem refresh = menu().findItem(R.id.refresh);
        // The test fires the page callbacks itself to play out a page load on the real client.
        client().onPageStarted(mapView, page, null);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        client().onPageFinished(mapView, page);
        assertFalse(refresh.isActionViewExpanded());

        // A menu made while the page loads shows the progress too.
        ActivityController<? extends AndromoActivity> loading = Robolectric.buildActivity(screenClass).create();
        WebView loadingView = loading.get().findViewById(R.id.webViewMap);
        // The page start fires after create but before start, postCreate, resume and visible, so
        // the expanded item must come from a loading state the screen kept before that menu was
        // shown.
        shadowOf(loadingView).getWebViewClient().onPageStarted(loadingView, page, null);
        loading.start().postCreate(null).resume().visible();
        assertTrue(menuOf(loading.get()).findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void refreshItemReloadsThePage() {
        // Compared with the count taken before the click, so any reload made during setup does not
        // matter.
        int reloads = webView.getReloadInvocations();
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        assertEquals(reloads + 1, webView.getReloadInvocations());
    }

    @Test
    public void pageFinishedWithPermissionsRequestsUpdatesOnlyFromAnEnabledCoarseProvider() {
        // With the permissions granted but all three platform providers off, a finished page must
        // register no listener.
        grantLocation();
        for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER)) {
            locationManager.setProviderEnabled(provider, false);
        }
        client().onPageFinished(mapView, page);
        assertTrue(locationManager.getRequestLocationUpdateListeners().isEmpty());

        // Network and the extra fine provider are on, and the single listener is expected on
        // network, so this path asks for coarse accuracy; with the permissions already granted, no
        // request is made.
        enableNetworkAndAFineProvider();
        client().onPageFinished(mapView, page);
        assertEquals(1, locationManager.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(1, locationManager.getRequestLocationUpdateListeners().size());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pageFinishedWithoutPermissionsRequestsBothUnderCode1() {
        // Without grantLocation the permissions are missing, so a finished page asks for both
        // under code 1 and registers nothing.
        client().onPageFinished(mapView, page);
        assertPermissionsRequested();
        assertTrue(locationManager.getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void rationaleDialogAsksAgainOnOkAndHidesLocationOnCancelOrDismiss() {
        // Makes the platform report that a rationale should be shown, so a finished page shows the
        // dialog instead of requesting.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION, true);

        AlertDialog dialog = rationaleDialog();
        assertEquals(activity.getString(R.string.location_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Nothing is requested while the dialog is showing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button handling is posted to the main looper, so the looper is run before
        // checking.
        idle();
        assertPermissionsRequested();
        // OK leaves the page URL alone, whereas the cancel and dismiss paths below hide the
        // location.
        assertEquals(page, webView.getLastLoadedUrl());

        // Each rationaleDialog() call finishes the page again and shows a new dialog.
        rationaleDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("javascript:hideMyLocation()", webView.getLastLoadedUrl());

        // The page is loaded again so that the next hideMyLocation can only come from the cancel,
        // not from the earlier button.
        mapView.loadUrl(page);
        rationaleDialog().cancel();
        idle();
        assertEquals("javascript:hideMyLocation()", webView.getLastLoadedUrl());
    }

    @Test
    public void allPermissionsGrantedStartsUpdates() {
        grantLocation();
        // Request code 1 with both permissions granted starts updates and leaves the page URL as
        // it was.
        activity.onRequestPermissionsResult(1, LOCATION_PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(1, locationManager.getRequestLocationUpdateListeners().size());
        assertEquals(page, webView.getLastLoadedUrl());
    }

    @Test
    public void refusedOrEmptyPermissionAnswerHidesLocationAndOtherCodesGoToTheBase() {
        // Code 2 is not the screen's own request code, so even a full refusal leaves the page
        // untouched.
        activity.onRequestPermissionsResult(2, LOCATION_PERMISSIONS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals(page, webView.getLastLoadedUrl());

        // Under code 1, one refusal among the two answers is enough to hide the location.
        activity.onRequestPermissionsResult(1, LOCATION_PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("javascript:hideMyLocation()", webView.getLastLoadedUrl());

        mapView.loadUrl(page);
        // An empty answer, which the platform gives for an interrupted request, also counts as a
        // refusal and starts no updates.
        activity.onRequestPermissionsResult(1, LOCATION_PERMISSIONS, new int[0]);
        assertEquals("javascript:hideMyLocation()", webView.getLastLoadedUrl());
        assertTrue(locationManager.getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void firstFixAfterLoadIsStoredQuietlyAndReportedByTheBridge() throws Exception {
        // Before any fix, the bridge reports zero coordinates and no location.
        assertEquals(0.0, (Double) bridge("getLatitude"), 0.0);
        assertEquals(0.0, (Double) bridge("getLongitude"), 0.0);
        assertFalse((Boolean) bridge("isLocationAvailable"));

        grantLocation();
        client().onPageFinished(mapView, page);
        // The first fix after a page finish is stored without telling the page, so the URL stays
        // and the one-shot listener is removed.
        deliver(fix(LocationManager.GPS_PROVIDER, 47.6, -122.3, 40f));

        assertEquals(page, webView.getLastLoadedUrl());
        assertTrue(locationManager.getRequestLocationUpdateListeners().isEmpty());
        assertEquals(47.6, (Double) bridge("getLatitude"), 0.0);
        assertEquals(-122.3, (Double) bridge("getLongitude"), 0.0);
        assertTrue((Boolean) bridge("isLocationAvailable"));
    }

    @Test
    public void fixesAfterTheRefreshOfThePageRedrawTheMarker() throws Exception {
        grantLocation();
        // A bridge refresh makes the next fix call refreshCurrentLocationMarker, passing whether
        // the stored fix was replaced.
        bridge("refreshCurrentLocation");
        // The first fix is always taken, so the stored latitude becomes 1.0.
        deliver(fix(LocationManager.GPS_PROVIDER, 1.0, 1.0, 13.0f));
        assertMarkerRefreshed(true, 1.0);

        // 11.9 m against the stored 13.0 m: a whole metre better.
        bridge("refreshCurrentLocation");
        deliver(fix(LocationManager.GPS_PROVIDER, 2.0, 2.0, 11.9f));
        assertMarkerRefreshed(true, 2.0);

        // 11.4 m against 11.9 m: less than a whole metre better, so the stored fix stays.
        bridge("refreshCurrentLocation");
        deliver(fix(LocationManager.GPS_PROVIDER, 3.0, 3.0, 11.4f));
        assertMarkerRefreshed(false, 2.0);

        bridge("refreshCurrentLocation");
        // A fix with no accuracy replaces the stored one even right after a fix that had accuracy.
        deliver(fix(LocationManager.GPS_PROVIDER, 4.0, 4.0, null));
        assertMarkerRefreshed(true, 4.0);
    }

    @Test
    public void bridgeRefreshAsksForAFineProviderAndStopRemovesTheUpdates() throws Exception {
        grantLocation();
        enableNetworkAndAFineProvider();
        bridge("refreshCurrentLocation");
        // With GPS off, this refresh path lands on the fine-accuracy provider rather than on
        // network, unlike the page-finish path.
        assertEquals(1, locationManager.getLocationUpdateListeners(FINE_PROVIDER).size());
        assertEquals(1, locationManager.getRequestLocationUpdateListeners().size());
        bridge("stopLocationRequest");
        assertTrue(locationManager.getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void bridgeOffersAndStartsNavigationOnlyThroughAHandler() throws Exception {
        // With no handler for the navigation intent, the bridge offers no navigation.
        assertFalse((Boolean) bridge("isNavigationAppAvailable", 47.6, -122.3));

        // A default-category VIEW filter on the google.navigation scheme is what intent resolution
        // needs in order to find a handler.
        ComponentName navigationApp = new ComponentName("com.example.navigation", "com.example.navigation.Navigate");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(navigationApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(navigationApp, filter);
        assertTrue((Boolean) bridge("isNavigationAppAvailable", 47.6, -122.3));

        bridge("navigateToLocation", 47.6, -122.3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("google.navigation:q=47.6,-122.3", started.getDataString());
    }

    @Test
    public void rotationClosesTheActiveInfoWindow() {
        // Swaps width and height to describe the same screen turned to landscape.
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        rotated.screenWidthDp = rotated.screenHeightDp;
        rotated.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(rotated);
        idle();
        // The same instance survives, so the screen takes the change in place rather than being
        // recreated, and it tells the page to close its info window.
        assertTrue(activity == controller.get());
        assertEquals("javascript:closeActiveInfoWindow()", webView.getLastLoadedUrl());
    }

    @Test
    public void pauseRemovesUpdatesAndPausesTheWebViewWhichResumesWithTheScreen() {
        // The web view was resumed along with the screen during setup.
        assertTrue(webView.wasOnResumeCalled());
        grantLocation();
        client().onPageFinished(mapView, page);
        assertFalse(locationManager.getRequestLocationUpdateListeners().isEmpty());
        assertFalse(webView.wasOnPauseCalled());

        controller.pause();
        assertTrue(locationManager.getRequestLocationUpdateListeners().isEmpty());
        assertTrue(webView.wasOnPauseCalled());
    }

    @Test
    public void delayedAdLoadPlacesTheBannerAgain() {
        LinearLayout adLayout = activity.findViewById(R.id.contentAdLayout);
        // Kept to show that a delayed load puts a new view in place of the first one rather than
        // beside it.
        Object firstBanner = adLayout.getChildAt(0);
        activity.onDelayedAdLoad();
        assertEquals(1, adLayout.getChildCount());
        assertNotSame(firstBanner, adLayout.getChildAt(0));
    }

    private Menu menu() {
        return menuOf(activity);
    }

    private static Menu menuOf(AndromoActivity screen) {
        // The menu is read off the toolbar behind the action bar id so that the tests see the real
        // items and their action views.
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    private WebViewClient client() {
        return webView.getWebViewClient();
    }

    /**
     * Calls the first public method with a matching name, so overloads can't be told apart;
     * arguments are boxed, so for example 47.6 is passed as a Double.
     */
    private Object bridge(String method, Object... arguments) throws Exception {
        Object bridge = webView.getJavascriptInterface("andromomap");
        for (java.lang.reflect.Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method)) {
                return candidate.invoke(bridge, arguments);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Satellite location off; network location and another provider that gives fine accuracy on.
     */
    private void enableNetworkAndAFineProvider() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Fine accuracy with high power is what the shadow's provider properties must show for a
        // fine-accuracy lookup to match this provider.
        Criteria fine = new Criteria();
        fine.setAccuracy(Criteria.ACCURACY_FINE);
        fine.setPowerRequirement(Criteria.POWER_HIGH);
        locationManager.setProviderProperties(FINE_PROVIDER, new ShadowLocationManager.ProviderProperties(fine));
        locationManager.setProviderEnabled(FINE_PROVIDER, true);
    }

    private void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(LOCATION_PERMISSIONS);
    }

    private AlertDialog rationaleDialog() {
        // A page finish without the permissions, while a rationale is wanted, is what shows the
        // dialog.
        client().onPageFinished(mapView, page);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void assertPermissionsRequested() {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(LOCATION_PERMISSIONS, request.requestedPermissions);
    }

    private static Location fix(String provider, double latitude, double longitude, Float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Left unset when null, so the fix has no accuracy at all rather than an accuracy of 0 m.
        if (accuracy != null) {
            location.setAccuracy(accuracy);
        }
        return location;
    }

    private void deliver(Location location) {
        // Loads the page first, so the assertions can tell whether the fix loaded a javascript:
        // URL afterwards.
        mapView.loadUrl(page);
        locationManager.simulateLocation(location);
        // Runs the work that the fix posted to the main looper.
        idle();
    }

    private void assertMarkerRefreshed(boolean changed, double storedLatitude) throws Exception {
        // For example, refreshCurrentLocationMarker(false) when the new fix was not a whole metre
        // better than the stored one.
        assertEquals("javascript:refreshCurrentLocationMarker(" + changed + ")", webView.getLastLoadedUrl());
        assertEquals(storedLatitude, (Double) bridge("getLatitude"), 0.0);
        // Every fix ends the one-shot update request.
        assertTrue(locationManager.getRequestLocationUpdateListeners().isEmpty());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
