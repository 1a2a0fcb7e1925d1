/*
 * Stand-in for the ad service, which is not part of this program: it shows one plain placeholder
 * banner reading "Ad" and loads no ads.
 */
package us.belberen.togomaps;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdBannerLoader {

    private AdBannerLoader() {
    }

    /**
     * Puts the placeholder banner into the layout, replacing any banner already there, as
     * onDelayedAdLoad loads it again.
     */
    static void loadBanner(Activity activity, LinearLayout layout) {
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setTextColor(Color.BLACK);
        layout.removeAllViews();
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (50 * activity.getResources().getDisplayMetrics().density)));
    }
}
