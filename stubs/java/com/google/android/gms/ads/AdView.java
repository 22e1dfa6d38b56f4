/*
 * Stand-in for the Google Mobile Ads banner view. There is no ad service here, so it loads and shows
 * no ad: it only takes the banner's size.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new FrameLayout.LayoutParams(Math.round(adSize.width * density), Math.round(adSize.height * density)));
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
