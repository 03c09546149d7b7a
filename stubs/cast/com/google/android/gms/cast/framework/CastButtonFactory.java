/* Stand-in for the Google Cast framework (Cast devices cannot be had here): only the members the
 * app uses. No Cast device is ever found, so there is never a Cast session and the Cast button
 * stays hidden. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class CastButtonFactory {
    /** The route button shows only while Cast devices are found; none are, so the item is hidden. */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        item.setVisible(false);
        return item;
    }
}
