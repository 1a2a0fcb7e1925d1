package us.belberen.togomaps;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the map screens: sets the screen's layout up before the screen looks its views up, and
 * puts the title in the action bar. The analytics, window colour and detail hooks are declared for
 * the screens, as those services are not part of this program.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Called by the ad service when ads can be loaded after the screen was made.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Tells whether a parent screen of an activity is part of this app. The answer is worked out
     * once and kept, as one checker is shared by every instance of a screen.
     */
    public static class ReachabilityChecker {
        private Boolean reachable = null;

        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            if (reachable == null) {
                reachable = false;
                for (String className : activity.getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        reachable = true;
                        break;
                    } catch (ClassNotFoundException e) {
                    }
                }
            }
            return reachable;
        }
    }
}
