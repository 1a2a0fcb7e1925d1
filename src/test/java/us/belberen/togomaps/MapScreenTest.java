package us.belberen.togomaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.LinearLayout;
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

/**
 * Each test runs for each of the four map screens, started from the manifest as the app starts
 * them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MapScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Map35651", R.string.Map35651_activity_title},
                {"Map35652", R.string.Map35652_activity_title},
                {"Map35653", R.string.Map35653_activity_title},
                {"Map35654", R.string.Map35654_activity_title}});
    }

    private final String screen;
    private final int titleId;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;
    private WebView mapView;

    public MapScreenTest(String screen, int titleId) {
        this.screen = screen;
        this.titleId = titleId;
    }

    @Before
    public void startScreen() throws Exception {
        Class<? extends AppCompatActivity> screenClass =
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(AppCompatActivity.class);
        controller = Robolectric.buildActivity(screenClass).setup();
        activity = controller.get();
        mapView = activity.findViewById(R.id.webViewMap);
    }

    @Test
    public void opensWithTitlePageBridgeAndBanner() {
        assertEquals(activity.getString(titleId), activity.getSupportActionBar().getTitle());
        assertEquals("file:///android_asset/" + screen + "/map.html", shadowOf(mapView).getLastLoadedUrl());
        assertNotNull(shadowOf(mapView).getJavascriptInterface("andromomap"));
        LinearLayout adLayout = activity.findViewById(R.id.contentAdLayout);
        assertEquals(1, adLayout.getChildCount());
        assertEquals("Ad", ((TextView) adLayout.getChildAt(0)).getText().toString());
    }
}
