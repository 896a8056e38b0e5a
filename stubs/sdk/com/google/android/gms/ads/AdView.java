// A plain stand-in for the Google Mobile Ads SDK, which cannot be had here.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** The banner: a plain grey placeholder reading "Ad". */
public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * The id is ignored here; the Mobile Ads SDK uses it to load ads.
     */
    public void setAdUnitId(String adUnitId) {
    }
}
