/* Stand-in for the Google Mobile Ads SDK (an ad service that cannot be reached here): only the
 * members the app calls. No ad network answers on this device, so every ad request fails with
 * "no fill" and the app shows its own fallback. */
package com.google.android.gms.ads.initialization;

/** The state of the ad networks after initialization: none are present here. */
public class InitializationStatus {
}
