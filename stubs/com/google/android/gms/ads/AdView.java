/*
 * Stand-in for Google Play services' ad view (the ad service cannot be had here):
 * a plain view that shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // no ad is ever loaded, so the view takes no height
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }
}
