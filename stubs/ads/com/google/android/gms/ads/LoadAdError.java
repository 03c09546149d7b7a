/* Stand-in for the Google Mobile Ads SDK (an ad service that cannot be reached here): only the
 * members the app calls. No ad network answers on this device, so every ad request fails with
 * "no fill" and the app shows its own fallback. */
package com.google.android.gms.ads;

/** Why an ad request failed: a code of AdRequest and its message. */
public class LoadAdError {
    final int code;
    final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
