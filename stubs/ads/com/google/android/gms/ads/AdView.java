/* Stand-in for the Google Mobile Ads SDK (an ad service that cannot be reached here): only the
 * members the app calls. No ad network answers on this device, so every ad request fails with
 * "no fill" and the app shows its own fallback. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A banner that would hold an ad; its requests fail, reported later on the main thread as a real one does. */
public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad network is reachable"));
        });
    }
}
