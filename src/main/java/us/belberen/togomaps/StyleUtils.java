package us.belberen.togomaps;

import android.app.Activity;
import android.content.pm.PackageManager;

final class StyleUtils {

    private StyleUtils() {
    }

    /**
     * The theme (style) resource id the activity runs with, as the manifest gives it for the
     * activity or else for the application; 0 when the activity is not in the manifest.
     */
    static int getStyleId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
