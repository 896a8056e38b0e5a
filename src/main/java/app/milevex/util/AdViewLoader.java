/*
 * Builds an ad banner view for the given unit id, sized to full width and 50 dp high, and shows it
 * in the container in place of whatever the container held.
 */
package app.milevex.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

/** Puts the banner of the given unit into the container. */
public class AdViewLoader {

    public AdViewLoader(Activity activity, String bannerId, LinearLayout container) {
        // A missing container is skipped silently, and the constructor does nothing else.
        if (container == null)
            return;
        AdView adView = new AdView(activity);
        adView.setAdUnitId(bannerId);
        // Converts 50 dp to pixels: at a density of 2.0 the banner is 100 px high.
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        container.removeAllViews();
        container.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        container.setVisibility(View.VISIBLE);
    }
}
