/* Stand-in for the Google Cast framework (Cast devices cannot be had here): only the members the
 * app uses. No Cast device is ever found, so there is never a Cast session and the Cast button
 * stays hidden. */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

/** Named in the manifest's OPTIONS_PROVIDER_CLASS_NAME meta-data; gives the receiver app to cast to. */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
