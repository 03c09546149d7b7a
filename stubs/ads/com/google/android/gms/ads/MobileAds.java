/* Stand-in for the Google Mobile Ads SDK (an ad service that cannot be reached here): only the
 * members the app calls. No ad network answers on this device, so every ad request fails with
 * "no fill" and the app shows its own fallback. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /** There are no ad networks to start, so initialization completes at once. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) listener.onInitializationComplete(new InitializationStatus());
    }
}
