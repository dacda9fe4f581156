// Stand-in for the ad SDK's banner (an ad service is not rebuilt here): a plain grey strip of the banner's height.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (adSize.height * context.getResources().getDisplayMetrics().density)));
    }

    /**
     * Only paints grey; the SDK fetches an ad.
     */
    public void loadAd() {
        setBackgroundColor(Color.LTGRAY);
    }
}
