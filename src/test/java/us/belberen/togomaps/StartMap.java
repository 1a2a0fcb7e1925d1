/*
 * Builds one screen through the full lifecycle and prints its title, first loaded page, menu item
 * titles and banner texts, for looking at a screen by hand; nothing is asserted, so it fails only
 * if the screen can't be built or a view is missing.
 */
package us.belberen.togomaps;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one map screen in Robolectric and prints what it shows. Left out of the normal test run:
 * mvn -B test -Dtest=StartMap -Dscreen=Map35652 (default Map35651).
 */
@RunWith(RobolectricTestRunner.class)
public class StartMap {

    @Test
    public void start() throws Exception {
        // The screen system property picks the class; without it, Map35651 is used.
        String screen = System.getProperty("screen", "Map35651");
        // Fails with ClassNotFoundException for a name outside this package, or ClassCastException
        // for a class that is not an AppCompatActivity.
        Class<? extends AppCompatActivity> screenClass =
                Class.forName(StartMap.class.getPackage().getName() + "." + screen).asSubclass(AppCompatActivity.class);
        AppCompatActivity activity = Robolectric.buildActivity(screenClass).setup().get();
        System.out.println("Screen: " + screen);
        System.out.println("Title:  " + activity.getSupportActionBar().getTitle());
        WebView mapView = activity.findViewById(R.id.webViewMap);
        System.out.println("Page:   " + shadowOf(mapView).getLastLoadedUrl());
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        // Prints every item the toolbar menu holds after setup, including those that would show
        // only as icons.
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu:   " + menu.getItem(i).getTitle());
        }
        LinearLayout adLayout = activity.findViewById(R.id.contentAdLayout);
        for (int i = 0; i < adLayout.getChildCount(); i++) {
            System.out.println("Banner: " + ((TextView) adLayout.getChildAt(i)).getText());
        }
    }
}
